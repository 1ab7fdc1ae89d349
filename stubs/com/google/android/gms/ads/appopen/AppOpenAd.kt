// Stand-in for Google Mobile Ads AppOpenAd and its load callback: every load ends in "no fill".
package com.google.android.gms.ads.appopen

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.postNoFill

abstract class AppOpenAd {
    abstract fun setFullScreenContentCallback(fullScreenContentCallback: FullScreenContentCallback?)

    abstract fun show(activity: Activity)

    abstract class AppOpenAdLoadCallback : AdLoadCallback<AppOpenAd>()

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, orientation: Int, loadCallback: AppOpenAdLoadCallback) {
            // Ignores every argument, orientation included; the real load sends them with its ad
            // request.
            postNoFill { loadCallback.onAdFailedToLoad(it) }
        }
    }
}
