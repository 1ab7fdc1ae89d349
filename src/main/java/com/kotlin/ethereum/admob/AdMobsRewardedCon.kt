/*
 * Loads, holds and shows one AdMob rewarded ad at a time, and passes its load, show, reward and
 * close events to a single RewardedAdListener. initializeRewardedHandler must run first to store
 * the context and ad unit id and to build the three reusable callbacks. After that,
 * loadRewardedVideoAd or showRetryRewardedAd sets the listener and starts a load through
 * requestNewRewardedVideoAd. A loaded ad stays in rewardedAd until it is dismissed or fails to
 * show, and a dismissal starts the next load. The retry path raises a flag so the load callbacks
 * can tell the listener to show the ad or hide its progress once the outcome is known.
 */
package com.kotlin.ethereum.admob

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

class AdMobsRewardedCon {

    /**
     * Non-null from onAdLoaded until the ad is dismissed or fails to show; isAdLoaded reads
     * nothing else.
     */
    private var rewardedAd: RewardedAd? = null
    /**
     * The only receiver of events; each load, show or retry call replaces it, and releaseMemory
     * clears it.
     */
    private var rewardedAdListener: RewardedAdListener? = null
    private var context: Context? = null
    private var rewardedAdId: String = ""
    private var rewardedAdLoadCallback: RewardedAdLoadCallback? = null
    private var fullScreenContentCallback: FullScreenContentCallback? = null
    private var onUserEarnedRewardCallback: OnUserEarnedRewardListener? = null
    /**
     * True from RewardedAd.load until either load callback fires; while true,
     * requestNewRewardedVideoAd refuses new requests.
     */
    private var isLoading = false
    /**
     * Allows one automatic reload after a failure; a successful load resets it, so each run of
     * failures gets one extra attempt.
     */
    private var isTriedOnceAfterFailToLoad: Boolean = false
    /**
     * Set by showRetryRewardedAd and cleared when the retry outcome is delivered or
     * cancelRetryRewardedAdShowing runs.
     */
    private var isDirectRewardedAdShowOnRetry = false


    fun initializeRewardedHandler(context: Context?, rewardedId: String) {
        Log.i(TAG, "initializeRewardedHandler: ")
        this.context = context
        this.rewardedAdId = rewardedId

        // Each getter builds its callback only on the first call, so calling initialize again
        // swaps the context and id but keeps the same callback objects.
        getInstance_Of_FullScreenContentCallback()
        getInstance_Of_RewardedAdLoadCallback()
        getInstance_Of_OnUserEarnedRewardCallback()
    }

    private fun getInstance_Of_FullScreenContentCallback(): FullScreenContentCallback? {
        if (fullScreenContentCallback == null) {
            fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    Log.i(TAG, "onAdDismissedFullScreenContent: ")

                    if (rewardedAdListener != null) {
                        rewardedAdListener!!.onRewardedAdClosed()
                    } else {
                        Log.i(TAG, "fullScreenContentCallback GETTING NULL.")
                    }

                    if (rewardedAd != null) {
                        rewardedAd = null
                    }

                    // Runs only after rewardedAd is cleared, because the isAdLoaded check in
                    // requestNewRewardedVideoAd would otherwise refuse the reload.
                    requestNewRewardedVideoAd()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    Log.i(TAG, " onAdFailedToShowFullScreenContent : ")
                    // The failed ad can't be shown again, so it no longer counts as loaded.
                    rewardedAd = null

                    // No reload starts here, so a new ad loads only on a later load or retry call.
                    if (rewardedAdListener != null) {
                        rewardedAdListener!!.onAdFailedToShow(adError, AdMobsConManager.getInstance().AdFailedToShowMessage)
                    }
                }
            }
        }

        return fullScreenContentCallback
    }

    private fun getInstance_Of_RewardedAdLoadCallback(): RewardedAdLoadCallback? {
        if (rewardedAdLoadCallback == null) {
            rewardedAdLoadCallback = object : RewardedAdLoadCallback() {
                override fun onAdLoaded(rewardedAdObj: RewardedAd) {
                    rewardedAd = rewardedAdObj
                    // Attaching the shared full-screen callback to every new ad is what routes its
                    // dismiss and show-failure events back to this class.
                    rewardedAd!!.fullScreenContentCallback = getInstance_Of_FullScreenContentCallback()

                    // Clearing both flags lets the next request go through and gives the next
                    // failure its one retry again.
                    isLoading = false
                    isTriedOnceAfterFailToLoad = false

                    if (rewardedAdListener != null) {
                        rewardedAdListener!!.onRewardedVideoAdLoaded()

                        //Check if ad show while on direct ad view clicked..
                        if (isDirectRewardedAdShowOnRetry) {
                            // Cleared before notifying, so a later load, such as the one after a
                            // dismissal, does not ask the listener to show again.
                            isDirectRewardedAdShowOnRetry = false
                            rewardedAdListener!!.showRetryRewardedAd()
                        }

                    } else {
                        Log.i(TAG, "onRewardedVideoAdLoaded: rewardedAdListener= NULL")
                    }
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    Log.i(TAG, " onAdFailedToLoad : ")

                    isLoading = false
                    Log.i(TAG, "onRewardedVideoAdFailedToLoad : LoadAdError = $loadAdError")

                    //if Ad not load then try once agin to load...
                    if (!isTriedOnceAfterFailToLoad) {
                        // Example: the first failure sets this flag and reloads, which sets
                        // isLoading, so the retry check below waits. A second failure finds the
                        // flag set, leaves isLoading false, and hides the retry progress.
                        isTriedOnceAfterFailToLoad = true
                        requestNewRewardedVideoAd()
                    }

                    if (rewardedAdListener != null) {
                        rewardedAdListener!!.onRewardedVideoAdFailedToLoad(loadAdError)
                    } else {
                        Log.i(TAG, "onRewardedVideoAdFailedToLoad: rewardedAdListener=NULL")
                    }

                    //Check if ad show while on direct ad view clicked, unless the reload above is still pending..
                    if (isDirectRewardedAdShowOnRetry && !isLoading) {
                        isDirectRewardedAdShowOnRetry = false
                        if (rewardedAdListener != null) {
                            rewardedAdListener!!.hideRetryRewardedAdProgressDueToFailToLoad(AdMobsConManager.getInstance().AdFailedToLoadMessage)
                        }
                    }
                }
            }
        }

        return rewardedAdLoadCallback
    }

    private fun getInstance_Of_OnUserEarnedRewardCallback(): OnUserEarnedRewardListener? {

        if (onUserEarnedRewardCallback == null) {
            // Forwards the reward item unchanged; the listener is read at the moment the reward
            // fires, not when show was called.
            onUserEarnedRewardCallback = OnUserEarnedRewardListener { rewardItem ->
                if (rewardedAdListener != null) {
                    rewardedAdListener!!.onRewarded(rewardItem)
                } else {
                    Log.i(TAG, "onRewarded: onUserEarnedRewardCallback=NULL")
                }

            }
        }

        return onUserEarnedRewardCallback
    }

    protected fun setAdHandlerListener(rewardedAdListener: RewardedAdListener?) {
        Log.i(TAG, "setAdHandlerListener: ")
        // Replaces any earlier listener, so only the most recent caller gets events.
        this.rewardedAdListener = rewardedAdListener
    }

    //================= Request Rewarded Video Ads--------------------
    fun loadRewardedVideoAd(rewardedAdListener: RewardedAdListener?) {
        Log.i(TAG, "loadRewardedVideoAd: ")
        setAdHandlerListener(rewardedAdListener)
        requestNewRewardedVideoAd()
    }

    protected fun requestNewRewardedVideoAd() {

        Log.i(TAG, "requestNewRewardedVideoAd: ")
        Log.i(TAG, "Has purchased pro ? " + AdMobsConManager.getInstance().isPurchaseAdFree)
        Log.i(TAG, "Is loading process ?: $isLoading")
        // Example: if ad-free is true, or an ad is held, or a load is pending, nothing loads and
        // no load callback will ever fire for this call.
        if (!AdMobsConManager.getInstance().isPurchaseAdFree && !isAdLoaded && !isLoading) {
            Log.i(TAG, "requestNewRewardedVideoAd: Load Add request accept.... ")

            if (AdMobsAppUtilsMain.isValidContext(context) && !rewardedAdId.isEmpty()) {
                Log.i(TAG, "requestNewRewardedVideoAd: Load Add request with new Object created....of Rewarded Video..")
                // Set before the load call so that repeated requests made before a callback
                // arrives are refused.
                isLoading = true

                RewardedAd.load(context!!, rewardedAdId,
                        AdMobsConManager.getInstance().adRequestInstance, getInstance_Of_RewardedAdLoadCallback()!!)

            } else {
                if (!AdMobsAppUtilsMain.isValidContext(context)) {
                    Log.e(TAG, "CONTEXT GETTING NULL.")
                } else if (!rewardedAdId.isEmpty()) {
                    if (rewardedAdLoadCallback == null) {
                        Log.e(TAG, "rewardedAdLoadCallback GETTING NULL.")
                    } else {
                        Log.e(TAG, "AdRequest GETTING NULL.")
                    }

                } else {
                    Log.e(TAG, "REWARDED VIDEO STRING GETTING NULL OR EMPTY.")
                }
            }

        } else {
            if (AdMobsConManager.getInstance().isPurchaseAdFree) {
                Log.e(TAG, "ALREADY PRO USER")
            } else if (isAdLoaded) {
                Log.e(TAG, "ALREADY AD LOADED")
            } else {
                Log.e(TAG, "LOADING IN PROGRESS")
            }
        }
    }

    /**
     * Logs on every read, and every request and show check reads it.
     */
    val isAdLoaded: Boolean
        get() {
            Log.i(TAG, "isAdLoaded: ")
            var isLoadedRewarded = false

            if (rewardedAd != null) {
                isLoadedRewarded = true
                Log.i(TAG, "isAdLoaded: isLoadedRewarded: TRUE")
            } else {
                Log.i(TAG, "isAdLoaded: isLoadedRewarded: FALSE")
            }
            return isLoadedRewarded
        }

    fun showRewardedAd(rewardedAdListener: RewardedAdListener, activity: Activity?) {
        Log.i(TAG, "showRewardedAd FROM : " + rewardedAdListener.javaClass.name)
        setAdHandlerListener(rewardedAdListener)

        // Each condition must hold. Any refusal only logs and sends the listener no callback.
        if (!AdMobsConManager.getInstance().isPurchaseAdFree && AdMobsAppUtilsMain.isValidContext(activity) && rewardedAd != null && isAdLoaded) {
            // The shared reward listener is passed on each show, so rewards go to whichever
            // listener was set last.
            rewardedAd!!.show(activity!!, getInstance_Of_OnUserEarnedRewardCallback()!!)
        } else {
            if (AdMobsConManager.getInstance().isPurchaseAdFree) {
                Log.e(TAG, "ALREADY PRO USER.")
            } else if (!isAdLoaded) {
                Log.e(TAG, "AD NOT LOADED YET.")
            } else if (onUserEarnedRewardCallback == null) {
                Log.e(TAG, "rewardedAdCallback GETTING NULL.")
            } else {
                Log.e(TAG, "activity GETTING NULL.")
            }
        }
    }

    //----------------------------- Retry handler ---------------
    fun showRetryRewardedAd(rewardedAdListener: RewardedAdListener?) {
        // With a null listener, nothing is shown and no load starts.
        if (rewardedAdListener != null) {
            setAdHandlerListener(rewardedAdListener)

            // Progress is shown before the load, so the listener must later get either
            // showRetryRewardedAd or hideRetryRewardedAdProgressDueToFailToLoad.
            rewardedAdListener.showRetryRewardedAdProgress()

            // Set before the load so that the load callbacks see it and finish the retry.
            isDirectRewardedAdShowOnRetry = true

            loadRewardedVideoAd(rewardedAdListener)

            // A refused request (an ad already loaded, or ad-free) gets no load callback.
            if (isDirectRewardedAdShowOnRetry && !isLoading) {
                isDirectRewardedAdShowOnRetry = false
                // Example: if an ad is already held, the request is refused, isLoading stays false
                // and the flag stays set, so the listener is told to show at once. An ad-free user
                // or an invalid context gets the failure message instead.
                if (isAdLoaded && !AdMobsConManager.getInstance().isPurchaseAdFree) rewardedAdListener.showRetryRewardedAd()
                else rewardedAdListener.hideRetryRewardedAdProgressDueToFailToLoad(AdMobsConManager.getInstance().AdFailedToLoadMessage)
            }
        }
    }

    fun cancelRetryRewardedAdShowing() {
        // The listener is then neither told to show nor to hide progress. A load already in
        // progress still runs and keeps its ad.
        isDirectRewardedAdShowOnRetry = false
    }

    /**
     * Only drops the listener. The loaded ad, the context and the callbacks stay, so later events
     * are logged instead of delivered.
     */
    protected fun onDestroy() {
        Log.i(TAG, "onDestroy: Destroy Call :")

        releaseMemory()
    }

    fun removeCallbacks() {
        Log.i(TAG, "removeCallbacks: ")
    }

    //================== RELEASE MEMORY ==========================================
    private fun releaseMemory() {

        if (rewardedAdListener != null) rewardedAdListener = null
    }

    /**
     * Listener to Handle Rewarded Ad Response.
     */
    interface RewardedAdListener {

        fun onRewardedVideoAdLoaded()

        fun onRewardedVideoAdFailedToLoad(loadAdError: LoadAdError)

        fun onRewarded(rewardItem: RewardItem)

        fun onAdFailedToShow(adError: AdError, message: String)

        fun onRewardedAdClosed()

        //----------- To handler Retry Option Response --------------
        fun showRetryRewardedAd()

        /**
         * Called by showRetryRewardedAd before its load begins.
         */
        fun showRetryRewardedAdProgress()

        /**
         * Gets the manager's load-failure message, either from the load-failure callback or
         * directly from showRetryRewardedAd.
         */
        fun hideRetryRewardedAdProgressDueToFailToLoad(message: String)
    }

    companion object {
        private val TAG = AdMobsRewardedCon::class.java.simpleName
    }

}
