package com.kotlin.ethereum.In_App_Purchase

import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.Purchase
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.kotlin.ethereum.admob.AdMobsConManager
import com.kotlin.ethereum.facebookads.FacebookAdsConfig
import com.kotlin.ethereum.remote_config.RemoteConManager
import com.kotlin.ethereum.session.AppUtils
import com.kotlin.ethereum.session.ConstantApp
import com.kotlin.ethereum.session.SessionManagerApp

// Upgrade-plan screen: offers the one-time ad-free purchase and the subscription plans.
class InAppPurchaseActi_UpgradePlan : AppCompatActivity(), View.OnClickListener,
    PurchaseBillingClient_INP.BillingUpdatesListener {
    private var frameLayout: FrameLayout? = null
    private var containerOneTimePurchase: LinearLayout? = null
    private var containerSubPurchase: LinearLayout? = null
    private var btnConsume: TextView? = null
    private var laybtnSubsPurchase: RelativeLayout? = null
    private var laySuccessOneTimePurchased: LinearLayout? = null
    private var relativeWhiteSimmerBg: RelativeLayout? = null
    private var viewAllPurchase: RelativeLayout? = null
    private var laybtnConsume: RelativeLayout? = null
    private var layParentBasic: RelativeLayout? = null
    private var layParentStandard: RelativeLayout? = null
    private var layParentSilver: RelativeLayout? = null
    private var layParentGold: RelativeLayout? = null
    private var layParentDiamond: RelativeLayout? = null

    /**
     * Plan index 1 to 5, in slot order basic, standard, silver, gold, diamond. 0 means no plan
     * set.
     */
    private var SUBSCRIPTION_TYPE: Int = 0
    /**
     * Empty or null plan IDs hide the matching plan row in disableUnUsedSubs.
     */
    private var BASIC_PURCHASE_ID: String? = ""
    private var SILVER_PURCHASE_ID: String? = ""
    private var STANDARD_PURCHASE_ID: String? = ""
    private var GOLD_PURCHASE_ID: String? = ""
    private var DIAMOND_PURCHASE_ID: String? = ""
    private var CURRANT_PURCHASE_TYPE: String? = ""
    private var PURCHASE_ID_AD_FREE: String? = ""
    private var btnConsume_: String? = ""
    private var isPurchaseFlowLaunch: Boolean = true

    private var gson: Gson? = null

    /**
     * No banner without a container or a valid context. The remote config isAdmob flag chooses the
     * AdMob adaptive banner over the Facebook native banner.
     */
    private fun loadBanner() {
        if (frameLayout != null) {
            if (AppUtils.isValidContext(this)) {
                if (RemoteConManager.getInstance()!!.isAdmob) {
                    AdMobsConManager.getInstance()!!
                        .loadAdaptiveBannerWithFixHeight(
                            frameLayout, this,
                            true, AdMobsConManager.BannerAdDivider.BOTH, null
                        )
                } else {
                    FacebookAdsConfig.loadNativeBannerFBAd(this, frameLayout!!)
                }
            }
        }
    }

    /**
     * Built on first use and then reused, so the two stored-purchase parsers below share one Gson.
     */
    private val gsonInstance: Gson
        get() {
            if (gson == null) {
                gson = Gson()
            }
            return gson!!
        }

    private var PURCHASE_TYPE_SUB: String? = ""
    private var PURCHASE_TYPE_INAPP: String? = ""


    /**
     * In-app list gets only the ad-free ID, subs list gets plan slots 1 to 5 in order, skipping
     * slots whose ID is null or empty. If no application purchase type matches, both lists go to
     * the billing client empty.
     */
    private fun prepareSkuList() {

        var inAppSkuList = ArrayList<String?>()
        var subsSkuList = ArrayList<String?>()
        if (this.isApplicationPurchaseTypeInApp()) {
            inAppSkuList.add(PURCHASE_ID_AD_FREE)
        } else if (this.isApplicationPurchaseTypeSubs()) {
            getSubsUnit_ID(1)?.let {
                if (!it.isEmpty()) {
                    subsSkuList.add(it)
                }
            }
            getSubsUnit_ID(2)?.let {
                if (!it.isEmpty()) {
                    subsSkuList.add(it)
                }
            }
            getSubsUnit_ID(3)?.let {
                if (!it.isEmpty()) {
                    subsSkuList.add(it)
                }
            }
            getSubsUnit_ID(4)?.let {
                if (!it.isEmpty()) {
                    subsSkuList.add(it)
                }
            }
            getSubsUnit_ID(5)?.let {
                if (!it.isEmpty()) {
                    subsSkuList.add(it)
                }
            }
        } else if (this.isApplicationPurchaseTypeBoth()) {
            inAppSkuList.add(PURCHASE_ID_AD_FREE)
            getSubsUnit_ID(1)?.let {
                if (!it.isEmpty()) {
                    subsSkuList.add(it)
                }
            }
            getSubsUnit_ID(2)?.let {
                if (!it.isEmpty()) {
                    subsSkuList.add(it)
                }
            }
            getSubsUnit_ID(3)?.let {
                if (!it.isEmpty()) {
                    subsSkuList.add(it)
                }
            }
            getSubsUnit_ID(4)?.let {
                if (!it.isEmpty()) {
                    subsSkuList.add(it)
                }
            }
            getSubsUnit_ID(5)?.let {
                if (!it.isEmpty()) {
                    subsSkuList.add(it)
                }
            }
        }
        PurchaseBillingClient_INP.getInstance()!!
            .setSkuList(inAppSkuList, subsSkuList)
    }

    /**
     * Selection is cleared before the default one-time selection is applied, so it ends up
     * selected whatever state came before.
     */
    private fun lunchInAppPurchaseUI() {
        Log.i(TAG, "lunchInAppPurchaseUI: ")
        showPurchaseFlow()
        disableSubs()
        disableBtnSubs()
        enableInApp()
        enableBtnInApp()
        disableSuccessInAppPurchase()
        updateInAppPriceByCurrency()
        unSelectInAppUI() // UnSelect in app parent
        selectInAppUI() // Default Selection
    }

    private fun lunchSubsPurchaseUI() {
        Log.i(TAG, "lunchSubsPurchaseUI: ")
        showPurchaseFlow()
        disableInApp()
        disableBtnInApp()
        disableSuccessInAppPurchase()
        enableSubs()
        enableBtnSubs()
        disableUnUsedSubs()
        updateSubsPriceByCurrency()
        updateSubscriptionUI()
    }

    /**
     * Button choice runs last because it depends on the current purchase type, not on which
     * sections were just shown.
     */
    private fun lunchBothPurchaseUI() {
        Log.i(TAG, "lunchBothPurchaseUI: ")
        showPurchaseFlow()
        enableInApp()
        disableSuccessInAppPurchase()
        updateInAppPriceByCurrency()
        unSelectInAppUI() // UnSelect in app parent
        setDefaultSelectedOneTimePurchase()
        enableSubs()
        disableUnUsedSubs()
        updateSubsPriceByCurrency()
        updateSubscriptionUI()
        setDefaultSelectedBtnPurchaseUI()
    }

    /**
     * When the current type is neither in-app nor subs, both purchase buttons keep their previous
     * visibility.
     */
    private fun setDefaultSelectedBtnPurchaseUI() {
        Log.i(TAG, "setDefaultSelectedBtnPurchaseUI: ")
        if (isCurrentPurchaseTypeInApp()) {
            enableBtnInApp()
            disableBtnSubs()
        } else if (isCurrentPurchaseTypeSubs()) {
            enableBtnSubs()
            disableBtnInApp()
        }
    }

    /**
     * Otherwise the one-time option stays unselected, since the caller has just cleared it.
     */
    private fun setDefaultSelectedOneTimePurchase() {
        Log.i(TAG, "setDefaultSelectedOneTimePurchase: ")
        if (DEFAULT_PURCHASE_SELECTION == 4
            || isCurrentPurchaseTypeInApp()
        ) {
            selectInAppUI()
        }
    }

    /**
     * An empty stored ID changes nothing. An ID matching none of the ad-free or plan IDs also
     * changes nothing. A null plan slot can't match, because the ID here is non-empty.
     */
    private fun setDefaultSelectionIfPurchase() {
        Log.i(TAG, "setDefaultSelectionIfPurchase: ")
        val purchase_Id = getAlreadyPurchasedId()
        Log.i(TAG, "setDefaultSelectionIfPurchase: purchase_Id : $purchase_Id")
        if (purchase_Id.isNotEmpty()) {
            Log.i(TAG, "setDefaultSelectionIfPurchase: Purchase ID get from Session Manager")
            if (PURCHASE_ID_AD_FREE == purchase_Id) {
                Log.i(TAG, "setDefaultSelectionIfPurchase: One-Time")
                CURRANT_PURCHASE_TYPE = PURCHASE_TYPE_INAPP
                enableSuccessInAppPurchase()
                // Must run before the consume button is set up: hiding the flow also hides the
                // white background, and showing the consume button brings that background back.
                hidePurchaseFlow()
                disableSubs()
                var purchaseToConsumeLocal: Purchase? = null
                // Any parse failure, malformed JSON or otherwise, leaves the purchase null, and
                // the consume button is then hidden.
                try {
                    val purchasedDetail = SessionManagerApp.getInstance()!!.keyPurchasedDetail
                    purchaseToConsumeLocal = gsonInstance.fromJson(
                        purchasedDetail,
                        Purchase::class.java
                    )
                } catch (e: JsonSyntaxException) {
                    e.printStackTrace()
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
                enableConsumeBtnIfRequired(purchaseToConsumeLocal)
            } else if (getSubsUnit_ID(1) == purchase_Id) {
                Log.i(TAG, "setDefaultSelectionIfPurchase: BASIC_PLAN")
                CURRANT_PURCHASE_TYPE = PURCHASE_TYPE_SUB
                SUBSCRIPTION_TYPE = 1
                updateSubscriptionUI()
            } else if (getSubsUnit_ID(2)
                == purchase_Id
            ) {
                Log.i(TAG, "setDefaultSelectionIfPurchase: STANDARD_PLAN")
                CURRANT_PURCHASE_TYPE = PURCHASE_TYPE_SUB
                SUBSCRIPTION_TYPE = 2
                updateSubscriptionUI()
            } else if (getSubsUnit_ID(3) == purchase_Id) {
                Log.i(TAG, "setDefaultSelectionIfPurchase: SILVER_PLAN")
                CURRANT_PURCHASE_TYPE = PURCHASE_TYPE_SUB
                SUBSCRIPTION_TYPE = 3
                updateSubscriptionUI()
            } else if (getSubsUnit_ID(4) == purchase_Id) {
                Log.i(TAG, "setDefaultSelectionIfPurchase: GOLD_PLAN")
                CURRANT_PURCHASE_TYPE = PURCHASE_TYPE_SUB
                SUBSCRIPTION_TYPE = 4
                updateSubscriptionUI()
            } else if (getSubsUnit_ID(5)
                == purchase_Id
            ) {
                Log.i(TAG, "setDefaultSelectionIfPurchase: DIAMOND_PLAN")
                CURRANT_PURCHASE_TYPE = PURCHASE_TYPE_SUB
                SUBSCRIPTION_TYPE = 5
                updateSubscriptionUI()
            }
        }
    }

    private fun hidePurchaseFlow() {
        Log.i(TAG, "hidePurchaseFlow: ")
        if (viewAllPurchase != null) {
            viewAllPurchase!!.visibility = View.GONE
        }
        if (relativeWhiteSimmerBg != null) {
            relativeWhiteSimmerBg!!.visibility = View.GONE
        }
    }

    private fun enableSuccessInAppPurchase() {
        Log.i(TAG, "enableSuccessInAppPurchase: ")
        if (laySuccessOneTimePurchased != null) {
            laySuccessOneTimePurchased!!.visibility = View.VISIBLE
        }
    }

    private fun enableConsumeBtnIfRequired(purchase: Purchase?) {
        Log.e(TAG, "enableConsumeBtnIfRequired: ")
        // The button shows only when forced consume is on and the app sells the one-time item
        // (in-app or both). Otherwise it is hidden whatever the purchase is.
        if (ConstantApp.CONST_FORCE_PURCHASE_CONSUME
            && (isApplicationPurchaseTypeInApp() || isApplicationPurchaseTypeBoth())
        ) {
            if (purchase != null) {
                Log.i(TAG, "updateInAppPurchaseButton: PurchaseFound So , laybtnConsume SHOW")
                enableBtnConsume()
                // Only set on this path. Hiding the button leaves any earlier purchaseToConsume in
                // place.
                purchaseToConsume = purchase
            } else {
                Log.i(TAG, "updateInAppPurchaseButton: Purchase NULL")
                disableBtnConsume()
            }
        } else {
            Log.i(TAG, "updateInAppPurchaseButton: laybtnConsume HIDE")
            disableBtnConsume()
        }
    }

    private var purchaseToConsume: Purchase? = null

    /**
     * Also shows the white background behind the button, undoing the hide done in
     * hidePurchaseFlow.
     */
    private fun enableBtnConsume() {
        Log.i(TAG, "enableBtnConsume: ")
        if (btnConsume != null) {
            btnConsume!!.text = btnConsume_
        }
        if (laybtnConsume != null) {
            laybtnConsume!!.visibility = View.VISIBLE
        }
        // Setup white simmer bg
        if (relativeWhiteSimmerBg != null) {
            relativeWhiteSimmerBg!!.visibility = View.VISIBLE
        }
    }

    private fun disableBtnConsume() {
        Log.i(TAG, "disableBtnConsume: ")
        if (laybtnConsume != null) {
            laybtnConsume!!.visibility = View.GONE
        }
    }

    /**
     * Only hides rows whose plan ID is null or empty. It never makes a row visible again.
     */
    private fun disableUnUsedSubs() {
        Log.i(TAG, "disableUnUsedSubs: ")
        if (BASIC_PURCHASE_ID.isNullOrEmpty()) {
            if (layParentBasic != null) {
                layParentBasic!!.visibility = View.GONE
            }
        }
        if (STANDARD_PURCHASE_ID.isNullOrEmpty()) {
            if (layParentStandard != null) {
                layParentStandard!!.visibility = View.GONE
            }
        }
        if (SILVER_PURCHASE_ID.isNullOrEmpty()) {
            if (layParentSilver != null) {
                layParentSilver!!.visibility = View.GONE
            }
        }
        if (GOLD_PURCHASE_ID.isNullOrEmpty()) {
            if (layParentGold != null) {
                layParentGold!!.visibility = View.GONE
            }
        }
        if (DIAMOND_PURCHASE_ID.isNullOrEmpty()) {
            if (layParentDiamond != null) {
                layParentDiamond!!.visibility = View.GONE
            }
        }
    }

    private fun enableSubs() {
        Log.i(TAG, "enableSubs: ")
        if (containerSubPurchase != null) {
            containerSubPurchase!!.visibility = View.VISIBLE
        }
    }

    /**
     * Also hides the one-time success layout, so a subs-only screen never shows it.
     */
    private fun disableInApp() {
        Log.i(TAG, "disableInApp: ")
        if (laySuccessOneTimePurchased != null) {
            laySuccessOneTimePurchased!!.visibility = View.GONE
        }
        if (containerOneTimePurchase != null) {
            containerOneTimePurchase!!.visibility = View.GONE
        }
    }

    private fun enableBtnSubs() {
        Log.i(TAG, "enableBtnSubs: ")
        if (laybtnSubsPurchase != null) {
            laybtnSubsPurchase!!.visibility = View.VISIBLE
        }
    }

    /**
     * Returns "" when the ad-free flag is off, the stored detail won't parse, the token is null or
     * empty, or no SKU is non-empty. Otherwise it returns the first non-empty SKU.
     */
    private fun getAlreadyPurchasedSku(): String {
        Log.i(TAG, "getAlreadyPurchasedSku: ")
        val skuPurchaseId = ""
        val isPurchasedAdFree = SessionManagerApp.getInstance()!!.isPurchasedAdFree
        if (isPurchasedAdFree) {
            Log.i(TAG, "getAlreadyPurchasedSku: isPurchasedAdFree= true")
            var purchase: Purchase? = null
            try {
                purchase = gsonInstance.fromJson(
                    SessionManagerApp.getInstance()!!
                        .keyPurchasedDetail, Purchase::class.java
                )
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
            } catch (t: Throwable) {
                t.printStackTrace()
            }
            // A stored purchase without a token counts as not purchased, even if the ad-free flag
            // is set.
            if ((purchase == null) || (purchase.purchaseToken == null) || purchase.purchaseToken.isEmpty()) {
                Log.i(
                    TAG,
                    "getAlreadyPurchasedSku: purchase=null | getPurchaseToken=null | getPurchaseToken=empty"
                )
                return skuPurchaseId
            }

            Log.i(TAG, "getAlreadyPurchasedSku: Purchase Details Found")
            val all = purchase.skus
            if (all != null) {
                if (all.size > 0) {
                    for (sku in all) {
                        if (sku != null && sku.isNotEmpty()) {
                            return sku
                        }
                    }
                }
            }
            return skuPurchaseId
        } else {
            Log.i(TAG, "getAlreadyPurchasedSku: isPurchasedAdFree= false")
            return ""
        }
    }

    companion object {
        private var TAG: String = InAppPurchaseActi_UpgradePlan::class.java.getSimpleName()
        /**
         * setDefaultSelectedOneTimePurchase compares this with 4 to preselect the one-time
         * purchase.
         */
        private var DEFAULT_PURCHASE_SELECTION: Int = 0
    }
}
