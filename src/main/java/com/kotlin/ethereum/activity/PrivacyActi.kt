/*
 * Shows the privacy policy page, whose address comes from a string resource, in a WebView. A
 * spinner dialog stays up until the page finishes loading. A banner ad is added below unless the
 * user bought ad-free or remote config turns ads off. onCreate starts the spinner, installs a
 * WebViewClient whose onPageFinished hides it, then starts the load. The lazily created progress
 * dialog is shared by the show and hide helpers.
 */
package com.kotlin.ethereum.activity

import android.app.ProgressDialog
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.kotlin.ethereum.R
import com.kotlin.ethereum.admob.AdMobsConManager
import com.kotlin.ethereum.facebookads.FacebookAdsConfig
import com.kotlin.ethereum.remote_config.RemoteConManager
import com.kotlin.ethereum.session.AppUtils
import com.kotlin.ethereum.session.SessionManagerApp

class PrivacyActi : AppCompatActivity() {
    private var webView: WebView? = null

    private var isShowErrorView = false
    private var progress: ProgressDialog? = null
    private var frameLayout: FrameLayout? = null
    private var btnBack: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.privacy_activity)
        webView = findViewById(R.id.webview)
        frameLayout = findViewById(R.id.bannerAdView)

        btnBack = findViewById(R.id.btnBack)
        val webSettings = webView!!.settings
        webSettings.javaScriptEnabled = true
        webView!!.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY

        // Shown before the client is set and the load starts, so onPageFinished has a dialog to
        // dismiss; being non-cancellable, only a finished page or onDestroy removes it.
        showDefaultProgressBarWithoutHide(R.string.loading_ad)
        try {
            webView!!.webViewClient = object : WebViewClient() {
                // Loading the URL here and returning true keeps every followed link inside this
                // WebView instead of handing it to another app.
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    Log.i(TAG, "Processing webview url click...")
                    view.loadUrl(url)
                    return true
                }

                override fun onPageFinished(view: WebView, url: String) {
                    Log.i(TAG, "Finished loading URL: $url")
                    hideDefaultProgressBar()
                }

                override fun onReceivedError(
                    view: WebView,
                    errorCode: Int,
                    description: String,
                    failingUrl: String
                ) {
                    Log.e(TAG, "Error: $description")
                    isShowErrorView = true
                }
            }
            // A throw while setting up or loading is only printed, so the screen still opens, with
            // the spinner left up.
            webView!!.loadUrl(getString(R.string.privacy_policy_link))
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }
        // Both singletons are force-unwrapped, so they must exist before this screen opens; the ad
        // check runs only for users without the ad-free purchase.
        val sessionManagerApp = SessionManagerApp.getInstance()!!
        if (!sessionManagerApp.isPurchasedAdFree) {
            val remoteConManager = RemoteConManager.getInstance()!!

            if (remoteConManager.isAdsShow) {
                loadBanner()
            }
        }
        btnBack!!.setOnClickListener { finish() }
    }

    private fun loadBanner() {
        // Without a bannerAdView container in the layout no ad is requested.
        if (frameLayout != null) {

            if (AppUtils.isValidContext(this)) {
                val remoteConManager = RemoteConManager.getInstance()!!
                // The remote flag picks the ad network; either way the ad goes into the same
                // frame.
                if (remoteConManager.isAdmob) {
                    AdMobsConManager.getInstance().loadAdaptiveBannerWithFixHeight(
                        frameLayout,
                        this,
                        true,
                        AdMobsConManager.BannerAdDivider.BOTH,
                        null
                    )
                } else {
                    FacebookAdsConfig.loadNativeBannerFBAd(this, frameLayout!!)
                }
            }


        }
    }

    /**
     * The dialog is created once: the first call builds and shows it, a call while it shows only
     * swaps the message, and a call after dismissal reuses it with the new message.
     */
    fun showDefaultProgressBarWithoutHide(msg: Int) {
        try {
            if (AppUtils.isValidContext(this)) {
                if (progress == null) {
                    progress = ProgressDialog(this, R.style.RoundedProgressDialog)
                    progress!!.setMessage(getString(msg))
                    progress!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                    progress!!.isIndeterminate = true
                    progress!!.setCancelable(false)
                    progress!!.show()
                } else if (progress!!.isShowing) {
                    progress!!.setMessage(getString(msg))
                } else if (!progress!!.isShowing) {
                    progress!!.setMessage(getString(msg))
                    progress!!.show()
                }
            }
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }
    }

    /**
     * Does nothing if the dialog was never built or is already hidden, so both onPageFinished and
     * onDestroy may call it.
     */
    private fun hideDefaultProgressBar() {
        if (progress != null && progress!!.isShowing) {
            progress!!.dismiss()
        }
    }

    override fun onResume() {
        super.onResume()
        Log.i(TAG, "onResume Call.")
        // Forwarding pause and resume lets the WebView suspend and restart its own work along with
        // the screen.
        webView!!.onResume()
    }

    override fun onPause() {
        super.onPause()
        Log.i(TAG, "onPause Call.")
        webView!!.onPause()
    }

    override fun onDestroy() {
        // A page still loading leaves the spinner up: it goes with the screen, and so does the page.
        hideDefaultProgressBar()
        // Released before super.onDestroy; the !! relies on onCreate having set the view.
        webView!!.destroy()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "ProfileActivity"
    }
}
