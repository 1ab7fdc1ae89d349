/*
 * Runs a settings screen whose items open help, contact, profile and privacy screens, share the
 * app, or log out, with each tap able to show an interstitial ad first. A tap stores its choice in
 * selectionType and calls showItemClickAd. That method either shows an AdMob or Facebook
 * interstitial or moves on at once. goToNext then performs the stored action, called directly or
 * from the ad callbacks onAdClosed, notLoadedYetGoAhead and onInterstitialDismissed. Ads load only
 * when the user has not bought ad-free and remote config enables them. One ProgressDialog is
 * reused across ad shows, and the AdMob timer follows the activity lifecycle when mediation is on.
 */
package com.kotlin.ethereum.activity

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity

import com.facebook.ads.AbstractAdListener
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import com.google.firebase.auth.FirebaseAuth
import com.kotlin.ethereum.R
import com.kotlin.ethereum.admob.AdMobsConManager
import com.kotlin.ethereum.admob.AdMobsInterstitialAdCon
import com.kotlin.ethereum.facebookads.FacebookAdsConfig
import com.kotlin.ethereum.remote_config.RemoteConManager
import com.kotlin.ethereum.session.AppUtils
import com.kotlin.ethereum.session.SessionManagerApp

/**
 * The activity passes itself to AdMobsConManager.showInterstitialAd, so the listener methods below
 * are where the AdMob path resumes once the ad is done or skipped.
 */
class SettingActi: AppCompatActivity(),AdMobsInterstitialAdCon.InterstitialAdHandlerListener {


    /* Progress shown while an ad loads */
    private var progress: ProgressDialog? = null

    private lateinit var btnBack: ImageView

    /* Navigation */
    private lateinit var btnHowToWork: RelativeLayout
    private lateinit var btnContactUs: RelativeLayout
    private lateinit var btnAccount: RelativeLayout
    private lateinit var btnShare: RelativeLayout
    private lateinit var btnPrivacy: RelativeLayout
    private lateinit var btnLogout: RelativeLayout


    /* Ads */
    private var frameLayout: FrameLayout? = null
    /**
     * Stays null unless loadInterstitial_FB ran, which happens only when ads are enabled; the null
     * checks in showItemClickAd then fall back to mediation or goToNext.
     */
    private var fbInterstitialAd: InterstitialAd? = null

    /**
     * Read by goToNext after an ad closes, which may be long after the tap, so every click handler
     * sets it before calling showItemClickAd; starts as CONTACT_US.
     */
    private var selectionType = CONTACT_US

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.setting_activity_sdfsd)


        // Must run before the listeners below, because touching an unassigned lateinit button
        // throws UninitializedPropertyAccessException.
        initUI()

        // BackPress
        btnBack.setOnClickListener {
            finish()
        }

        // HowToWork
        btnHowToWork.setOnClickListener {
            selectionType = HOW_TO_WORK
            showItemClickAd()
        }
        // ContactUs
        btnContactUs.setOnClickListener {
            selectionType = CONTACT_US
            showItemClickAd()
        }
        // Account
        btnAccount.setOnClickListener {
            selectionType = ACCOUNT
            showItemClickAd()
        }
        // Share
        btnShare.setOnClickListener {
            selectionType = SHARE
            showItemClickAd()
        }
        // Privacy
        btnPrivacy.setOnClickListener {
            selectionType = PRIVACY
            showItemClickAd()
        }
        // Logout
        btnLogout.setOnClickListener {
            selectionType = LOGOUT
            showItemClickAd()
        }


        val objSessionManagerApp = SessionManagerApp.getInstance()
        // Ads are prepared only for users without the ad-free purchase and only when remote config
        // turns ads on; both interstitials are requested up front so one can be ready by the time
        // an item is tapped.
        if (!(objSessionManagerApp?.isPurchasedAdFree!!)) {
            val objRemoteConManager = RemoteConManager.getInstance()
            val isAdsShow = objRemoteConManager?.isAdsShow
            if (isAdsShow!!) {
                requestInterstitialAd()
                loadInterstitial_FB()
                loadBanner()
                val rc = RemoteConManager.getInstance()
                // The same isAdmob flag decides the network for the native ad here, the banner in
                // loadBanner and the interstitial in showItemClickAd.
                if (rc?.isAdmob!!) {
                    AppUtils.loadNativeAd(this, findViewById<View>(R.id.layNative) as ViewGroup)
                } else {
                    FacebookAdsConfig.loadNativeFBAd(this, findViewById<View>(R.id.layNative) as RelativeLayout)
                }
            }
        }


    } // OnCreate()

    private fun initUI(){
        btnBack = findViewById(R.id.btnBack)
        btnHowToWork = findViewById(R.id.btnHowToWork)
        btnContactUs = findViewById(R.id.btnContactUs)
        frameLayout = findViewById(R.id.bannerAdView)

        btnAccount = findViewById(R.id.btnAccount)
        btnShare = findViewById(R.id.btnShare)
        btnPrivacy = findViewById(R.id.btnPrivacy)
        btnLogout = findViewById(R.id.btnLogout)
    }

    /**
     * Dispatches on the stored selection; a value matching no branch does nothing.
     */
    private fun goToNext() {
        when (selectionType) {
            CONTACT_US -> {
                startActivity(Intent(this, ContactUsActi::class.java))
            }
            HOW_TO_WORK -> {
                startActivity(Intent(this, HowWorkActi::class.java))
            }
            ACCOUNT -> {
                startActivity(Intent(this, UserProfileActi::class.java))
            }
            SHARE -> {
                // Sharing stays on this screen and hands the work to MainDashboardActi.shareText
                // instead of starting an activity.
                MainDashboardActi.shareText(this, "", "Share Application", "Share with..", "")
            }
            PRIVACY -> {
                startActivity(Intent(this, PrivacyActi::class.java))
            }
            LOGOUT -> {
                // Logout clears the stored first and last name, signs out of Firebase, opens the
                // login screen and finishes this activity so Back does not return to settings.
                val objSessionManagerApp = SessionManagerApp.getInstance()
                objSessionManagerApp!!.setKeyUserFirstName("")
                objSessionManagerApp.setKeyUserLastName("")
                FirebaseAuth.getInstance().signOut()
                startActivity(Intent(this, LoginActi::class.java))
                finish()
            }
        }
    }

    private fun loadBanner() {
        // The banner is skipped when the layout has no bannerAdView or the context is no longer
        // usable.
        if (frameLayout != null && AppUtils.isValidContext(
                this@SettingActi
            )
        ) {
            val objRemoteConManager = RemoteConManager.getInstance()
            val isAdmobBanner = objRemoteConManager!!.isAdmob
            if (isAdmobBanner) {
                AdMobsConManager.getInstance().loadAdaptiveBannerWithFixHeight(
                    frameLayout!!,
                    this@SettingActi,
                    true,
                    AdMobsConManager.BannerAdDivider.BOTH,
                    null
                )
            } else {
                FacebookAdsConfig.loadNativeBannerFBAd(this@SettingActi, frameLayout!!)
            }
        }
    }

    /*
         * Admobs Ad Banner and interstitial
         * */
    private fun requestInterstitialAd() {
        val objRemoteConManager = RemoteConManager.getInstance()
        // An AdMob interstitial is requested only when mediation is on; with it off, the Facebook
        // path in showItemClickAd goes straight to goToNext when its ad is not ready.
        val isMediation = objRemoteConManager!!.isAdmobMeditation
        if (isMediation && AdMobsConManager.getInstance() != null) {
            AdMobsConManager.getInstance().requestNewInterstitialAd(
                this@SettingActi, AdMobsInterstitialAdCon.InterstitialAdType.CARD_CLICK
            )
        }
    }

    override fun onAdClosed() {
        Log.i(TAG, "mInterstitialAd - onAdClosed()")
        // Continues to the chosen item once the AdMob ad is closed.
        goToNext()
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        // Only logs; navigation on this path depends on the other callbacks.
        Log.i(TAG, "mInterstitialAd - onAdFailedToLoad()")
    }

    override fun notLoadedYetGoAhead() {
        Log.i(TAG, " notLoadedYetGoAhead : ")
        // The AdMob manager calls this when it has no ad to show, so the user is not blocked.
        goToNext()
    }

    override fun showProgressDialog() {
        Log.i(TAG, " showProgressDialog : ")
        // The dialog is created only while the activity can still host a window.
        if (AppUtils.isValidContext(this@SettingActi)) {
            showDefaultProgressBarWithoutHide(R.string.loading_ad)
        }
    }

    override fun hideProgressDialog() {
        Log.i(TAG, " hideProgressDialog : ")
        // Dismisses any dialog left by the AdMob path before navigation.
        hideDefaultProgressBar()
    }

    /**
     * Shows an interstitial ad when ads are enabled, then opens the selected item
     */
    fun showItemClickAd() {
        // Decision tree. With ad-free bought, or ads off, goToNext runs at once. With ads on and
        // isAdmob true, AdMobsConManager decides and the listener finishes the flow. With
        // Facebook, a loaded ad is shown; otherwise a reload starts and mediation either shows
        // AdMob or, when off, goToNext runs immediately.
        val objSessionManagerApp = SessionManagerApp.getInstance()
        if (!(objSessionManagerApp?.isPurchasedAdFree!!)) {
            val objRemoteConManager = RemoteConManager.getInstance()
            val isAdsShow = objRemoteConManager?.isAdsShow
            if (isAdsShow!!) {
                if (objRemoteConManager!!.isAdmob) {
                    if (AppUtils.isValidContext(this@SettingActi)) {
                        AdMobsConManager.getInstance().showInterstitialAd(
                            this@SettingActi,
                            this@SettingActi,
                            AdMobsInterstitialAdCon.InterstitialAdType.CARD_CLICK,
                            true
                        )
                    }
                } else {
                    if (fbInterstitialAd != null && fbInterstitialAd!!.isAdLoaded()) {
                        // The spinner covers the gap before the ad appears;
                        // onInterstitialDisplayed or onError hides it.
                        showDefaultProgressBarWithoutHide(R.string.loading_ad)
                        fbInterstitialAd!!.show()
                    } else {
                        if (fbInterstitialAd != null) {
                            // Starts a reload for a later tap; this tap does not wait for it.
                            fbInterstitialAd!!.loadAd()
                        }
                        val objRemoteConManager2 = RemoteConManager.getInstance()
                        if (objRemoteConManager2!!.isAdmobMeditation) {
                            if (AppUtils.isValidContext(this@SettingActi)) {
                                AdMobsConManager.getInstance().showInterstitialAd(
                                    this@SettingActi,
                                    this@SettingActi,
                                    AdMobsInterstitialAdCon.InterstitialAdType.CARD_CLICK,
                                    true
                                )
                            }
                        } else {
                            // No ad source is ready here, so the item opens without an ad.
                            goToNext()
                        }
                    }
                }
            } else {
                goToNext()
            }
        } else {
            goToNext()
        }
    }

    /********************************
     * ******** Facebook Ad ******
     */
    private fun loadInterstitial_FB() {
        if (AppUtils.isValidContext(this)) {
            val objRemoteConManager = RemoteConManager.getInstance()
            // The Facebook ad unit id comes from remote config.
            fbInterstitialAd = InterstitialAd(
                this,
                objRemoteConManager!!.interstitialAd1CardClick_Fb
            )

            // Create listeners for the Interstitial Ad
            val interstitialAdListener: AbstractAdListener = object : AbstractAdListener() {
                // Hides the spinner that showItemClickAd may have opened before show().
                override fun onError(ad: Ad, error: AdError) {
                    //Interstitial ad failed to load
                    hideDefaultProgressBar()
                    super.onError(ad, error)
                    Log.i(TAG, "onError: error : " + error.errorMessage)
                }

                override fun onAdLoaded(ad: Ad) {
                    super.onAdLoaded(ad)
                }

                override fun onAdClicked(ad: Ad) {
                    super.onAdClicked(ad)
                }

                // Reloads while the ad is on screen so a later tap finds an ad ready.
                override fun onInterstitialDisplayed(ad: Ad) {
                    super.onInterstitialDisplayed(ad)
                    hideDefaultProgressBar()
                    if (fbInterstitialAd != null && !fbInterstitialAd!!.isAdLoaded()) {
                        fbInterstitialAd!!.loadAd()
                    }
                }

                // Navigation for the Facebook path happens here, after the spinner is hidden, and
                // the next ad is preloaded afterwards.
                override fun onInterstitialDismissed(ad: Ad) {
                    super.onInterstitialDismissed(ad)
                    hideDefaultProgressBar()
                    goToNext()
                    if (fbInterstitialAd != null && !fbInterstitialAd!!.isAdLoaded()) {
                        fbInterstitialAd!!.loadAd()
                    }
                }
            }
            // The listener is attached only through this config, so the callbacks above belong to
            // this load.
            if (fbInterstitialAd != null) {
                val loadAdConfig = fbInterstitialAd!!.buildLoadAdConfig()
                    .withAdListener(interstitialAdListener)
                    .build()
                fbInterstitialAd!!.loadAd(loadAdConfig)
            }
        }
    }

    /*
         * Timer Management for Admob Ads
         * */
    private fun pauseTimer() {
        // Timer calls are made only when mediation is on, matching when requestInterstitialAd
        // asked AdMobsConManager for an ad.
        val objRemoteConManager = RemoteConManager.getInstance()
        val isMediation = objRemoteConManager!!.isAdmobMeditation
        if (isMediation && AdMobsConManager.getInstance() != null) {
            AdMobsConManager.getInstance().pauseTimer()
        }
    }

    private fun resumeTimer() {
        val objRemoteConManager = RemoteConManager.getInstance()
        val isMediation = objRemoteConManager!!.isAdmobMeditation
        if (isMediation && AdMobsConManager.getInstance() != null) {
            AdMobsConManager.getInstance().resumeTimer()
        }
    }

    /**
     * Called from onDestroy, so unlike pauseTimer it also removes the manager's pending callbacks
     * rather than only stopping the timer.
     */
    private fun cancelTimer() {
        val objRemoteConManager = RemoteConManager.getInstance()
        val isMediation = objRemoteConManager!!.isAdmobMeditation
        if (isMediation && AdMobsConManager.getInstance() != null) {
            AdMobsConManager.getInstance().cancelTimer()
            AdMobsConManager.getInstance().removeCallbacks()
        }
    }

    /**********
     * ProgressDialog shown while an ad loads
     */
    fun showDefaultProgressBarWithoutHide(msg: Int) {
        // Reuses one dialog. The first call builds a non-cancelable indeterminate spinner. Later
        // calls only update the message, and show it again if it was hidden. Any Throwable is
        // caught and printed so a dialog failure cannot interrupt the ad flow.
        try {
            if (AppUtils.isValidContext(this)) {
                if (progress == null) {
                    progress = ProgressDialog(this, R.style.RoundedProgressDialog)
                    progress!!.setMessage(getString(msg))
                    progress!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                    progress!!.isIndeterminate = true
                    progress!!.setCancelable(false)
                    progress!!.show()
                } else {
                    if (progress!!.isShowing()) {
                        progress!!.setMessage(getString(msg))
                    } else if (!progress!!.isShowing()) {
                        progress!!.setMessage(getString(msg))
                        progress!!.show()
                    }
                }
            }
        } catch (ignore: Throwable) {
            ignore.printStackTrace()
        }
    }

    /**
     * Dismisses only a visible dialog and keeps the instance for the next
     * showDefaultProgressBarWithoutHide call.
     */
    private fun hideDefaultProgressBar() {
        if (progress != null && progress!!.isShowing()) {
            progress!!.dismiss()
        }
    }

    /*
         * Override Methods
         * */
    override fun onResume() {
        // The ad timer resumes each time the screen becomes visible again.
        super.onResume()
        Log.i(TAG, "onResume Call.")
        // Timer management of ADS
        resumeTimer()
    }

    /**
     * The timer is paused while the screen is hidden; onResume restarts it.
     */
    override fun onPause() {
        super.onPause()
        Log.i(TAG, "onPause Call.")

        // Timer management of ADS
        pauseTimer()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Timer management of ADS
        cancelTimer()
    }


    /**
     * Selection codes 1 to 6 are distinct, and goToNext matches on exactly these values.
     */
    companion object {
        private const val TAG = "SettingActivity"
        private const val CONTACT_US = 1
        private const val HOW_TO_WORK = 2
        private const val ACCOUNT = 3
        private const val SHARE = 4
        private const val PRIVACY = 5
        private const val LOGOUT = 6
    }
}
