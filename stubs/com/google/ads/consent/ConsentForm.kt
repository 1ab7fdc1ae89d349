// Stand-in for the Consent SDK's ConsentForm and ConsentFormListener: no form can be fetched here.
package com.google.ads.consent

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.URL

abstract class ConsentFormListener {
    open fun onConsentFormLoaded() {}
    open fun onConsentFormOpened() {}
    open fun onConsentFormClosed(consentStatus: ConsentStatus, userPrefersAdFree: Boolean) {}
    open fun onConsentFormError(errorDescription: String) {}
}

class ConsentForm private constructor(private val listener: ConsentFormListener?) {

    /** The form lives on the consent server, which is not here: loading reports an error. */
    fun load() {
        Handler(Looper.getMainLooper()).post { listener?.onConsentFormError("Consent form could not be loaded: no consent server.") }
    }

    /** Never reached after a failed load; there is no form to show. */
    fun show() {}

    class Builder(context: Context, privacyPolicyUrl: URL?) {
        private var listener: ConsentFormListener? = null

        fun withListener(listener: ConsentFormListener): Builder {
            this.listener = listener
            return this
        }

        fun withPersonalizedAdsOption(): Builder = this

        fun withNonPersonalizedAdsOption(): Builder = this

        fun withAdFreeOption(): Builder = this

        fun build(): ConsentForm = ConsentForm(listener)
    }
}
