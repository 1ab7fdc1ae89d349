// Stand-in for Facebook Audience Network's NativeAdBase, NativeAd and NativeBannerAd: every load ends in onError.
package com.facebook.ads

import android.content.Context
import android.view.View

abstract class NativeAdBase(context: Context, val placementId: String) : Ad {

    // No ad is ever loaded here, so a loaded ad's texts stay empty.
    val advertiserName: String? = null
    val adBodyText: String? = null
    val adSocialContext: String? = null
    val adCallToAction: String? = null
    val sponsoredTranslation: String? = null

    fun hasCallToAction(): Boolean = adCallToAction != null

    fun buildLoadAdConfig(): NativeAdLoadConfigBuilder = NativeAdLoadConfigBuilder()

    fun loadAd(loadAdConfig: NativeLoadAdConfig) {
        postNoFill(this, loadAdConfig.adListener)
    }

    /** There is no loaded ad, so there is no media to fetch. */
    fun downloadMedia() {}

    /** Nothing is registered, since no ad loads. */
    fun unregisterView() {}

    enum class MediaCacheFlag { ALL }

    class NativeLoadAdConfig(val adListener: NativeAdListener?)

    class NativeAdLoadConfigBuilder {
        private var adListener: NativeAdListener? = null

        fun withAdListener(adListener: NativeAdListener): NativeAdLoadConfigBuilder {
            this.adListener = adListener
            return this
        }

        /** There is no media to cache, since no ad loads. */
        fun withMediaCacheFlag(mediaCacheFlag: MediaCacheFlag): NativeAdLoadConfigBuilder = this

        fun build(): NativeLoadAdConfig = NativeLoadAdConfig(adListener)
    }
}

class NativeAd(context: Context, placementId: String) : NativeAdBase(context, placementId) {
    /** Nothing is registered, since no ad loads. */
    fun registerViewForInteraction(view: View, mediaView: MediaView, adIconView: MediaView, clickableViews: List<View>) {}
}

class NativeBannerAd(context: Context, placementId: String) : NativeAdBase(context, placementId) {
    /** Nothing is registered, since no ad loads. */
    fun registerViewForInteraction(view: View, iconView: MediaView, clickableViews: List<View>) {}
}
