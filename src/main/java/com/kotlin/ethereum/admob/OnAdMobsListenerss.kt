/*
 * Callbacks an ad caller implements to hear about showing, closing, load or show failures, or the
 * not-loaded case.
 */
package com.kotlin.ethereum.admob

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.LoadAdError

interface OnAdMobsListenerss {
    fun notLoadedYetGoAhead()

    fun onAdClosed()

    fun onAdFailedToLoad(loadAdError: LoadAdError?)
    fun onAdFailedToShow(adError: AdError?)
    fun onAdShowing()
}
