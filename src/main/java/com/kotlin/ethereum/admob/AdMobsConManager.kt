/*
 * Central entry point for the Mobile Ads integration. One shared AdMobsConManager holds the ad
 * unit IDs, the test-device list, the consent settings and a cached AdRequest, and it forwards
 * each ad format to its own handler, which is created on first use (banner, native, rewarded,
 * interstitial, app open). Callers first run initObAdMobConfigManager to store the context and
 * start the SDK. Next they call the init*Handler builders, which pick each unit ID from test
 * string resources or from RemoteConManager; only after that do the load and show methods pass
 * that ID on. initConsentData asks the consent SDK for the user's status and, when it is unknown,
 * loads and shows a consent form whose ad-free choice is reported through AdConsentListener.
 */
package com.kotlin.ethereum.admob

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.consent.DebugGeography
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.nativead.NativeAd
import com.kotlin.ethereum.R
import com.kotlin.ethereum.remote_config.RemoteConManager
import java.net.MalformedURLException
import java.net.URL

/**
 * Most setters and init methods return this so configuration can be chained, e.g.
 * getInstance().setPurchaseAdFree(false).setTestAdEnable(true).initBannerAdHandler().
 */
class AdMobsConManager {

    /**
     * Device IDs handed to RequestConfiguration.setTestDeviceIds in initAdRequest. The list is
     * filled by initObAdMobConfigManager and setTestDeviceList and is never de-duplicated, so each
     * init call appends the fixed IDs again.
     */
    protected var testDevicesList = ArrayList<String>()
    private val CONST_IN_HOUSE_AD_COUNT = 1
    private var BANNER_AD_ID: String = ""
    private var NATIVE_AD_ID: String = ""
    private var REWARDED_AD_ID: String = ""
    private var APP_OPEN_AD_ID: String = ""
    /**
     * Set only by initObAdMobConfigManager. Each init*Handler checks it with
     * AdMobsAppUtilsMain.isValidContext before reading resources, so an init*Handler called
     * earlier skips its setup step.
     */
    private var context: Context? = null
    private var PUBLISHER_ID: String = ""
    /**
     * Written by setTestAdEnable but, within this class, only logged. The choice between test and
     * live IDs goes through isTestAdEnable(), which reads RemoteConManager instead.
     */
    internal var isTestAdEnable: Boolean = true
    private var consentTestID: String = ""
    private var privacyPolicyLink: String = ""
    private var isForceEnableConsentForm: Boolean = false
    /**
     * Cached request built by initAdRequest. adRequestInstance builds it on first read and
     * setTestDeviceList rebuilds it, so consent status and test devices are captured only at those
     * moments.
     */
    private var adRequest: AdRequest? = null
    /**
     * Checked by initConsentData: when true, no consent lookup or form happens.
     */
    internal var isPurchaseAdFree: Boolean = false
    var AdFailedToLoadMessage: String = ""
    var AdFailedToShowMessage: String = ""
    private var isDebugBuild: Boolean = false
    /**
     * Stored by initAppOpenAdHandler for callers to query through isAppOpenAdOneTimeRequest;
     * nothing in this class branches on it.
     */
    private var isAppOpenAdOneTimeRequest: Boolean = false

    /**
     * Per-format handlers, each created on first use by its getObAdMob*Handler method and then
     * reused for the life of this instance.
     */
    private var adMobsAppOpenAdConfigETH: AdMobsAppOpenAdCon? = null
    private var adMobsRewardedConfigETH: AdMobsRewardedCon? = null
    private var adMobsInterstitialAdConfigETH: AdMobsInterstitialAdCon? = null
    private var adMobsBannerAdConfigETH: AdMobsBannerAdCon? = null
    private var adMobNativeAdConfigETH: AdMobNativeAdCon? = null

    /**
     * Passed unchanged to the banner handler's load calls.
     */
    enum class BannerAdDivider {
        TOP, BOTTOM, BOTH
    }

    /**
     * Passed unchanged to AdMobsInterstitialAdCon.initInterstitialAdHandler.
     */
    enum class NoOfInterstitialAd {
        ONE, TWO, THREE, FOUR, FIVE
    }

    //region TEST DEVICE MEMBERS

    protected val testDeviceList: ArrayList<String>
        get() {
            // Returns the live list, not a copy, which is why initAdRequest copies it before
            // clearing.
            Log.i(TAG, " getTestDeviceList : ")
            return testDevicesList
        }

    fun setTestDeviceList(testDeviceList: ArrayList<String>): AdMobsConManager {
        Log.i(TAG, " setTestDeviceList : ")
        // Appends the given IDs and rebuilds the cached request at once, so the IDs reach both
        // later loads and the global MobileAds request configuration. An empty list changes
        // nothing, not even the cached request.
        if (testDeviceList.size > 0) {
            testDevicesList.addAll(testDeviceList)
            adRequest = initAdRequest()
        }
        return this
    }// endregion TEST DEVICE MEMBERS

    // region PRIVACY POLICY LINK MEMBERS (START)
    private fun getPrivacyPolicyLink(): String {
        Log.i(TAG, " getPrivacyPolicyLink : '")
        return privacyPolicyLink
    }

    /**
     * Stored raw; getAppsPrivacyPolicy parses it only when the consent form is built.
     */
    fun setPrivacyPolicyLink(privacyPolicyLink: String): AdMobsConManager {
        Log.i(TAG, " setPrivacyPolicyLink : ")
        this.privacyPolicyLink = privacyPolicyLink
        return this
    }

    // endregion PRIVACY POLICY LINK MEMBERS (END)

    // region CONSENT TEST ID (START)
    private fun getConsentTestID(): String {
        Log.i(TAG, " getConsentTestID : ")
        return consentTestID
    }

    /**
     * Registered with ConsentInformation.addTestDevice only when force-enable is on, during
     * initConsentData.
     */
    fun setConsentTestID(consentTestID: String): AdMobsConManager {
        Log.i(TAG, " setConsentTestID : ")
        this.consentTestID = consentTestID
        return this
    }// endregion CONSENT TEST ID (END)

    // region FORCE ENABLE CONSENT FORM (START)
    private fun isForceEnableConsentForm(): Boolean {
        Log.i(TAG, " isForceEnableConsentForm : ")
        return isForceEnableConsentForm
    }

    /**
     * When true, initConsentData registers the consent test ID and sets EEA debug geography before
     * asking for consent status.
     */
    fun setForceEnableConsentForm(forceEnableConsentForm: Boolean): AdMobsConManager {
        Log.i(TAG, " setForceEnableConsentForm : ")
        this.isForceEnableConsentForm = forceEnableConsentForm
        return this
    }

    // endregion FORCE ENABLE CONSENT FORM (END)

    //region TEST AD ENABLE MEMBERS (START)
    protected fun isTestAdEnable(): Boolean {
        // Test-vs-live selection in the banner, native, rewarded and app open init methods comes
        // from here. The !! throws NullPointerException if RemoteConManager.getInstance() returns
        // null.
        Log.i(TAG, " isTestAdEnable : ")
        return RemoteConManager.getInstance()!!.isTestAd
    }

    fun setTestAdEnable(testAdEnable: Boolean): AdMobsConManager {
        Log.i(TAG, " setTestAdEnable TestIdsUsed: $testAdEnable")
        isTestAdEnable = testAdEnable
        return this
    }

    // endregion TEST AD ENABLE MEMBERS (END)

    // region IS PURCHASE AD FREE (START)
    fun isPurchaseAdFree(): Boolean {
        Log.i(TAG, " isPurchaseAdFree : ")
        return isPurchaseAdFree
    }

    /**
     * Read only by initConsentData in this class, and only at the moment it runs.
     */
    fun setPurchaseAdFree(purchaseAdFree: Boolean): AdMobsConManager {
        Log.i(TAG, " setPurchaseAdFree : $purchaseAdFree")
        this.isPurchaseAdFree = purchaseAdFree
        return this
    }

    // endregion IS PURCHASE AD FREE (END)

    // region IS DEBUG BUILD (START)
    fun setBuildConfig(debugBuild: Boolean): AdMobsConManager {
        // Stored for callers; not read elsewhere in this class.
        this.isDebugBuild = debugBuild
        return this
    }

    fun isDebugBuild(): Boolean {
        return isDebugBuild
    }// endregion  IS DEBUG BUILD (END)

    fun isAppOpenAdOneTimeRequest(): Boolean {
        return isAppOpenAdOneTimeRequest
    }

    fun initObAdMobConfigManager(context: Context) {
        Log.i(TAG, "initObStockVidConfigManager: ")
        // Must run before any init*Handler: it stores the context those methods check, and the
        // request built at the end reads consent status for this context.
        this.context = context

        // Both messages are resolved once from string resources and kept as public fields.
        AdFailedToLoadMessage = context.getString(R.string.admob_rewarded_ad_fail_to_load)
        AdFailedToShowMessage = context.getString(R.string.admob_rewarded_ad_fail)

        // Fixed test device IDs appended on every call; a second call adds the same nine entries
        // again.
        testDevicesList.add("93A7D58B16F82D76B832189042361B1E")
        testDevicesList.add("186219E42DD901ADD1B7820AA6A94875")
        testDevicesList.add("ABE5B353B3DB124163FF3D96D94256D8")
        testDevicesList.add("9962E40B4CA39CA9DDF254D76CE4A0CC")
        testDevicesList.add("923043F03E46F7198821351D041FED4E")
        testDevicesList.add("E8CEC895B1F3BDC52F8D217EF64555BC")
        testDevicesList.add("9C3BF798BA487E6ADDA178C48A64E763")
        testDevicesList.add("95B6F3AE302331936974FD9D33C61915")
        testDevicesList.add("B9C1595B6FEF727B50422EAF2A77F4F5")

        Log.i(TAG, " initObAdMobConfigManager set  PUBLISHER_ID ")
        // Later passed as the only element of the publisher array in requestConsentInfoUpdate.
        PUBLISHER_ID = context.getString(R.string.publisher_id)

        // SDK initialization completes asynchronously and its callback only logs, so nothing here
        // waits for it.
        MobileAds.initialize(context) {
            Log.i(TAG, "onInitializationComplete: MobileAds initialize successfully.")
        }

        // Bare property read kept for its side effect: the getter builds and caches the AdRequest
        // and applies the test-device configuration.
        adRequestInstance

    }


    /* *****************************************************************************
    * -------------------------   BANNER AD METHOD (START)   ----------------------
    * ****************************************************************************/
    fun initBannerAdHandler(): AdMobsConManager {
        // Builds the banner handler first, then picks the unit ID: the test resource when
        // isTestAdEnable() is true, otherwise RemoteConManager's bannerAdID. This log line already
        // dereferences RemoteConManager.getInstance() with !!. BANNER_AD_ID is read on every load
        // call, so re-running this method after a remote config change affects later banners.
        Log.i(TAG, " initBannerAdHandler getRewardAdID : " + RemoteConManager.getInstance()!!.bannerAdID)
        Log.i(TAG, " initBannerAdHandler isTestAdEnable : $isTestAdEnable")

        getObAdMobBannerAdHandler()
        if (AdMobsAppUtilsMain.isValidContext(context)) {
            if (isTestAdEnable()) {
                BANNER_AD_ID = context!!.getString(R.string.test_banner_ad1)
            } else {
                BANNER_AD_ID = RemoteConManager.getInstance()!!.bannerAdID
            }
        }

        return this
    }

    /**
     * The banner handler takes no ID at creation; the current ID is passed with each load.
     */
    private fun getObAdMobBannerAdHandler(): AdMobsBannerAdCon {
        Log.i(TAG, " getObAdMobBannerAdHandler : '")

        if (adMobsBannerAdConfigETH == null) {
            adMobsBannerAdConfigETH = AdMobsBannerAdCon()
        }

        return adMobsBannerAdConfigETH!!
    }

    /**
     * Forwards to the handler with the current BANNER_AD_ID, and does nothing when
     * AdMobsAppUtilsMain.isValidContext(activity) is false.
     */
    fun loadAdaptiveBannerAd(
        container: FrameLayout?,
        activity: Activity?,
        enableIncreasingHeightAnimation: Boolean,
        bannerAdDivider: BannerAdDivider?,
        adLoadListener: AdListener?
    ) {
        Log.i(TAG, " loadAdaptiveBannerAd : ")
        if (AdMobsAppUtilsMain.isValidContext(activity)) {
            getObAdMobBannerAdHandler().loadAdaptiveBanner(
                container,
                activity!!,
                BANNER_AD_ID,
                enableIncreasingHeightAnimation,
                bannerAdDivider,
                adLoadListener
            )
        }
    }

    /**
     * Same guard and ID as loadAdaptiveBannerAd, but calls the handler's fixed-height variant.
     */
    fun loadAdaptiveBannerWithFixHeight(
        container: FrameLayout?,
        activity: Activity?,
        enableIncreasingHeightAnimation: Boolean,
        bannerAdDivider: BannerAdDivider?,
        adLoadListener: AdListener?
    ) {
        Log.i(TAG, " loadAdaptiveBannerAd : ")
        if (AdMobsAppUtilsMain.isValidContext(activity)) {
            getObAdMobBannerAdHandler().loadAdaptiveBannerWithFixHeight(
                container,
                activity!!,
                BANNER_AD_ID,
                enableIncreasingHeightAnimation,
                bannerAdDivider,
                adLoadListener
            )
        }
    }

    /* *****************************************************************************
    *------------------------ NATIVE AD METHOD (START)  --------------------------
    * ****************************************************************************/
    fun initNativeHandler(): AdMobsConManager {
        Log.i(TAG, " initNativeHandler : ")

        // The ID is chosen before getObAdMobNativeAdHandler because the handler receives context
        // and NATIVE_AD_ID when it is first created. If any native method ran earlier, the
        // existing handler keeps the older constructor values, though the load methods still pass
        // the current NATIVE_AD_ID.
        if (AdMobsAppUtilsMain.isValidContext(context)) {
            if (isTestAdEnable()) {
                NATIVE_AD_ID = context!!.getString(R.string.test_native_ad1)
            } else {
                NATIVE_AD_ID = RemoteConManager.getInstance()!!.nativeAdID
            }
        }

        getObAdMobNativeAdHandler()
        return this
    }

    /**
     * Created once with the context and native ID current at that moment; later changes to either
     * are not passed to the existing instance.
     */
    private fun getObAdMobNativeAdHandler(): AdMobNativeAdCon {
        Log.i(TAG, " getObAdMobNativeAdHandler : ")

        if (adMobNativeAdConfigETH == null) {
            adMobNativeAdConfigETH = AdMobNativeAdCon(context, NATIVE_AD_ID)
        }

        return adMobNativeAdConfigETH!!
    }

    /**
     * The container is force-unwrapped after the activity check, so a null container throws
     * NullPointerException; the activity is forwarded as is.
     */
    fun loadNativeAd(
        activity: Activity?,
        nativeAdContainer: FrameLayout?,
        nativeAdSize: Int,
        enableIncreasingHeightAnimation: Boolean,
        isCheckWithOneNativeAdLoadTime: Boolean
    ) {
        Log.i(TAG, " loadNativeAd frameLayout : ")
        if (AdMobsAppUtilsMain.isValidContext(activity)) {
            getObAdMobNativeAdHandler().loadNativeAd(
                activity,
                nativeAdContainer!!,
                NATIVE_AD_ID,
                nativeAdSize,
                enableIncreasingHeightAnimation,
                isCheckWithOneNativeAdLoadTime
            )
        }
    }

    /**
     * Variant that also supplies a prebuilt native layout view, with the same guard and the same
     * !! on the container.
     */
    fun loadNativeAd(
        activity: Activity?,
        frameLayout: FrameLayout?,
        nativeAdLayout: View?,
        nativeAdSize: Int,
        enableIncreasingHeightAnimation: Boolean,
        isCheckWithOneNativeAdLoadTime: Boolean
    ) {
        Log.i(TAG, " loadNativeAd parentView : ")
        if (AdMobsAppUtilsMain.isValidContext(activity)) {
            getObAdMobNativeAdHandler().loadNativeAd(
                activity,
                frameLayout!!,
                nativeAdLayout,
                NATIVE_AD_ID,
                nativeAdSize,
                enableIncreasingHeightAnimation,
                isCheckWithOneNativeAdLoadTime
            )
        }
    }

    /**
     * Forwards only when the activity passes isValidContext.
     */
    fun loadFirstNativeAd(activity: Activity?) {
        Log.i(TAG, " loadFirstNativeAd : ")
        if (AdMobsAppUtilsMain.isValidContext(activity)) {
            getObAdMobNativeAdHandler().loadFirstNativeAd(activity)
        }
    }

    /**
     * Shows an already loaded NativeAd. Activity, container and nativeAd are all force-unwrapped,
     * so none of them may be null once the activity check passes.
     */
    fun displayLiveNative(
        activity: Activity?,
        nativeAdsContainerLayout: FrameLayout?,
        nativeAdsContainerInnerLayout: View?,
        nativeAd: NativeAd?,
        nativeAdSize: Int,
        enableIncreasingHeightAnimation: Boolean
    ) {
        Log.i(TAG, " loadFirstNativeAd : ")
        if (AdMobsAppUtilsMain.isValidContext(activity)) {
            getObAdMobNativeAdHandler().displayLiveNative(
                activity!!,
                nativeAdsContainerLayout!!,
                nativeAdsContainerInnerLayout,
                nativeAd!!,
                nativeAdSize,
                enableIncreasingHeightAnimation
            )
        }
    }

    /**
     * Pass-throughs to the native handler. Each call creates the handler if needed, using whatever
     * context and NATIVE_AD_ID are set at that time.
     */
    fun getSingleNativeAd(): NativeAd? {
        return getObAdMobNativeAdHandler().singleNativeAd
    }

    fun isValidateNativeAd(nativeAd: NativeAd?): Boolean {
        return getObAdMobNativeAdHandler().isValidateNativeAd(nativeAd)
    }

    fun requestNewNativeAd() {
        getObAdMobNativeAdHandler().requestNewNativeAd()
    }

    fun destroyNativeAds() {
        getObAdMobNativeAdHandler().destroyNativeAds()
    }


    /* *****************************************************************************
    *------------------------- REWARDED AD METHOD (START)--------------------------
    * ****************************************************************************/
    fun initRewardedHandler(): AdMobsConManager {
        Log.i(TAG, " initRewardedHandler : ")

        // Unlike banner and native, the rewarded handler is created and given context and ID only
        // inside this check. If the check fails, this call does not create the handler.
        if (AdMobsAppUtilsMain.isValidContext(context)) {
            if (isTestAdEnable()) {
                REWARDED_AD_ID = context!!.getString(R.string.test_rewarded_video_ad1)
            } else {
                REWARDED_AD_ID = RemoteConManager.getInstance()!!.rewardedVideoAdID
            }
            getObAdMobRewardedHandler().initializeRewardedHandler(context, REWARDED_AD_ID)
        }

        return this
    }

    /**
     * Created on first use with no arguments; initRewardedHandler supplies its context and ID
     * separately.
     */
    private fun getObAdMobRewardedHandler(): AdMobsRewardedCon {
        Log.i(TAG, " getObAdMobRewardedHandler : ")
        if (adMobsRewardedConfigETH == null) {
            adMobsRewardedConfigETH = AdMobsRewardedCon()
        }

        return adMobsRewardedConfigETH!!
    }

    /**
     * No context check here, unlike showRewardedAd; the listener may be null and is forwarded as
     * is.
     */
    fun loadRewardedVideoAd(adMobsRewardedListenerETH: AdMobsRewardedCon.RewardedAdListener?) {
        Log.i(TAG, " loadRewardedVideoAd : ")
        getObAdMobRewardedHandler().loadRewardedVideoAd(adMobsRewardedListenerETH)
    }

    val isAdLoadedRewardedAd: Boolean
        get() {
            Log.i(TAG, " isAdLoadedRewardedAd : ")
            return getObAdMobRewardedHandler().isAdLoaded
        }

    /**
     * The listener is force-unwrapped, so a null listener throws once the activity passes the
     * check.
     */
    fun showRewardedAd(
        adMobsRewardedListenerETH: AdMobsRewardedCon.RewardedAdListener?,
        activity: Activity?
    ) {
        Log.i(TAG, " showRewardedAd : ")
        if (AdMobsAppUtilsMain.isValidContext(activity)) {
            getObAdMobRewardedHandler().showRewardedAd(adMobsRewardedListenerETH!!, activity)
        }
    }

    fun showRetryRewardedAd(adMobsRewardedListenerETH: AdMobsRewardedCon.RewardedAdListener?) {
        Log.i(TAG, " showRetryRewardedAd : ")
        getObAdMobRewardedHandler().showRetryRewardedAd(adMobsRewardedListenerETH)
    }

    fun cancelRetryRewardedAdShowing() {
        Log.i(TAG, " cancelRetryRewardedAdShowing : ")
        getObAdMobRewardedHandler().cancelRetryRewardedAdShowing()
    }

    /**
     * Affects only the rewarded handler; the other format handlers are untouched.
     */
    fun removeCallbacks() {
        Log.i(TAG, " removeCallbacks : ")
        getObAdMobRewardedHandler().removeCallbacks()
    }

    // endregion  REWARDED AD METHOD (END)

    /* *****************************************************************************
   * --------------------------  INTERSTITIAL AD METHOD ----------------------
   * ****************************************************************************/
    fun initInterstitialHandler(noOfInterstitialAd: NoOfInterstitialAd?): AdMobsConManager {
        Log.i(TAG, " initInterstitialHandler : ")

        // This class keeps no interstitial unit ID and passes only the context and the requested
        // count to the handler.
        if (AdMobsAppUtilsMain.isValidContext(context)) {
            getObAdMobInterstitialHandler().initInterstitialAdHandler(context!!, noOfInterstitialAd)
        }
        return this
    }

    private fun getObAdMobInterstitialHandler(): AdMobsInterstitialAdCon {
        Log.i(TAG, " getObAdMobInterstitialHandler : ")
        if (adMobsInterstitialAdConfigETH == null) {
            adMobsInterstitialAdConfigETH = AdMobsInterstitialAdCon()
        }

        return adMobsInterstitialAdConfigETH!!
    }

    /**
     * The interstitial pass-throughs have no context check; a null activity is forwarded as is.
     */
    fun requestNewInterstitialAd(
        activity: Activity?, interstitialAdType: AdMobsInterstitialAdCon.InterstitialAdType?
    ) {
        Log.i(TAG, " requestNewInterstitialAd : ")
        getObAdMobInterstitialHandler().requestNewInterstitialAd(activity, interstitialAdType)
    }

    fun showInterstitialAd(
        activity: Activity?,
        adMobsInterstitialAdListeners: AdMobsInterstitialAdCon.InterstitialAdHandlerListener?,
        interstitialAdType: AdMobsInterstitialAdCon.InterstitialAdType?,
        isCheckWithOneLoadTime: Boolean
    ) {
        Log.i(TAG, " showInterstitialAd : ")
        getObAdMobInterstitialHandler().showInterstitialAd(
            activity, adMobsInterstitialAdListeners, interstitialAdType, isCheckWithOneLoadTime
        )
    }

    /**
     * Timer calls are forwarded directly to the interstitial handler, creating it first if no init
     * ran.
     */
    fun pauseTimer() {
        Log.i(TAG, " pauseTimer : ")
        getObAdMobInterstitialHandler().pauseTimer()
    }

    fun resumeTimer() {
        Log.i(TAG, " resumeTimer : ")
        getObAdMobInterstitialHandler().resumeTimer()
    }

    fun cancelTimer() {
        Log.i(TAG, " cancelTimer : ")
        getObAdMobInterstitialHandler().cancelTimer()
    }
    // endregion  INTERSTITIAL AD METHOD (END)

    /* *****************************************************************************
    *--------------------------  APP OPEN AD METHOD -----------------------
    * ****************************************************************************/
    fun initAppOpenAdHandler(isLoadOneTimeAppOpenAd: Boolean): AdMobsConManager {
        Log.i(TAG, " initAppOpenAdHandler : ")


        // Records the one-time flag, then picks the app open ID from string resources in both
        // branches, not from RemoteConManager. The ID must be set before getObAdMobAppOpenHandler,
        // which captures it.
        this.isAppOpenAdOneTimeRequest = isLoadOneTimeAppOpenAd

        if (AdMobsAppUtilsMain.isValidContext(context)) {
            if (isTestAdEnable()) {
                APP_OPEN_AD_ID = context!!.getString(R.string.test_app_open_ad1)
            } else {
                APP_OPEN_AD_ID = context!!.getString(R.string.app_open_ad1)
            }
        }
        getObAdMobAppOpenHandler()
        return this
    }

    /**
     * The handler keeps the APP_OPEN_AD_ID current at first creation, so initAppOpenAdHandler must
     * run before any app open method. Calling it again later does not update an existing handler.
     */
    private fun getObAdMobAppOpenHandler(): AdMobsAppOpenAdCon {
        Log.i(TAG, " getObAdMobAppOpenHandler : ")
        if (adMobsAppOpenAdConfigETH == null) {
            adMobsAppOpenAdConfigETH = AdMobsAppOpenAdCon(APP_OPEN_AD_ID)
        }

        return adMobsAppOpenAdConfigETH!!
    }

    fun showAdIfAvailable(
        activity: Activity,
        screen_orientation: Int,
        onAdMobsListenerETH: OnAdMobsListenerss
    ) {
        // Forwards the caller's listener; showForegroundAppOpenAd below takes none.
        Log.i(TAG, " >>> showAdIfAvailable <<< :  -> ")
        getObAdMobAppOpenHandler().showAppOpenAd(activity, screen_orientation, onAdMobsListenerETH)
    }

    fun showAdIfAvailableFromMoveToForeground(
        activity: Activity,
        screen_orientation: Int
    ) {
        Log.i(TAG, " >>> showAdIfAvailable <<< :  -> ")
        getObAdMobAppOpenHandler().showForegroundAppOpenAd(activity, screen_orientation)
    }

    fun requestNewAppOpenAd(activity: Activity?, screenOrientation: Int) {
        // Forces a non-null activity, so a null throws here, and passes false as the handler's
        // third argument.
        getObAdMobAppOpenHandler().requestNewAppOpenAd(activity!!, screenOrientation, false)
    }

    fun isAppOpenAdShowing(): Boolean {
        return getObAdMobAppOpenHandler().isAppOpenAdShowing()
    }

    fun isAppOpenAdAvailable(): Boolean {
        return getObAdMobAppOpenHandler().isAppOpenAdAvailable
    }

    /**
     * Built on first read and then reused; afterwards only setTestDeviceList replaces it.
     */
    val adRequestInstance: AdRequest
        get() {
            if (adRequest == null) {
                adRequest = initAdRequest()
            }

            return adRequest!!
        }

    private fun initAdRequest(): AdRequest {
        Log.i(TAG, "initAdRequest: ")

        val extras = Bundle()
        // If the consent SDK recorded NON_PERSONALIZED, the extra npa=1 is attached so requests
        // built from this ask for non-personalized ads. PERSONALIZED or UNKNOWN leaves the bundle
        // empty.
        if (ConsentInformation.getInstance(context).consentStatus == ConsentStatus.NON_PERSONALIZED) {
            extras.putString("npa", "1")
        }

        // The builder gets no settings before the log line, so the request built for logging is
        // discarded.
        val builder = AdRequest.Builder()
        val mRequestConfiguration = RequestConfiguration.Builder()

        // Copy before clearing, the source may be this same list
        val testDevices = ArrayList(getInstance().testDeviceList)
        testDevicesList.clear()
        testDevicesList.addAll(testDevices)
        // Test devices go into the global MobileAds request configuration, which covers all
        // requests, not only the one returned here.
        mRequestConfiguration.setTestDeviceIds(testDevicesList)
        MobileAds.setRequestConfiguration(mRequestConfiguration.build())

        Log.i(
            TAG,
            " -*-*-*-*-*-*-*-*-*-*-*-*-*- initAdRequest isTestDevice == " + builder.build()
                .isTestDevice(context) + " -*-*-*-*-*-*-*-*-*-*-*-*-*- "
        )

        // The extras bundle is attached for the AdMob adapter; adRequestInstance and
        // setTestDeviceList store the result in adRequest.
        return builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
    }


    // region CONSENT DATA ENABLE MEMBERS (START)
    fun initConsentData(activity: Activity, adConsentListener: AdConsentListener?) {
        // Reads the flags through getInstance() rather than this, so an instance created
        // separately would use the singleton's settings.
        Log.i(TAG, " initConsentData : ")

        Log.e(TAG, "Has purchased pro? ${getInstance().isPurchaseAdFree()}")

        if (getInstance().isPurchaseAdFree()) {
            // don't initialize anything and don't display any ads, thanks.
            return
        }

        // The activity check comes after the purchase check, so an ad-free user returns without
        // touching ConsentInformation.
        if (!AdMobsAppUtilsMain.isValidContext(activity)) {
            return
        }

        // check enable debug region
        Log.i(
            TAG,
            "isInERU :: " + ConsentInformation.getInstance(activity).isRequestLocationInEeaOrUnknown
        )
        Log.i(
            TAG,
            "isInERU :: isForceEnableConsentForm : " + getInstance().isForceEnableConsentForm()
        )
        // Registers the consent test ID and forces EEA debug geography before the update request,
        // so the status comes back as it would for a user in the EEA.
        if (getInstance().isForceEnableConsentForm()) {
            // set test device id
            ConsentInformation.getInstance(activity).addTestDevice(getInstance().getConsentTestID())

            // set debug geography (to make fake location of your device)
            ConsentInformation.getInstance(activity)
                .setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA)
        }
        // Only an UNKNOWN status leads to the form. PERSONALIZED or NON_PERSONALIZED ends here,
        // and the cached AdRequest is not rebuilt with the new status.
        ConsentInformation.getInstance(activity)
            .requestConsentInfoUpdate(arrayOf(PUBLISHER_ID), object :
                ConsentInfoUpdateListener {
                override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                    Log.i(TAG, "onConsentInfoUpdated : $consentStatus")
                    // User's consent status successfully updated.
                    // Consent not given yet: ask the user
                    if (consentStatus == ConsentStatus.UNKNOWN) {
                        displayConsentForm(activity, adConsentListener)
                    }
                }

                // Failure only logs; adConsentListener is not called, so the caller gets no
                // signal.
                override fun onFailedToUpdateConsentInfo(errorDescription: String) {
                    Log.e(TAG, "onFailedToUpdateConsentInfo : $errorDescription")
                    // User's consent status failed to update.
                }
            })
    }// endregion CONSENT DATA ENABLE MEMBERS (END)

    // region DISPLAY CONSENT FORM
    private var consentForm: ConsentForm? = null

    /**
     * The form is built and assigned to consentForm first, then loaded. It is shown only in
     * onConsentFormLoaded, which reads that field, so the assignment must come before load().
     */
    private fun displayConsentForm(activity: Activity, adConsentListener: AdConsentListener?) {

        Log.i(TAG, " displayConsentForm : ")
        try {
            if (!AdMobsAppUtilsMain.isValidContext(activity)) {
                return
            }

            // getAppsPrivacyPolicy returns null for an unparsable link. Any Throwable raised while
            // building or loading is caught below and only printed.
            consentForm = ConsentForm.Builder(activity, getAppsPrivacyPolicy())
                .withListener(object : ConsentFormListener() {
                    override fun onConsentFormLoaded() {
                        Log.i(TAG, "onConsentFormLoaded()")
                        // consent form loaded successfully on this stage
                        // you are ready to show it
                        if (consentForm != null && AdMobsAppUtilsMain.isValidContext(activity)) {
                            consentForm!!.show()
                        }
                    }

                    override fun onConsentFormOpened() {
                        // consent form is now opened
                        Log.i(TAG, "onConsentFormOpened()")
                    }

                    override fun onConsentFormClosed(
                        consentStatus: ConsentStatus,
                        userPrefersAdFree: Boolean
                    ) {
                        Log.i(
                            TAG,
                            "onConsentFormClosed() :: Status : $consentStatus \tuserPrefersAdFree: $userPrefersAdFree"
                        )
                        // Only the ad-free choice is forwarded; the returned consentStatus is
                        // logged but not stored or applied to adRequest.
                        if (userPrefersAdFree) {
                            // User prefers to use a paid version of the app
                            // Open purchase screen to upgrade to pro
                            adConsentListener?.openPurchaseScreen()
                        }
                    }

                    override fun onConsentFormError(errorDescription: String) {
                        // consent form is now on error
                        Log.e(TAG, "onConsentFormError()$errorDescription")
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build()

            if (consentForm != null && AdMobsAppUtilsMain.isValidContext(activity)) {
                consentForm!!.load() //load consent form
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }

    }// endregion DISPLAY CONSENT FORM


    /**
     * Implemented by the caller to react when the user picks the ad-free option in the consent
     * form.
     */
    interface AdConsentListener {
        fun openPurchaseScreen()
    }

    // region PRIVATE MEMBERS (START)

    private fun getAppsPrivacyPolicy(): URL? {
        Log.i(TAG, " getAppsPrivacyPolicy : ")
        // Returns null when the stored link cannot be parsed as a URL, for example a link without
        // a protocol; the exception is printed, not rethrown.
        var url: URL? = null
        try {
            url = URL(getInstance().getPrivacyPolicyLink())
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        }

        return url
    }// endregion  PRIVATE MEMBERS (END)


    /**
     * The first getInstance call creates the instance and later calls return the same one. The
     * constructor is still public, so instances created directly do not share this state.
     */
    companion object {
        // region DATA

        private val TAG = AdMobsConManager::class.java.simpleName
        private var adMobsConfigManagerETH: AdMobsConManager? = null
        @JvmStatic
        fun getInstance(): AdMobsConManager {
            if (adMobsConfigManagerETH == null) {
                adMobsConfigManagerETH = AdMobsConManager()
            }

            return adMobsConfigManagerETH!!
        }// endregion DATA
    }
}
