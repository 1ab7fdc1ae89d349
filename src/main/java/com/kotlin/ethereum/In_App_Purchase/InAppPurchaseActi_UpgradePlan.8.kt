package com.kotlin.ethereum.In_App_Purchase

import android.content.Intent
import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.android.billingclient.api.Purchase
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.kotlin.ethereum.R
import com.kotlin.ethereum.dialog.PurchaseSuccessFullDialog
import com.kotlin.ethereum.pojo.MiningDataJsonPojo
import com.kotlin.ethereum.pojo.PaymentPojo
import com.kotlin.ethereum.pojo.PlanItemPojo
import com.kotlin.ethereum.session.AppUtils
import com.kotlin.ethereum.session.ConstantApp
import com.kotlin.ethereum.session.SessionManagerApp
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class InAppPurchaseActi_UpgradePlan : AppCompatActivity() , View.OnClickListener ,
    PurchaseBillingClient_INP.BillingUpdatesListener {

    private var SUBSCRIPTION_TYPE: Int = 0
    private var isCelebrationDialogShow: Boolean = false
    private var planItem: PlanItemPojo? = null

    private var btnConsume: TextView? = null
    private var btnSubsPurchase: TextView? = null
    private var gson: Gson? = null

    private var shimmerEffect: ShimmerFrameLayout? = null

    private var BASIC_PURCHASE_ID: String = ""
    private var SILVER_PURCHASE_ID: String = ""
    private var STANDARD_PURCHASE_ID: String = ""
    private var GOLD_PURCHASE_ID: String = ""
    private var DIAMOND_PURCHASE_ID: String = ""

    private var btnContinue: String = ""

    private var purchase_text_nothing_to_restore: String = ""
    private var purchase_text_restored_successfully: String = ""

    private var emailId: String = "support@mining.example"

    private fun getAlreadyPurchasedToken():String{
        Log.i(TAG, "getAlreadyPurchasedToken: ")
        var purchase_token = ""
        if(SessionManagerApp.getInstance()!!.isPurchasedAdFree){
            if(SessionManagerApp.getInstance()!!.keyPurchasedDetail != null && SessionManagerApp.getInstance()!!.keyPurchasedDetail!!.isNotEmpty()){
                try {
                    val purchase = getGsonInstance()!!.fromJson(
                        SessionManagerApp.getInstance()!!.keyPurchasedDetail,
                        Purchase::class.java
                    )
                    if(purchase?.purchaseToken != null && purchase.purchaseToken!!.isNotEmpty()){
                        purchase_token = purchase.purchaseToken!!
                    }
                }catch (e: JsonSyntaxException){
                    e.printStackTrace()
                }catch (t: Throwable){
                    t.printStackTrace()
                }
            }
        }
        return purchase_token
    }

    private fun updateSubsPriceByCurrency() {
        Log.i(TAG, "updateSubsPriceByCurrency: ")
    }
    private fun userHasPurchasedPremiumInApp(purchase: Purchase?) {
        Log.i(TAG, "userHasPurchasedPremiumInApp: ")
        SessionManagerApp.getInstance()!!.setIsPurchaseAdFree(true)
        //Refresh UI
        disableBtnInApp()
        disableInApp()
        disableBtnSubs()
        disableSubs()
        hidePurchaseFlow()
        enableSuccessInAppPurchase()
        enableConsumeBtnIfRequired(purchase)
    }
    private fun userHasPurchasedPremiumSubs() {
        Log.i(TAG, "userHasPurchasedPremiumSubs: ")
        SessionManagerApp.getInstance()!!.setIsPurchaseAdFree(true)
        updateSubscriptionUI()
    }
    private fun userHasAlreadyOwnedPremium() {
        Log.i(TAG, "userHasAlreadyOwnedPremium: ")
        if (isCurrentPurchaseTypeInApp()) {
            userHasPurchasedPremiumInApp(null)
        } else {
            userHasPurchasedPremiumSubs()
        }
    }


    override fun onPause() {
        super.onPause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.e(TAG, "**onActivityResult() of Fragment**")
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * ================================================ SHOW SNACK-BAR ==========================================
     */
    private fun showSnackBar(message: String?) {
        try {
            if (message != null && message.isNotEmpty() &&  btnConsume != null && AppUtils.isValidContext(
                    this
                ) ) {
                Snackbar.make(
                    btnConsume!!,
                    message, Snackbar.LENGTH_SHORT
                ).show()
            } else {
                Log.i(
                    TAG,
                    " >>> showSnackBar <<< : Something went wrong with SnackBar !!  -> "
                )
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }
    /**
     * Call when User has Successfully Purchase In-App / Subs.
     * @param purchase : Contains Receipt, Recurring_Status etc
     */
    private fun successfullyPurchase(purchase: Purchase?, isInApp: Boolean) {
        Log.e(TAG, "*************** User Purchase successful  *****************")
        // ============= PRINT JSON_ORIGINAL ==============
        if (purchase?.originalJson != null && purchase.originalJson!!.isNotEmpty()) {
            Log.e(TAG, "successfullyPurchase : Original JSON:" + purchase.originalJson)
        }
        // Save Purchase_Response for getting auth token from purchase detail
        SessionManagerApp.getInstance()!!.keyPurchasedDetail = getGsonInstance()!!
            .toJson(purchase, Purchase::class.java)

        if(isCelebrationDialogShow){
            if(purchase!=null){
                if(purchase.isAutoRenewing){
                    Log.i(TAG, "successfullyPurchase: Display Celebration Dialog")
                    showPurchaseSuccessfullDialog()
                    val paymentPojo = PaymentPojo()
                    paymentPojo.response = purchase.toString()
                    paymentPojo.paymentResponse = "Success"
                    paymentPojo.email = emailId
                    paymentPojo.paymentGatWay = "In App"
                    planItem?.let {
                        paymentPojo.paymentAmount=it.priceInApp
                    }
                    addPaymentData(paymentPojo)
                }else{
                    if(isInApp){
                        showPurchaseSuccessfullDialog()
                        val paymentPojo = PaymentPojo()
                        paymentPojo.response = purchase.toString()
                        paymentPojo.paymentResponse = "Success"
                        paymentPojo.paymentGatWay = "In App"
                        planItem?.let {
                            paymentPojo.paymentAmount=it.priceInApp
                        }
                        paymentPojo.email = emailId
                        addPaymentData(paymentPojo)
                    }


                    Log.i(TAG, "successfullyPurchase: ReSubscribe Purchase")
                }
            }
        }

        if (PurchaseBillingClient_INP.getInstance()!!.isFromBtnRestore) {
            Log.e(
                TAG, "successfullyPurchase:show Restore Successfully Dialog ")


            PurchaseBillingClient_INP.getInstance()!!.isFromBtnRestore = false
            showSnackBar(purchase_text_restored_successfully)
        }
        if (isInApp) {
            userHasPurchasedPremiumInApp(purchase)
        } else {
            userHasPurchasedPremiumSubs()
        }
    }

    private fun showPurchaseSuccessfullDialog() {
        ConstantApp.HASH_RATE_SPEED = planItem!!.speed
        ConstantApp.CURRENT_PLAN = planItem!!.planType

        val sdf = SimpleDateFormat("yyyy:MM:dd:HH:mm:ss")
        val currentDateandTime = sdf.format(Date())
        try {
            val date = sdf.parse(currentDateandTime)
            Log.i(TAG, "onCreate: Time here old : " + date.time)
            val calendar = Calendar.getInstance()
            calendar.time = date
            if(planItem!=null)
            {
                calendar.add(Calendar.DAY_OF_YEAR, planItem!!.contract)
            }else{
                calendar.add(Calendar.DAY_OF_YEAR, 7)
            }

            ConstantApp.PLAN_EXPIRE_TIME = calendar.timeInMillis
            Log.i(TAG, "onCreate: Time here new : " + ConstantApp.PLAN_EXPIRE_TIME)
            Log.i(TAG, "onCreate: Time here new : " + planItem!!.contract)
        } catch (E: ParseException) {
            E.printStackTrace()
        }
        saveCurrentData()
        isCelebrationDialogShow = false
        if (AppUtils.isValidContext(this)) {
            val ft = supportFragmentManager
            val dialogFragment: DialogFragment = PurchaseSuccessFullDialog()
            dialogFragment.setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Light_NoTitleBar_Fullscreen)
            dialogFragment.show(ft, PurchaseSuccessFullDialog::class.java.name)
        }
    }

    private fun saveCurrentData() {
        try {
            val miningDataString = SessionManagerApp.getInstance()!!.miningData
            var miningData = getGsonInstance()!!.fromJson(miningDataString, MiningDataJsonPojo::class.java)
            if (miningData == null) {
                miningData = MiningDataJsonPojo()
                miningData.userEmail = emailId
            }
            miningData.hashRateSpeed = ConstantApp.HASH_RATE_SPEED
            miningData.planType = ConstantApp.CURRENT_PLAN
            miningData.planExpireTime = ConstantApp.PLAN_EXPIRE_TIME
            val Data = gson!!.toJson(miningData, MiningDataJsonPojo::class.java)
            SessionManagerApp.getInstance()!!.keyMiningData = Data
        }catch (e: Exception){
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }


    /**
     * Call When User has Not Purchase (probably, his Subscription Expired)
     * @param isSubsTypeUpdate :  If Purchase_Type needs Updated or Not.
     */
    private fun userHasNotPurchase(isSubsTypeUpdate: Boolean) {
        Log.i(TAG, "userHasNotPurchase: ")
        Log.e(TAG, "*************** User has not Purchase version *****************")
        SessionManagerApp.getInstance()!!.keyPurchasedDetail = ""
        SessionManagerApp.getInstance()!!.setIsPurchaseAdFree(false)
        setCurrentPurchaseType(isSubsTypeUpdate)

        // User has not purchased Pro, so, isFromBtnRestore = false.
        if (PurchaseBillingClient_INP.getInstance()!!.isFromBtnRestore) {
            PurchaseBillingClient_INP.getInstance()!!.isFromBtnRestore = false
            showSnackBar(purchase_text_nothing_to_restore)
        }
        if (isApplicationPurchaseTypeInApp()) {
            Log.i(TAG, "userHasNotPurchase: isApplicationPurchaseTypeInApp()")
            lunchInAppPurchaseUI()
        } else if (isApplicationPurchaseTypeSubs()) {
            Log.i(TAG, "userHasNotPurchase: isApplicationPurchaseTypeSubs()")
            lunchSubsPurchaseUI()
        } else if (isApplicationPurchaseTypeBoth()) {
            Log.i(TAG, "userHasNotPurchase: isApplicationPurchaseTypeBoth()")
            lunchBothPurchaseUI()
        }
    }

    private fun updateSubsPurchaseButton() {
        Log.i(TAG, "updateSubsPurchaseButton: ")
        val selectedSubsID = getSelectedSubsID()
        if (SessionManagerApp.getInstance()!!.isPurchasedAdFree
            && SessionManagerApp.getInstance()!!.keyPurchasedDetail != null && SessionManagerApp.getInstance()!!
                .keyPurchasedDetail!!.isNotEmpty()
        ) {
            Log.i(TAG, "updateSubsPurchaseButton: isPurchasedAdFree=TRUE")
            val purchase =
                try {
                    getGsonInstance()!!.fromJson(
                        SessionManagerApp.getInstance()!!.keyPurchasedDetail,
                        Purchase::class.java
                    )
                } catch (e: JsonSyntaxException) {
                    e.printStackTrace()
                    null
                } catch (t: Throwable) {
                    t.printStackTrace()
                    null
                }
            if (purchase != null) {
                //Checking latest purchase matches with current selected Purchase_Id.
                var purchaseID = ""
                val skus = purchase.skus
                if (skus != null && skus.size > 0) {
                    for (purchase_id in skus) {
                        if (purchase_id != null && purchase_id.isNotEmpty()) {
                            purchaseID = purchase_id
                            break
                        }
                    }
                }
                if (purchaseID.isNotEmpty() && selectedSubsID == purchaseID) {
                    //Now user can choose btnManageSubscription / btnReSubscribe.
                    if (purchase.isAutoRenewing) {
                        Log.i(
                            TAG,
                            "updateSubsPurchaseButton: btnManageSubscriptions"
                        )
                        enablePurchaseBtnManageSubs()
                        purchaseSuccessSubsUI()
                    } else {
                        Log.i(TAG, "updateSubsPurchaseButton: btnResubscribe")
                        enablePurchaseBtnReSubscribe()
                        purchaseSuccessSubsUI()
                    }
                } else {
                    Log.i(
                        TAG,
                        "updateSubsPurchaseButton: btnContinue due to purchase_Id = NULL && not match "
                    )
                    enablePurchaseBtnSubsContinue()
                }
            } else {
                Log.e(TAG, "USER HAS PURCHASE PRO but Purchase Detail NOT FOUND!")
            }
        } else {
            Log.i(
                TAG,
                "updateSubsPurchaseButton:btnContinue due to  isPurchasedAdFree=FALSE"
            )
            enablePurchaseBtnSubsContinue()
        }
    }

    private fun enablePurchaseBtnSubsContinue() {
        Log.i(TAG, "enablePurchaseBtnSubsContinue: ")
        if (btnSubsPurchase != null) {
            btnSubsPurchase!!.text = btnContinue
            btnSubsPurchase!!.setTextColor(Color.WHITE)
            btnSubsPurchase!!.setBackgroundResource(R.drawable.bg_black_brand_8)
            if (shimmerEffect != null) {
                shimmerEffect!!.showShimmer(true)
            }
        }
    }

    private fun enablePurchaseBtnReSubscribe() {
        Log.i(TAG, "enablePurchaseBtnReSubscribe: ")
    }

    private fun getSelectedSubsID(): String {
        return when (SUBSCRIPTION_TYPE) {
            1 -> getSubsUnit_ID(1)
            2 -> getSubsUnit_ID(2)
            3 -> getSubsUnit_ID(3)
            4 -> getSubsUnit_ID(4)
            5 -> getSubsUnit_ID(5)
            else -> ""
        }
    }

    private fun getAlreadyPurchasedId(): String {
        var purchase_sku_id = ""
        if(SessionManagerApp.getInstance()!!.isPurchasedAdFree){
            if(SessionManagerApp.getInstance()!!.keyPurchasedDetail != null && SessionManagerApp.getInstance()!!.keyPurchasedDetail!!.isNotEmpty()){
                try {
                    val purchase = getGsonInstance()!!.fromJson(
                        SessionManagerApp.getInstance()!!.keyPurchasedDetail,
                        Purchase::class.java
                    )
                    if(purchase != null && purchase.skus != null && purchase.skus.size > 0) {
                        Log.i(
                            TAG,
                            " >>> getAlreadyPurchasedId <<< : purchase.getSkus() -> $purchase"
                        )
                        for (purchase_id in purchase.skus) {
                            if (purchase_id != null && purchase_id.isNotEmpty()) {
                                purchase_sku_id = purchase_id
                                Log.i(
                                    TAG,
                                    " >>> getAlreadyPurchasedId <<< : purchase_sku_id -> $purchase_sku_id"
                                )
                                break
                            }
                        }
                    }
                }catch (e: JsonSyntaxException){
                    e.printStackTrace()
                }catch (t: Throwable){
                    t.printStackTrace()
                }
            }
        }

        return purchase_sku_id
    }

    private fun getSubsUnit_ID(SUBSCRIPTION_TYPE: Int): String {
        Log.i(TAG, "getSubsUnit_ID: ")
        return when (SUBSCRIPTION_TYPE) {
            1 -> BASIC_PURCHASE_ID
            2 -> STANDARD_PURCHASE_ID
            3 -> SILVER_PURCHASE_ID
            4 -> GOLD_PURCHASE_ID
            5 -> DIAMOND_PURCHASE_ID
            else -> ""
        }
    }


    companion object {
        private var TAG = InAppPurchaseActi_UpgradePlan::class.java.simpleName
    }
}
