/*
 * Loads AdMob native ads into FrameLayouts for display, or prefetches one in the background for
 * later reuse. Callers that pass isCheckWithOneNativeAdLoadTime get the kept ad shown straight
 * away if it has a headline. Otherwise a fresh request fills the container and, for those callers,
 * becomes the kept ad. Every ad loaded is remembered, so destroyNativeAds() can free them all at
 * once. Nothing is requested after the ad-free purchase; loadNativeAd then hides the container
 * instead.
 */
package com.kotlin.ethereum.admob

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.kotlin.ethereum.R
import com.kotlin.ethereum.session.AppUtils

/**
 * Loads AdMob native ads into caller-supplied containers, and keeps one loaded ad (singleNativeAd)
 * that callers checking with one native ad load time reuse instead of loading again.
 */
class AdMobNativeAdCon(private val context: Context?, private val nativeAdId: String) {

    /**
     * Replaced by each prefetch and by each check-with-one-load request; readable from outside but
     * set only here.
     */
    var singleNativeAd: NativeAd? = null
        private set
    /**
     * Stops a second prefetch while one is in flight, and is cleared on both success and failure.
     * Loads made through loadNativeAd do not set it.
     */
    private var isLoading = false
    /**
     * Holds every ad this object has loaded, including kept ads that were later replaced, until
     * destroyNativeAds().
     */
    private val loadedNativeAds = ArrayList<NativeAd>()

    fun loadNativeAd(
        activity: Activity?,
        nativeAdContainer: FrameLayout,
        nativeAdId: String,
        nativeAdSize: Int,
        enableIncreasingHeightAnimation: Boolean,
        isCheckWithOneNativeAdLoadTime: Boolean
    ) {
        // Passes no layout, so the ad is shown in R.layout.ad_large_native.
        loadNativeAd(
            activity, nativeAdContainer, null, nativeAdId, nativeAdSize,
            enableIncreasingHeightAnimation, isCheckWithOneNativeAdLoadTime
        )
    }

    /**
     * Shows a native ad in nativeAdContainer, filling nativeAdLayout when it is a NativeAdView and
     * R.layout.ad_large_native otherwise. The container is hidden when no ad can be shown.
     */
    fun loadNativeAd(
        activity: Activity?,
        nativeAdContainer: FrameLayout,
        nativeAdLayout: View?,
        nativeAdId: String,
        nativeAdSize: Int,
        enableIncreasingHeightAnimation: Boolean,
        isCheckWithOneNativeAdLoadTime: Boolean
    ) {
        Log.i(TAG, " loadNativeAd : ")
        if (!AdMobsAppUtilsMain.isValidContext(activity) || nativeAdId.isEmpty()
            || AdMobsConManager.getInstance().isPurchaseAdFree()
        ) {
            nativeAdContainer.visibility = View.GONE
            return
        }
        // When the kept ad has a headline, it is shown and no request is made.
        if (isCheckWithOneNativeAdLoadTime && isValidateNativeAd(singleNativeAd)) {
            displayLiveNative(
                activity!!, nativeAdContainer, nativeAdLayout, singleNativeAd!!, nativeAdSize,
                enableIncreasingHeightAnimation
            )
            return
        }
        AdLoader.Builder(activity!!, nativeAdId)
            .forNativeAd { nativeAd ->
                loadedNativeAds.add(nativeAd)
                // Only check-with-one-load callers replace the kept ad; other callers just show
                // theirs.
                if (isCheckWithOneNativeAdLoadTime) {
                    singleNativeAd = nativeAd
                }
                // The activity may have gone while the request was in flight.
                if (AdMobsAppUtilsMain.isValidContext(activity)) {
                    displayLiveNative(
                        activity, nativeAdContainer, nativeAdLayout, nativeAd, nativeAdSize,
                        enableIncreasingHeightAnimation
                    )
                }
            }
            .withAdListener(object : AdListener() {
                // A failure leaves the kept ad untouched and only hides this container.
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    Log.i(TAG, "loadNativeAd onAdFailedToLoad: $loadAdError")
                    nativeAdContainer.visibility = View.GONE
                }
            }).build()
            .loadAd(AdMobsConManager.getInstance().adRequestInstance)
    }

    /** Preloads the kept ad, unless one is already kept. */
    fun loadFirstNativeAd(activity: Activity?) {
        Log.i(TAG, " loadFirstNativeAd : ")
        if (singleNativeAd == null) {
            requestNativeAd(activity)
        }
    }

    /** Loads a new kept ad; the ads already shown stay where they are. */
    fun requestNewNativeAd() {
        Log.i(TAG, " requestNewNativeAd : ")
        requestNativeAd(context)
    }

    private fun requestNativeAd(context: Context?) {
        // Returns quietly on the ad-free purchase, a load already in progress, an empty id or an
        // invalid context, so callers get no signal that nothing was requested.
        if (AdMobsConManager.getInstance().isPurchaseAdFree() || isLoading || nativeAdId.isEmpty()
            || !AdMobsAppUtilsMain.isValidContext(context)
        ) {
            return
        }
        isLoading = true
        AdLoader.Builder(context!!, nativeAdId)
            .forNativeAd { nativeAd ->
                isLoading = false
                loadedNativeAds.add(nativeAd)
                singleNativeAd = nativeAd
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    Log.i(TAG, "requestNativeAd onAdFailedToLoad: $loadAdError")
                    isLoading = false
                }
            }).build()
            .loadAd(AdMobsConManager.getInstance().adRequestInstance)
    }

    fun displayLiveNative(
        activity: Activity,
        nativeAdsContainerLayout: FrameLayout,
        nativeAdsContainerInnerLayout: View?,
        nativeAd: NativeAd,
        nativeAdSize: Int,
        enableIncreasingHeightAnimation: Boolean
    ) {
        Log.i(TAG, " displayLiveNative : ")
        // A caller layout that is not a NativeAdView, null included, falls back to
        // R.layout.ad_large_native, whose root must be a NativeAdView for the cast to hold.
        val adView = nativeAdsContainerInnerLayout as? NativeAdView
            ?: activity.layoutInflater.inflate(R.layout.ad_large_native, null) as NativeAdView
        AppUtils.populateNativeAdView(nativeAd, adView)
        // Clearing first makes repeated loads into one container replace the old ad rather than
        // stack on it.
        nativeAdsContainerLayout.removeAllViews()
        nativeAdsContainerLayout.addView(adView)
        nativeAdsContainerLayout.visibility = View.VISIBLE
    }

    /** A native ad can be shown when it has its headline, the one asset every layout needs. */
    fun isValidateNativeAd(nativeAd: NativeAd?): Boolean {
        return nativeAd != null && nativeAd.headline != null
    }

    fun destroyNativeAds() {
        Log.i(TAG, " destroyNativeAds : ")
        // Afterwards no ad is kept, so the next check-with-one-load call or loadFirstNativeAd()
        // makes a new request.
        for (nativeAd in loadedNativeAds) {
            nativeAd.destroy()
        }
        loadedNativeAds.clear()
        singleNativeAd = null
    }

    companion object {
        private val TAG = AdMobNativeAdCon::class.java.simpleName
    }
}
