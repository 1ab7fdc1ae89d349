package com.kotlin.ethereum.In_App_Purchase

import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.Purchase
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.DatabaseReference
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.kotlin.ethereum.pojo.PaymentPojo
import com.kotlin.ethereum.pojo.PlanItemPojo
import com.kotlin.ethereum.session.SessionManagerApp
import java.text.DateFormat
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class InAppPurchaseActi_UpgradePlan : AppCompatActivity(), View.OnClickListener,
    PurchaseBillingClient_INP.BillingUpdatesListener {

    private var laySilver: LinearLayout? = null
    private var layStandard: LinearLayout? = null
    private var layBasic: LinearLayout? = null
    private var layOneTime: LinearLayout? = null

    private var relativeWhiteSimmerBg: RelativeLayout? = null
    private var shimmerEffect: ShimmerFrameLayout? = null

    private var txtSilverFullPrice: TextView? = null
    private var txtStandardFullPrice: TextView? = null


    private var btnSubsPurchase: TextView? = null
    private var btnInAppPurchase: TextView? = null

    private var btnConsume: TextView? = null
    private var txtOneTimeOffer: TextView? = null
    private var viewAllPurchase: RelativeLayout? = null

    private var laybtnInAppPurchase: RelativeLayout? = null
    private var laybtnSubsPurchase: RelativeLayout? = null
    private var laybtnConsume: RelativeLayout? = null
    private var handler: Handler? = null
    private var runnable: Runnable? = null

    private var purchaseToConsume: Purchase? = null
    private var gson: Gson? = null
    private var decimalFormat: DecimalFormat? = null
    private var appNAME: String? = "ETH Mining"


    // A subscription stays valid for 7 days after its purchase time
    private fun isValideSubscription(purchase_time: Long?, purchase_sku_id: String?): Boolean {
        if ((purchase_time == null) || (purchase_time == 0L) || (purchase_sku_id == null) || (purchase_sku_id == "")) {

            return false
        }

        val purchaseTimeDate = Date(purchase_time)
        val currentDate = Date()
        val simpleDateFormat: DateFormat =
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
        val calendar = Calendar.getInstance()
        calendar.time = purchaseTimeDate

        when (purchase_sku_id) {
            getSubsUnit_ID(1) -> {
                calendar.add(Calendar.DAY_OF_MONTH, 7)
                val expireDate = calendar.time
                Log.i(TAG, "BASIC_PLAN Expire Date :" + simpleDateFormat.format(expireDate))

                return !expireDate.before(currentDate)
            }
            getSubsUnit_ID(2) -> {
                calendar.add(Calendar.DAY_OF_MONTH, 7)
                val expireDate = calendar.time
                Log.i(TAG, "STANDARD_PLAN Expire Date :" + simpleDateFormat.format(expireDate))
                return !expireDate.before(currentDate)
            }
            getSubsUnit_ID(3) -> {
                calendar.add(Calendar.DAY_OF_MONTH, 7)
                val expireDate = calendar.time
                Log.i(TAG, "SILVER_PLAN Expire Date :" + simpleDateFormat.format(expireDate))
                return !expireDate.before(currentDate)
            }
            getSubsUnit_ID(4) -> {
                calendar.add(Calendar.DAY_OF_MONTH, 7)
                val expireDate = calendar.time
                Log.i(TAG, "SILVER_PLAN Expire Date :" + simpleDateFormat.format(expireDate))
                return !expireDate.before(currentDate)
            }
            getSubsUnit_ID(5) -> {
                calendar.add(Calendar.DAY_OF_MONTH, 7)
                val expireDate = calendar.time
                Log.i(TAG, "SILVER_PLAN Expire Date :" + simpleDateFormat.format(expireDate))
                return !expireDate.before(currentDate)
            }
        }
        return false
    }

    private fun setPurchaseStateAfterBillingError() {

        if (SessionManagerApp.getInstance()?.isPurchasedAdFree!!) {

            if (SessionManagerApp.getInstance()?.keyPurchasedDetail != null && !SessionManagerApp.getInstance()?.keyPurchasedDetail?.isEmpty()!!) {

                var purchase: Purchase? = null
                try {
                    purchase = getGsonInstance()!!
                        .fromJson(
                            SessionManagerApp.getInstance()?.keyPurchasedDetail,
                            Purchase::class.java
                        )
                } catch (e: JsonSyntaxException) {
                    e.printStackTrace()
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
                //-------------------------------We need : 1.purchase_sku_id & 2.purchaseTime->>>>>>>>>>>>>>>>>>>
                val purchase_sku_id = if ((purchase != null) && (purchase.skus != null) && (purchase.skus.size > 0)) {
                    purchase.skus.firstOrNull { !it.isNullOrEmpty() } ?: ""
                } else ""

                val purchaseTime =  if ((purchase != null) && (purchase.purchaseTime != 0L)) purchase.purchaseTime else 0L

                if (purchase_sku_id.isEmpty() || purchaseTime == 0L ) {
                    //user have not Purchase Application so consider user as free user
                    userHasNotPurchase(false);
                    Log.i(TAG, "setPurchaseStateAfterBillingError :  purchase ==null || purchase_sku_id==NULL || purchaseTime=0")
                    return
                }

                when (purchase_sku_id) {
                    getSubsUnit_ID(1) -> {
                        Log.i(TAG, "setPurchaseStateAfterBillingError: Purchase BASIC_PLAN ")
                        if (!isValideSubscription(purchase!!.purchaseTime,BASIC_PURCHASE_ID)) {
                            userHasNotPurchase(false);
                        }
                    }
                    getSubsUnit_ID(2) -> {
                        Log.i(TAG, "setPurchaseStateAfterBillingError: Purchase STANDARD_PLAN ")
                        if (!isValideSubscription(purchase!!.purchaseTime,STANDARD_PURCHASE_ID)) {
                            userHasNotPurchase(false);
                        }
                    }
                    getSubsUnit_ID(3) -> {
                        Log.i(TAG, "setPurchaseStateAfterBillingError: Purchase SILVER_PLAN ")
                        if (!isValideSubscription(purchase!!.purchaseTime,SILVER_PURCHASE_ID)) {
                            userHasNotPurchase(false);
                        }
                    }
                    getSubsUnit_ID(4) -> {
                        Log.i(TAG, "setPurchaseStateAfterBillingError: Purchase GOLD_PLAN ")
                        if (!isValideSubscription(purchase!!.purchaseTime,GOLD_PURCHASE_ID)) {
                            userHasNotPurchase(false);
                        }
                    }
                    getSubsUnit_ID(5) -> {
                        Log.i(TAG, "setPurchaseStateAfterBillingError: Purchase DIAMOND_PLAN ")
                        if (!isValideSubscription(purchase!!.purchaseTime,DIAMOND_PURCHASE_ID)) {
                            userHasNotPurchase(false);
                        }
                    }
                }

            }
             else {
                //user have not Purchase Application so consider user as free user
                userHasNotPurchase(false);
                Log.i(
                    TAG, "setPurchaseStateAfterBillingError 2 : APP IS NOT PURCHASED !!"
                )
            }
        } else {
            Log.i(
                TAG, "setPurchaseStateAfterBillingError 1 : APP IS NOT PURCHASED !!"
            )
        }
    }


    public override fun onDestroy() {
        super.onDestroy()
        Log.e(TAG, "Destroying helper.")
        PurchaseBillingClient_INP.getInstance()!!.resetViewTags()
        clearAllMemory()
        releaseViewMemory()
    }

    private fun releaseViewMemory() {
        if (laySilver != null) {
            laySilver!!.setOnClickListener(null)
            laySilver = null
        }
        if (layStandard != null) {
            layStandard!!.setOnClickListener(null)
            layStandard = null
        }

        if (layBasic != null) {
            layBasic!!.setOnClickListener(null)
            layBasic = null
        }
        if (layOneTime != null) {
            layOneTime!!.setOnClickListener(null)
            layOneTime = null
        }

        if (txtSilverFullPrice != null) txtSilverFullPrice = null
        if (txtStandardFullPrice != null) txtStandardFullPrice = null

        if (btnSubsPurchase != null) btnSubsPurchase = null

        if (btnInAppPurchase != null) btnInAppPurchase = null

        if (btnConsume != null) btnConsume = null
        if (txtOneTimeOffer != null) txtOneTimeOffer = null
        if (viewAllPurchase != null) {
            viewAllPurchase!!.setOnClickListener(null)
            viewAllPurchase = null
        }
        if (laybtnInAppPurchase != null) {
            laybtnInAppPurchase!!.setOnClickListener(null)
            laybtnInAppPurchase = null
        }
        if (relativeWhiteSimmerBg != null) {
            relativeWhiteSimmerBg!!.setOnClickListener(null)
            relativeWhiteSimmerBg = null
        }
        if (layParentSilver != null) {
            layParentSilver!!.setOnClickListener(null)
            layParentSilver = null
        }
        if (layParentBasic != null) {
            layParentBasic!!.setOnClickListener(null)
            layParentBasic = null
        }
        if (layParentStandard != null) {
            layParentStandard!!.setOnClickListener(null)
            layParentStandard = null
        }
        if (laybtnSubsPurchase != null) {
            laybtnSubsPurchase!!.setOnClickListener(null)
            laybtnSubsPurchase = null
        }
        if (laybtnConsume != null) {
            laybtnConsume!!.setOnClickListener(null)
            laybtnConsume = null
        }
        if (txtViewRestorePurchase != null) {
            txtViewRestorePurchase!!.setOnClickListener(null)
            txtViewRestorePurchase = null
        }
        if ((laySuccessOneTimePurchased != null)) laySuccessOneTimePurchased = null
        if ((containerSubPurchase != null)) containerSubPurchase = null
        if ((containerOneTimePurchase != null)) containerOneTimePurchase = null
        if ((txtStandardOfferLable != null)) txtStandardOfferLable = null
        if ((txtBasicOfferLable != null)) txtBasicOfferLable = null
        if ((txtSilverOfferLable != null)) txtSilverOfferLable = null
        if ((txtOneTimeOfferLable != null)) txtOneTimeOfferLable = null
        if ((txtOneTimePurchasePrice != null)) txtOneTimePurchasePrice = null
        if ((txtBasicFullPrice != null)) txtBasicFullPrice = null
        if ((txtOneTimePurchaseHeaderText != null)) txtOneTimePurchaseHeaderText = null
    }

    private fun clearAllMemory() {
        if (gson != null) gson = null
        if (decimalFormat != null) decimalFormat = null
        if (purchaseToConsume != null) purchaseToConsume = null
        if (appNAME != null) appNAME = null

        if (handler != null && runnable != null) {
            handler!!.removeCallbacks(runnable!!);
            handler = null
            runnable = null
        }
        if (shimmerEffect != null) {
            shimmerEffect!!.onDetachedFromWindow()
            shimmerEffect = null
        }

        if (handlerLaunchPurchaseFlow != null && runnableLaunchPurchaseFlow != null) {
            handlerLaunchPurchaseFlow!!.removeCallbacks(runnableLaunchPurchaseFlow!!);
            handlerLaunchPurchaseFlow = null
            runnableLaunchPurchaseFlow = null
        }
    }

    private var SUBSCRIPTION_TYPE: Int = 0

    private fun setCurrentPurchaseType(isSubsTypeUpdate: Boolean) {
        Log.i(TAG, "setCurrentPurchaseType: ")
        if (isSubsTypeUpdate) {
            SUBSCRIPTION_TYPE = DEFAULT_PURCHASE_SELECTION
            if (isApplicationPurchaseTypeInApp()) {
                CURRANT_PURCHASE_TYPE =  PURCHASE_TYPE_INAPP
            } else if (isApplicationPurchaseTypeSubs()) {
                CURRANT_PURCHASE_TYPE =  PURCHASE_TYPE_SUB
            } else if (isApplicationPurchaseTypeBoth()) {
                when (DEFAULT_PURCHASE_SELECTION) {
                    1, 2, 3, 4, 5 -> {
                        CURRANT_PURCHASE_TYPE = PURCHASE_TYPE_SUB

                    }
                    6 -> {
                        CURRANT_PURCHASE_TYPE = PURCHASE_TYPE_INAPP
                    }
                }
            }
        }
        Log.i(TAG, "setCurrentPurchaseType: Set To CURRANT_PURCHASE_TYPE = $CURRANT_PURCHASE_TYPE")
    }

    private fun isCurrentPurchaseTypeInApp(): Boolean {
        Log.i(TAG, "isCurrentPurchaseTypeInApp: ")
        return  CURRANT_PURCHASE_TYPE == PURCHASE_TYPE_INAPP;
    }

    private fun isCurrentPurchaseTypeSubs(): Boolean {
        Log.i(TAG, "isCurrentPurchaseTypeSubs: ")
        return  CURRANT_PURCHASE_TYPE == PURCHASE_TYPE_SUB;
    }

    private var APPLICATION_PURCHASE_TYPE: String = ""
    private var CURRANT_PURCHASE_TYPE: String = ""
    private var PURCHASE_TYPE_BOTH: String = ""
    private var PURCHASE_TYPE_INAPP: String = ""
    private var PURCHASE_TYPE_SUB: String = ""

    private fun isApplicationPurchaseTypeInApp(): Boolean {
        Log.i(TAG, "isApplicationPurchaseTypeInApp: ")
        return APPLICATION_PURCHASE_TYPE == PURCHASE_TYPE_INAPP;
    }

    private fun isApplicationPurchaseTypeSubs(): Boolean {
        Log.i(TAG, "isApplicationPurchaseTypeSubs: ")
        return APPLICATION_PURCHASE_TYPE == PURCHASE_TYPE_SUB;
    }

    private  fun isApplicationPurchaseTypeBoth(): Boolean {
        Log.i(TAG, "isApplicationPurchaseTypeBoth: ")
        return APPLICATION_PURCHASE_TYPE == PURCHASE_TYPE_BOTH;
    }


    private var BASIC_PURCHASE_ID = ""
    private var SILVER_PURCHASE_ID = ""
    private var STANDARD_PURCHASE_ID = ""
    private var GOLD_PURCHASE_ID = ""
    private var DIAMOND_PURCHASE_ID = ""



    companion object {

        private var DEFAULT_PURCHASE_SELECTION: Int = 0
        var TAG: String? = InAppPurchaseActi_UpgradePlan::class.java.simpleName
    }

    private var count_success: Long = 0

    private fun addPaymentData(pojo: PaymentPojo): Boolean {

        try {
            val date = Date()

            val currentDataTime =
                SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault()).format(date)
           val paymentTransactionId:String = "(" + count_success + ") " + pojo.paymentResponse.toString() + " Rs : " + pojo.paymentAmount.toString() + " : " + planItem!!.planName + " : " + currentDataTime
            pojo.id =  paymentTransactionId
            pojo.date =  currentDataTime

            databaseReference!!.child(paymentTransactionId)
                .setValue(pojo)

            return true
        } catch (e: Exception) {

            e.printStackTrace()
        }


        try {
            val date = Date()

            val currentDataTime =
                SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault()).format(date)
            val paymentTransactionId:String =  "(" + count_success + ") " + pojo.paymentResponse.toString() + " : " + planItem!!.planName + " : " + currentDataTime
            pojo.id =  paymentTransactionId
            pojo.date =  currentDataTime
            databaseReference!!.child(paymentTransactionId)
                .setValue(pojo)

        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        return true
    }

    private var planItem: PlanItemPojo? = null
    private var databaseReference: DatabaseReference? = null

    private var laySuccessOneTimePurchased: LinearLayout? = null
    private var txtOneTimePurchaseHeaderText: TextView? = null


    private var containerSubPurchase: LinearLayout? = null
    private var containerOneTimePurchase: LinearLayout? = null


    private var layParentSilver: RelativeLayout? = null
    private var layParentBasic: RelativeLayout? = null

    private var layParentStandard: RelativeLayout? = null

    private var txtStandardOfferLable: TextView? = null
    private var txtBasicOfferLable: TextView? = null
    private var txtSilverOfferLable: TextView? = null
    private var txtOneTimeOfferLable: TextView? = null


    private var txtViewRestorePurchase: TextView? = null
    private var txtOneTimePurchasePrice: TextView? = null
    private var txtBasicFullPrice: TextView? = null

    private var handlerLaunchPurchaseFlow: Handler? = null
    private var runnableLaunchPurchaseFlow: Runnable? = null

    private fun enablePurchaseBtnManageSubs() {
    }

    private fun purchaseSuccessSubsUI() {
    }

    private fun unSelectSubscriptionUI() {


    }
}
