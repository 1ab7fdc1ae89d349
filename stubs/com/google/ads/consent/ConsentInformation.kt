// Stand-in for the Consent SDK's ConsentInformation, ConsentStatus, DebugGeography and ConsentInfoUpdateListener.
package com.google.ads.consent

import android.content.Context
import android.os.Handler
import android.os.Looper

enum class ConsentStatus { UNKNOWN, NON_PERSONALIZED, PERSONALIZED }

enum class DebugGeography { DEBUG_GEOGRAPHY_DISABLED, DEBUG_GEOGRAPHY_EEA, DEBUG_GEOGRAPHY_NOT_EEA }

interface ConsentInfoUpdateListener {
    fun onConsentInfoUpdated(consentStatus: ConsentStatus)
    fun onFailedToUpdateConsentInfo(errorDescription: String)
}

/** One per process; the status is the one last set (UNKNOWN until then). */
class ConsentInformation private constructor() {

    var consentStatus: ConsentStatus = ConsentStatus.UNKNOWN

    private val testDevices = ArrayList<String>()
    private var debugGeography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED

    /** No location service is here, so the location is unknown unless a debug geography says otherwise. */
    val isRequestLocationInEeaOrUnknown: Boolean
        get() = debugGeography != DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA

    fun addTestDevice(deviceId: String) {
        testDevices.add(deviceId)
    }

    fun setDebugGeography(debugGeography: DebugGeography) {
        this.debugGeography = debugGeography
    }

    /** No consent server is here: the update completes with the status held. */
    fun requestConsentInfoUpdate(publisherIds: Array<String>, listener: ConsentInfoUpdateListener) {
        Handler(Looper.getMainLooper()).post { listener.onConsentInfoUpdated(consentStatus) }
    }

    companion object {
        private var instance: ConsentInformation? = null

        @JvmStatic
        fun getInstance(context: Context?): ConsentInformation {
            if (instance == null) {
                instance = ConsentInformation()
            }
            return instance!!
        }
    }
}
