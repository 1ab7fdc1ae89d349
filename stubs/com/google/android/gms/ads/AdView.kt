// Stand-in for Google Mobile Ads AdView (banner): a plain FrameLayout whose loads end in "no fill".
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private var adUnitId: String = ""
    private var adSize: AdSize? = null
    private var adListener: AdListener? = null

    fun setAdUnitId(adUnitId: String) {
        this.adUnitId = adUnitId
    }

    fun setAdSize(adSize: AdSize) {
        this.adSize = adSize
    }

    fun setAdListener(adListener: AdListener) {
        this.adListener = adListener
    }

    /** A destroyed banner tells no one of a load still pending. */
    fun destroy() {
        adListener = null
    }

    /** The listener set when the result arrives is the one told. */
    fun loadAd(adRequest: AdRequest) {
        postNoFill { adListener?.onAdFailedToLoad(it) }
    }
}
