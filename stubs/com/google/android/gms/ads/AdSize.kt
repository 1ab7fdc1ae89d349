// Stand-in for Google Mobile Ads AdSize (width and height in dp).
package com.google.android.gms.ads

import android.content.Context

class AdSize(val width: Int, val height: Int) {

    fun getWidthInPixels(context: Context): Int = (width * context.resources.displayMetrics.density).toInt()

    fun getHeightInPixels(context: Context): Int = (height * context.resources.displayMetrics.density).toInt()

    companion object {
        /** The documented anchored adaptive height: 15% of the screen height, kept within 50..90 dp. */
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int): AdSize {
            val screenHeightDp = context.resources.configuration.screenHeightDp
            return AdSize(width, (screenHeightDp * 15 / 100).coerceIn(50, 90))
        }
    }
}
