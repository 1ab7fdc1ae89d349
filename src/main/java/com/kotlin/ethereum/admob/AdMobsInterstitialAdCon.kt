/*
 * Keeps up to five separate interstitial ad slots. Each slot has its own cached InterstitialAd, a
 * loading flag, a load callback and a full-screen callback (both built lazily), and an ad unit ID.
 * initInterstitialAdHandler must run first: it picks the IDs and, unless the ad-free purchase flag
 * is set, builds the timer and the callbacks for the chosen number of slots.
 * requestNewInterstitialAd starts a load, and the load callback stores the result in that slot's
 * field. showInterstitialAd copies the slot's ad into the shared interstitialAd field and starts
 * the timer, whose onFinish calls showAd; dismissal clears the slot, may reload it and reports
 * through InterstitialAdHandlerListener.
 */
package com.kotlin.ethereum.admob

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.kotlin.ethereum.R
import com.kotlin.ethereum.admob.AdMobsConManager.NoOfInterstitialAd
import com.kotlin.ethereum.remote_config.RemoteConManager

/**
 * One instance holds all five slots. activity, the listener, interstitialAdType and
 * isRequiredNewInterstitial are overwritten by every show or request call, so a later call changes
 * what an earlier pending show will use when its timer finishes.
 */
class AdMobsInterstitialAdCon {
    /**
     * Set only by initInterstitialAdHandler, where it is checked with isValidContext before the
     * test IDs are read from its resources.
     */
    private var context: Context? = null
    /**
     * Last activity passed to requestNewInterstitialAd or showInterstitialAd. showAd shows the ad
     * into it, and the dismissal callbacks reload with it, so it must still be usable when the
     * timer finishes or the ad closes.
     */
    private var activity: Activity? = null

    /**
     * The ad chosen by the current show call, copied from one slot field by showInterstitialAd.
     * showAd displays only this field. Every load failure and every dismissal sets it to null,
     * whichever slot the event came from.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * Slot chosen by the last showInterstitialAd call; showAd will not show anything while it is
     * null.
     */
    private var interstitialAdType: InterstitialAdType? = null

    /**
     * Card-click slot. The ad stays null until onAdLoaded stores one and is nulled again on
     * dismissal or load failure. The four groups below follow the same layout.
     */
    private var mInterstitialAd_card_click: InterstitialAd? = null
    /**
     * True from the moment a load is started until either load callback runs, so repeated requests
     * start at most one load at a time for this slot.
     */
    private var isLoading_card_click: Boolean = false
    private var fullScreenContentCallback_card_click: FullScreenContentCallback? = null
    private var interstitialAdLoadCallback_card_click: InterstitialAdLoadCallback? = null
    /**
     * Ad unit ID passed to InterstitialAd.load for this slot; initInterstitialAdHandler assigns
     * it, so it must run before any request.
     */
    private var INTERSTITIAL_AD_IDs_CARD_CLICK: String = ""

    /**
     * Save slot, with the same roles for the loaded ad, the in-flight flag, the cached callbacks
     * and the ID.
     */
    private var mInterstitialAd_save: InterstitialAd? = null
    private var isLoading_save: Boolean = false
    private var fullScreenContentCallback_save: FullScreenContentCallback? = null
    private var interstitialAdLoadCallback_save: InterstitialAdLoadCallback? = null
    private var INTERSTITIAL_AD_IDs_SAVE: String = ""

    /**
     * Inside-editor slot; initInterstitialAdHandler prepares its callbacks for every
     * NoOfInterstitialAd value from ONE to FIVE.
     */
    private var mInterstitialAd_inside_editor: InterstitialAd? = null
    private var isLoading_inside_editor: Boolean = false
    private var fullScreenContentCallback_inside_editor: FullScreenContentCallback? = null
    private var interstitialAdLoadCallback_inside_editor: InterstitialAdLoadCallback? = null
    private var INTERSTITIAL_AD_IDs_INSIDE_EDITOR: String = ""


    /**
     * Fourth slot; initInterstitialAdHandler prepares its callbacks only for FOUR and FIVE, and
     * otherwise they are built on first use.
     */
    private var mInterstitialAd_4: InterstitialAd? = null
    private var isLoading_4: Boolean = false
    private var fullScreenContentCallback_4: FullScreenContentCallback? = null
    private var interstitialAdLoadCallback_4: InterstitialAdLoadCallback? = null
    private var INTERSTITIAL_AD_IDs_4: String = ""


    /**
     * Fifth slot; its callbacks are prepared at init only for FIVE.
     */
    private var mInterstitialAd_5: InterstitialAd? = null
    private var isLoading_5: Boolean = false
    private var fullScreenContentCallback_5: FullScreenContentCallback? = null
    private var interstitialAdLoadCallback_5: InterstitialAdLoadCallback? = null
    private var INTERSTITIAL_AD_IDs_5: String = ""


    /**
     * Shared by all slots and set by each showInterstitialAd call. When true, a missing ad is
     * requested at once, and a dismissed ad triggers one reload of its slot; the dismissal
     * callback resets it to false first.
     */
    private var isRequiredNewInterstitial: Boolean = false
    /**
     * Receives events from every slot's callbacks. It is replaced on each showInterstitialAd call,
     * so events from a load started earlier reach the newest listener.
     */
    private var interstitialAdHandlerListener: InterstitialAdHandlerListener? = null
    /**
     * Timer whose onFinish hides the progress dialog and calls showAd. initTimer and startTimer
     * rebuild it; cancelTimer cancels it and drops it.
     */
    private var adMobsCountDownTimerWithPauseETH: AdMobsCountDownTimer? = null

    /**
     * showProgressDialog is called before the wait and hideProgressDialog when the timer finishes.
     * notLoadedYetGoAhead means no ad will be shown now and the caller should carry on.
     * onAdFailedToLoad passes the SDK error from any slot, and onAdClosed follows a dismissal.
     */
    interface InterstitialAdHandlerListener {
        fun hideProgressDialog()
        fun showProgressDialog()
        fun notLoadedYetGoAhead()
        fun onAdFailedToLoad(loadAdError: LoadAdError)
        fun onAdClosed()
    }

    companion object {
        private val TAG = AdMobsInterstitialAdCon::class.java.simpleName
    }

    /**
     * Each value selects one group of slot fields in requestNewInterstitialAd and
     * showInterstitialAd, and each dismissal callback reloads with its own value.
     */
    enum class InterstitialAdType {
        CARD_CLICK, SAVE, INSIDE_EDITOR, INTERSTITIAL_4, INTERSTITIAL_5
    }

    /**
     * Test IDs come from string resources only when test ads are enabled and the context passes
     * isValidContext; in every other case all five IDs come from RemoteConManager. Unless the
     * ad-free flag is set, this method also builds the timer and the slot callbacks. No ad is
     * loaded here; loads start only in requestNewInterstitialAd.
     */
    fun initInterstitialAdHandler(
        context: Context,
        totalInterstitialAds: NoOfInterstitialAd?,
    ) {
        Log.i(TAG, " initInterstitialAdHandler : ")
        this.context = context
        if (AdMobsConManager.getInstance()
                .isTestAdEnable && AdMobsAppUtilsMain.isValidContext(this.context)
        ) {
            Log.i(TAG, " initInterstitialAdHandler : isTestAdEnable TRUE")
            INTERSTITIAL_AD_IDs_CARD_CLICK =
                context.getString(R.string.test_interstitial_ad1_card_click)
            INTERSTITIAL_AD_IDs_INSIDE_EDITOR =
                context.getString(R.string.test_interstitial_ad3_inside_editor)
            INTERSTITIAL_AD_IDs_SAVE = context.getString(R.string.test_interstitial_ad2_save)
            INTERSTITIAL_AD_IDs_4 = context.getString(R.string.test_interstitial_ad4)
            INTERSTITIAL_AD_IDs_5 = context.getString(R.string.test_interstitial_ad5)
        } else {
            Log.i(TAG, " initInterstitialAdHandler : isTestAdEnable FALSE")
            // RemoteConManager.getInstance() must already return an instance here, since each of
            // the five reads uses !!.
            INTERSTITIAL_AD_IDs_CARD_CLICK =
                RemoteConManager.getInstance()!!.interstitialAd1CardClick
            INTERSTITIAL_AD_IDs_SAVE = RemoteConManager.getInstance()!!.interstitialAd2Save
            INTERSTITIAL_AD_IDs_INSIDE_EDITOR =
                RemoteConManager.getInstance()!!.interstitialAd3InsideEditor
            INTERSTITIAL_AD_IDs_4 = RemoteConManager.getInstance()!!.interstitialAd4
            INTERSTITIAL_AD_IDs_5 = RemoteConManager.getInstance()!!.interstitialAd5
        }
        // With the ad-free flag set, neither the timer nor any callback is created.
        // requestNewInterstitialAd checks the same flag and loads nothing, so no slot is ever
        // filled.
        if (AdMobsConManager.getInstance().isPurchaseAdFree) {
            Log.i(TAG, " initInterstitialAdHandler : APP is FREE !!")
        } else {
            initTimer()
            // The branches are cumulative: each count prepares its own slot and then every slot of
            // the smaller counts. For example, FOUR prepares slot 4, card click, save and inside
            // editor. A null or unmatched value prepares nothing.
            when (totalInterstitialAds) {
                NoOfInterstitialAd.FIVE -> {
                    Log.i(TAG, "[--initInterstitialAdd--]: 5")
                    // These getters only create and cache the callback objects, and their return
                    // values are dropped here. Later loads reuse the same cached objects, and any
                    // slot skipped here gets its callbacks lazily on first request.
                    getInstance_Of_FullScreenContentCallback_5()
                    getInstance_Of_InterstitialAdLoadCallback_5()
                    Log.i(TAG, "[--initInterstitialAdd--]: 4")
                    getInstance_Of_FullScreenContentCallback_4()
                    getInstance_Of_InterstitialAdLoadCallback_4()
                    Log.i(TAG, "[--initInterstitialAdd--]: 3")
                    getInstance_Of_FullScreenContentCallback_card_click()
                    getInstance_Of_InterstitialAdLoadCallback_card_click()
                    Log.i(TAG, "[--initInterstitialAdd--]:  2 ")
                    getInstance_Of_FullScreenContentCallback_save()
                    getInstance_Of_InterstitialAdLoadCallback_save()
                    Log.i(TAG, " initInterstitialAdHandler : 1")
                    getInstance_Of_FullScreenContentCallback_inside_editor()
                    getInstance_Of_InterstitialAdLoadCallback_inside_editor()
                }

                NoOfInterstitialAd.FOUR -> {
                    Log.i(TAG, "[--initInterstitialAdd--]: 4")
                    getInstance_Of_FullScreenContentCallback_4()
                    getInstance_Of_InterstitialAdLoadCallback_4()
                    Log.i(TAG, "[--initInterstitialAdd--]: 3")
                    getInstance_Of_FullScreenContentCallback_card_click()
                    getInstance_Of_InterstitialAdLoadCallback_card_click()
                    Log.i(TAG, "[--initInterstitialAdd--]:  2 ")
                    getInstance_Of_FullScreenContentCallback_save()
                    getInstance_Of_InterstitialAdLoadCallback_save()
                    Log.i(TAG, " initInterstitialAdHandler : 1")
                    getInstance_Of_FullScreenContentCallback_inside_editor()
                    getInstance_Of_InterstitialAdLoadCallback_inside_editor()
                }

                NoOfInterstitialAd.THREE -> {
                    Log.i(TAG, "[--initInterstitialAdd--]: 3")
                    getInstance_Of_FullScreenContentCallback_card_click()
                    getInstance_Of_InterstitialAdLoadCallback_card_click()
                    Log.i(TAG, "[--initInterstitialAdd--]:  2 ")
                    getInstance_Of_FullScreenContentCallback_save()
                    getInstance_Of_InterstitialAdLoadCallback_save()
                    Log.i(TAG, " initInterstitialAdHandler : 1")
                    getInstance_Of_FullScreenContentCallback_inside_editor()
                    getInstance_Of_InterstitialAdLoadCallback_inside_editor()
                }

                NoOfInterstitialAd.TWO -> {
                    Log.i(TAG, "[--initInterstitialAdd--]:  2 ")
                    getInstance_Of_FullScreenContentCallback_save()
                    getInstance_Of_InterstitialAdLoadCallback_save()
                    Log.i(TAG, " initInterstitialAdHandler : 1")
                    getInstance_Of_FullScreenContentCallback_inside_editor()
                    getInstance_Of_InterstitialAdLoadCallback_inside_editor()
                }

                NoOfInterstitialAd.ONE -> {
                    Log.i(TAG, " initInterstitialAdHandler : 1")
                    getInstance_Of_FullScreenContentCallback_inside_editor()
                    getInstance_Of_InterstitialAdLoadCallback_inside_editor()
                }

                else -> {
                }
            }
        }
    }

    /**
     * Builds the slot-5 full-screen callback on the first call and returns the cached object
     * afterwards, so every slot-5 ad that loads is given this same instance.
     */
    private fun getInstance_Of_FullScreenContentCallback_5(): FullScreenContentCallback? {
        if (fullScreenContentCallback_5 == null) {
            fullScreenContentCallback_5 = object : FullScreenContentCallback() {
                override fun onAdFailedToShowFullScreenContent(adError: AdError) { // Called when fullscreen content failed to show.
                    Log.i(
                        TAG,
                        " onAdFailedToShowFullScreenContent getInstance_Of_FullScreenContentCallback_5: "
                    )
                    // Only the listener is told to continue here; neither the slot field nor
                    // interstitialAd is changed by a failed show.
                    if (interstitialAdHandlerListener != null) interstitialAdHandlerListener!!.notLoadedYetGoAhead()
                }

                override fun onAdDismissedFullScreenContent() {
                    Log.i(TAG, "onAdDismissedFullScreenContent: getInstance_Of_FullScreenContentCallback_5")
                    // The shown ad is used up; drop it and request another one if asked to.
                    mInterstitialAd_5 = null
                    interstitialAd = null
                    // The flag is cleared before the reload, so one dismissal triggers at most one
                    // new request. The reload uses whatever activity the last show or request call
                    // stored.
                    if (isRequiredNewInterstitial) {
                        isRequiredNewInterstitial = false
                        requestNewInterstitialAd(activity, InterstitialAdType.INTERSTITIAL_5)
                    }
                    Log.i(TAG, "onAdDismissedFullScreenContent : mInterstitialAd Closed")
                    // onAdClosed is sent after the reload request, which only starts an
                    // asynchronous load, so the caller is not kept waiting for the new ad.
                    if (interstitialAdHandlerListener != null) interstitialAdHandlerListener!!.onAdClosed()
                }
            }
        }
        return fullScreenContentCallback_5
    }

    /**
     * Slot-5 load callback, built once and reused for every slot-5 load. Both outcomes clear
     * isLoading_5, which lets the next request start a fresh load.
     */
    private fun getInstance_Of_InterstitialAdLoadCallback_5(): InterstitialAdLoadCallback? {
        if (interstitialAdLoadCallback_5 == null) {
            interstitialAdLoadCallback_5 =
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(interstitialAd: InterstitialAd) { // The mInterstitialAd reference is null until  an ad has successfully been received.
                        Log.i(TAG, " onAdLoaded : getInstance_Of_InterstitialAdLoadCallback_5")
                        isLoading_5 = false
                        mInterstitialAd_5 = interstitialAd
                        // The full-screen callback is attached when the ad arrives, so dismissal
                        // or show-failure handling is already in place when showAd later displays
                        // this ad.
                        mInterstitialAd_5!!.fullScreenContentCallback =
                            getInstance_Of_FullScreenContentCallback_5()
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        Log.i(
                            TAG,
                            " onAdFailedToLoad : getInstance_Of_InterstitialAdLoadCallback_5 " + "\n loadAdError : " + loadAdError
                        )
                        isLoading_5 = false
                        // A failed load empties the slot and also clears the shared
                        // interstitialAd, then forwards the SDK error to the current listener.
                        mInterstitialAd_5 = null
                        interstitialAd = null
                        if (interstitialAdHandlerListener != null) interstitialAdHandlerListener!!.onAdFailedToLoad(
                            loadAdError
                        )
                    }
                }
        }
        return interstitialAdLoadCallback_5
    }

    /**
     * Same lazy, single-instance pattern as slot 5; its dismissal reloads INTERSTITIAL_4 when
     * isRequiredNewInterstitial is set.
     */
    private fun getInstance_Of_FullScreenContentCallback_4(): FullScreenContentCallback? {
        if (fullScreenContentCallback_4 == null) {
            fullScreenContentCallback_4 = object : FullScreenContentCallback() {
                override fun onAdFailedToShowFullScreenContent(adError: AdError) { // Called when fullscreen content failed to show.
                    Log.i(
                        TAG,
                        " onAdFailedToShowFullScreenContent :" + "getInstance_Of_FullScreenContentCallback_4 "
                    )
                    if (interstitialAdHandlerListener != null) interstitialAdHandlerListener!!.notLoadedYetGoAhead()
                }

                override fun onAdDismissedFullScreenContent() {
                    Log.i(TAG, "onAdDismissedFullScreenContent: getInstance_Of_FullScreenContentCallback_4")
                    // The shown ad is used up; drop it and request another one if asked to.
                    mInterstitialAd_4 = null
                    interstitialAd = null
                    if (isRequiredNewInterstitial) {
                        isRequiredNewInterstitial = false
                        requestNewInterstitialAd(activity, InterstitialAdType.INTERSTITIAL_4)
                    }
                    Log.i(TAG, "mInterstitialAd Closed")
                    if (interstitialAdHandlerListener != null) interstitialAdHandlerListener!!.onAdClosed()
                }
            }
        }
        return fullScreenContentCallback_4
    }

    /**
     * Slot-4 load callback. requestNewInterstitialAd loads only when mInterstitialAd_4 is null, so
     * a success here fills an empty slot.
     */
    private fun getInstance_Of_InterstitialAdLoadCallback_4(): InterstitialAdLoadCallback? {
        if (interstitialAdLoadCallback_4 == null) {
            interstitialAdLoadCallback_4 =
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(interstitialAd: InterstitialAd) { // The mInterstitialAd reference is null until  an ad has successfully been received.
                        Log.i(TAG, " onAdLoaded : getInstance_Of_InterstitialAdLoadCallback_4")
                        isLoading_4 = false
                        mInterstitialAd_4 = interstitialAd
                        mInterstitialAd_4!!.fullScreenContentCallback =
                            getInstance_Of_FullScreenContentCallback_4()
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        Log.i(
                            TAG,
                            " onAdFailedToLoad : getInstance_Of_InterstitialAdLoadCallback_4 " + "\n loadAdError : " + loadAdError
                        )
                        isLoading_4 = false
                        mInterstitialAd_4 = null
                        interstitialAd = null
                        if (interstitialAdHandlerListener != null) interstitialAdHandlerListener!!.onAdFailedToLoad(
                            loadAdError
                        )
                    }
                }
        }
        return interstitialAdLoadCallback_4
    }

    /**
     * Save-slot full-screen callback; a dismissal reloads only the save slot, using the SAVE type.
     */
    private fun getInstance_Of_FullScreenContentCallback_save(): FullScreenContentCallback? {
        if (fullScreenContentCallback_save == null) {
            fullScreenContentCallback_save = object : FullScreenContentCallback() {
                override fun onAdFailedToShowFullScreenContent(adError: AdError) { // Called when fullscreen content failed to show.
                    Log.i(
                        TAG,
                        " onAdFailedToShowFullScreenContent : " + "getInstance_Of_FullScreenContentCallback_save"
                    )
                    if (interstitialAdHandlerListener != null) interstitialAdHandlerListener!!.notLoadedYetGoAhead()
                }

                override fun onAdDismissedFullScreenContent() {
                    Log.i(TAG, "onAdDismissedFullScreenContent: getInstance_Of_FullScreenContentCallback_save")
                    // The shown ad is used up; drop it and request another one if asked to.
                    mInterstitialAd_save = null
                    interstitialAd = null
                    if (isRequiredNewInterstitial) {
                        isRequiredNewInterstitial = false
                        requestNewInterstitialAd(activity, InterstitialAdType.SAVE)
                    }
                    Log.i(TAG, "mInterstitialAd Closed")
                    if (interstitialAdHandlerListener != null) interstitialAdHandlerListener!!.onAdClosed()
                }
            }
        }
        return fullScreenContentCallback_save
    }

    /**
     * Save-slot load callback; resetting isLoading_save in both outcomes is what lets the SAVE
     * branch of requestNewInterstitialAd run again.
     */
    private fun getInstance_Of_InterstitialAdLoadCallback_save(): InterstitialAdLoadCallback? {
        if (interstitialAdLoadCallback_save == null) {
            interstitialAdLoadCallback_save =
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(interstitialAd: InterstitialAd) { // The mInterstitialAd reference is null until  an ad has successfully been received.
                        Log.i(TAG, " onAdLoaded : getInstance_Of_InterstitialAdLoadCallback_save")
                        isLoading_save = false
                        mInterstitialAd_save = interstitialAd
                        mInterstitialAd_save!!.fullScreenContentCallback =
                            getInstance_Of_FullScreenContentCallback_save()
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        Log.i(
                            TAG,
                            " onAdFailedToLoad : getInstance_Of_InterstitialAdLoadCallback_save " + "\n loadAdError : " + loadAdError
                        )
                        isLoading_save = false
                        mInterstitialAd_save = null
                        interstitialAd = null
                        if (interstitialAdHandlerListener != null) interstitialAdHandlerListener!!.onAdFailedToLoad(
                            loadAdError
                        )
                    }
                }
        }
        return interstitialAdLoadCallback_save
    }

    /**
     * Inside-editor full-screen callback, built once. On dismissal it empties the inside-editor
     * slot and, if asked, reloads INSIDE_EDITOR.
     */
    private fun getInstance_Of_FullScreenContentCallback_inside_editor(): FullScreenContentCallback? {
        if (fullScreenContentCallback_inside_editor == null) {
            fullScreenContentCallback_inside_editor = object : FullScreenContentCallback() {
                override fun onAdFailedToShowFullScreenContent(adError: AdError) { // Called when fullscreen content failed to show.
                    Log.i(
                        TAG,
                        " onAdFailedToShowFullScreenContent : " + "getInstance_Of_FullScreenContentCallback_inside_editor"
                    )
                    if (interstitialAdHandlerListener != null) interstitialAdHandlerListener!!.notLoadedYetGoAhead()
                }

                override fun onAdDismissedFullScreenContent() {
                    Log.i(TAG, "onAdDismissedFullScreenContent: getInstance_Of_FullScreenContentCallback_inside_editor")
                    // The shown ad is used up; drop it and request another one if asked to.
                    mInterstitialAd_inside_editor = null
                    interstitialAd = null
                    if (isRequiredNewInterstitial) {
                        isRequiredNewInterstitial = false
                        requestNewInterstitialAd(activity, InterstitialAdType.INSIDE_EDITOR)
                    }
                    Log.i(TAG, "mInterstitialAd Closed")
                    if (interstitialAdHandlerListener != null) interstitialAdHandlerListener!!.onAdClosed()
                }
            }
        }
        return fullScreenContentCallback_inside_editor
    }

    /**
     * Inside-editor load callback; on success it stores the ad and attaches the inside-editor
     * full-screen callback.
     */
    private fun getInstance_Of_InterstitialAdLoadCallback_inside_editor(): InterstitialAdLoadCallback? {
        if (interstitialAdLoadCallback_inside_editor == null) {
            interstitialAdLoadCallback_inside_editor =
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(interstitialAd: InterstitialAd) { // The mInterstitialAd reference is null until  an ad has successfully been received.
                        Log.i(TAG, " onAdLoaded : getInstance_Of_InterstitialAdLoadCallback_inside_editor")
                        isLoading_inside_editor = false
                        mInterstitialAd_inside_editor = interstitialAd
                        mInterstitialAd_inside_editor!!.fullScreenContentCallback =
                            getInstance_Of_FullScreenContentCallback_inside_editor()
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        Log.i(
                            TAG,
                            " onAdFailedToLoad : getInstance_Of_InterstitialAdLoadCallback_inside_editor " + "\n loadAdError : " + loadAdError
                        )
                        isLoading_inside_editor = false
                        mInterstitialAd_inside_editor = null
                        interstitialAd = null
                        if (interstitialAdHandlerListener != null) interstitialAdHandlerListener!!.onAdFailedToLoad(
                            loadAdError
                        )
                    }
                }
        }
        return interstitialAdLoadCallback_inside_editor
    }

    /**
     * Card-click full-screen callback; it also logs the reload flag before acting on it.
     */
    private fun getInstance_Of_FullScreenContentCallback_card_click(): FullScreenContentCallback? {
        if (fullScreenContentCallback_card_click == null) {
            fullScreenContentCallback_card_click = object : FullScreenContentCallback() {
                override fun onAdFailedToShowFullScreenContent(adError: AdError) { // Called when fullscreen content failed to show.
                    Log.i(
                        TAG,
                        " onAdFailedToShowFullScreenContent : " + "getInstance_Of_FullScreenContentCallback_card_click"
                    )
                    if (interstitialAdHandlerListener != null) interstitialAdHandlerListener!!.notLoadedYetGoAhead()
                }

                override fun onAdDismissedFullScreenContent() {
                    Log.i(TAG, "onAdDismissedFullScreenContent: getInstance_Of_FullScreenContentCallback_card_click")
                    // The shown ad is used up; drop it and request another one if asked to.
                    mInterstitialAd_card_click = null
                    interstitialAd = null
                    Log.i(TAG, " onAdDismissedFullScreenContent : isRequiredNewInterstitial:$isRequiredNewInterstitial")
                    if (isRequiredNewInterstitial) {
                        isRequiredNewInterstitial = false
                        requestNewInterstitialAd(activity, InterstitialAdType.CARD_CLICK)
                    }
                    Log.i(TAG, "mInterstitialAd Closed")
                    if (interstitialAdHandlerListener != null) interstitialAdHandlerListener!!.onAdClosed()
                }
            }
        }
        return fullScreenContentCallback_card_click
    }

    /**
     * Card-click load callback, passed to InterstitialAd.load by the CARD_CLICK branch of
     * requestNewInterstitialAd.
     */
    private fun getInstance_Of_InterstitialAdLoadCallback_card_click(): InterstitialAdLoadCallback? {
        if (interstitialAdLoadCallback_card_click == null) {
            interstitialAdLoadCallback_card_click =
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(interstitialAd: InterstitialAd) { // The mInterstitialAd reference is null until  an ad has successfully been received.
                        Log.i(TAG, " onAdLoaded : getInstance_Of_InterstitialAdLoadCallback_card_click")
                        isLoading_card_click = false
                        mInterstitialAd_card_click = interstitialAd
                        mInterstitialAd_card_click!!.fullScreenContentCallback =
                            getInstance_Of_FullScreenContentCallback_card_click()
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        Log.i(TAG, " onAdFailedToLoad : getInstance_Of_InterstitialAdLoadCallback_card_click")
                        Log.i(
                            TAG,
                            " onAdFailedToLoad : getInstance_Of_InterstitialAdLoadCallback_card_click " + "\n loadAdError : " + loadAdError
                        )
                        isLoading_card_click = false
                        mInterstitialAd_card_click = null
                        interstitialAd = null
                        if (interstitialAdHandlerListener != null) interstitialAdHandlerListener!!.onAdFailedToLoad(
                            loadAdError
                        )
                    }
                }
        }
        return interstitialAdLoadCallback_card_click
    }

    /**
     * Cancels and drops any existing timer before building a new one, so no older instance keeps a
     * pending onFinish. The timer is only constructed here; startTimer is what calls create on it.
     */
    private fun initTimer() {
        Log.i(TAG, " initTimer : ")
        if (adMobsCountDownTimerWithPauseETH != null) {
            adMobsCountDownTimerWithPauseETH!!.cancel()
            adMobsCountDownTimerWithPauseETH = null
        }
        adMobsCountDownTimerWithPauseETH = object : AdMobsCountDownTimer(500, 500, true) {
            override fun onTick(millisUntilFinished: Long) {
                Log.i(TAG, "onTick: " + "millisUntilFinished $millisUntilFinished")
            }

            // Hides the dialog first, then lets showAd choose between displaying the ad and
            // sending notLoadedYetGoAhead.
            override fun onFinish() {
                Log.i(TAG, " onFinish : ")
                if (interstitialAdHandlerListener != null) interstitialAdHandlerListener!!.hideProgressDialog()
                showAd()
            }
        }
    }

    /**
     * Called once per successful show request. It rebuilds the timer, discarding one left over
     * from an earlier call, and then calls create on the new instance.
     */
    private fun startTimer() {
        Log.i(TAG, " startTimer : ")
        initTimer()
        if (adMobsCountDownTimerWithPauseETH != null) adMobsCountDownTimerWithPauseETH!!.create()
    }

    /**
     * Does nothing while no timer exists, for example before init, in ad-free mode, or after
     * cancelTimer.
     */
    fun pauseTimer() {
        Log.i(TAG, " pauseTimer : ")
        if (adMobsCountDownTimerWithPauseETH != null) adMobsCountDownTimerWithPauseETH!!.pause()
    }

    fun resumeTimer() {
        Log.i(TAG, " resumeTimer : ")
        if (adMobsCountDownTimerWithPauseETH != null) adMobsCountDownTimerWithPauseETH!!.resume()
    }

    /**
     * The field is set to null after cancelling, so pauseTimer and resumeTimer do nothing until
     * startTimer builds a new timer.
     */
    fun cancelTimer() {
        Log.i(TAG, " cancelTimer : ")
        if (adMobsCountDownTimerWithPauseETH != null) {
            adMobsCountDownTimerWithPauseETH!!.cancel()
            adMobsCountDownTimerWithPauseETH = null
        }
    }

    /**
     * Called by showInterstitialAd with each new listener; passing null silences all later events
     * from every slot.
     */
    protected fun setInterstitialAdHandlerListener(interstitialAdHandlerListener: InterstitialAdHandlerListener?) {
        Log.i(TAG, " setInterstitialAdHandlerListener : ")
        this.interstitialAdHandlerListener = interstitialAdHandlerListener
    }

    /**
     * The activity is stored even when no load starts. A load begins only when the ad-free flag is
     * off, the slot holds no ad, no load for it is in flight, and the activity passes
     * isValidContext. For example, a second SAVE request made before the first load's callback
     * sees isLoading_save true and returns. A null type matches no branch and does nothing.
     */
    fun requestNewInterstitialAd(activity: Activity?, interstitialAdType: InterstitialAdType?) {
        Log.i(TAG, " requestNewInterstitialAd : ")

        // PRO version
        Log.e(TAG, "Has purchased pro? " + AdMobsConManager.getInstance().isPurchaseAdFree)
        // Stored before the checks, so dismissal-triggered reloads and showAd use this activity
        // from now on.
        this.activity = activity
        if (!AdMobsConManager.getInstance().isPurchaseAdFree) {
            when (interstitialAdType) {
                InterstitialAdType.SAVE -> {
                    Log.i(TAG, "[--initInterstitialAdd--]: " + "SAVE ")
                    if (!this.isAdLoaded(mInterstitialAd_save) && !isLoading_save && AdMobsAppUtilsMain.isValidContext(
                            this.activity
                        )
                    ) {
                        // The flag is set before load is called, so a duplicate request made
                        // before either callback runs is skipped.
                        isLoading_save = true
                        // The cached save load callback is passed here, so the result lands in
                        // mInterstitialAd_save. The request object comes from AdMobsConManager.
                        InterstitialAd.load(
                            activity!!,
                            INTERSTITIAL_AD_IDs_SAVE,
                            AdMobsConManager.getInstance().adRequestInstance,
                            getInstance_Of_InterstitialAdLoadCallback_save()
                        )
                    }
                }

                InterstitialAdType.INSIDE_EDITOR -> {
                    Log.i(TAG, "[--initInterstitialAdd--]:  INSIDE_EDITOR ")
                    // The nested ifs behave as one condition with the same three checks as the
                    // SAVE branch.
                    if (!isAdLoaded(mInterstitialAd_inside_editor) && !isLoading_inside_editor) if (AdMobsAppUtilsMain.isValidContext(
                            this.activity
                        )
                    ) {
                        isLoading_inside_editor = true
                        InterstitialAd.load(
                            activity!!,
                            INTERSTITIAL_AD_IDs_INSIDE_EDITOR,
                            AdMobsConManager.getInstance().adRequestInstance,
                            getInstance_Of_InterstitialAdLoadCallback_inside_editor()
                        )
                    }
                }

                InterstitialAdType.CARD_CLICK -> {
                    Log.i(TAG, "[--initInterstitialAdd--]:  CARD_CLICK ")
                    // Same three checks for the card-click slot; a successful load lands in
                    // mInterstitialAd_card_click through the card-click load callback.
                    if (!this.isAdLoaded(mInterstitialAd_card_click) && !isLoading_card_click) if (AdMobsAppUtilsMain.isValidContext(
                            this.activity
                        )
                    ) {
                        isLoading_card_click = true
                        InterstitialAd.load(
                            activity!!,
                            INTERSTITIAL_AD_IDs_CARD_CLICK,
                            AdMobsConManager.getInstance().adRequestInstance,
                            getInstance_Of_InterstitialAdLoadCallback_card_click()
                        )
                    }
                }

                InterstitialAdType.INTERSTITIAL_4 -> {
                    Log.i(TAG, "[--initInterstitialAdd--]:  INTERSTITIAL_4 ")
                    // Slot 4 follows the same rule, even when initInterstitialAdHandler did not
                    // prepare its callbacks, because the getter builds them here.
                    if (!isAdLoaded(mInterstitialAd_4) && !isLoading_4) if (AdMobsAppUtilsMain.isValidContext(
                            this.activity
                        )
                    ) {
                        isLoading_4 = true
                        InterstitialAd.load(
                            activity!!,
                            INTERSTITIAL_AD_IDs_4,
                            AdMobsConManager.getInstance().adRequestInstance,
                            getInstance_Of_InterstitialAdLoadCallback_4()
                        )
                    }
                }

                InterstitialAdType.INTERSTITIAL_5 -> {
                    Log.i(TAG, "[--initInterstitialAdd--]:  INTERSTITIAL_5 ")
                    // Slot 5 likewise builds its load callback on demand if init skipped it.
                    if (!isAdLoaded(mInterstitialAd_5) && !isLoading_5) if (AdMobsAppUtilsMain.isValidContext(
                            this.activity
                        )
                    ) {
                        isLoading_5 = true
                        InterstitialAd.load(
                            activity!!,
                            INTERSTITIAL_AD_IDs_5,
                            AdMobsConManager.getInstance().adRequestInstance,
                            getInstance_Of_InterstitialAdLoadCallback_5()
                        )
                    }
                }

                else -> {
                }
            }
        }
    }

    /**
     * Returns true for any non-null ad. Load failures and dismissals set the slot fields to null,
     * and that is what stops a shown ad from counting as loaded.
     */
    private fun isAdLoaded(interstitialAd: InterstitialAd?): Boolean {
        Log.i(TAG, "isAdLoaded: ")
        return interstitialAd?.let {
            Log.i(TAG, "isAdLoaded: " + "isLoadedInterstitialAd: TRUE")
            true
        } ?: run {
            Log.i(TAG, "isAdLoaded: " + "isLoadedInterstitialAd: FALSE")
            false
        }
    }

    /**
     * Stores the activity, listener, type and reload flag, then copies the chosen slot's ad into
     * interstitialAd. If an ad is there, the progress dialog is shown and the timer started.
     * Otherwise the slot may be requested and the listener is told to go ahead at once. Example:
     * CARD_CLICK with an empty slot and true starts a card-click load and sends
     * notLoadedYetGoAhead; that ad is not shown when it later arrives.
     */
    fun showInterstitialAd(
        activity: Activity?,
        interstitialAdHandlerListener: InterstitialAdHandlerListener?,
        interstitialAdType: InterstitialAdType?,
        isRequiredNewInterstitial: Boolean
    ) {
        Log.i(TAG, " showInterstitialAd : ")
        this.activity = activity
        setInterstitialAdHandlerListener(interstitialAdHandlerListener)
        this.interstitialAdType = interstitialAdType
        // Kept for the dismissal callbacks, which read it once, reset it and reload their own
        // slot.
        this.isRequiredNewInterstitial = isRequiredNewInterstitial
        Log.i(TAG, " showInterstitialAd : isRequiredNewInterstitial:$isRequiredNewInterstitial")
        // A null type leaves interstitialAd as it was; the condition below still fails on the null
        // type.
        when (interstitialAdType) {
            InterstitialAdType.SAVE -> {
                Log.i(TAG, " showInterstitialAd : SAVE")
                interstitialAd = mInterstitialAd_save
            }

            InterstitialAdType.INSIDE_EDITOR -> {
                Log.i(TAG, " showInterstitialAd : INSIDE_EDITOR")
                interstitialAd = mInterstitialAd_inside_editor
            }

            InterstitialAdType.CARD_CLICK -> {
                Log.i(TAG, " showInterstitialAd : CARD_CLICK")
                interstitialAd = mInterstitialAd_card_click
            }

            InterstitialAdType.INTERSTITIAL_4 -> {
                Log.i(TAG, " showInterstitialAd : INTERSTITIAL_4")
                interstitialAd = mInterstitialAd_4
            }

            InterstitialAdType.INTERSTITIAL_5 -> {
                Log.i(TAG, " showInterstitialAd : INTERSTITIAL_5")
                interstitialAd = mInterstitialAd_5
            }

            else -> {
            }
        }
        // Nothing is shown here; showAd displays the ad after the timer finishes and checks
        // everything again.
        if (interstitialAd != null && interstitialAdType != null && isAdLoaded(interstitialAd)) {
            if (interstitialAdHandlerListener != null) {
                Log.i(TAG, " showInterstitialAd : showProgressDialog")
                interstitialAdHandlerListener.showProgressDialog()
            }
            // The dialog stays up until the timer's onFinish hides it.
            startTimer()
        } else {
            Log.i(TAG, " showInterstitialAd : requestNewInterstitialAd CALL")
            // Reads the field just set from the parameter, so a null type passed on here makes
            // requestNewInterstitialAd do nothing.
            if (this.isRequiredNewInterstitial) {
                Log.i(TAG, " showInterstitialAd : isRequiredNewInterstitial = TRUE")
                requestNewInterstitialAd(activity, interstitialAdType)
            }
            if (interstitialAdHandlerListener != null) {
                Log.i(TAG, " showInterstitialAd : notLoadedYetGoAhead CALLBACK SEND")
                interstitialAdHandlerListener.notLoadedYetGoAhead()
            }
        }
    }

    /**
     * Runs from the timer's onFinish. It repeats the checks because, during the wait, the activity
     * may have become invalid or a load failure in any slot may have nulled interstitialAd. In
     * those cases the listener gets notLoadedYetGoAhead instead of an ad.
     */
    private fun showAd() {
        Log.i(TAG, " showAd : ")
        if (AdMobsAppUtilsMain.isValidContext(activity) && interstitialAd != null && interstitialAdType != null && isAdLoaded(
                interstitialAd
            )
        ) {
            // The full-screen callback attached in onAdLoaded handles what follows, clearing the
            // slot on dismissal or reporting a failed show.
            interstitialAd!!.show(activity!!)
            Log.i(TAG, " showAd : interstitialAd : $interstitialAdType")
        } else {
            if (interstitialAdHandlerListener != null) {
                Log.i(TAG, " showAd : notLoadedYetGoAhead CALLBACK SEND")
                interstitialAdHandlerListener!!.notLoadedYetGoAhead()
            }
        }
    }
}
