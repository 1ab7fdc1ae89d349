// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig): no server; values come only from a test's own call.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.firebase.mainLooperTask

class FirebaseRemoteConfig private constructor() {
    private val server = HashMap<String, String>()
    private val active = HashMap<String, String>()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> = mainLooperTask<Void> { null }

    // Fetches and activates in one task that completes later on the main looper, as the real one
    // does: values read right after the call are still the old ones.
    fun fetchAndActivate(): Task<Boolean> = mainLooperTask {
        active.clear()
        active.putAll(server)
        true
    }

    fun getString(key: String): String = active[key] ?: ""

    /** Test hook: a value published on the server; the app sees it once its next fetch is activated. */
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
