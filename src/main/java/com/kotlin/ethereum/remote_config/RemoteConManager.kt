/*
 * Loads ad settings and two sets of plan details from Firebase Remote Config, falls back to JSON
 * assets bundled with the app, and serves the results through getters. initRemoteConfigManager
 * stores the context and starts one fetch-and-activate. Its completion callback fills adModel,
 * planDetailsJson and planDetailsJson_inApp, and copies the CASH_FREE values and the support email
 * into static fields. Getters read the cached objects and use string resources or ConstantApp
 * values for anything absent, so they return defaults before the fetch completes.
 * initRemoteConfigManager must run before any getter, because the asset and resource fallbacks
 * dereference the stored context.
 */
package com.kotlin.ethereum.remote_config

import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.kotlin.ethereum.R
import com.kotlin.ethereum.admob.AdPojo
import com.kotlin.ethereum.pojo.PlanDetailsJsonPojo
import com.kotlin.ethereum.session.AppUtils
import com.kotlin.ethereum.session.ConstantApp
import java.util.concurrent.TimeUnit

/**
 * Holds the parsed config; all three model fields stay null until the fetch callback or a plan
 * getter fills them.
 */
class RemoteConManager {
    private var firebaseRemoteConfig: FirebaseRemoteConfig? = null
    private var context: Context? = null
    private var adModel: AdPojo? = null
    private var planDetailsJson: PlanDetailsJsonPojo? = null
    private var planDetailsJson_inApp: PlanDetailsJsonPojo? = null

    fun initRemoteConfigManager(context: Context?) {
        this.context = context
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(TimeUnit.HOURS.toSeconds(0))
                .build()
        firebaseRemoteConfig!!.setConfigSettingsAsync(configSettings)
        fetchRemoteConfig()
    }

    /**
     * The listener runs later, when the task completes, so getters called before then see null
     * fields and return their defaults.
     */
    private fun fetchRemoteConfig() {
        // Activation is part of the task, so the values read below are the fetched ones.
        firebaseRemoteConfig!!.fetchAndActivate().addOnCompleteListener(object : OnCompleteListener<Boolean?> {
            override fun onComplete(task: Task<Boolean?>) {
                var error = "task is canceled"
                if (task.isSuccessful) {
                    // For keys without a value, the blocks below check isEmpty and parse the
                    // bundled asset instead.
                    val adModelJson = firebaseRemoteConfig!!.getString("ad_model")
                    val purchase_plan_details = firebaseRemoteConfig!!.getString("purchase_plan_details")
                    val purchase_plan_details_in_app = firebaseRemoteConfig!!.getString("purchase_plan_details_in_app")
                    error = " task is successful  "
                    Log.e(TAG, "onComplete: ad_model : $adModelJson")
                    // Plan details carry payment credentials, so only their size is logged
                    Log.e(TAG, "onComplete: purchase_plan_details : ${purchase_plan_details.length}")
                    Log.e(TAG, "onComplete: purchase_plan_details_in_app : ${purchase_plan_details_in_app.length}")
                    val gson = GsonBuilder().create()
                    // Any Throwable raised while parsing the remote JSON, malformed input
                    // included, replaces the result with the asset; an exception from the asset
                    // parse inside the catch is not caught here.
                    try {
                        adModel = if (adModelJson.isNotEmpty()) {
                            gson.fromJson(adModelJson, AdPojo::class.java)
                        } else {
                            gson.fromJson(AppUtils.loadJSONFromAsset(context!!, "ads_pojo.json"), AdPojo::class.java)
                        }
                    } catch (t: Throwable) {
                        adModel = gson.fromJson(AppUtils.loadJSONFromAsset(context!!, "ads_pojo.json"), AdPojo::class.java)
                        t.printStackTrace()
                    }
                    try {
                        // The asset is read even when the remote string is used; it becomes the
                        // parse source only when the remote value is empty.
                        val strJson = AppUtils.loadJSONFromAsset(context!!, "plan_detail_india.json")
                        planDetailsJson = gson.fromJson(if (purchase_plan_details.isEmpty()) strJson else purchase_plan_details, PlanDetailsJsonPojo::class.java)
                        // The static credential fields and the support email are copied from
                        // whichever source was parsed, so readers see the same plan as
                        // planDetailsJson.
                        CASH_FREE_CLIENT_ID = planDetailsJson!!.cash_free_client_id
                        CASH_FREE_SECRETE_KEY = planDetailsJson!!.cash_free_secret_key
                        ConstantApp.CONST_ABOUT_EMAIL = planDetailsJson!!.support_email.toString()
                    } catch (t: Throwable) {
                        planDetailsJson = gson.fromJson(AppUtils.loadJSONFromAsset(context!!, "plan_detail_india.json"), PlanDetailsJsonPojo::class.java)
                        CASH_FREE_CLIENT_ID = planDetailsJson!!.cash_free_client_id
                        CASH_FREE_SECRETE_KEY = planDetailsJson!!.cash_free_secret_key
                        ConstantApp.CONST_ABOUT_EMAIL = planDetailsJson!!.support_email.toString()
                        t.printStackTrace()
                    }
                    try {
                        val strJson = AppUtils.loadJSONFromAsset(context!!, "plan_detail_in_app.json")
                        // Unlike the first plan, the in-app plan copies nothing into static
                        // fields.
                        planDetailsJson_inApp = gson.fromJson(if (purchase_plan_details_in_app.isEmpty()) strJson else purchase_plan_details_in_app, PlanDetailsJsonPojo::class.java)
                    } catch (t: Throwable) {
                        planDetailsJson_inApp = gson.fromJson(AppUtils.loadJSONFromAsset(context!!, "plan_detail_in_app.json"), PlanDetailsJsonPojo::class.java)
                        t.printStackTrace()
                    }
                } else {
                    // On an unsuccessful fetch, all three objects come straight from assets
                    // without try blocks, and the CASH_FREE fields and the support email keep
                    // their earlier values.
                    val gson = GsonBuilder().create()
                    planDetailsJson = gson.fromJson(AppUtils.loadJSONFromAsset(context!!, "plan_detail_india.json"), PlanDetailsJsonPojo::class.java)
                    planDetailsJson_inApp = gson.fromJson(AppUtils.loadJSONFromAsset(context!!, "plan_detail_in_app.json"), PlanDetailsJsonPojo::class.java)
                    adModel = gson.fromJson(AppUtils.loadJSONFromAsset(context!!, "ads_pojo.json"), AdPojo::class.java)
                }
                // error keeps its initial text for every unsuccessful task, whether it failed or
                // was canceled.
                Log.i(TAG, "onComplete: error $error")
            }
        })
    }

    /**
     * Returns the cached plan only when its planDetails is set. Otherwise it parses the bundled
     * asset and, while the cached plan still has no planDetails, replaces it and refreshes both
     * CASH_FREE fields. Only JsonSyntaxException is caught, which leaves the previous value in
     * place. The support email is not touched here.
     */
    val planDetailJson: PlanDetailsJsonPojo?
        get() {
            if (planDetailsJson != null && planDetailsJson!!.planDetails != null) {
                return planDetailsJson
            }
            try {
                val strJson = AppUtils.loadJSONFromAsset(context!!, "plan_detail_india.json")
                val planDetails = Gson().fromJson(strJson, PlanDetailsJsonPojo::class.java)
                planDetailsJson = if (planDetailsJson != null && planDetailsJson!!.planDetails != null) {
                    planDetailsJson
                } else {
                    planDetails
                }
                CASH_FREE_CLIENT_ID = planDetailsJson!!.cash_free_client_id
                CASH_FREE_SECRETE_KEY = planDetailsJson!!.cash_free_secret_key
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
            }
            return planDetailsJson
        }
    /**
     * Same lazy asset fallback as planDetailJson, applied to the in-app plan, and no static field
     * is updated.
     */
    val planDetailJson_INAPP: PlanDetailsJsonPojo?
        get() {
            if (planDetailsJson_inApp != null && planDetailsJson_inApp!!.planDetails != null) {
                return planDetailsJson_inApp
            }
            try {
                val strJson = AppUtils.loadJSONFromAsset(context!!, "plan_detail_in_app.json")
                val planDetails = Gson().fromJson(strJson, PlanDetailsJsonPojo::class.java)
                planDetailsJson_inApp = if (planDetailsJson_inApp != null && planDetailsJson_inApp!!.planDetails != null) {
                    planDetailsJson_inApp
                } else {
                    planDetails
                }
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
            }
            return planDetailsJson_inApp
        }
    /*checking ad model*/
    val isAdsShow: Boolean
        get() = if (ConstantApp.CONST_FORCE_DISABLE_ADS) {
            false
        } else if (adModel != null && adModel!!.adsShow != null) {
            adModel!!.adsShow!!
        } else ConstantApp.CONST_FORCE_DISABLE_ADS
    /*Checking for test ads*/
    val isTestAd: Boolean
        get() = if (ConstantApp.CONST_ENABLE_TEST_ADS) {
            ConstantApp.CONST_ENABLE_TEST_ADS
        } else if (adModel != null && adModel!!.testAd != null) {
            adModel!!.testAd!!
        } else ConstantApp.CONST_ENABLE_TEST_ADS
    /**
     * The model's isAdmob wins whenever it is set; CONST_ENABLE_ADMOB is only the default, not an
     * override.
     */
    val isAdmob: Boolean
        get() = if (adModel != null && adModel!!.isAdmob != null) {
            adModel!!.isAdmob!!
        } else ConstantApp.CONST_ENABLE_ADMOB
    /**
     * As with isAdmob, CONST_FORCE_ENABLE_ADMOB_MEDITATION applies only when the model or its
     * field is missing, despite the "FORCE" in its name.
     */
    val isAdmobMeditation: Boolean
        get() = if (adModel != null && adModel!!.admobAndFBMeditation != null) {
            adModel!!.admobAndFBMeditation!!
        } else ConstantApp.CONST_FORCE_ENABLE_ADMOB_MEDITATION
    /**
     * Falls back to CONST_SHOW_IAP_INDIA only when the in-app plan object itself is missing, not
     * when the planDetails inside it is null.
     */
    val isShowIAPIndia: Boolean
        get() = if (planDetailsJson_inApp != null) planDetailsJson_inApp!!.is_show_in_india else ConstantApp.CONST_SHOW_IAP_INDIA

    /**
     * Each ID getter prefers the remote or asset value and otherwise reads the matching string
     * resource, which throws if initRemoteConfigManager never stored a context.
     */
    val nativeAdID: String get() {
        return if (adModel != null && adModel!!.native_ad1 != null) {
            adModel!!.native_ad1!!
        } else context!!.getString(R.string.native_ad1)
    }

    val bannerAdID: String get() {
        return if (adModel != null && adModel!!.bannerAd1 != null) {
            adModel!!.bannerAd1!!
        } else context!!.getString(R.string.banner_ad1)
    }

    val rewardedVideoAdID: String get() {
        return if (adModel != null && adModel!!.rewardedVideoAd1 != null) {
            adModel!!.rewardedVideoAd1!!
        } else context!!.getString(R.string.rewarded_video_ad1)
    }

    val interstitialAd1CardClick: String get() {
        return if (adModel != null && adModel!!.interstitialAd1CardClick != null) {
            adModel!!.interstitialAd1CardClick!!
        } else context!!.getString(R.string.interstitial_ad1_card_click)
    }

    // The other interstitial slots have no string resource: without a remote ID they use the
    // card-click ID.
    val interstitialAd2Save: String get() = adModel?.interstitialAd2Save ?: interstitialAd1CardClick
    val interstitialAd3InsideEditor: String get() = adModel?.interstitialAd3InsideEditor ?: interstitialAd1CardClick
    val interstitialAd4: String get() = adModel?.interstitialAd4 ?: interstitialAd1CardClick
    val interstitialAd5: String get() = adModel?.interstitialAd5 ?: interstitialAd1CardClick

    val nativeAd1_Fb: String get() {
        return if (adModel != null && adModel!!.fb_native_ad1 != null) {
            adModel!!.fb_native_ad1!!
        } else context!!.getString(R.string.fb_native_ad1)
    }

    val bannerAd1_Fb: String get() {
        return if (adModel != null && adModel!!.bannerAd1_Fb != null) {
            adModel!!.bannerAd1_Fb!!
        } else context!!.getString(R.string.fb_banner_ad1)
    }

    /**
     * A plain function rather than a property, but it performs the same remote-then-resource
     * lookup.
     */
    fun getRewardedVideoAd1_Fb(): String {
        return if (adModel != null && adModel!!.rewardedVideoAd1_Fb != null) {
            adModel!!.rewardedVideoAd1_Fb!!
        } else context!!.getString(R.string.fb_rewarded_video_ad1)
    }

    val interstitialAd1CardClick_Fb: String get() {
        return if (adModel != null && adModel!!.interstitialAd1CardClick_Fb != null) {
            adModel!!.interstitialAd1CardClick_Fb!!
        } else context!!.getString(R.string.fb_interstitial_ad1)
    }

    val fb_native_banner_ad1: String
        get() {
            return if (adModel != null && adModel!!.fb_native_banner_ad1 != null) {
                adModel!!.fb_native_banner_ad1!!
            } else context!!.getString(R.string.fb_native_banner_ad1)
        }
    val fb_medium_rectangle_250: String
        get() {
            return if (adModel != null && adModel!!.fb_medium_rectangle_250 != null) {
                adModel!!.fb_medium_rectangle_250!!
            } else context!!.getString(R.string.fb_medium_rectangle_250)
        }

    companion object {
        private val TAG = RemoteConManager::class.java.simpleName

        @JvmField
        var CASH_FREE_CLIENT_ID: String? = ""
        @JvmField
        var CASH_FREE_SECRETE_KEY: String? = ""
        private var instance: RemoteConManager? = null

        /**
         * Creates the instance on the first call and returns that same object afterward, so it
         * never returns null despite the nullable type.
         */
        @JvmStatic
        fun getInstance(): RemoteConManager? {
            if (instance == null) {
                instance = RemoteConManager()
            }
            return instance
        }
    }
}
