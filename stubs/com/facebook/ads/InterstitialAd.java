// Stand-in for Facebook Audience Network's InterstitialAd (Java, so Kotlin may read isAdLoaded both ways): every load ends in onError.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {

    private final String placementId;
    private InterstitialLoadAdConfig loadAdConfig;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public InterstitialLoadAdConfigBuilder buildLoadAdConfig() {
        return new InterstitialLoadAdConfigBuilder();
    }

    /** Loads again with the listener of the last load. */
    public void loadAd() {
        AdKt.postNoFill(this, loadAdConfig == null ? null : loadAdConfig.adListener);
    }

    public void loadAd(InterstitialLoadAdConfig loadAdConfig) {
        this.loadAdConfig = loadAdConfig;
        loadAd();
    }

    /** No load succeeds here. */
    public boolean isAdLoaded() {
        return false;
    }

    /** There is never a loaded ad to show. */
    public boolean show() {
        return false;
    }

    public static class InterstitialLoadAdConfig {
        final InterstitialAdListener adListener;

        InterstitialLoadAdConfig(InterstitialAdListener adListener) {
            this.adListener = adListener;
        }
    }

    public static class InterstitialLoadAdConfigBuilder {
        private InterstitialAdListener adListener;

        public InterstitialLoadAdConfigBuilder withAdListener(InterstitialAdListener adListener) {
            this.adListener = adListener;
            return this;
        }

        public InterstitialLoadAdConfig build() {
            return new InterstitialLoadAdConfig(adListener);
        }
    }
}
