// Stand-in for Facebook Audience Network's banner AdView: a plain FrameLayout whose loads end in onError.
package com.facebook.ads

import android.content.Context
import android.widget.FrameLayout

class AdView(context: Context?, val placementId: String, val adSize: AdSize) : FrameLayout(context), Ad {

    private var loadAdConfig: AdViewLoadConfig? = null

    fun buildLoadAdConfig(): AdViewLoadConfigBuilder = AdViewLoadConfigBuilder()

    /** Loads again with the listener of the last load. */
    fun loadAd() {
        postNoFill(this, loadAdConfig?.adListener)
    }

    fun loadAd(loadAdConfig: AdViewLoadConfig) {
        this.loadAdConfig = loadAdConfig
        loadAd()
    }

    class AdViewLoadConfig(val adListener: AdListener?)

    class AdViewLoadConfigBuilder {
        private var adListener: AdListener? = null

        fun withAdListener(adListener: AdListener): AdViewLoadConfigBuilder {
            this.adListener = adListener
            return this
        }

        fun build(): AdViewLoadConfig = AdViewLoadConfig(adListener)
    }
}
