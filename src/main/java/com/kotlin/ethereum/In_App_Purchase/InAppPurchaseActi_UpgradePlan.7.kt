package com.kotlin.ethereum.In_App_Purchase

import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.kotlin.ethereum.session.AppUtils
import com.kotlin.ethereum.session.SessionManagerApp

public class InAppPurchaseActi_UpgradePlan : AppCompatActivity(), View.OnClickListener,
        PurchaseBillingClient_INP.BillingUpdatesListener {

    //in-app product IDs
    private var PURCHASE_ID_AD_FREE = ""
    private val BASIC_PLAN_SUBS_INDEX = 1
    private val STANDARD_PLAN_SUBS_INDEX = 2
    private val SILVER_PLAN_SUBS_INDEX = 3
    private val GOLD_PLAN_SUBS_INDEX = 4
    private val DIAMOND_PLAN_SUBS_INDEX = 5

    private var txtOneTimeOffer: TextView? = null
    private var txtOneTimePurchasePrice: TextView? = null
    private var DEFAULT_LIFE_TIME_OFFER = ""
    private var LIFE_TIME_OFFER_LABEL = ""
    private var LIFE_TIME_PURCHASE_AMOUNT_WITH_CURRENCY = ""
    private var appNAME: String? = "ETH Mining"
    private var errNoUnableToConnect = ""

    private var isCelebrationDialogShow: Boolean = false


    /*.................... Billing Methods Start ...............*/
    override fun onSkuDetailsFailed(billingResult: BillingResult?, message: String) {
        Log.i(TAG, " >>> onSkuDetailsFailed <<< :  -> message : $message")
        if (billingResult != null) {
            if (billingResult.responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
                    && AppUtils.isValidContext(this)) {
                showSnackBar(errNoUnableToConnect)
            }
        } else {
            Log.i(TAG, " >>> onSkuDetailsFailed <<< : billingResult Getting null  -> message : $message")

        }

    }

    override fun onPriceChangeConfirmationResult(billingResult: BillingResult, skuDetails: SkuDetails) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            Log.i(TAG, "onPriceChangeConfirmationResult: new Price Accepted.")
            if (skuDetails.sku != null && skuDetails.sku.isNotEmpty()) {
                val skuId = skuDetails.sku
                when {
                    getSubsUnit_ID(BASIC_PLAN_SUBS_INDEX) == skuId -> {
                        SessionManagerApp.getInstance()!!.basicPriceDetails = getGsonInstance()!!.toJson(skuDetails, SkuDetails::class.java)
                    }
                    getSubsUnit_ID(STANDARD_PLAN_SUBS_INDEX) == skuId -> {
                        SessionManagerApp.getInstance()!!.standardPriceDetails = getGsonInstance()!!.toJson(skuDetails, SkuDetails::class.java)
                    }
                    getSubsUnit_ID(SILVER_PLAN_SUBS_INDEX) == skuId -> {
                        SessionManagerApp.getInstance()!!.silverPriceDetails = getGsonInstance()!!.toJson(skuDetails, SkuDetails::class.java)
                    }
                    getSubsUnit_ID(GOLD_PLAN_SUBS_INDEX) == skuId -> {
                        SessionManagerApp.getInstance()!!.goldPriceDetails = getGsonInstance()!!.toJson(skuDetails, SkuDetails::class.java)
                    }
                    getSubsUnit_ID(DIAMOND_PLAN_SUBS_INDEX) == skuId -> {
                        SessionManagerApp.getInstance()!!.diamondPriceDetails = getGsonInstance()!!.toJson(skuDetails, SkuDetails::class.java)
                    }
                }
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, "onPriceChangeConfirmationResult: new Price Canceled.")
        } else {
            Log.i(TAG, "onPriceChangeConfirmationResult: billingResult.getDebugMessage():  " + billingResult.debugMessage)
            Log.i(TAG, "onPriceChangeConfirmationResult: new Price Canceled due to other reason.")
        }
    }

    override fun onPriceChangeConfirmationFailed(message: String) {
        Log.i(TAG, " >>> onPriceChangeConfirmationFailed <<< :  -> $message")
    }

    private fun throwQuerySkuDetailsNonFatal(skuType: Int, throwable: Throwable) {
        var throwMessage = "Query Inventory getting a crash while parsing Json from session."
        throwMessage += "\n --Crash Report: " + throwable.message
        val priceDetails = when (skuType) {
            1 -> {
                "Price Details of BASIC_PLAN : " + SessionManagerApp.getInstance()!!.basicPriceDetails
            }
            2 -> {
                "Price Details of STANDARD_PLAN : " + SessionManagerApp.getInstance()!!.standardPriceDetails
            }
            3 -> {
                "Price Details of SILVER_PLAN : " + SessionManagerApp.getInstance()!!.silverPriceDetails
            }
            4 -> {
                "Price Details of GOLD_PLAN : " + SessionManagerApp.getInstance()!!.goldPriceDetails
            }
            5 -> {
                "Price Details of DIAMOND_PLAN : " + SessionManagerApp.getInstance()!!.diamondPriceDetails
            }
            else -> {
                "Price Details of"
            }
        }
        val getPackageName = AppUtils.throwFatalWithParams("InAppBilling", "Query Inventory", "onSkuDetailsResponse()", throwMessage, -1, appNAME!!, priceDetails)
        if (FirebaseCrashlytics.getInstance() != null)
            FirebaseCrashlytics.getInstance().recordException(Exception(getPackageName))
    }

    private fun throwSkuDetailsNonFatal(skuType: Int, throwable: Throwable, function: String) {
        var throwMessage = "Crash while parsing Json from session."
        throwMessage += "\n --Crash Report: " + throwable.message
        val priceDetails = when (skuType) {
            1 -> {
                "Price Details of BASIC_PLAN : " + SessionManagerApp.getInstance()!!.basicPriceDetails
            }
            2 -> {
                "Price Details of STANDARD_PLAN : " + SessionManagerApp.getInstance()!!.standardPriceDetails
            }
            3 -> {
                "Price Details of SILVER_PLAN : " + SessionManagerApp.getInstance()!!.silverPriceDetails
            }
            4 -> {
                "Price Details of GOLD_PLAN : " + SessionManagerApp.getInstance()!!.goldPriceDetails
            }
            5 -> {
                "Price Details of DIAMOND_PLAN : " + SessionManagerApp.getInstance()!!.diamondPriceDetails
            }
            else -> {
                "Price Details of"
            }
        }
        val getPackageName = AppUtils.throwFatalWithParams("InAppBilling", function, throwMessage, -1, appNAME!!, priceDetails)
        if (FirebaseCrashlytics.getInstance() != null)
            FirebaseCrashlytics.getInstance().recordException(Exception(getPackageName))
    }

    private fun updatePurchaseStatus(purchaseList: List<Purchase?>?) {
        Log.i(TAG, " >>> updatePurchaseStatus <<< :  -> ")
        var showPaymentPending = false
        var ifUserHasAtLeastOnePurchase = false
        var pendingPurchase: Purchase? = null
        if (purchaseList != null && purchaseList.size > 0) {
            Log.i(TAG, "updatePurchaseStatus() => " + purchaseList.size)
            for (purchase in purchaseList) {
                if (purchase != null && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    Log.i(TAG, " >>> updatePurchaseStatus <<< : Purchase.PurchaseState.PURCHASED -> ")
                    if (purchase.skus != null && purchase.skus.size > 0) {
                        val purchaseSkus = purchase.skus
                        Log.i(TAG, " updatePurchaseStatus : purchaseSkus: " + purchaseSkus)
                        for (purchaseSku in purchaseSkus) {
                            if (purchaseSku != null && purchaseSku.isNotEmpty()) {
                                Log.i(TAG, " updatePurchaseStatus : purchaseSku: " + purchaseSku)
                                if (PURCHASE_ID_AD_FREE.equals(purchaseSku)) {
                                    Log.i(TAG, "updatePurchaseStatus: User has purchased consumable product.")
                                    successfullyPurchase(purchase, true)
                                } else if (getSubsUnit_ID(BASIC_PLAN_SUBS_INDEX) == purchaseSku) {
                                    Log.i(TAG, "updatePurchaseStatus: User has purchased BASIC_PLAN subs product.")
                                    successfullyPurchase(purchase, false)
                                } else if (getSubsUnit_ID(STANDARD_PLAN_SUBS_INDEX) == purchaseSku) {
                                    Log.i(TAG, "updatePurchaseStatus: User has purchased STANDARD_PLAN subs product.")
                                    successfullyPurchase(purchase, false)
                                } else if (getSubsUnit_ID(SILVER_PLAN_SUBS_INDEX) == purchaseSku) {
                                    Log.i(TAG, "updatePurchaseStatus: User has purchased SILVER_PLAN product.")
                                    successfullyPurchase(purchase, false)
                                } else if (getSubsUnit_ID(GOLD_PLAN_SUBS_INDEX) == purchaseSku) {
                                    Log.i(TAG, "updatePurchaseStatus: User has purchased GOLD_PLAN product.")
                                    successfullyPurchase(purchase, false)
                                } else if (getSubsUnit_ID(DIAMOND_PLAN_SUBS_INDEX) == purchaseSku) {
                                    Log.i(TAG, "updatePurchaseStatus: User has purchased DIAMOND_PLAN product.")
                                    successfullyPurchase(purchase, false)
                                }
                            }
                        }
                    }
                    ifUserHasAtLeastOnePurchase = true
                } else if (purchase != null && purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                    Log.i(TAG, "onPurchasesUpdated: PENDING")
                    pendingPurchase = purchase
                    showPaymentPending = true
                } else if (purchase != null && purchase.purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                    Log.i(TAG, "onPurchasesUpdated: UNSPECIFIED_STATE")
                }
            }
            if (showPaymentPending) {
                if (pendingPurchase != null) {
                    Log.i(TAG, " >>> updatePurchaseStatus <<< : showPendingPaymentDialog -> ")
                    PurchaseBillingClient_INP.getInstance()!!.showPendingPaymentDialog(pendingPurchase)
                }
            } else {
                Log.i(TAG, "onPurchasesUpdated: no pending payments")
            }

            if (!ifUserHasAtLeastOnePurchase) {
                Log.i(TAG, "onPurchasesUpdated > ifUserHasAtLeastOnePurchase = FALSE > userHasNotPurchase")
                userHasNotPurchase(true)
            }
        } else {
            Log.i(TAG, "onPurchasesUpdated > userHasNotPurchase")
            userHasNotPurchase(false)
        }
    }

    private fun purchaseInApp() {
        val skuDetails = getGsonInstance()!!.fromJson(SessionManagerApp.getInstance()!!.removeAdsPurchaseDetails, SkuDetails::class.java)
        val purchaseToken = getAlreadyPurchasedToken()
        isCelebrationDialogShow = true
        PurchaseBillingClient_INP.getInstance()!!.initiatePurchaseFlow(this, BillingClient.SkuType.INAPP, PURCHASE_ID_AD_FREE, skuDetails, purchaseToken)
    }

    private fun purchaseSubs(subsId: String?, skuDetails: SkuDetails) {
        Log.i(TAG, "purchaseSubs:  ")
        val purchase_Id = getAlreadyPurchasedId()
        val purchaseToken = getAlreadyPurchasedToken()
        Log.i(TAG, " >>> purchaseSubs <<< : purchase_Id -> $purchase_Id")
        Log.i(TAG, " >>> purchaseSubs <<< : purchaseToken -> $purchaseToken")
        Log.i(TAG, " >>> purchaseSubs <<< : skuDetails -> $skuDetails")

        isCelebrationDialogShow = true
        if (purchase_Id.isNotEmpty()) {
            PurchaseBillingClient_INP.getInstance()!!.initiatePurchaseFlow(this, subsId!!, BillingClient.SkuType.SUBS, skuDetails, purchase_Id, BillingFlowParams.ReplaceSkusProrationMode.IMMEDIATE_WITH_TIME_PRORATION, purchaseToken
            )
        } else {
            PurchaseBillingClient_INP.getInstance()!!.initiatePurchaseFlow(this, BillingClient.SkuType.SUBS, subsId!!, skuDetails, purchaseToken
            )
        }
    }
    /* ............... Implemented Billing Methods END .........*/

    // Shows the one-time purchase price from the stored SkuDetails, or the default price.
    private fun updateInAppPriceByCurrency() {
        Log.i(TAG, "updateInAppPriceByCurrency: ")
        val skuDetailsString = SessionManagerApp.getInstance()!!.removeAdsPurchaseDetails
        if (skuDetailsString!!.isNotEmpty()) {
            val lifeTimeSkuDetails = getGsonInstance()!!.fromJson(SessionManagerApp.getInstance()!!.removeAdsPurchaseDetails, SkuDetails::class.java)
            if (lifeTimeSkuDetails != null) {
                if (txtOneTimePurchasePrice != null) {
                    val priceAmount = lifeTimeSkuDetails.priceAmountMicros.toFloat() / 1000000
                    txtOneTimePurchasePrice!!.text = getDisplayPrice(priceAmount, lifeTimeSkuDetails.price)
                }
            } else {
                Log.i(TAG, "updateInAppPriceByCurrency: lifeTimeSkuDetails==null then setDefault Price OneTime purchase UI")
                setDefaultInAppPrice()
            }
        } else {
            Log.i(TAG, "updateInAppPriceByCurrency: setDefault Price OneTime purchase UI")
            setDefaultInAppPrice()
        }
    }

    private fun getDisplayPrice(price: Float, originPrice: String): String {
        return if (price % 1.0f == 0.0f) {
            originPrice.replace(".00", "")
        } else {
            originPrice
        }
    }

    private fun setDefaultInAppPrice() {
        Log.i(TAG, "setDefaultInAppPrice: ")
        if (txtOneTimePurchasePrice != null) {
            txtOneTimePurchasePrice!!.text = LIFE_TIME_PURCHASE_AMOUNT_WITH_CURRENCY
        }
        if (txtOneTimeOffer != null) {
            txtOneTimeOffer!!.text = String.format(LIFE_TIME_OFFER_LABEL, DEFAULT_LIFE_TIME_OFFER)
        }
    }

    companion object {
        private var TAG = InAppPurchaseActi_UpgradePlan::class.java.simpleName

        // Body of the UI refresh runnable: re-applies the in-app and subscription prices.
        private fun refreshPricesOnUi(activity: InAppPurchaseActi_UpgradePlan) {
            Log.i(TAG, " >>> run <<< : runnableForUi -> ")
            activity.updateInAppPriceByCurrency()
            activity.updateSubsPriceByCurrency()
        }
    }
}
