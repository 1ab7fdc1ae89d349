// Stand-in for Facebook Audience Network's Ad, AdError and listener types; every load here ends in onError.
package com.facebook.ads

import android.os.Handler
import android.os.Looper

interface Ad

class AdError(val errorCode: Int, val errorMessage: String) {
    override fun toString(): String = "AdError(errorCode=$errorCode, errorMessage=$errorMessage)"
}

interface AdListener {
    fun onError(ad: Ad, adError: AdError)
    fun onAdLoaded(ad: Ad)
    fun onAdClicked(ad: Ad)
    fun onLoggingImpression(ad: Ad)
}

interface NativeAdListener : AdListener {
    fun onMediaDownloaded(ad: Ad)
}

interface InterstitialAdListener : AdListener {
    fun onInterstitialDisplayed(ad: Ad)
    fun onInterstitialDismissed(ad: Ad)
}

abstract class AbstractAdListener : InterstitialAdListener {
    override fun onError(ad: Ad, adError: AdError) {}
    override fun onAdLoaded(ad: Ad) {}
    override fun onAdClicked(ad: Ad) {}
    override fun onLoggingImpression(ad: Ad) {}
    override fun onInterstitialDisplayed(ad: Ad) {}
    override fun onInterstitialDismissed(ad: Ad) {}
}

/** No ad network is here: the listener is told "no fill" (code 1001), later on the main looper. */
internal fun postNoFill(ad: Ad, listener: AdListener?) {
    Handler(Looper.getMainLooper()).post { listener?.onError(ad, AdError(1001, "No fill")) }
}
