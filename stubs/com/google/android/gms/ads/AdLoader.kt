// Stand-in for Google Mobile Ads AdLoader (native ads): every load ends in "no fill".
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.nativead.NativeAd

class AdLoader private constructor(private val adListener: AdListener?) {

    fun loadAd(adRequest: AdRequest) {
        postNoFill { adListener?.onAdFailedToLoad(it) }
    }

    class Builder(context: Context, adUnitId: String) {
        private var adListener: AdListener? = null

        /** No native ad ever arrives here, so this listener is never called. */
        fun forNativeAd(onNativeAdLoadedListener: NativeAd.OnNativeAdLoadedListener): Builder = this

        fun withAdListener(adListener: AdListener): Builder {
            this.adListener = adListener
            return this
        }

        fun build(): AdLoader = AdLoader(adListener)
    }
}
