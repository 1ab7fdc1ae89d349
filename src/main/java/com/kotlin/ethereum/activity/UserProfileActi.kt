/*
 * Shows the signed-in user's profile and, when the change-password row is tapped, sends a Firebase
 * password reset email to that user's address. The first and last names come from the session
 * store and the email comes from Firebase Auth. When the user has not bought ad-free and remote
 * config allows ads, onCreate prepares a banner, a native ad and both AdMob and Facebook
 * interstitials, and each tap passes through an interstitial first. goToNext runs when the ad
 * closes, when the AdMob manager reports no ad ready, or when no ad path applies. One
 * ProgressDialog field is shared by the ad callbacks, and the AdMob manager's timer follows
 * onResume, onPause and onDestroy only under mediation.
 */
package com.kotlin.ethereum.activity

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.facebook.ads.AbstractAdListener
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.kotlin.ethereum.R
import com.kotlin.ethereum.admob.AdMobsConManager
import com.kotlin.ethereum.admob.AdMobsInterstitialAdCon
import com.kotlin.ethereum.admob.AdMobsInterstitialAdCon.InterstitialAdType
import com.kotlin.ethereum.facebookads.FacebookAdsConfig
import com.kotlin.ethereum.remote_config.RemoteConManager
import com.kotlin.ethereum.session.AppUtils
import com.kotlin.ethereum.session.SessionManagerApp

/**
 * Covers the deprecated ProgressDialog used for the ad loading spinner.
 */
@Suppress("DEPRECATION")
class UserProfileActi : AppCompatActivity(), AdMobsInterstitialAdCon.InterstitialAdHandlerListener {

    /**
     * Stays null unless loadInterstitial_FB runs, which happens only when ads are enabled, so the
     * null checks below matter for ad-free users.
     */
    private var fbInterstitialAd:InterstitialAd?=null

    private lateinit var rootLay: RelativeLayout
    private lateinit var btnBack: ImageView
    private lateinit var btnChangePassword: LinearLayout
    /**
     * Set only when Firebase has a signed-in user at onCreate; goToNext does nothing while it is
     * null.
     */
    private var currentUser: FirebaseUser? = null
    /**
     * Nullable so loadBanner can skip the banner when the layout has no bannerAdView.
     */
    private var frameLayout: FrameLayout? = null
    private lateinit var txtFirstName: TextView
    private lateinit var txtLastName: TextView
    /**
     * Hidden together with txtFirstName when the stored first name is empty; txtLast pairs with
     * txtLastName the same way.
     */
    private lateinit var txtFirst: TextView
    private lateinit var txtLast: TextView
    private lateinit var txtEmail: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_profile_activity)

        btnBack = findViewById(R.id.btnBack)
        btnChangePassword = findViewById(R.id.btnChangePassword)
        txtFirstName = findViewById(R.id.txtFirstName)
        txtLastName = findViewById(R.id.txtLastName)
        txtEmail = findViewById(R.id.txtEmail)
        rootLay = findViewById(R.id.rootLay)
        frameLayout = findViewById(R.id.bannerAdView)
        txtFirst = findViewById(R.id.txtFirst)
        txtLast = findViewById(R.id.txtLast)

        val firebaseAuth = FirebaseAuth.getInstance()

        // The !! on getInstance and on the names means a missing session instance or a null name
        // throws here, at startup.
        val fName = SessionManagerApp.getInstance()!!.getKeyUserFirstName()
        val lName = SessionManagerApp.getInstance()!!.getKeyUserLastName()

        // An empty name hides both its value view and its companion view, but the empty text is
        // still assigned below.
        if(fName!!.isEmpty()) {
            txtFirstName.visibility = View.GONE
            txtFirst.visibility = View.GONE
        }
        if(lName!!.isEmpty()) {
            txtLastName.visibility = View.GONE
            txtLast.visibility = View.GONE
        }
        txtFirstName.text = fName
        txtLastName.text = lName

        // With no user or a null email, txtEmail keeps whatever text the layout gives it.
        if (firebaseAuth.currentUser != null) {
            currentUser = firebaseAuth.currentUser
            if (currentUser!!.email != null) {
                txtEmail.text = currentUser!!.email
            }
        }

        btnBack.setOnClickListener {
            finish()
        }

        // Routed through showItemClickAd so an interstitial can play before the reset email is
        // sent.
        btnChangePassword.setOnClickListener { v: View? ->
            showItemClickAd()
        }

        // The same two checks gate showItemClickAd, so a user who gets no ads here also skips
        // straight to goToNext on tap.
        if(!SessionManagerApp.getInstance()!!.isPurchasedAdFree && RemoteConManager.getInstance()!!.isAdsShow) {
            // Both interstitials are prepared whatever isAdmob says, and requestInterstitialAd
            // itself acts only under mediation.
            requestInterstitialAd()
            loadInterstitial_FB()
            loadBanner()

            // Both networks fill the same layNative container, cast as ViewGroup or RelativeLayout
            // as each loader needs.
            if(RemoteConManager.getInstance()!!.isAdmob) {
                AppUtils.loadNativeAd(this,
                    findViewById<ViewGroup>(R.id.layNative))
            } else {
                FacebookAdsConfig.loadNativeFBAd(this,
                    findViewById<RelativeLayout>(R.id.layNative))
            }
        }

    }

    /**
     * Despite the name, both this and showSuccessSnackBar show a short Toast, and any exception is
     * only printed.
     */
    private fun showErrorSnackBar(message: String?) {
        try {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showSuccessSnackBar(message: String?) {
        try {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends the reset email asynchronously and reports the result by toast. Every ad exit path
     * ends here, including onAdClosed, notLoadedYetGoAhead, Facebook dismissal and the no-ad
     * branches.
     */
    private fun goToNext() {
        if (currentUser != null) {
            if (currentUser!!.email != null) {
                FirebaseAuth.getInstance().sendPasswordResetEmail(currentUser!!.email!!)
                    .addOnCompleteListener { task: Task<Void?> ->
                        if (task.isSuccessful) {
                            showSuccessSnackBar("Check Email In Spam List. \nPassword Reset Link sent. ")
                        } else {
                            // Any failed task shows this message, whatever the cause of the
                            // failure.
                            showErrorSnackBar("Email Not registered")
                        }
                    }
            }
        }
    }

    /**
     * Chooses between an AdMob adaptive banner and a Facebook native banner by the remote isAdmob
     * flag.
     */
    private fun loadBanner() {
        if (frameLayout != null && AppUtils.isValidContext(this)) {
            if(RemoteConManager.getInstance()!!.isAdmob) {
                AdMobsConManager.getInstance()
                    .loadAdaptiveBannerWithFixHeight(frameLayout, this, true,
                        AdMobsConManager.BannerAdDivider.BOTH, null)
            } else {
                FacebookAdsConfig.loadNativeBannerFBAd(this, frameLayout!!)
            }

        }

    }



    /**
     * Requests only when mediation is on; otherwise the AdMob manager is never asked for a
     * CARD_CLICK interstitial here.
     */
    private fun requestInterstitialAd() {
        if(RemoteConManager.getInstance()!!.isAdmobMeditation &&
            AdMobsConManager.getInstance() != null) {
            AdMobsConManager.getInstance().requestNewInterstitialAd(this,
                InterstitialAdType.CARD_CLICK)
        }
    }


    /**
     * The AdMob interstitial has closed, so the reset flow continues.
     */
    @SuppressLint("LogNotTimber")
    override fun onAdClosed() {
        Log.i(TAG, "mInterstitialAd - onAdClosed()")
        goToNext()
    }

    @SuppressLint("LogNotTimber")
    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        // Only logs; nothing in this method moves the flow on.
        Log.i(TAG, "mInterstitialAd - onAdFailedToLoad()")
    }

    @SuppressLint("LogNotTimber")
    override fun notLoadedYetGoAhead() {
        // The ad manager had no interstitial ready, so the reset email is sent without an ad.
        Log.i(TAG, " notLoadedYetGoAhead : ")
        goToNext()
    }

    @SuppressLint("LogNotTimber")
    override fun showProgressDialog() {

        Log.i(TAG, " showProgressDialog : ")
        // Uses the same shared dialog as the Facebook path, with the loading_ad message.
        if (AppUtils.isValidContext(this)) showDefaultProgressBarWithoutHide(R.string.loading_ad)
    }

    @SuppressLint("LogNotTimber")
    override fun hideProgressDialog() {
        Log.i(TAG, " hideProgressDialog : ")
        hideDefaultProgressBar()
    }

    /**
     * For example, with ads on, isAdmob false and the Facebook ad not loaded, mediation on falls
     * back to the AdMob interstitial, while mediation off calls goToNext at once.
     */
    fun showItemClickAd() {

        if (!SessionManagerApp.getInstance()!!.isPurchasedAdFree && RemoteConManager.getInstance()!!.isAdsShow) {
            // Show an ad before sending the password reset email

            if(RemoteConManager.getInstance()!!.isAdmob) {
                if (AppUtils.isValidContext(this)) {
                    AdMobsConManager.getInstance().showInterstitialAd(this, this,
                        InterstitialAdType.CARD_CLICK, true)
                }
            } else {
                if (fbInterstitialAd != null && fbInterstitialAd!!.isAdLoaded) {
                    // The spinner goes up before show(), and onInterstitialDisplayed or onError
                    // takes it down.
                    showDefaultProgressBarWithoutHide(R.string.loading_ad)
                    fbInterstitialAd!!.show()
                } else {
                    // Starts a new load so a later tap may find an ad ready, then falls back for
                    // this tap.
                    fbInterstitialAd?.loadAd()
                    if (RemoteConManager.getInstance()!!
                            .isAdmobMeditation
                    ) {
                        if (AppUtils.isValidContext(this)) {
                            AdMobsConManager.getInstance().showInterstitialAd(
                                this, this,
                                InterstitialAdType.CARD_CLICK, true)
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
     * Builds the ad with the placement from remote config, attaches the listener through the load
     * config, and starts loading.
     */
    private fun loadInterstitial_FB() {
        if (!AppUtils.isValidContext(this)) return
        fbInterstitialAd =
            InterstitialAd(
                this,
                RemoteConManager.getInstance()!!.interstitialAd1CardClick_Fb
            )
        val interstitialAdListener: InterstitialAdListener = object : AbstractAdListener() {
            override fun onError(ad: Ad, error: AdError) {
                // Hides the non-cancelable spinner so a failed ad does not leave the screen
                // blocked.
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


            override fun onInterstitialDisplayed(ad: Ad) {
                super.onInterstitialDisplayed(ad)
                hideDefaultProgressBar()
                // Reloads after display so the next tap can have an ad ready.
                if(fbInterstitialAd != null && !fbInterstitialAd!!.isAdLoaded)
                    fbInterstitialAd!!.loadAd()
            }

            override fun onInterstitialDismissed(ad: Ad) {
                super.onInterstitialDismissed(ad)
                hideDefaultProgressBar()
                // The reset email is sent only after the user dismisses the Facebook ad.
                goToNext()
                if(fbInterstitialAd != null && !fbInterstitialAd!!.isAdLoaded)
                    fbInterstitialAd!!.loadAd()
            }
        }
        val loadAdConfig = fbInterstitialAd!!.buildLoadAdConfig()
            .withAdListener(interstitialAdListener)
            .build()
        fbInterstitialAd!!.loadAd(loadAdConfig)
    }

    /**
     * The three timer helpers act only under mediation, matching requestInterstitialAd.
     */
    private fun pauseTimer() {
        if(RemoteConManager.getInstance()!!.isAdmobMeditation &&
            AdMobsConManager.getInstance() != null) {
            AdMobsConManager.getInstance().pauseTimer()
        }
    }

    private fun resumeTimer() {
        if(RemoteConManager.getInstance()!!.isAdmobMeditation &&
            AdMobsConManager.getInstance() != null) {
            AdMobsConManager.getInstance().resumeTimer()
        }

    }

    private fun cancelTimer() {
        if(RemoteConManager.getInstance()!!.isAdmobMeditation &&
            AdMobsConManager.getInstance() != null) {
            AdMobsConManager.getInstance().cancelTimer()
            // Also calls removeCallbacks on the manager as the activity is destroyed.
            AdMobsConManager.getInstance().removeCallbacks()
        }
    }

    /**
     * Created lazily on first use and then reused for the whole activity.
     */
    private var progress: ProgressDialog? = null

    fun showDefaultProgressBarWithoutHide(msg: Int) {
        try {
            if (AppUtils.isValidContext(this)) {
                // The first call creates a non-cancelable spinner; later calls update the message
                // and show it again if it was hidden.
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
                    } else if (!progress!!.isShowing) {
                        progress!!.setMessage(getString(msg))
                        progress!!.show()
                    }
                }
            }
        } catch (ex: Throwable) {
            // Any Throwable from building or showing the dialog is printed and not rethrown.
            ex.printStackTrace()
        }
    }

    /**
     * Only dismisses, keeping the instance so the next show can reuse it.
     */
    private fun hideDefaultProgressBar() {
        if (progress != null) {
            if (progress!!.isShowing) {
                progress!!.dismiss()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        Log.i(TAG, "onResume Call.")
        // Resumes the manager's timer when the screen returns to the foreground; onPause pauses
        // it.
        resumeTimer()
    }

    override fun onPause() {
        super.onPause()
        Log.i(TAG, "onPause Call.")
        pauseTimer()
    }

    override fun onDestroy() {
        super.onDestroy()
        cancelTimer()
    }


    companion object {
        /**
         * The tag used by every Log call in this activity.
         */
        private const val TAG = "ProfileActivity"
    }
}
