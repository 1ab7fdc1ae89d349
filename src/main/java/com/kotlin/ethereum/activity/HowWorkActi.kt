/*
 * Shows a how-it-works screen with a back button and an optional banner ad in the bannerAdView
 * frame. The ad is requested once in onCreate, and only when the session has no ad-free purchase
 * and remote config allows ads. Remote config then picks an AdMob adaptive banner or a Facebook
 * native banner. onResume hides the frame whenever the session reports ad-free on return.
 */
package com.kotlin.ethereum.activity

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.kotlin.ethereum.R
import com.kotlin.ethereum.admob.AdMobsConManager
import com.kotlin.ethereum.facebookads.FacebookAdsConfig
import com.kotlin.ethereum.remote_config.RemoteConManager
import com.kotlin.ethereum.session.AppUtils
import com.kotlin.ethereum.session.SessionManagerApp

class HowWorkActi : AppCompatActivity() {
    companion object {
        private const val TAG = "HowToWorkActivity"
    }

    private var frameLayout: FrameLayout? = null
    private lateinit var btnBack: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.how_to_app_work_activity_sdf)
        btnBack = findViewById(R.id.btnBack);
        frameLayout = findViewById(R.id.bannerAdView)

        btnBack.setOnClickListener { finish() }

        // Both getInstance calls use !!, so a null singleton throws here and onCreate fails.
        if (!SessionManagerApp.getInstance()!!.isPurchasedAdFree) {
            if (RemoteConManager.getInstance()!!.isAdsShow) {
                loadBanner()
            }
        }
    }

    private fun loadBanner() {
        // frameLayout is nullable because findViewById may not find the view; with no frame, no ad
        // is requested.
        if (frameLayout != null && AppUtils.isValidContext(this@HowWorkActi)) {
            if (RemoteConManager.getInstance()!!.isAdmob) {
                AdMobsConManager.getInstance().loadAdaptiveBannerWithFixHeight(
                    frameLayout,
                    this,
                    true, AdMobsConManager.BannerAdDivider.BOTH,
                    null
                )
            } else {
                FacebookAdsConfig.loadNativeBannerFBAd(this, frameLayout!!)
            }
        }
    }

    private fun hideBanner() {
        if (frameLayout != null) frameLayout!!.visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()
        // Any Throwable from the session lookup is printed and swallowed, so resuming the screen
        // never fails on it.
        try {
            if (SessionManagerApp.getInstance()!!.isPurchasedAdFree) {
                hideBanner()
            }
        } catch (th: Throwable) {
            th.printStackTrace()
        }
    }
}
