/*
 * Holds ad configuration parsed from JSON with Gson: string values for each AdMob and Facebook
 * placement, plus Boolean switches. Each property is mapped to its JSON key through
 * @SerializedName, so the Kotlin name and the wire key can differ. All properties are nullable and
 * default to null, so a key missing from the JSON leaves its property null. The class is
 * Serializable, so a parsed instance can be passed through Java serialization. toString renders
 * every property for logging.
 */
package com.kotlin.ethereum.admob

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Callers must null-check the Boolean flags, because a null flag is neither true nor false.
 */
class AdPojo : Serializable {
     @Expose
     @SerializedName("ad_mob_app_id")
     var adMobAppId: String? = null

     @Expose
     @SerializedName("native_ad1")
     var native_ad1: String? = null

     @Expose
     @SerializedName("banner_ad1")
     var bannerAd1: String? = null

     @Expose
     @SerializedName("interstitial_ad1_card_click")
     var interstitialAd1CardClick: String? = null

    @Expose
    @SerializedName("interstitial_ad2_save")
    var interstitialAd2Save: String? = null

    @Expose
    @SerializedName("interstitial_ad3_inside_editor")
    var interstitialAd3InsideEditor: String? = null
    @Expose
    @SerializedName("interstitial_ad4")
    var interstitialAd4: String? = null
    @Expose
    @SerializedName("interstitial_ad5")
    var interstitialAd5: String? = null

    @Expose
    @SerializedName("rewarded_video_ad1")
    var rewardedVideoAd1: String? = null

    @Expose
    @SerializedName("isAdsShow")
    var adsShow: Boolean? = null

    @Expose
    @SerializedName("isTestAd")
    var testAd: Boolean? = null

    /**
     * Because this property starts with "is", Kotlin generates a getter named isAdmob(). That
     * getter does not clash with the explicit getAdmob() below.
     */
    @Expose
    @SerializedName("isAdmob")
    var isAdmob: Boolean? = null

    @Expose
    @SerializedName("isFacebookAds")
    var facebookAds: Boolean? = null

    @Expose
    @SerializedName("isAdmobAndFBMeditation")
    var admobAndFBMeditation: Boolean? = null

    @Expose
    @SerializedName("fb_native_ad1")
    var fb_native_ad1: String? = null
    @Expose
    @SerializedName("fb_native_banner_ad1")
    var fb_native_banner_ad1: String? = null
    @Expose
    @SerializedName("fb_banner_ad1")
    var bannerAd1_Fb: String? = null
    @Expose
    @SerializedName("fb_medium_rectangle_250")
    var fb_medium_rectangle_250:String?=null

    @Expose
    @SerializedName("fb_interstitial_ad1_card_click")
    var interstitialAd1CardClick_Fb: String? = null

    @Expose
    @SerializedName("fb_interstitial_ad2_save")
    var interstitialAd2Save_Fb: String? = null

    @Expose
    @SerializedName("fb_interstitial_ad3_inside_editor")
    var interstitialAd3InsideEditor_Fb: String? = null

    @Expose
    @SerializedName("fb_interstitial_ad4")
    var interstitialAd4_Fb: String? = null

    @Expose
    @SerializedName("fb_interstitial_ad5")
    var interstitialAd5_Fb: String? = null

    @Expose
    @SerializedName("fb_rewarded_video_ad1")
    var rewardedVideoAd1_Fb: String? = null
     /**
      * Returns isAdmob unchanged, including null.
      */
     fun getAdmob(): Boolean? {
         return isAdmob
     }

     /**
      * Concatenation turns null properties into the text "null". String values are wrapped in
      * single quotes, while Booleans are not. The label "AdModel_ETH" does not match the class
      * name. New properties must be added here by hand.
      */
     override fun toString(): String {
         return "AdModel_ETH{" +
                 "adMobAppId='" + adMobAppId + '\'' +
                 ", native_ad1='" + native_ad1 + '\'' +
                 ", bannerAd1='" + bannerAd1 + '\'' +
                 ", interstitialAd1CardClick='" + interstitialAd1CardClick + '\'' +
                 ", interstitialAd2Save='" + interstitialAd2Save + '\'' +
                 ", interstitialAd3InsideEditor='" + interstitialAd3InsideEditor + '\'' +
                 ", interstitialAd4='" + interstitialAd4 + '\'' +
                 ", interstitialAd5='" + interstitialAd5 + '\'' +
                 ", rewardedVideoAd1='" + rewardedVideoAd1 + '\'' +
                 ", isAdsShow=" + adsShow +
                 ", isTestAd=" + testAd +
                 ", isAdmob=" + isAdmob +
                 ", isFacebookAds=" + facebookAds +
                 ", isAdmobAndFBMeditation=" + admobAndFBMeditation +
                 ", fb_native_ad1='" + fb_native_ad1 + '\'' +
                 ", fb_native_banner_ad1='" + fb_native_banner_ad1 + '\'' +
                 ", bannerAd1_Fb='" + bannerAd1_Fb + '\'' +
                 ", fb_medium_rectangle_250='" + fb_medium_rectangle_250 + '\'' +
                 ", interstitialAd1CardClick_Fb='" + interstitialAd1CardClick_Fb + '\'' +
                 ", interstitialAd2Save_Fb='" + interstitialAd2Save_Fb + '\'' +
                 ", interstitialAd3InsideEditor_Fb='" + interstitialAd3InsideEditor_Fb + '\'' +
                 ", interstitialAd4_Fb='" + interstitialAd4_Fb + '\'' +
                 ", interstitialAd5_Fb='" + interstitialAd5_Fb + '\'' +
                 ", rewardedVideoAd1_Fb='" + rewardedVideoAd1_Fb + '\'' +
                 '}'
     }

}
