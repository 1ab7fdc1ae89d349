// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig): no server; values come only from a test's own call.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.mainLooperTask

class FirebaseRemoteConfig private constructor() {
    private val server = HashMap<String, String>()
    private var fetched: Map<String, String>? = null
    private val active = HashMap<String, String>()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> = mainLooperTask<Void> { null }

    fun fetch(): Task<Void> = mainLooperTask<Void> {
        fetched = HashMap(server)
        null
    }

    // Applied at once, so values read right after the call are the activated ones.
    fun activate(): Task<Boolean> {
        val values = fetched ?: return Tasks.forResult(false)
        fetched = null
        active.clear()
        active.putAll(values)
        return Tasks.forResult(true)
    }

    fun getString(key: String): String = active[key] ?: ""

    /** Test hook: a value published on the server; the app sees it after its next fetch() and activate(). */
    fun putRemoteValue(key: String, value: String) {
        server[key] = value
    }

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance() = instance
    }
}

class FirebaseRemoteConfigSettings private constructor() {
    class Builder {
        fun setMinimumFetchIntervalInSeconds(duration: Long) = this
        fun build() = FirebaseRemoteConfigSettings()
    }
}
