// Stand-in for Google Mobile Ads AdLoadCallback, the base of the full-screen ads' load callbacks.
package com.google.android.gms.ads

abstract class AdLoadCallback<AdT> {
    open fun onAdLoaded(ad: AdT) {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}
