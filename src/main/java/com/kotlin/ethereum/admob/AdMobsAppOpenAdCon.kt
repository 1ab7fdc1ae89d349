/*
 * Loads, caches and shows one AdMob app open ad and reports its lifecycle to a single listener.
 * requestNewAppOpenAd starts a load only when the user has not bought ad-free, no fresh ad is
 * cached and no load is running; the load callback then stores the ad and its load time.
 * showAppOpenAd shows the cached ad if it is still fresh, or else tells the listener and starts a
 * load. The full-screen callback clears the cached ad when it is dismissed or fails to show, and
 * unless AdMobsConManager is in one-time request mode it loads the next ad. The loading, showing
 * and retry flags are shared by all of these paths.
 */
package com.kotlin.ethereum.admob

import android.app.Activity
import android.content.Context
import android.util.Log

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd

import java.util.Date

class AdMobsAppOpenAdCon(appOpenId: String) {
    private var appOpenAdLoadCallback: AppOpenAd.AppOpenAdLoadCallback? = null
    private var appOpenAd: AppOpenAd? = null
    /**
     * Set before AppOpenAd.load and cleared in both load callback branches, so repeated calls
     * cannot start overlapping loads.
     */
    private var isLoadingAd = false
    /**
     * Becomes true only in onAdShowedFullScreenContent, not when show() is called, and is cleared
     * on dismiss or on a failure to show.
     */
    private var isAppOpenAdShowing = false
    /**
     * Limits automatic reloads after a failed load to one. Only a successful load resets it, so
     * once a retry has also failed, later failures do not retry until some load succeeds.
     */
    private var isTriedOnceAfterFailToLoad = false

    // Keep track of the time an app open ad is loaded to ensure you don't show an expired ad.
    private var loadTime: Long = 0
    /**
     * Only one listener is held. Each showAppOpenAd call replaces it, and a null from
     * showForegroundAppOpenAd clears it.
     */
    private var showAdCompleteListener: OnAdMobsListenerss? = null
    private var fullScreenContentCallback: FullScreenContentCallback? = null
    private var APP_OPEN_AD_ID = ""
    fun isAppOpenAdShowing(): Boolean {
        return isAppOpenAdShowing
    }

    init {
        APP_OPEN_AD_ID = appOpenId
    }

    /**
     * Listener for whether the ad is showing or accidentally dismissed the ad.
     */
    fun setShowAdCompleteListener(showAdCompleteListener: OnAdMobsListenerss?) {
        Log.i(TAG, " >>> setShowAdCompleteListener <<< :  -> ")
        this.showAdCompleteListener = showAdCompleteListener
    }

    /** Request an ad.  */
    fun requestNewAppOpenAd(context: Context, screenOrientation: Int, isFromShowingAd: Boolean) {
        Log.i(TAG, " >>> requestNewAppOpenAd <<< :  -> ")
        val isProUser = AdMobsConManager.getInstance().isPurchaseAdFree()
        // The load is skipped if the user is ad-free, a fresh ad is already cached, or a load is
        // in flight; the else branch logs which of these applied, in that order of priority.
        if (!isProUser && (!isAppOpenAdAvailable && !isLoadingAd)) {
            isLoadingAd = true
            // Dropping the old callback makes getInstance_Of_AppOpenAdLoadCallback build a new one
            // that holds this call's context, orientation and isFromShowingAd.
            appOpenAdLoadCallback = null
            // A loadTime of 0 makes wasLoadTimeLessThanNHoursAgo false, since the current epoch
            // time is far above the limit, so nothing counts as available until onAdLoaded sets
            // it.
            loadTime = 0
            AppOpenAd.load(
                context,
                APP_OPEN_AD_ID,
                AdMobsConManager.getInstance().adRequestInstance,
                screenOrientation,
                getInstance_Of_AppOpenAdLoadCallback(context, screenOrientation, isFromShowingAd)
            )
        }else{
            if(AdMobsConManager.getInstance().isPurchaseAdFree()){
                Log.e(TAG, "ALREADY PRO USER")
            }else if (isAppOpenAdAvailable) {
                Log.e(TAG, "ALREADY AD LOADED")
            }else{
                Log.e(TAG, "LOADING IN PROGRESS")
            }
        }
    }

    fun getInstance_Of_AppOpenAdLoadCallback(
        context: Context,
        screenOrientation: Int,
        isFromShowingAd: Boolean
    ): AppOpenAd.AppOpenAdLoadCallback {
        // The callback is built once per load (requestNewAppOpenAd drops the earlier one), so it
        // carries that load's context, orientation and flag.
        if (appOpenAdLoadCallback == null) {
            appOpenAdLoadCallback = object : AppOpenAd.AppOpenAdLoadCallback() {
                /**
                 * Called when an app open ad loads.
                 */
                override fun onAdLoaded(ad: AppOpenAd) {
                    Log.d(TAG, "onAdLoaded.")
                    appOpenAd = ad
                    isLoadingAd = false
                    isTriedOnceAfterFailToLoad = false
                    loadTime = Date().time
                }

                /**
                 * Called when an app open ad has failed to load.
                 */
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    Log.i(TAG, " onAdFailedToLoad : ")
                    Log.i(
                        TAG,
                        "AppOpenAd.AppOpenAdLoadCallback : onAdFailedToLoad: LoadAdError = $loadAdError"
                    )
                    isLoadingAd = false
                    appOpenAd = null
                    Log.d(TAG, "onAdFailedToLoad: " + loadAdError.message)
                    // A failure is passed to the listener only when the load was started by a show
                    // attempt.
                    if (isFromShowingAd && showAdCompleteListener != null) {
                        showAdCompleteListener?.onAdFailedToLoad(loadAdError)
                    }
                    // The retry gets past requestNewAppOpenAd's guard because isLoadingAd was just
                    // cleared and appOpenAd nulled. Setting the flag first means the retry's own
                    // callback sees it as true and will not retry again.
                    if (!isTriedOnceAfterFailToLoad && !AdMobsConManager.getInstance()
                            .isAppOpenAdOneTimeRequest()
                    ) {
                        isTriedOnceAfterFailToLoad = true
                        requestNewAppOpenAd(context, screenOrientation, isFromShowingAd)
                    }
                }
            }
        }
        return appOpenAdLoadCallback!!
    }

    /** Check if ad exists and can be shown.  */
    val isAppOpenAdAvailable: Boolean
        get() {
            Log.i(TAG, " >>> isAppOpenAdAvailable <<< :  -> ")
            // Both a stored ad and a recent load time are needed; clearing either one makes the ad
            // unavailable.
            return appOpenAd != null && wasLoadTimeLessThanNHoursAgo()
        }

    fun wasLoadTimeLessThanNHoursAgo(): Boolean {
        Log.i(TAG, " >>> wasLoadTimeLessThanNHoursAgo <<< : ")
        // Example: if the ad loaded at time 1,000,000 and it is now 13,600,000, the difference is
        // 12,600,000, which is not below the limit, so the ad counts as expired. abs keeps a clock
        // moved backwards from producing a negative difference.
        val dateDifference = Math.abs(Date().time - loadTime)
        return dateDifference < APP_OPEN_AD_EXPIRATION_MILLISECONDS
    }

    fun showForegroundAppOpenAd(activity: Activity, screenOrientation: Int) {
        showAppOpenAd(activity, screenOrientation, null)
    }

    fun showAppOpenAd(
        activity: Activity,
        screenOrientation: Int,
        onAdMobsListenerETH: OnAdMobsListenerss?
    ) {
        // The listener is replaced before any check, so even the early returns below report to the
        // caller's listener.
        setShowAdCompleteListener(onAdMobsListenerETH)

        if (isAppOpenAdShowing) {
            Log.i(TAG, "The app open ad is already showing.")
            // A second show request while an ad is on screen is answered with onAdShowing instead
            // of a new show.
            if (showAdCompleteListener != null) showAdCompleteListener?.onAdShowing()
            return
        }


        // If the app open ad is not available yet, invoke the callback then load the ad.
        if (!isAppOpenAdAvailable) {
            Log.i(TAG, "The app open ad is not ready yet.")
            if (showAdCompleteListener != null) showAdCompleteListener?.notLoadedYetGoAhead()
            // Passing true here means a failed load is reported to this caller's listener through
            // onAdFailedToLoad.
            if (!AdMobsConManager.getInstance().isAppOpenAdOneTimeRequest() ) {
                requestNewAppOpenAd(activity, screenOrientation, true)
            }
            return
        }
        Log.i(TAG, "Will show ad.")
        // The callback must be attached before show() so the shown, dismissed and failed events
        // reach it. It is built anew for each show, so it holds this show's activity.
        fullScreenContentCallback = null
        appOpenAd!!.setFullScreenContentCallback(
            createFullScreenContentCallback(
                activity,
                screenOrientation,
                true
            )
        )
        appOpenAd!!.show(activity)
    }

    private fun createFullScreenContentCallback(
        activity: Activity,
        screenOrientation: Int,
        isFromShowingAd: Boolean
    ):
            FullScreenContentCallback {
        // requestNewAppOpenAd also nulls the field before each call, so a new callback is built
        // for every show.
        if (fullScreenContentCallback == null) {
            fullScreenContentCallback = object : FullScreenContentCallback() {
                /** Called when fullscreen content is dismissed.  */
                override fun onAdDismissedFullScreenContent() {
                    // Set the reference to null so isAppOpenAdAvailable returns false.
                    Log.i(TAG, "onAdDismissedFullScreenContent: ")
                    appOpenAd = null
                    isAppOpenAdShowing = false
                    // Resetting loadTime together with appOpenAd keeps isAppOpenAdAvailable false
                    // until a new load completes.
                    loadTime = 0
                    Log.d(TAG, "onAdDismissedFullScreenContent.")
                    if (showAdCompleteListener != null) {
                        showAdCompleteListener?.onAdClosed()
                    }
                    // The next ad starts loading right after dismissal, so it can be ready for the
                    // next show, unless one-time request mode is on.
                    if (!AdMobsConManager.getInstance().isAppOpenAdOneTimeRequest()) {
                        requestNewAppOpenAd(activity, screenOrientation, isFromShowingAd)
                    }
                }

                /** Called when fullscreen content failed to show.  */
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    Log.i(TAG, " onAdFailedToShowFullScreenContent : ")
                    appOpenAd = null
                    isAppOpenAdShowing = false
                    loadTime = 0
                    Log.d(TAG, "onAdFailedToShowFullScreenContent: " + adError.message)
                    if (showAdCompleteListener != null) {
                        showAdCompleteListener?.onAdFailedToShow(adError)
                    }
                    // After a failure to show, the same reload rule applies as after a dismissal.
                    if (!AdMobsConManager.getInstance().isAppOpenAdOneTimeRequest()) {
                        requestNewAppOpenAd(activity, screenOrientation, isFromShowingAd)
                    }
                }

                /** Called when fullscreen content is shown.  */
                override fun onAdShowedFullScreenContent() {
                    Log.d(TAG, "onAdShowedFullScreenContent.")
                    isAppOpenAdShowing = true
                    if (showAdCompleteListener != null) {
                        showAdCompleteListener?.onAdShowing()
                    }
                }
            }
        }
        return fullScreenContentCallback!!
    }

    /**
     * Sets the showing flag directly without going through the full-screen callbacks, which also
     * affects the early return in showAppOpenAd.
     */
    protected fun setIsShowingAd(isShowingAd: Boolean) {
        isAppOpenAdShowing = isShowingAd
    }

    companion object {
        private val TAG = AdMobsAppOpenAdCon::class.java.simpleName

        /**
         * The maximum age, in milliseconds since loadTime, at which a cached ad still counts as
         * available.
         */
        private const val APP_OPEN_AD_EXPIRATION_MILLISECONDS = 12600000L
    }
}
