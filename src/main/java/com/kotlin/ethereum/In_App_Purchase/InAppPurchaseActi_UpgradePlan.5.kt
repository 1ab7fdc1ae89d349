package com.kotlin.ethereum.In_App_Purchase

import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.JsonSyntaxException
import com.kotlin.ethereum.R
import com.kotlin.ethereum.session.AppUtils
import com.kotlin.ethereum.session.SessionManagerApp

// This file shows part 5 of 9 of the InAppPurchaseActi_UpgradePlan activity. It holds the
// purchase-flow launchers, the SKU lookup and the billing-client callbacks; the other parts
// hold the remaining members. Members used here but declared elsewhere:
//   private fun getGsonInstance(): Gson?
//   private fun updatePurchaseStatus(purchaseList: List<out Purchase>)
//   private fun purchaseInApp()
//   private fun purchaseSubs(subs_id: String, skuDetails: SkuDetails?)
//   private fun userHasAlreadyOwnedPremium()
//   private fun showSnackBar(message: String)
//   private fun userHasNotPurchase(isSubsTypeUpdate: Boolean)
//   private fun updateSubsPurchaseButton()
//   private fun getSelectedSubsID(): String
//   private fun setPurchaseStateAfterBillingError()
//   private fun isCurrentPurchaseTypeInApp(): Boolean
//   private fun isCurrentPurchaseTypeSubs(): Boolean
 class InAppPurchaseActi_UpgradePlan : AppCompatActivity(), View.OnClickListener,
    PurchaseBillingClient_INP.BillingUpdatesListener {

    private var isCelebrationDialogShow:Boolean=false;
    private var txtStandardOfferLable: TextView? = null
    private var txtSilverOfferLable: TextView? = null
    private var txtBasicOfferLable: TextView? = null


   /**
    * Passed into every billing failure report built in onQueryPurchasesFailed.
    */
   private var appNAME:String="ETH Mining"
    private var errNoUnableToConnect:String=""
    private var purchase_restore_try_again:String=""


    companion object {
        private val TAG = InAppPurchaseActi_UpgradePlan::class.java.simpleName
    }

    /**
     * 0 means no plan is selected. Values 1 to 5 select a plan in getSelectedSkuDetails.
     */
    private var SUBSCRIPTION_TYPE = 0

    /**
     * Returns true when ad-free was never bought, or when the stored purchase's first non-empty
     * SKU is missing or differs from the selected plan. Returns false when ad-free is bought and
     * the SKU matches, or when the stored detail is absent or unparsable. Example: stored "a",
     * selected "b" gives true.
     */
    private fun isOpenPurchaseFlow(): Boolean {
        var getPurchase_Id = ""
        var subsPurchaseDetail: Purchase? = null
        val purchasedSKUID = getSelectedSubsID()
        var isAdsFLow = true

        if (SessionManagerApp.getInstance()!!.isPurchasedAdFree) {
            Log.i(TAG, "updateSubsPurchaseButton: isPurchasedAdFree=TRUE")

            if (SessionManagerApp.getInstance()!!.keyPurchasedDetail != null &&
                SessionManagerApp.getInstance()!!.keyPurchasedDetail!!.isNotEmpty()
            ) {
                try {
                    subsPurchaseDetail = getGsonInstance()!!.fromJson(
                        SessionManagerApp.getInstance()!!.keyPurchasedDetail,
                        Purchase::class.java
                    )
                } catch (e: JsonSyntaxException) {
                    e.printStackTrace()
                } catch (e: Throwable) {
                    e.printStackTrace()
                }

                if (subsPurchaseDetail != null) {
                    // first non-empty SKU of the stored purchase
                    if (subsPurchaseDetail.skus != null && subsPurchaseDetail.skus.size > 0) {
                        // Only the first non-empty SKU counts. For skus ["", "x", "y"] the id
                        // becomes "x" and "y" is ignored.
                        for (sku in subsPurchaseDetail.skus) {
                            if (sku != null && sku.isNotEmpty()) {
                                getPurchase_Id = sku
                                break
                            }
                        }
                    }

                    // An empty id means the stored purchase held no usable SKU. It is treated like
                    // a different plan, so the flow opens.
                    if (getPurchase_Id.isEmpty() || purchasedSKUID != getPurchase_Id) {
                        Log.i(
                            TAG,
                            "updateSubsPurchaseButton: btnContinue due to purchase_Id = NULL && not match "
                        )
                        return true
                    }
                } else {
                    Log.e(TAG, "USER HAS PURCHASE PRO but Purchase Detail NOT FOUND!")
                }

            } else {
                Log.i(TAG, "updateSubsPurchaseButton:btnContinue due to  isPurchasedAdFree=FALSE")
            }
            // Reached when ad-free is bought but no mismatch was found, including when the stored
            // detail could not be read, so the purchase flow stays closed.
            isAdsFLow = false
        } else {
            Log.i(TAG, "updateSubsPurchaseButton:btnContinue due to  isPurchasedAdFree=FALSE")
        }
        return isAdsFLow
    }

    private fun launchBtnRestorePurchaseFlow() {
        Log.i(TAG, "launchBtnRestorePurchaseFlow: ")
        // The flag must be set before the query starts. The failure callbacks read it to decide
        // whether to show the restore retry message, and they clear it so the message appears
        // once.
        PurchaseBillingClient_INP.getInstance()!!.isFromBtnRestore=true
        PurchaseBillingClient_INP.getInstance()!!.queryPurchases(true)
    }

    private fun launchInAppPurchaseFlow() {
        Log.i(TAG, "lunchInAppPurchaseFlow: ")
        if (isCurrentPurchaseTypeInApp()) {
            purchaseInApp()
        }
    }

    private fun launchSubsPurchaseFlow() {
        Log.e(TAG, "lunchSubsPurchaseFlow:")
        val mContext = this

        if (!AppUtils.isValidContext(mContext)) {
            return
        }
        var subsPurchaseDetail: Purchase? = null
        var getPurchase_Id = ""

        // Unlike isOpenPurchaseFlow, the stored detail is not checked for null or empty here. A
        // null result or a swallowed parse error leaves subsPurchaseDetail null, which takes the
        // plain purchase path below.
        try {
            subsPurchaseDetail = getGsonInstance()!!.fromJson(
                SessionManagerApp.getInstance()!!.keyPurchasedDetail,
                Purchase::class.java
            )
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        if (subsPurchaseDetail != null) {

            if (subsPurchaseDetail.skus != null && subsPurchaseDetail.skus.size > 0) {
                for (sku in subsPurchaseDetail.skus) {
                    if (sku != null && sku.isNotEmpty()) {
                        getPurchase_Id = sku
                        break
                    }
                }
            }

            // already subscribed to the selected plan: open Play's subscription management
            if (!getPurchase_Id.isEmpty() && getSelectedSubsID() == getPurchase_Id) {
                if (AppUtils.isValidContext(mContext)) {
                    isCelebrationDialogShow=false;
                    Log.i(
                        TAG,
                        "lunchSubsPurchaseFlow: *********************** Manage Subscription"
                    )
                    // The management page is keyed by the selected SKU and this app's package
                    // name. The celebration flag is cleared first so returning from the browser
                    // does not show it.
                    PurchaseBillingClient_INP.getInstance()!!
                        .openBrowser(Uri.parse("https://play.google.com/store/account/subscriptions?sku=${getSelectedSubsID()}&package=$packageName"))
                }
            } else {
                if (isCurrentPurchaseTypeSubs()) {
                    purchaseSubs(getSelectedSubsID(), getSelectedSkuDetails());
                }
            }
        } else {
            if (isCurrentPurchaseTypeSubs()) {
                purchaseSubs(getSelectedSubsID(), getSelectedSkuDetails());
            }
        }
    }

    /**
     * Maps SUBSCRIPTION_TYPE to that plan's stored SkuDetails JSON: 1 basic, 2 standard, 3 silver,
     * 4 gold, 5 diamond. Any other value, including the default 0, or JSON that fails to parse,
     * returns null, and callers pass that null straight on to purchaseSubs.
     */
    private fun getSelectedSkuDetails(): SkuDetails? {
        Log.i(TAG, "getSelectedSkuDetails: ")
        when (SUBSCRIPTION_TYPE) {

            1 -> {

                Log.i(TAG, "getSelectedSkuDetails:SUBSCRIPTION_TYPE = BASIC_PLAN ")
                try {
                    return getGsonInstance()!!.fromJson(
                        SessionManagerApp.getInstance()!!.getBasicPriceDetails(),
                        SkuDetails::class.java
                    )

                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                }
            }

            2 -> {
                Log.i(TAG, "getSelectedSkuDetails: SUBSCRIPTION_TYPE = STANDARD_PLAN ")
                try {
                    return getGsonInstance()!!.fromJson(
                        SessionManagerApp.getInstance()!!.getStandardPriceDetails(),
                        SkuDetails::class.java
                    )

                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                }
            }

            3 -> {
                Log.i(TAG, "getSelectedSkuDetails: SUBSCRIPTION_TYPE = SILVER_PLAN")
                try {
                    return getGsonInstance()!!.fromJson(
                        SessionManagerApp.getInstance()!!.getSilverPriceDetails(),
                        SkuDetails::class.java
                    )
                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                }
            }

            4 -> {
                Log.i(TAG, "getSelectedSkuDetails: SUBSCRIPTION_TYPE = GOLD_PLAN")
                try {
                    return getGsonInstance()!!.fromJson(
                        SessionManagerApp.getInstance()!!.getGoldPriceDetails(),
                        SkuDetails::class.java
                    )

                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                }
            }

            5 -> {
                Log.i(TAG, "getSelectedSkuDetails: SUBSCRIPTION_TYPE = DIAMOND_PLAN")
                try {
                    return getGsonInstance()!!.fromJson(
                        SessionManagerApp.getInstance()!!.getDiamondPriceDetails(),
                        SkuDetails::class.java
                    )
                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                }
            }

        }
        return null
    }

    private fun updateSubscriptionUI() {
        updateSubsPurchaseButton();
    }

    /**
     * Acts only when all three labels exist. Silver and standard are shown with the unselected
     * background, and basic is hidden but keeps its layout space.
     */
    private fun disableSubsOfferLabel() {
        Log.i(TAG, "disableSubsOfferLabel: ")
        if (txtStandardOfferLable != null) {

            if (txtSilverOfferLable == null || txtBasicOfferLable == null) {
                return
            }

            txtSilverOfferLable!!.visibility = View.VISIBLE
            txtSilverOfferLable!!.setBackgroundResource(R.drawable.bg_offer_lab_unselected)

            txtStandardOfferLable!!.visibility = View.VISIBLE
            txtStandardOfferLable!!.setBackgroundResource(R.drawable.bg_offer_lab_unselected)

            txtBasicOfferLable!!.visibility = View.INVISIBLE
        }
    }


    /**
     * Only a failed purchase query started by the restore button produces a user message here. The
     * flag is cleared so later retries stay silent.
     */
    private fun retryComeFrom(retryComeFrom: PurchaseBillingClient_INP.RetryComeFrom) {
        when (retryComeFrom) {

            PurchaseBillingClient_INP.RetryComeFrom.QUERY_INVENTORY -> Log.i(
                TAG,
                " >>> retryComeFrom <<< : QUERY_INVENTORY -> "
            )

            PurchaseBillingClient_INP.RetryComeFrom.QUERY_PURCHASE -> {
                Log.i(TAG, " >>> retryComeFrom <<< : QUERY_PURCHASE -> ")
                if (PurchaseBillingClient_INP.getInstance()!!.isFromBtnRestore){
                    PurchaseBillingClient_INP.getInstance()!!.isFromBtnRestore = false
                    showSnackBar(purchase_restore_try_again)
                }
            }

            else -> Log.i(
                TAG,
                "<<< retryComeFrom >>>: NONE "
            )

        }
    }

    override fun onBillingClientSetupFinished() {
        Log.i(TAG, "onBillingClientSetupFinished()")
    }

    /**
     * The connection-error snackbar is shown first. retryComeFrom may then show the restore
     * message for QUERY_PURCHASE.
     */
    override fun onBillingClientRetryFailed(retryComeFrom: PurchaseBillingClient_INP.RetryComeFrom) {
        isCelebrationDialogShow=false;
        val mContext = this;

        if (AppUtils.isValidContext(mContext)) {
            Log.i(TAG, " >>> onReBuildBillingClient <<< : showSnackBar -> ")
            showSnackBar(errNoUnableToConnect)
        }

        retryComeFrom(retryComeFrom)
    }

    override fun onQueryPurchasesFailed(
        responseCode: Int,
        message: String?,
        callBackFrom: Int
    ) {
        isCelebrationDialogShow=false;
        var TAG_NAME: String = ""
        var TAG_FUNCTION: String = ""
        var MSG_FOR_EXCEPTION: String = ""

        // The restore message is shown before the code-specific handling below, so a restore
        // failure can show two snackbars in a row.
        if (PurchaseBillingClient_INP.getInstance()!!.isFromBtnRestore){
            Log.i(TAG, " >>> onQueryPurchasesFailed <<< : isFromBtnRestore : -> TRUE")
            PurchaseBillingClient_INP.getInstance()!!.isFromBtnRestore = false
            showSnackBar(purchase_restore_try_again)
        }

        // 0 means connection setup or purchase-flow launch, and 1 means queryPurchasesAsync. Any
        // other value leaves all three strings empty in the report.
        when (callBackFrom) {
            0 -> {
                TAG_NAME = "establishConnection "
                TAG_FUNCTION = "onPurchasesUpdated()"
                MSG_FOR_EXCEPTION =
                    "Error occurred while BillingClient establish OR Purchase flow lunch failed."
            }
            1 -> {
                TAG_NAME = "queryPurchasesAsync "
                TAG_FUNCTION = "onQueryPurchasesResponse()"
                MSG_FOR_EXCEPTION = "Error occurred while QueryPurchase failed."
            }
        }

        var exception_msg =
            AppUtils.throwFatalWithParams(
                "InAppBilling",
                TAG_NAME,
                TAG_FUNCTION,
                MSG_FOR_EXCEPTION,
                responseCode,
                appNAME,
                message!!
            )
        // Timeout, developer and generic errors are only reported to Crashlytics. Service and item
        // errors are shown to the user instead. A cancel is only logged. Billing unavailable is
        // both reported and resets the purchase state. Already-owned is handled as an existing
        // purchase.
        when (responseCode) {

            BillingClient.BillingResponseCode.SERVICE_TIMEOUT,
            BillingClient.BillingResponseCode.DEVELOPER_ERROR,
            BillingClient.BillingResponseCode.ERROR -> {
                Log.i(TAG, " >>> onQueryPurchasesFailed <<< : message : -> $message")
                Log.i(TAG, " >>> onQueryPurchasesFailed <<< : exception_msg : -> $exception_msg")
                if (FirebaseCrashlytics.getInstance() != null) {
                    FirebaseCrashlytics.getInstance().recordException(Exception(exception_msg))
                }
            }

            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED,
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {
                Log.i(TAG, " >>> onQueryPurchasesFailed <<< : message : -> $message")
                Log.i(TAG, " >>> onQueryPurchasesFailed <<< : exception_msg : -> $exception_msg")
                showSnackBar(message)
            }

            BillingClient.BillingResponseCode.USER_CANCELED -> {
                Log.i(TAG, " >>> onQueryPurchasesFailed <<< : message : -> $message")
            }

            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                Log.i(TAG, " >>> onQueryPurchasesFailed <<< : message : -> $message")
                Log.i(TAG, " >>> onQueryPurchasesFailed <<< : exception_msg : -> $exception_msg")
                if (FirebaseCrashlytics.getInstance() != null) {
                    FirebaseCrashlytics.getInstance().recordException(Exception(exception_msg))
                }
                setPurchaseStateAfterBillingError()
            }

            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Log.i(TAG, " >>> onQueryPurchasesFailed <<< : message : -> $message")
                userHasAlreadyOwnedPremium()
            }

            else -> {
                Log.i(TAG, " >>> onQueryPurchasesFailed <<< : message : -> $message")
                Log.i(TAG, " >>> onQueryPurchasesFailed <<< : exception_msg : -> $exception_msg")
                if (FirebaseCrashlytics.getInstance() != null) {
                    FirebaseCrashlytics.getInstance().recordException(Exception(exception_msg))
                }
            }
        }
    }

    override fun onQueryPurchasesResponse(purchaseList: List<Purchase>) {

        if (!AppUtils.isValidContext(this)) {
            return
        }

        // updatePurchaseStatus runs through runOnUiThread so its UI work happens on the main
        // thread, whichever thread delivers the callback.
        runOnUiThread {
            updatePurchaseStatus(purchaseList)
        }
    }

    override fun onPurchaseFlowLaunchingFailed(message: String) {
        Log.i(TAG, " >>> onPurchaseFlowLaunchingFailed <<< : msg : -> $message")
        isCelebrationDialogShow=false;
        showSnackBar(message)
    }

    override fun onConsumeFinished(token: String, result: Int) {
        Log.i(TAG, "onConsumeFinished()$result")

        // This snackbar is shown even when the context is no longer valid. Only the follow-up UI
        // update is guarded.
        showSnackBar(getString(R.string.purchase_success))

        if (AppUtils.isValidContext(this)) {
            runOnUiThread { userHasNotPurchase(true); }

        }
    }

    override fun onConsumeFailed(message: String) {
        Log.i(TAG, " >>> onConsumeFailed <<< : message : -> $message")
        showSnackBar(message)
    }


}
