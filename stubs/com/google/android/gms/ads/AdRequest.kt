// Stand-in for Google Mobile Ads AdRequest: error codes, network extras, test-device check.
package com.google.android.gms.ads

import android.content.Context
import android.os.Bundle
import android.provider.Settings
import java.security.MessageDigest

class AdRequest private constructor(val networkExtras: Map<Class<*>, Bundle>) {

    /** True when the MD5 of this device's ANDROID_ID is among MobileAds' test device ids. */
    fun isTestDevice(context: Context?): Boolean {
        if (context == null) return false
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: return false
        val hash = MessageDigest.getInstance("MD5").digest(androidId.toByteArray())
            .joinToString("") { "%02X".format(it) }
        return MobileAds.requestConfiguration.testDeviceIds.contains(hash)
    }

    class Builder {
        private val networkExtras = HashMap<Class<*>, Bundle>()

        fun addNetworkExtrasBundle(adapterClass: Class<*>, networkExtras: Bundle): Builder {
            this.networkExtras[adapterClass] = networkExtras
            return this
        }

        fun build(): AdRequest = AdRequest(HashMap(networkExtras))
    }

    companion object {
        const val ERROR_CODE_INTERNAL_ERROR = 0
        const val ERROR_CODE_INVALID_REQUEST = 1
        const val ERROR_CODE_NETWORK_ERROR = 2
        const val ERROR_CODE_NO_FILL = 3
    }
}
