package com.kotlin.ethereum.In_App_Purchase

import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.Purchase
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.firebase.database.DatabaseReference
import com.google.gson.Gson
import com.kotlin.ethereum.pojo.PlanItemPojo
import java.text.DecimalFormat

/**
 * This activity is both the click listener and the billing updates listener, so both kinds of
 * callback arrive on this one instance.
 */
class InAppPurchaseActi_UpgradePlan : AppCompatActivity(), View.OnClickListener,
    PurchaseBillingClient_INP.BillingUpdatesListener {

    /**
     * Starts at 0, which matches none of the plan constants below (1 to 6), so it can be told
     * apart from any plan choice.
     */
    private var SUBSCRIPTION_TYPE = 0
    private var btnBack: ImageView? = null
    private var txtPrice: TextView? = null
    private var txtBasicFullPrice: TextView? = null
    private var txtStandardFullPrice: TextView? = null
    private var txtGoldFullPrice: TextView? = null
    private var txtSilverFullPrice: TextView? = null
    private var txtDiamondFullPrice: TextView? = null
    private var txtSpeed: TextView? = null
    private var txtWithdrawal: TextView? = null
    private var txtContract: TextView? = null
    private var txtInStock: TextView? = null
    private var layBasic: LinearLayout? = null
    private var layStandard: LinearLayout? = null
    private var laySilver: LinearLayout? = null
    private var layGold: LinearLayout? = null
    private var layDiamond: LinearLayout? = null
    private var layOneTime: LinearLayout? = null
    /**
     * The lateinit views below must be bound before first use; the nullable views above instead
     * need safe calls.
     */
    private lateinit var viewAllPurchase: RelativeLayout
    private lateinit var txtViewRestorePurchase: TextView
    private lateinit var layParentBasic: RelativeLayout
    private lateinit var layParentStandard: RelativeLayout
    private lateinit var layParentSilver: RelativeLayout
    private lateinit var layParentGold: RelativeLayout
    private lateinit var layParentDiamond: RelativeLayout
    private lateinit var txtOneTimeOffer: TextView
    private lateinit var laySuccessOneTimePurchased: LinearLayout
    private lateinit var containerOneTimePurchase: LinearLayout
    private lateinit var containerSubPurchase: LinearLayout

    private var btnSubsPurchase: TextView? = null
    private var btnInAppPurchase: TextView? = null
    private lateinit var laybtnSubsPurchase: RelativeLayout
    private lateinit var laybtnInAppPurchase: RelativeLayout
    private lateinit var btnConsume: TextView
    private lateinit var laybtnConsume: RelativeLayout
    private lateinit var txtBasicOfferLable: TextView
    private lateinit var txtOneTimeOfferLable: TextView
    private lateinit var txtStandardOfferLable: TextView
    private lateinit var txtGoldOfferLable: TextView
    private lateinit var txtSilverOfferLable: TextView
    private lateinit var txtDiamondOfferLable: TextView


    var handler: Handler? = null
    private var delayInMillis = 0
    var runnable: Runnable? = null
    private var isCelebrationDialogShow = false
    private var count_success: Long = 0
    private var databaseReference: DatabaseReference? = null
    private var frameLayout: FrameLayout? = null

    /**
     * Being lateinit, reading this before a purchase has been assigned throws
     * UninitializedPropertyAccessException rather than giving null.
     */
    private lateinit var purchaseToConsume: Purchase
    /**
     * The handler and runnable are lateinit, so both must be assigned before the purchase flow is
     * posted or cancelled.
     */
    private lateinit var handlerLaunchPurchaseFlow: Handler
    private lateinit var runnableLaunchPurchaseFlow: Runnable


    //--------- shimmer Animation--------------
    private lateinit var shimmerEffect: ShimmerFrameLayout
    private var btnBuyNow: LinearLayout? = null
    private var relativeWhiteSimmerBg: RelativeLayout? = null
    private lateinit var title: TextView
    var isPurchaseFlowLaunch = true
    //--------End-----------------


    private lateinit var txtOneTimePurchaseHeaderText: TextView
    private lateinit var txtOneTimePurchasePrice: TextView
    private var BASIC_PURCHASE_ID = ""
    private var SILVER_PURCHASE_ID = ""
    private var STANDARD_PURCHASE_ID = ""
    private var GOLD_PURCHASE_ID = ""
    private var DIAMOND_PURCHASE_ID = ""
    private var BASIC_PURCHASE_AMOUNT = ""
    private var STANDARD_PURCHASE_AMOUNT = ""
    private var SILVER_PURCHASE_AMOUNT = ""
    private var GOLD_PURCHASE_AMOUNT = ""
    private var DIAMOND_PURCHASE_AMOUNT = ""
    private var PURCHASE_ID_AD_FREE = ""
    private var PRICE_CURRENCY = ""
    private var LIFE_TIME_OFFER_LABEL = ""
    private var SILVER_OFFER_LABEL = ""
    private var LIFE_TIME_PURCHASE_AMOUNT_WITH_CURRENCY = ""
    private var DEFAULT_LIFE_TIME_OFFER = ""
    private var APPLICATION_PURCHASE_TYPE = ""
    private var CURRANT_PURCHASE_TYPE = ""
    private var PURCHASE_TYPE_BOTH = ""
    private var PURCHASE_TYPE_INAPP = ""
    private var PURCHASE_TYPE_SUB = ""
    private var appNAME = "ETH Mining"
    private var btnConsume_ = ""
    private var btnContinue = ""
    private var btnManageSubscriptions = ""
    private var errNoUnableToConnect = ""
    private var btnResubscribe = ""
    private var purchase_restore_try_again = ""
    private var purchase_text_nothing_to_restore = ""
    private var purchase_text_restored_successfully = ""
    private var emailId = "support@app.example"


    /**
     * Must be created before any price is formatted, since it is lateinit.
     */
    private lateinit var decimalFormat: DecimalFormat
    private var planItem: PlanItemPojo? = null
    private lateinit var gson: Gson

    companion object {
        var TAG: String = InAppPurchaseActi_UpgradePlan::class.java.simpleName

        //PLAN ID's
        private const val BASIC_PLAN = 1
        /**
         * Plan ids are distinct values from 1 to 6, with ONE_TIME as 6; none of them equals the 0
         * used as the default selection.
         */
        private const val STANDARD_PLAN = 2
        private const val SILVER_PLAN = 3
        private const val GOLD_PLAN = 4
        private const val DIAMOND_PLAN = 5
        private const val ONE_TIME = 6
        /**
         * Lives in the companion object, so one value is shared by every instance of this activity
         * and outlives a recreated activity for as long as the process runs.
         */
        private var DEFAULT_PURCHASE_SELECTION = 0
    }
}
