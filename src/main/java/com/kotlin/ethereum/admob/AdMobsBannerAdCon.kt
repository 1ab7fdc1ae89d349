/*
 * Loads an AdMob anchored adaptive banner into a FrameLayout supplied by the caller, with a
 * loading view and a retry view around it. Each of the two public loaders first checks the
 * activity, the ad unit id and the ad-free purchase state. It then destroys and removes any
 * earlier banner, inflates a wrapper layout and places a new AdView in its adViewContainer.
 * getAdSize converts the display width to dp and asks the SDK for the matching adaptive size; the
 * fixed-height variant also sizes the container to it. Each load uses the shared request from
 * AdMobsConManager and a listener that toggles the views, hides the host on failure or when the
 * app is ad-free, and forwards events to an optional caller listener.
 */
package com.kotlin.ethereum.admob

import android.app.Activity
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.kotlin.ethereum.R
import java.util.Random

/**
 * Holds no state between calls. Each load builds its own AdView and listener, and the next call
 * finds the earlier banner again through the host's view tree.
 */
class AdMobsBannerAdCon {

    companion object {
        /**
         * Log tag built from the simple class name and shared by every log call in this class.
         */
        val TAG = AdMobsBannerAdCon::class.java.simpleName
        /**
         * Returns a value in the inclusive range min..max. For example, randInt(3, 7) calls
         * nextInt(5), which gives 0 to 4, and adding 3 gives 3 to 7. A max below min makes the
         * bound zero or negative, and nextInt then throws IllegalArgumentException.
         */
        protected fun randInt(min: Int, max: Int): Int {
            Log.i(TAG, " randInt : ")
            val rand = Random()
            return rand.nextInt(max - min + 1) + min
        }
    }

    /**
     * A null host returns at once. In every other early exit (a failed context check, a null or
     * empty ad unit id, the ad-free state, a null inflation or a null ad size) the host is set to
     * GONE before returning, so a non-null host is never left showing an empty frame.
     */
    fun loadAdaptiveBanner(
        framelayout: FrameLayout?,
        activity: Activity,
        bannerAdId: String?,
        animationEnable: Boolean,
        bannerAdDivider: AdMobsConManager.BannerAdDivider?,
        bannerAdListener: AdListener?
    ) {
        Log.i(TAG, " loadAdaptiveBanner : ")
        if (framelayout == null) {
            return
        }
        if (!AdMobsAppUtilsMain.isValidContext(activity)) {
            framelayout.visibility = View.GONE
            return
        }
        if (bannerAdId == null || bannerAdId.isEmpty()) {
            framelayout.visibility = View.GONE
            return
        }
        Log.i(TAG, " loadAdaptiveBanner : All Validation Approved..")
        if (AdMobsConManager.getInstance().isPurchaseAdFree()) {
            framelayout.visibility = View.GONE
            return
        }
        Log.i(TAG, " loadAdaptiveBanner : App is not Purchases!!")
        // Clears any banner from an earlier call so repeated calls replace it rather than stacking
        // views. The earlier AdView is destroyed first, so its web content is released.
        (framelayout.findViewById<FrameLayout>(R.id.adViewContainer)?.getChildAt(0) as AdView?)?.destroy()
        framelayout.removeAllViews()

        // Inflated without a parent, so the root's layout attributes from the XML are not applied.
        // addView then gives the root the host FrameLayout's default params.
        val bannerView: View? = activity.getLayoutInflater()
            .inflate(R.layout.eny_admob_banner_ad_view, null)
        if (bannerView == null) {
            framelayout.visibility = View.GONE
            return
        }
        framelayout.addView(bannerView)
        // Specify an ad unit Id.
        val mAdView: AdView = AdView(activity)
        mAdView.setAdUnitId(bannerAdId)
        val flAdViewConta: FrameLayout = bannerView
            .findViewById(R.id.adViewContainer)
        val indicatorTop: View = bannerView.findViewById(R.id.dividerTop)
        val indicatorBottom: View = bannerView.findViewById(R.id.dividerBottom)
        val layLoadingView: LinearLayout = bannerView
            .findViewById(R.id.layLoadingView)
        val layFailedView: LinearLayout =
            bannerView.findViewById(R.id.layFailedView)
        // Emptied first so the container holds only this AdView. The next call relies on that,
        // because it looks for the banner to destroy as child 0.
        flAdViewConta.removeAllViews()
        flAdViewConta.addView(mAdView)


        // The dividers stay hidden and the loading view stays shown until onAdLoaded hides it.
        indicatorTop.visibility = View.GONE
        indicatorBottom.visibility = View.GONE
        layLoadingView.visibility = View.VISIBLE
        // A tap on the failed view shows the loading view again and sends a new request through
        // the same AdView, with the shared request object.
        layFailedView.setOnClickListener(View.OnClickListener {
            layLoadingView.visibility = View.VISIBLE
            layFailedView.visibility = View.GONE
            mAdView.loadAd(AdMobsConManager.getInstance().adRequestInstance)
        })

        // Create a full width Banner Ad
        val adSize = getAdSize(activity)
            ?: run {
                // getAdSize returns null when the activity fails the context check or has no
                // window manager. The host is then hidden and the method returns, so the AdView
                // stays in the container but loadAd is never called.
                Log.e(TAG, "loadAdaptiveBanner: adSize getting Null.")
                framelayout.visibility = View.GONE
                return
            }

        // Adaptive AdSize get at Run time.
        mAdView.setAdSize(adSize)


        // Load a ad into View
        mAdView.loadAd(AdMobsConManager.getInstance().adRequestInstance)

        // Update the views on ad events and forward them to the caller's listener.
        mAdView.setAdListener(object : AdListener() {
            // Each forwarded event reaches the caller's listener, if one was given, before the
            // base AdListener method runs.
            override fun onAdClosed() {
                Log.i(TAG, "onAdClosed()")
                if (bannerAdListener != null) {
                    bannerAdListener.onAdClosed()
                }
                super.onAdClosed()
            }


            override fun onAdLoaded() {
                Log.i(TAG, "onAdLoaded()")
                // Both status views are hidden, so only the banner itself remains in the wrapper.
                layLoadingView.visibility = View.GONE
                layFailedView.visibility = View.GONE
                // Shown again on every load, since an earlier failed load may have hidden it. It
                // is checked again on load because the purchase state may change while the request
                // is in flight. If the app became ad-free, the loaded banner is hidden.
                framelayout.visibility = View.VISIBLE
                if (!AdMobsConManager.getInstance().isPurchaseAdFree()) {
                    if (animationEnable) {
                        loadRandomAnimation(mAdView)
                    }
                } else {
                    framelayout.visibility = View.GONE
                }
                if (bannerAdListener != null) {
                    bannerAdListener.onAdLoaded()
                }
                super.onAdLoaded()
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                // Only the four listed codes hide the host. Any other code leaves its visibility
                // unchanged, and in every case the loading view keeps its state. The caller's
                // listener hears about every failure, whatever the code.
                when (loadAdError.getCode()) {
                    AdRequest.ERROR_CODE_INTERNAL_ERROR -> {
                        Log.i(TAG, "onAdFailedToLoad()-> ERROR_CODE_INTERNAL_ERROR")
                        framelayout.visibility = View.GONE
                    }

                    AdRequest.ERROR_CODE_INVALID_REQUEST -> {
                        Log.i(TAG, "onAdFailedToLoad()-> ERROR_CODE_INVALID_REQUEST")
                        framelayout.visibility = View.GONE
                    }

                    AdRequest.ERROR_CODE_NETWORK_ERROR -> {
                        Log.i(TAG, "onAdFailedToLoad()-> ERROR_CODE_NETWORK_ERROR")
                        framelayout.visibility = View.GONE
                    }

                    AdRequest.ERROR_CODE_NO_FILL -> {
                        Log.i(TAG, "onAdFailedToLoad()-> ERROR_CODE_NO_FILL")
                        framelayout.visibility = View.GONE
                    }
                }
                if (bannerAdListener != null) {
                    bannerAdListener.onAdFailedToLoad(loadAdError)
                }
                super.onAdFailedToLoad(loadAdError)
            }

            // Forwarded just like the other events, and nothing on screen is changed.
            override fun onAdOpened() {
                Log.i(TAG, "onAdOpened()")
                if (bannerAdListener != null) {
                    bannerAdListener.onAdOpened()
                }
                super.onAdOpened()
            }
        })
    }

    /**
     * Follows the same flow as loadAdaptiveBanner, but uses a different layout and sizes the
     * container to the banner before loading. When the context check, the ad unit id or the
     * ad-free check stops it, the host is left VISIBLE rather than hidden. The earlier banner is
     * also kept in those cases, because the clearing happens only after the checks.
     */
    fun loadAdaptiveBannerWithFixHeight(
        framelayout: FrameLayout?,
        activity: Activity,
        bannerAdId: String?,
        animationEnable: Boolean,
        bannerAdDivider: AdMobsConManager.BannerAdDivider?,
        bannerAdListener: AdListener?
    ) {
        Log.i(TAG, " loadAdaptiveBanner : ")
        if (framelayout == null) {
            return
        }
        if (!AdMobsAppUtilsMain.isValidContext(activity)) {
            framelayout.visibility = View.VISIBLE
            return
        }
        if (bannerAdId == null || bannerAdId.isEmpty()) {
            framelayout.visibility = View.VISIBLE
            return
        }
        Log.i(TAG, " loadAdaptiveBanner : All Validation Approved..")
        if (AdMobsConManager.getInstance().isPurchaseAdFree()) {
            framelayout.visibility = View.VISIBLE
            return
        }
        Log.i(TAG, " loadAdaptiveBanner : App is not Purchases!!")
        (framelayout.findViewById<FrameLayout>(R.id.adViewContainer)?.getChildAt(0) as AdView?)?.destroy()
        framelayout.removeAllViews()
        val bannerView: View? = activity.getLayoutInflater()
            .inflate(R.layout.eny_admob_banner_ad_view_fix_height, null)
        if (bannerView == null) {
            framelayout.visibility = View.VISIBLE
            return
        }
        framelayout.addView(bannerView)
        // Specify an ad unit Id.
        val mAdView: AdView = AdView(activity)
        mAdView.setAdUnitId(bannerAdId)
        val flAdViewConta: FrameLayout = bannerView.findViewById(R.id.adViewContainer)
        val indicatorTop: View = bannerView.findViewById(R.id.dividerTop)
        val indicatorBottom: View = bannerView.findViewById(R.id.dividerBottom)
        val layLoadingView: LinearLayout = bannerView.findViewById(R.id.layLoadingView)
        val layFailedView: LinearLayout = bannerView.findViewById(R.id.layFailedView)


        // Create a full width Banner Ad
        val adSize = getAdSize(activity)
        // This needs a non-null size. If getAdSize returns null, the !! throws
        // NullPointerException before the AdView is added. Both sizes are converted from dp at
        // this activity's density; for example, 392 by 61 dp at density 2.0 gives 784 by 122
        // pixels.
        val aWidth = adSize!!.getWidthInPixels(activity)
        val aHeight = adSize.getHeightInPixels(activity)
        // Fixes the container at the banner's pixel size, so the space is held at that size while
        // the loading view shows.
        flAdViewConta.setLayoutParams(RelativeLayout.LayoutParams(aWidth, aHeight))
        flAdViewConta.removeAllViews()
        flAdViewConta.addView(mAdView)


        indicatorTop.visibility = View.GONE
        indicatorBottom.visibility = View.GONE
        layLoadingView.visibility = View.VISIBLE
        layFailedView.setOnClickListener(View.OnClickListener {
            layLoadingView.visibility = View.VISIBLE
            layFailedView.visibility = View.GONE
            mAdView.loadAd(AdMobsConManager.getInstance().adRequestInstance)
        })
        // Adaptive AdSize get at Run time.
        mAdView.setAdSize(adSize)


        // Load a ad into View
        mAdView.loadAd(AdMobsConManager.getInstance().adRequestInstance)

        // Update the views on ad events and forward them to the caller's listener.
        mAdView.setAdListener(object : AdListener() {
            override fun onAdClosed() {
                Log.i(TAG, "onAdClosed()")
                if (bannerAdListener != null) {
                    bannerAdListener.onAdClosed()
                }
                super.onAdClosed()
            }


            override fun onAdLoaded() {
                Log.i(TAG, "onAdLoaded()")
                layLoadingView.visibility = View.GONE
                layFailedView.visibility = View.GONE
                framelayout.visibility = View.VISIBLE
                if (!AdMobsConManager.getInstance().isPurchaseAdFree()) {
                    if (animationEnable) {
                        loadRandomAnimation(mAdView)
                    }
                } else {
                    framelayout.visibility = View.GONE
                }
                if (bannerAdListener != null) {
                    bannerAdListener.onAdLoaded()
                }
                super.onAdLoaded()
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                when (loadAdError.getCode()) {
                    AdRequest.ERROR_CODE_INTERNAL_ERROR -> {
                        Log.i(TAG, "onAdFailedToLoad()-> ERROR_CODE_INTERNAL_ERROR")
                        framelayout.visibility = View.VISIBLE
                    }

                    AdRequest.ERROR_CODE_INVALID_REQUEST -> {
                        Log.i(TAG, "onAdFailedToLoad()-> ERROR_CODE_INVALID_REQUEST")
                        framelayout.visibility = View.VISIBLE
                    }

                    AdRequest.ERROR_CODE_NETWORK_ERROR -> {
                        Log.i(TAG, "onAdFailedToLoad()-> ERROR_CODE_NETWORK_ERROR")
                        framelayout.visibility = View.VISIBLE
                    }

                    AdRequest.ERROR_CODE_NO_FILL -> {
                        Log.i(TAG, "onAdFailedToLoad()-> ERROR_CODE_NO_FILL")
                        framelayout.visibility = View.VISIBLE
                    }
                }
                // This runs after the when for every error code. Whatever a branch set, a failed
                // load always leaves the host hidden before the caller's listener is told.
                framelayout.visibility = View.GONE
                if (bannerAdListener != null) {
                    bannerAdListener.onAdFailedToLoad(loadAdError)
                }
                super.onAdFailedToLoad(loadAdError)
            }

            override fun onAdOpened() {
                Log.i(TAG, "onAdOpened()")
                if (bannerAdListener != null) {
                    bannerAdListener.onAdOpened()
                }
                super.onAdOpened()
            }
        })
    }

    /**
     * Determine the size of the adaptive banner ad based on the current device
     * orientation and width.
     *
     * @param activity The [Activity] which contains the ad view. This can
     * impact the width of the ad.
     * @return An [AdSize] representing the optimal size for the current app
     * layout.
     */
    protected fun getAdSize(activity: Activity): AdSize? {
        Log.i(TAG, " getAdSize : ")
        // Stays null unless the activity passes the context check and has a window manager. The
        // two loaders handle that null in different ways.
        var adSize: AdSize? = null

        // Step 1 - Determine the screen width to use for the ad width.
        if (AdMobsAppUtilsMain.isValidContext(activity)) {
            val windowManager: WindowManager? = activity.windowManager
            if (windowManager != null) {
                val display: Display = windowManager.defaultDisplay

                val outMetrics = DisplayMetrics()

                display.getMetrics(outMetrics)
                val density = outMetrics.density

                // Uses the width of the whole display, not the host's measured width. A host
                // narrower than the screen is still given a size for the full display width.
                val adWidthPixels: Float = outMetrics.widthPixels.toFloat()

                // Converts pixels to dp and truncates the result. For example, 1080 px at density
                // 2.75 gives 392.7, which becomes 392.
                val adWidth = (adWidthPixels / density).toInt()

                // Step 2 - Determine the adaptive ad height (depends on ad width).
                // Pass the ad width, to get the adaptive ad size (with respect to the
                // current orientation).
                // The height is chosen by the SDK for this width and the current orientation, so a
                // rotation needs a new size.
                adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth)
            }
        }
        return adSize
    }


    /**
     * Writes a log entry and leaves the view as it is. Both onAdLoaded handlers call it only when
     * animation is enabled and the app is not ad-free.
     */
    protected fun loadRandomAnimation(mAdView: View) {
        Log.i(TAG, " loadRandomAnimation : ")
    }
}
