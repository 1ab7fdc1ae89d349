/*
 * Contact form screen that collects a name, email, subject and message, and on submit opens a
 * feedback mail addressed to a fixed app address. When the user has not bought ad-free and the
 * remote config enables ads, it preloads banner, native and interstitial ads in onCreate. A submit
 * tap goes through showItemClickAd, which may show an AdMob or Facebook interstitial. The ad
 * callbacks (onAdClosed, notLoadedYetGoAhead, onInterstitialDismissed) continue to goToNext and
 * sendEmail, so the mail opens only after the ad step ends. One shared ProgressDialog covers ad
 * loading, and the lifecycle methods forward pause, resume and destroy to the AdMob manager's
 * timer.
 */
package com.kotlin.ethereum.activity

import android.app.ProgressDialog
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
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
import com.kotlin.ethereum.admob.AdMobsInterstitialAdCon.InterstitialAdHandlerListener
import com.kotlin.ethereum.admob.AdMobsInterstitialAdCon.InterstitialAdType.CARD_CLICK
import com.kotlin.ethereum.facebookads.FacebookAdsConfig
import com.kotlin.ethereum.remote_config.RemoteConManager
import com.kotlin.ethereum.session.AppUtils
import com.kotlin.ethereum.session.ConstantApp
import com.kotlin.ethereum.session.SessionManagerApp

/**
 * Implements InterstitialAdHandlerListener so AdMobsConManager can call back here, since
 * showInterstitialAd receives this activity as both context and listener.
 */
class ContactUsActi : AppCompatActivity(), InterstitialAdHandlerListener {

    /**
     * Created lazily by showDefaultProgressBarWithoutHide and reused afterwards; stays null until
     * an ad wait first needs a spinner.
     */
    private var progress: ProgressDialog? = null
    /**
     * Assigned only in loadInterstitial_FB, so it stays null when ads are off or the context was
     * not valid; showItemClickAd checks for that.
     */
    private var fbInterstitialAd: InterstitialAd? = null
    private lateinit var editName: EditText
    private lateinit var editEmail: EditText
    private lateinit var editSubject: EditText
    private lateinit var editMessage: EditText
    private lateinit var btnSubmit: LinearLayout
    private lateinit var btnBack: ImageView
    /**
     * Nullable because loadBanner returns early when bannerAdView is not found.
     */
    private var frameLayout: FrameLayout? = null

    /**
     * Called when the activity is first created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.contact_uscvb)
        editName = findViewById(R.id.editName)
        editEmail = findViewById(R.id.editEmail)
        editSubject = findViewById(R.id.editSubject)
        editMessage = findViewById(R.id.editMessage)
        btnSubmit = findViewById(R.id.btnSubmit)
        btnBack = findViewById(R.id.btnBack)
        frameLayout = findViewById(R.id.bannerAdView)

        // Ad gating: ads load only if ad-free was not purchased and remote config allows ads;
        // showItemClickAd repeats the same check.
        if (!SessionManagerApp.getInstance()!!.isPurchasedAdFree &&
            RemoteConManager.getInstance()!!.isAdsShow
        ) {
            // The AdMob interstitial is prefetched only under the mediation flag, while the
            // Facebook interstitial is always loaded inside this branch.
            if (RemoteConManager.getInstance()!!.isAdmobMeditation)
                requestInterstitialAd()
            loadInterstitial_FB()
            loadBanner()
            // The same layNative container receives either an AdMob or a Facebook native ad,
            // chosen by the isAdmob flag.
            if (RemoteConManager.getInstance()!!.isAdmob) {
                AppUtils.loadNativeAd(
                    this,
                    (findViewById<View>(R.id.layNative) as ViewGroup)
                )
            } else {
                FacebookAdsConfig.loadNativeFBAd(
                    this,
                    findViewById<View>(R.id.layNative) as RelativeLayout
                )
            }
        }
        val firebaseAuth = FirebaseAuth.getInstance()
        val firstName: String? = SessionManagerApp.getInstance()!!.getKeyUserFirstName()
        val lastName: String? = SessionManagerApp.getInstance()!!.getKeyUserLastName()
        // Prefills the name from the stored first name, and the email from the Firebase user only
        // when one is signed in and has an email.
        editName.setText(if ((firstName!!.length == 0)) "" else firstName)

        if (firebaseAuth.currentUser != null) {
            if (firebaseAuth.currentUser!!.email != null)
                editEmail.setText(firebaseAuth.currentUser!!.email)
        }

        // Submit does not send directly: it runs the ad flow first, and the mail is composed only
        // once that flow continues to goToNext.
        btnSubmit.setOnClickListener {
            showItemClickAd()
        }

        btnBack.setOnClickListener {
            finish()
        }
    }

    /**
     * Checks the fields in order and stops at the first empty one, so with name and subject both
     * empty only the name field shows an error. The recipient is the fixed constant, and the
     * user's name and email are passed as separate arguments.
     */
    private fun sendEmail() {
        if (editName.text.toString().isEmpty()) {
            editName.error = "Please Enter Name"
            return
        }
        if (editEmail.text.toString().isEmpty()) {
            editEmail.error = "Please Enter Email"
            return
        }
        if (editSubject.text.toString().isEmpty()) {
            editSubject.error = "Please Enter Subject"
            return
        }
        if (editMessage.text.toString().isEmpty()) {
            editMessage.error = "Please Enter Massage"
            return
        }
        val strEmail = ConstantApp.CONST_ABOUT_EMAIL
        val strSubject = editSubject.text.toString()
        val strMsg = editMessage.text.toString()
        val strName = editName.text.toString()
        val strCEmail = editEmail.text.toString()

        AppUtils.openFeedMailer(
            this,
            strEmail,
            strSubject,
            strMsg,
            strName,
            strCEmail
        )
    }

    /**
     * Single continuation point shared by every ad outcome and by the no-ads path.
     */
    private fun goToNext() {
        sendEmail()
    }

    /**
     * Loads an AdMob adaptive banner or a Facebook native banner into frameLayout, depending on
     * isAdmob.
     */
    private fun loadBanner() {
        if (frameLayout == null) return
        if (!AppUtils.isValidContext(this)) return
        if (RemoteConManager.getInstance()!!.isAdmob) {
            AdMobsConManager.getInstance().loadAdaptiveBannerWithFixHeight(
                frameLayout!!, this, true,
                AdMobsConManager.BannerAdDivider.BOTH, null
            )
        } else {
            FacebookAdsConfig.loadNativeBannerFBAd(
                this,
                frameLayout!!
            )
        }
    }

    /**
     * Prefetches the CARD_CLICK interstitial so a later showInterstitialAd call for that type can
     * show it.
     */
    private fun requestInterstitialAd() {
        if (RemoteConManager.getInstance()!!
                .isAdmobMeditation
            && AdMobsConManager.getInstance() != null
        ) {
            AdMobsConManager.getInstance().requestNewInterstitialAd(
                this,
                CARD_CLICK
            )
        }
    }

    /**
     * AdMob interstitial closed by the user; proceed to the mail.
     */
    override fun onAdClosed() {
        Log.i(TAG, "mInterstitialAd - onAdClosed()")
        goToNext()
    }

    /**
     * Only logs the failure.
     */
    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        Log.i(TAG, "mInterstitialAd - onAdFailedToLoad()")
    }

    /**
     * Called when no AdMob interstitial is ready, so the form proceeds without an ad.
     */
    override fun notLoadedYetGoAhead() {
        Log.i(TAG, " notLoadedYetGoAhead : ")
        goToNext()
    }

    /**
     * The AdMob manager asks for a waiting spinner with the loading_ad text while it prepares an
     * ad.
     */
    override fun showProgressDialog() {
        Log.i(TAG, " showProgressDialog : ")
        if (AppUtils.isValidContext(this))
            showDefaultProgressBarWithoutHide(R.string.loading_ad)
    }

    override fun hideProgressDialog() {
        Log.i(TAG, " hideProgressDialog : ")
        hideDefaultProgressBar()
    }

    /**
     * Decision order: ads disabled goes straight to the mail. With AdMob, the manager shows the ad
     * and calls back. A loaded Facebook ad gets a spinner, is shown, and continues in
     * onInterstitialDismissed. An unloaded Facebook ad triggers a reload for the next tap, then
     * falls back to AdMob under mediation or proceeds directly.
     */
    fun showItemClickAd() {
        if (!SessionManagerApp.getInstance()!!.isPurchasedAdFree &&
            RemoteConManager.getInstance()!!.isAdsShow
        ) {
            if (RemoteConManager.getInstance()!!.isAdmob) {
                if (AppUtils.isValidContext(this)) {
                    AdMobsConManager.getInstance()
                        .showInterstitialAd(
                            this, this,
                            CARD_CLICK, true
                        )
                }
            } else {
                if (fbInterstitialAd != null && fbInterstitialAd!!.isAdLoaded) {
                    showDefaultProgressBarWithoutHide(R.string.loading_ad)
                    fbInterstitialAd!!.show()
                } else {
                    // The safe call skips the reload when the Facebook ad was never created.
                    fbInterstitialAd?.loadAd()
                    if (RemoteConManager.getInstance()!!
                            .isAdmobMeditation
                    ) {
                        if (AppUtils.isValidContext(this)) {
                            AdMobsConManager.getInstance()
                                .showInterstitialAd(
                                    this, this,
                                    CARD_CLICK, true
                                )
                        }
                    } else {
                        goToNext()
                    }
                }
            }
        } else {
            goToNext()
        }
    }

    /**
     * Builds the Facebook interstitial with the placement id from remote config, then attaches the
     * listener through the load config before the first load.
     */
    private fun loadInterstitial_FB() {
        if (AppUtils.isValidContext(this)) {
            fbInterstitialAd = InterstitialAd(
                this,
                RemoteConManager.getInstance()!!.interstitialAd1CardClick_Fb
            )
            val interstitialAdListener = object : AbstractAdListener() {
                override fun onError(ad: Ad, adError: AdError) {
                    // Hides the spinner that showItemClickAd may have opened before show().
                    hideDefaultProgressBar()
                    super.onError(ad, adError)
                    Log.i(TAG, "onError: error : " + adError.errorMessage)
                }

                override fun onAdLoaded(ad: Ad) {
                    super.onAdLoaded(ad)
                }

                override fun onAdClicked(ad: Ad) {
                    super.onAdClicked(ad)
                }

                // Once displayed, the spinner is hidden and a new ad is requested if this one is
                // no longer loaded, ready for another submit.
                override fun onInterstitialDisplayed(ad: Ad) {
                    super.onInterstitialDisplayed(ad)
                    hideDefaultProgressBar()

                    if (fbInterstitialAd != null) {
                        if (!fbInterstitialAd!!.isAdLoaded)
                            fbInterstitialAd!!.loadAd()
                    }
                }

                // Dismissal continues to the mail first, then preloads the next ad.
                override fun onInterstitialDismissed(ad: Ad) {
                    super.onInterstitialDismissed(ad)
                    hideDefaultProgressBar()
                    goToNext()
                    if (fbInterstitialAd != null) {
                        if (!fbInterstitialAd!!.isAdLoaded)
                            fbInterstitialAd!!.loadAd()
                    }
                }
            }
            val loadAdConfig = fbInterstitialAd!!
                .buildLoadAdConfig()
                .withAdListener(interstitialAdListener)
                .build()
            fbInterstitialAd!!.loadAd(loadAdConfig)
        }
    }

    /**
     * The timer helpers act only under the mediation flag and only when the manager instance
     * exists, matching requestInterstitialAd.
     */
    private fun pauseTimer() {
        if (RemoteConManager.getInstance()!!
                .isAdmobMeditation
            && AdMobsConManager.getInstance() != null
        ) {
            AdMobsConManager.getInstance().pauseTimer()
        }
    }

    private fun resumeTimer() {
        if (RemoteConManager.getInstance()!!
                .isAdmobMeditation
            && AdMobsConManager.getInstance() != null
        ) {
            AdMobsConManager.getInstance().resumeTimer()
        }
    }

    /**
     * Also removes the manager's pending callbacks.
     */
    private fun cancelTimer() {
        if (RemoteConManager.getInstance()!!
                .isAdmobMeditation
            && AdMobsConManager.getInstance() != null
        ) {
            AdMobsConManager.getInstance().cancelTimer()
            AdMobsConManager.getInstance().removeCallbacks()
        }
    }

    /**
     * Reuses one dialog: while it is showing, only the message changes; otherwise it is shown
     * again. It is not cancelable, so only hideDefaultProgressBar closes it. Any exception while
     * showing is caught and printed.
     */
    fun showDefaultProgressBarWithoutHide(msg: Int) {
        try {
            if (!AppUtils.isValidContext(this))
                return
            if (progress == null) {
                progress = ProgressDialog(this, R.style.RoundedProgressDialog)
                progress!!.setMessage(getString(msg))
                progress!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                progress!!.isIndeterminate = true
                progress!!.setCancelable(false)
                progress!!.show()
            } else {
                if (progress!!.isShowing) {
                    progress!!.setMessage(getString(msg))
                    return
                }
                if (!progress!!.isShowing) {
                    progress!!.setMessage(getString(msg))
                    progress!!.show()
                    return
                }
                return
            }
            return
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }


    /**
     * Dismisses only a visible dialog and keeps the instance for later reuse.
     */
    private fun hideDefaultProgressBar() {
        if ((progress != null) && (progress!!.isShowing))
            progress!!.dismiss()
    }


    /**
     * Resumes the AdMob timer paused in onPause.
     */
    override fun onResume() {
        super.onResume()
        Log.i(
            TAG,
            "onResume Call."
        )
        resumeTimer()

    }

    /**
     * Pauses the AdMob timer while the screen is not in the foreground.
     */
    override fun onPause() {
        super.onPause()
        Log.i(
            TAG,
            "onPause Call."
        )
        pauseTimer()
    }

    /**
     * Stops the AdMob timer and its callbacks when the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        cancelTimer()
    }

    companion object {
        /**
         * Log tag used by every Log call in this class.
         */
        private const val TAG = "SettingActivity"
    }
}
