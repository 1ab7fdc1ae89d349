/*
 * Loads Facebook Audience Network ads into containers the caller supplies: a 50-high banner, a
 * 250-high rectangle, a native ad and a native banner ad. Each public method creates a new ad
 * object using a placement id read from the RemoteConManager singleton, attaches a listener and
 * starts loading. Success and failure are handled later in those callbacks. For the two native
 * formats, success goes through inflateAd or inflateAdNativeBanner, which build the ad layout,
 * fill it with the ad's metadata and register it for clicks. Several error paths hand the same
 * container to an AdMob or AppUtils fallback loader. The object's only state is TAG, and
 * RemoteConManager.getInstance() must be non-null before any call, because every method
 * dereferences it with !!.
 */
package com.kotlin.ethereum.facebookads

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdOptionsView
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdBase
import com.facebook.ads.NativeAdLayout
import com.facebook.ads.NativeAdListener
import com.facebook.ads.NativeBannerAd
import com.google.android.gms.ads.AdRequest
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.kotlin.ethereum.R
import com.kotlin.ethereum.admob.AdMobsConManager
import com.kotlin.ethereum.remote_config.RemoteConManager
import com.kotlin.ethereum.session.AppUtils

import java.util.ArrayList

object FacebookAdsConfig {

    private const val TAG = "FacebookAdsConfig"

    /**
     * Puts a 50-high banner inside a wrapper layout that has loading and failed placeholders. If
     * the container is null or the activity is not valid, it returns at once, after hiding the
     * container when one was given.
     */
    fun loadFBBannerAd50(activity: Activity, framelayout: FrameLayout?) {


        if (framelayout == null || !AppUtils.isValidContext(activity)) {
            framelayout?.visibility = View.GONE
            return
        }
        Log.i(
            TAG,
            " loadAdaptiveBanner : All Validation Approved.."
        )

        // Clears earlier children so that repeated calls replace the wrapper instead of stacking
        // one wrapper on another.
        framelayout.removeAllViews()
        val inflater = activity.layoutInflater
        // The layout is inflated with no parent, so any layout params on its root are ignored when
        // it is added to the container.
        val adView = inflater.inflate(R.layout.eny_admob_banner_ad_view, null)
        if (adView != null) {
            framelayout.addView(adView)
        } else {
            framelayout.visibility = View.GONE
            return
        }


        // Reads the placement id from remote config; the size constant fixes the banner height at
        // 50.
        val mAdView = AdView(
            activity, RemoteConManager.getInstance()!!.bannerAd1_Fb,
            AdSize.BANNER_HEIGHT_50
        )
        val adViewContainer: FrameLayout = adView.findViewById(R.id.adViewContainer)
        val dividerTop: View = adView.findViewById(R.id.dividerTop)
        val dividerBottom: View = adView.findViewById(R.id.dividerBottom)
        val layLoadingView: LinearLayout = adView.findViewById(R.id.layLoadingView)
        val layFailedView: LinearLayout = adView.findViewById(R.id.layFailedView)
        // The inner container is emptied before the new AdView is added, so it only ever holds
        // this call's AdView.
        adViewContainer.removeAllViews()
        adViewContainer.addView(mAdView)

        // Until onAdLoaded runs, both dividers stay hidden and only the loading placeholder shows.
        dividerTop.visibility = View.GONE
        dividerBottom.visibility = View.GONE
        layLoadingView.visibility = View.VISIBLE

        // Tapping the failed placeholder swaps it back to the loading state and asks the same
        // AdView to load again.
        layFailedView.setOnClickListener {

            layLoadingView.visibility = View.VISIBLE
            layFailedView.visibility = View.GONE
            mAdView.loadAd()
        }


        val myListener = object : AdListener {

            override fun onError(ad: Ad, adError: AdError) {
                // When the remote flag is set, the same container is handed to the AdMob adaptive
                // banner loader, with both dividers and no callback.
                if (RemoteConManager.getInstance()!!.isAdmobMeditation) {
                    AdMobsConManager.getInstance().loadAdaptiveBannerWithFixHeight(
                        framelayout,
                        activity,
                        true,
                        AdMobsConManager.BannerAdDivider.BOTH,
                        null
                    )
                }

                // Hides the container whatever the error code.
                framelayout.visibility = View.GONE

                // This branch only logs; a code that matches no case is not logged, and the
                // container is hidden above in every case.
                when (adError.errorCode) {

                    AdRequest.ERROR_CODE_INTERNAL_ERROR -> {
                        Log.i(
                            TAG,
                            "onAdFailedToLoad()-> ERROR_CODE_INTERNAL_ERROR"
                        )
                        framelayout.visibility = View.GONE
                    }
                    AdRequest.ERROR_CODE_INVALID_REQUEST -> {
                        Log.i(
                            TAG,
                            "onAdFailedToLoad()-> ERROR_CODE_INVALID_REQUEST"
                        )
                        framelayout.visibility = View.GONE
                    }
                    AdRequest.ERROR_CODE_NETWORK_ERROR -> {
                        Log.i(
                            TAG,
                            "onAdFailedToLoad()-> ERROR_CODE_NETWORK_ERROR"
                        )
                        framelayout.visibility = View.GONE
                    }
                    AdRequest.ERROR_CODE_NO_FILL -> {
                        Log.i(
                            TAG,
                            "onAdFailedToLoad()-> ERROR_CODE_NO_FILL"
                        )
                        framelayout.visibility = View.GONE
                    }
                }
            }

            // Success hides both placeholders and shows the container, which onError or the early
            // return may have hidden.
            override fun onAdLoaded(ad: Ad) {
                Log.i(TAG, "onAdLoaded()")

                layLoadingView.visibility = View.GONE
                layFailedView.visibility = View.GONE
                framelayout.visibility = View.VISIBLE
            }

            override fun onAdClicked(ad: Ad) {
            }

            override fun onLoggingImpression(ad: Ad) {
            }

        }

        // The listener is attached through the load config, so it receives the callbacks of this
        // load.
        val loadAdConfig = mAdView.buildLoadAdConfig()
            .withAdListener(myListener)
            .build()
        mAdView.loadAd(loadAdConfig)

    }

    /**
     * Adds a 250-high rectangle to the container without removing existing children, so each call
     * adds another AdView. Errors are only logged, and the container's visibility is never
     * changed.
     */
    fun loadFBBannerAd250(context: Context?, adContainer: RelativeLayout) {

        val mAdView = AdView(
            context, RemoteConManager.getInstance()!!.fb_medium_rectangle_250,
            AdSize.RECTANGLE_HEIGHT_250
        )

        adContainer.addView(mAdView)

        val myListener: AdListener = object : AdListener {
            override fun onError(ad: Ad, adError: AdError) {
                // Ad error callback
                Log.d("logAdLoadError", "Error: " + adError.errorMessage)
            }

            override fun onAdClicked(ad: Ad) {
                // Ad clicked callback
            }

            override fun onLoggingImpression(ad: Ad) {
                // Ad impression logged callback
            }

            override fun onAdLoaded(ad: Ad) {
                // Ad loaded callback
            }
        }

        val loadAdConfig = mAdView.buildLoadAdConfig()
            .withAdListener(myListener)
            .build()
        mAdView.loadAd(loadAdConfig)
    }

    /**
     * This method is used to load Native FB Ad
     */
    @JvmStatic
    fun loadNativeFBAd(context: Activity, layNative: RelativeLayout?) {
        // A new NativeAd is created on each call, so a load never reuses an ad object from an
        // earlier call.
        val nativeAd = NativeAd(
            context,
            RemoteConManager.getInstance()!!.nativeAd1_Fb
        )


        nativeAd.loadAd(
            nativeAd.buildLoadAdConfig()
                .withAdListener(object : NativeAdListener {
                    override fun onMediaDownloaded(ad: Ad) {
                    }

                    override fun onAdLoaded(ad: Ad) {
                        // The identity check ignores callbacks for any ad object other than the
                        // one this call created.
                        if (nativeAd === ad) {
                            val mInflater = context.layoutInflater
                            // Inflates the wrapper layout and finds the NativeAdLayout inside it;
                            // inflateAd later adds the actual ad views to it.
                            val v: View = mInflater.inflate(R.layout.native_ad_layout, null)
                            val adView = v.findViewById<NativeAdLayout>(R.id.native_ad_container)
                            // layNative is nullable but dereferenced with !!, so it must be
                            // non-null by the time a callback fires. Its old children are replaced
                            // with the wrapper at index 0.
                            layNative!!.removeAllViews()
                            layNative.addView(v, 0)
                            layNative.visibility = View.VISIBLE
                            adView.visibility = View.VISIBLE
                            // If the activity is no longer valid, binding is skipped, but the
                            // empty wrapper stays visible.
                            if (AppUtils.isValidContext(context)) {
                                inflateAd(context, nativeAd, adView)
                            }
                            // start load the ad image
                            nativeAd.downloadMedia()
                        }
                    }

                    // Has no identity check: the container is hidden, and then, if the activity is
                    // still valid, AppUtils.loadNativeAd gets the same container as a fallback.
                    override fun onError(ad: Ad, adError: AdError) {
                        Log.i("TAG", "onError: AdError : " + adError)
                        layNative!!.visibility = View.GONE
                        if (AppUtils.isValidContext(context)) {
                            AppUtils.loadNativeAd(context, layNative)
                        }

                    }

                    override fun onAdClicked(ad: Ad) {
                    }

                    override fun onLoggingImpression(ad: Ad) {
                    }

                })
                .withMediaCacheFlag(NativeAdBase.MediaCacheFlag.ALL)
                .build()
        )
    }

    /**
     * This method is used to show the ad view
     */
    fun inflateAd(
        context: Activity,
        nativeAd: NativeAd,
        nativeAdLayout: NativeAdLayout
    ) {
        try {
            // Detaches any views this ad object was registered with before, so that it can be
            // bound to the newly inflated views.
            nativeAd.unregisterView()

            // Add the Ad view into the ad container.
            val inflater = LayoutInflater.from(context)
            // Inflating with the parent and attachToRoot false gives the view its layout params
            // from the NativeAdLayout; the explicit addView below then attaches it.
            val adView = inflater.inflate(
                R.layout.ad_item_native_ad,
                nativeAdLayout,
                false
            )
            nativeAdLayout.addView(adView)
            // If the layout has no ad choices container, the method returns here, leaving the
            // views added but unfilled and not registered for clicks.
            val adChoicesContainer =
                adView.findViewById<View>(R.id.ad_choices_container) as RelativeLayout? ?: return
            // The AdOptionsView is tied to both the ad and the NativeAdLayout, and goes at index 0
            // of the cleared choices container.
            val adOptionsView =
                AdOptionsView(context, nativeAd, nativeAdLayout)

            adChoicesContainer.removeAllViews()
            adChoicesContainer.addView(adOptionsView, 0)

            // Create native UI using the ad metadata.
            val nativeAdIcon = adView.findViewById<MediaView>(R.id.native_ad_icon)
            val nativeAdTitle = adView.findViewById<TextView>(R.id.native_ad_title)
            val nativeAdMedia = adView.findViewById<MediaView>(R.id.native_ad_media)
            val nativeAdSocialContext =
                adView.findViewById<TextView>(R.id.native_ad_social_context)
            val nativeAdBody = adView.findViewById<TextView>(R.id.native_ad_body)
            val sponsoredLabel = adView.findViewById<TextView>(R.id.native_ad_sponsored_label)
            val nativeAdCallToAction = adView.findViewById<Button>(R.id.native_ad_call_to_action)

            // Set the Text.
            nativeAdTitle.text = nativeAd.advertiserName
            nativeAdBody.text = nativeAd.adBodyText
            nativeAdSocialContext.text = nativeAd.adSocialContext
            // INVISIBLE rather than GONE keeps the button's space in the layout, so the other
            // views do not shift when an ad has no call to action.
            nativeAdCallToAction.visibility = when (nativeAd.hasCallToAction()) {
                true -> View.VISIBLE
                else -> View.INVISIBLE

            }
            nativeAdCallToAction.text = nativeAd.adCallToAction
            sponsoredLabel.text = nativeAd.sponsoredTranslation


            // Views that respond to clicks.
            val clickableViews: MutableList<View> =
                ArrayList()
            // The title, call-to-action button and icon go into this list;
            // registerViewForInteraction below makes only these respond to clicks, not the whole
            // view.
            clickableViews.add(nativeAdTitle)
            clickableViews.add(nativeAdCallToAction)
            clickableViews.add(nativeAdIcon)

            // Register the Title and CTA button to listen for clicks.
            nativeAd.registerViewForInteraction(
                adView,
                nativeAdMedia,
                nativeAdIcon,
                clickableViews
            )
        } catch (e: Exception) {
            // Any failure while binding is printed and recorded to Crashlytics instead of being
            // thrown. A partly built view may remain in the container.
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * This method is used to load Native Banner Ad
     */
    @JvmStatic
    fun loadNativeBannerFBAd(context: Activity, layNative: FrameLayout) {
        // Follows the same steps as loadNativeFBAd, using the native banner placement id and the
        // smaller banner layout.
        val nativeBannerAd = NativeBannerAd(
            context,
            RemoteConManager.getInstance()!!.fb_native_banner_ad1
        )

        nativeBannerAd.loadAd(
            nativeBannerAd.buildLoadAdConfig()
                .withAdListener(object : NativeAdListener {
                    override fun onMediaDownloaded(ad: Ad) {
                    }

                    override fun onAdLoaded(ad: Ad) {
                        // The identity check ignores callbacks for any ad object other than this
                        // call's nativeBannerAd.
                        if (nativeBannerAd === ad) {
                            val mInflater = context.layoutInflater
                            val v: View = mInflater.inflate(R.layout.native_ad_layout, null)
                            val adView = v.findViewById<NativeAdLayout>(R.id.native_ad_container)
                            // layNative is non-null here, and its children are replaced with the
                            // wrapper at index 0.
                            layNative.removeAllViews()
                            layNative.addView(v, 0)
                            layNative.visibility = View.VISIBLE
                            adView.visibility = View.VISIBLE
                            if (AppUtils.isValidContext(context)) {
                                inflateAdNativeBanner(context, nativeBannerAd, adView)
                            }
                            // start load the ad image
                            nativeBannerAd.downloadMedia()
                        }
                    }

                    override fun onError(ad: Ad, adError: AdError) {
                        // Only errors for this call's ad are handled: the AdMob adaptive banner
                        // fallback runs if the remote flag is set, and then the container is
                        // hidden.
                        if (nativeBannerAd === ad) {
                            if (RemoteConManager.getInstance()!!.isAdmobMeditation) {
                                AdMobsConManager.getInstance().loadAdaptiveBannerWithFixHeight(
                                    layNative,
                                    context,
                                    true,
                                    AdMobsConManager.BannerAdDivider.BOTH,
                                    null
                                )
                            }

                            layNative.visibility = View.GONE
                        }

                    }

                    override fun onAdClicked(ad: Ad) {
                    }

                    override fun onLoggingImpression(ad: Ad) {
                    }

                })
                .withMediaCacheFlag(NativeAdBase.MediaCacheFlag.ALL)
                .build()
        )
    }

    /**
     * This method is used to show the ad view
     */
    private fun inflateAdNativeBanner(
        context: Activity,
        nativeBannerAd: NativeBannerAd,
        adViewContainer: NativeAdLayout
    ) {

        try {
            // Detaches any views this ad object was registered with before, so that it can be
            // bound to the new layout.
            nativeBannerAd.unregisterView()

            // Add the Ad view into the ad container.
            val inflater = LayoutInflater.from(context)
            // Inflating with the parent and attachToRoot false gives the view its layout params
            // from the container, without attaching it yet.
            val adView = inflater.inflate(
                R.layout.item_native_banner_ad,
                adViewContainer,
                false
            )
            // The ad view is added before the choices container is looked up. If that lookup
            // fails, the view stays added but is never filled or registered.
            adViewContainer.addView(adView)

            // Add the AdOptionsView
            val adChoicesContainer =
                adView.findViewById<View>(R.id.ad_choices_container) as RelativeLayout?
            if (adChoicesContainer != null) {
                // The AdOptionsView is tied to the ad and to the NativeAdLayout passed in, not to
                // the inflated child view.
                val adOptionsView =
                    AdOptionsView(context, nativeBannerAd, adViewContainer)
                adChoicesContainer.removeAllViews()
                adChoicesContainer.addView(adOptionsView, 0)

                // Create native UI using the ad metadata.
                val nativeAdTitle = adView.findViewById<TextView>(R.id.native_ad_title)
                val nativeAdSocialContext =
                    adView.findViewById<TextView>(R.id.native_ad_social_context)
                val sponsoredLabel =
                    adView.findViewById<TextView>(R.id.native_ad_sponsored_label)
                val nativeAdIconView = adView.findViewById<MediaView>(R.id.native_icon_view)
                val nativeAdCallToAction =
                    adView.findViewById<Button>(R.id.native_ad_call_to_action)

                // Set the Text.
                nativeAdCallToAction.text = nativeBannerAd.adCallToAction
                // INVISIBLE rather than GONE keeps the button's space in the layout when the ad
                // has no call to action.
                nativeAdCallToAction.visibility = when (nativeBannerAd.hasCallToAction()) {
                    true -> View.VISIBLE
                    else -> View.INVISIBLE
                }
                nativeAdTitle.text = nativeBannerAd.advertiserName
                nativeAdSocialContext.text = nativeBannerAd.adSocialContext
                sponsoredLabel.text = nativeBannerAd.sponsoredTranslation

                // Only the title and call-to-action button are clickable here; the icon view is
                // passed to registerViewForInteraction separately below.
                val clickableViews: ArrayList<View> =
                    ArrayList()
                clickableViews.add(nativeAdTitle)
                clickableViews.add(nativeAdCallToAction)

                // Register the Title and CTA button to listen for clicks.
                nativeBannerAd.registerViewForInteraction(
                    adView,
                    nativeAdIconView,
                    clickableViews
                )
            }
        } catch (e: Exception) {
            // Binding failures are printed and recorded to Crashlytics instead of being thrown to
            // the ad callback.
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }
}
