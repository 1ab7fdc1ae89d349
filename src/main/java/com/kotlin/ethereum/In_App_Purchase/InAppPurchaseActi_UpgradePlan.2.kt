package com.kotlin.ethereum.In_App_Purchase

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.kotlin.ethereum.R
import com.kotlin.ethereum.pojo.PlanItemPojo
import com.kotlin.ethereum.remote_config.RemoteConManager
import com.kotlin.ethereum.session.SessionManagerApp
import java.text.DecimalFormat

/**
 * Plan purchase screen. It shows the plan passed in the intent and routes taps on the plan and
 * purchase buttons, as well as billing callbacks, through this activity.
 */
class InAppPurchaseActi_UpgradePlan : AppCompatActivity(),
    View.OnClickListener,
    PurchaseBillingClient_INP.BillingUpdatesListener {

    companion object {
        /**
         * Kept in the companion object, so the value is shared by every instance of this screen.
         * onCreate overwrites it, first from resources and then from the plan item.
         */
        private var DEFAULT_PURCHASE_SELECTION: Int = 0
        var TAG: String? = InAppPurchaseActi_UpgradePlan::class.java.simpleName
    }

    private var title: TextView? = null
    private var btnBack: ImageView? = null
    private var btnBuyNow: LinearLayout? = null

    private var layParentBasic: RelativeLayout? = null
    private var layBasic: LinearLayout? = null
    private var txtBasicOfferLable: TextView? = null
    private var txtBasicFullPrice: TextView? = null

    private var layParentStandard: RelativeLayout? = null
    private var layStandard: LinearLayout? = null
    private var txtStandardOfferLable: TextView? = null
    private var txtStandardFullPrice: TextView? = null

    private var layParentSilver: RelativeLayout? = null
    private var laySilver: LinearLayout? = null
    private var txtSilverOfferLable: TextView? = null
    private var txtSilverFullPrice: TextView? = null

    private var layParentGold: RelativeLayout? = null
    private var layGold: LinearLayout? = null
    private var txtGoldOfferLable: TextView? = null
    private var txtGoldFullPrice: TextView? = null

    private var layParentDiamond: RelativeLayout? = null
    private var layDiamond: LinearLayout? = null
    private var txtDiamondOfferLable: TextView? = null
    private var txtDiamondFullPrice: TextView? = null

    private var layOneTime: LinearLayout? = null
    private var txtOneTimePurchasePrice: TextView? = null
    private var txtOneTimePurchaseHeaderText: TextView? = null
    private var txtOneTimeOfferLable: TextView? = null
    private var txtOneTimeOffer: TextView? = null
    private var containerOneTimePurchase: LinearLayout? = null
    private var laySuccessOneTimePurchased: LinearLayout? = null


    private var planItem: PlanItemPojo? = null


    private var containerSubPurchase: LinearLayout? = null
    private var btnInAppPurchase: TextView? = null
    private var btnConsume: TextView? = null
    private var btnSubsPurchase: TextView? = null

    private var laybtnSubsPurchase: RelativeLayout? = null
    private var laybtnInAppPurchase: RelativeLayout? = null
    private var laybtnConsume: RelativeLayout? = null


    private var viewAllPurchase: RelativeLayout? = null
    private var shimmerEffect: ShimmerFrameLayout? = null
    private var relativeWhiteSimmerBg: RelativeLayout? = null


    private var txtViewRestorePurchase: TextView? = null


    /******* For FireBase *********************/
    private var databaseReference: DatabaseReference? = null
    /**
     * Written only by the database listener below. It stays 0 until the first snapshot arrives.
     */
    private var count_success: Long = 0

    //For Decimal Format
    private var decimalFormat: DecimalFormat? = null

    private var txtSpeed: TextView? = null
    private var txtWithdrawal: TextView? = null
    private var txtInStock: TextView? = null
    private var txtContract: TextView? = null

    private var frameLayout: FrameLayout? = null


    private var handler: Handler? = null
    private var runnableLaunchPurchaseFlow: Runnable? = null
    private var handlerLaunchPurchaseFlow: Handler? = null


    private var txtPrice: TextView? = null
    private var appNAME = "ETH Mining"

    /**
     * Fallback contact address, replaced in onCreate by the signed-in user's email when one is
     * available.
     */
    private var emailId = "support@mining.example"

    //----------Const For Purchase ID-----------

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


    private var APPLICATION_PURCHASE_TYPE: String = ""

    //to check Current Purchase is InApp or Subs
    private var CURRANT_PURCHASE_TYPE: String = ""

    private var LIFE_TIME_PURCHASE_AMOUNT_WITH_CURRENCY: String = ""
    private var SILVER_OFFER_LABEL: String = ""
    private var DEFAULT_LIFE_TIME_OFFER: String = ""
    private var LIFE_TIME_OFFER_LABEL: String = ""
    private var PRICE_CURRENCY: String = ""


    private var SUBSCRIPTION_TYPE: Int = 0

    //Purchase or Subscription ID
    private var PURCHASE_ID_AD_FREE: String = ""

    //inApp or Subs Type

    private var PURCHASE_TYPE_INAPP: String = ""
    private var PURCHASE_TYPE_SUB: String = ""
    private var PURCHASE_TYPE_BOTH: String = ""


    private var errNoUnableToConnect = ""
    private var purchase_text_restored_successfully = ""
    private var purchase_text_nothing_to_restore = ""

    private var btnContinue = ""
    private var btnConsume_ = ""
    private var btnManageSubscriptions = ""
    private var btnResubscribe = ""
    private var purchase_restore_try_again = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getGsonInstance()
        // Rounds displayed values to at most two decimals, for example 3.14159 is shown as "3.14".
        decimalFormat = DecimalFormat()
        decimalFormat!!.setMaximumFractionDigits(2)
        appNAME = getString(R.string.app_name)
        //for Purchase ID
        BASIC_PURCHASE_ID = getString(R.string.BASIC_PURCHASE_ID)
        STANDARD_PURCHASE_ID = getString(R.string.STANDARD_PURCHASE_ID)
        SILVER_PURCHASE_ID = getString(R.string.SILVER_PURCHASE_ID)
        GOLD_PURCHASE_ID = getString(R.string.GOLD_PURCHASE_ID)
        DIAMOND_PURCHASE_ID = getString(R.string.DIAMOND_PURCHASE_ID)
        PURCHASE_ID_AD_FREE = getString(R.string.PURCHASE_ID_AD_FREE)


        BASIC_PURCHASE_AMOUNT = getString(R.string.BASIC_PURCHASE_AMOUNT)
        STANDARD_PURCHASE_AMOUNT = getString(R.string.STANDARD_PURCHASE_AMOUNT)
        SILVER_PURCHASE_AMOUNT = getString(R.string.SILVER_PURCHASE_AMOUNT)
        GOLD_PURCHASE_AMOUNT = getString(R.string.GOLD_PURCHASE_AMOUNT)
        DIAMOND_PURCHASE_AMOUNT = getString(R.string.DIAMOND_PURCHASE_AMOUNT)


        LIFE_TIME_PURCHASE_AMOUNT_WITH_CURRENCY =
            getString(R.string.LIFE_TIME_PURCHASE_AMOUNT_WITH_CURRENCY)
        PURCHASE_TYPE_INAPP = getString(R.string.INAPP)
        PURCHASE_TYPE_SUB = getString(R.string.SUBS)
        PURCHASE_TYPE_BOTH = getString(R.string.BOTH)
        APPLICATION_PURCHASE_TYPE = getString(R.string.APPLICATION_PURCHASE_TYPE)
        // The resource must hold a plain integer string, or toInt() throws NumberFormatException
        // and onCreate aborts.
        DEFAULT_PURCHASE_SELECTION =
            getString(R.string.DEFAULT_PURCHASE_SELECTION).toInt()

        // Starts from the resource default and is replaced later only when a plan item arrives
        // with the intent.
        SUBSCRIPTION_TYPE = DEFAULT_PURCHASE_SELECTION

        PRICE_CURRENCY = getString(R.string.PRICE_CURRENCY)


        SILVER_OFFER_LABEL = getString(R.string.TWELVE_MONTH_OFFER_LABEL)
        LIFE_TIME_OFFER_LABEL = getString(R.string.LIFE_TIME_OFFER_LABEL)

        DEFAULT_LIFE_TIME_OFFER = getString(R.string.DEFAULT_LIFE_TIME_OFFER)


        errNoUnableToConnect = getString(R.string.err_no_unable_to_connect)
        purchase_restore_try_again = getString(R.string.purchase_restore_try_again)

        btnContinue = getString(R.string.btnContinue)
        btnManageSubscriptions = getString(R.string.btnManageSubscriptions)
        btnResubscribe = getString(R.string.btnResubscribe)
        btnConsume_ = getString(R.string.btnConsume)

        purchase_text_restored_successfully =
            getString(R.string.purchase_text_restored_successfully)
        purchase_text_nothing_to_restore =
            getString(R.string.purchase_text_nothing_to_restore)


        // Called before setContentView, so every view field is still null at this point.
        setCurrentPurchaseType(true)



        setContentView(R.layout.plan_detail_purchase_fragment)
        layOneTime = findViewById(R.id.layOneTime)
        layBasic = findViewById(R.id.layBasic)
        layParentBasic = findViewById(R.id.layParentBasic)
        txtBasicFullPrice = findViewById(R.id.txtBasicFullPrice)
        txtBasicOfferLable = findViewById(R.id.txtBasicOfferLable)

        layStandard = findViewById(R.id.layStandard)
        layParentStandard = findViewById(R.id.layParentStandard)
        txtStandardFullPrice = findViewById(R.id.txtStandardFullPrice)
        txtStandardOfferLable = findViewById(R.id.txtStandardOfferLable)


        laySilver = findViewById(R.id.laySilver)
        layParentSilver = findViewById(R.id.layParentSilver)
        txtSilverFullPrice = findViewById(R.id.txtSilverFullPrice)
        txtSilverOfferLable = findViewById(R.id.txtSilverOfferLable)

        layGold = findViewById(R.id.layGold)
        layParentGold = findViewById(R.id.layParentGold)
        txtGoldFullPrice = findViewById(R.id.txtGoldFullPrice)
        txtGoldOfferLable = findViewById(R.id.txtGoldOfferLable)

        layDiamond = findViewById(R.id.layDiamond)
        layParentDiamond = findViewById(R.id.layParentDiamond)
        txtDiamondFullPrice = findViewById(R.id.txtDiamondFullPrice)
        txtDiamondOfferLable = findViewById(R.id.txtDiamondOfferLable)

        txtOneTimePurchasePrice = findViewById(R.id.txtOneTimePurchasePrice)
        txtOneTimePurchaseHeaderText = findViewById(R.id.txtOneTimePurchaseHeaderText)
        txtOneTimeOfferLable = findViewById(R.id.txtOneTimeOfferLable)


        containerOneTimePurchase = findViewById(R.id.containerOneTimePurchase)
        txtOneTimeOffer = findViewById(R.id.txtOneTimeOffer)
        laySuccessOneTimePurchased = findViewById(R.id.laySuccessOneTimePurchased)

        containerSubPurchase = findViewById(R.id.containerSubPurchase)
        btnInAppPurchase = findViewById(R.id.btnInAppPurchase)
        btnConsume = findViewById(R.id.btnConsume)
        btnSubsPurchase = findViewById(R.id.btnSubsPurchase)

        laybtnSubsPurchase = findViewById(R.id.laybtnSubsPurchase)
        laybtnInAppPurchase = findViewById(R.id.laybtnInAppPurchase)
        laybtnConsume = findViewById(R.id.laybtnConsume)

        viewAllPurchase = findViewById(R.id.viewAllPurchase)

        shimmerEffect = findViewById(R.id.shimmer_view_container)
        relativeWhiteSimmerBg = findViewById(R.id.relativeWhiteSimmerBg)

        txtViewRestorePurchase = findViewById(R.id.txtViewRestorePurchase)



        btnBack = findViewById(R.id.btnBack)
        title = findViewById(R.id.title)
        txtSpeed = findViewById(R.id.txtSpeed)
        txtWithdrawal = findViewById(R.id.txtWithdrawal)
        txtInStock = findViewById(R.id.txtInStock)
        txtContract = findViewById(R.id.txtContract)
        frameLayout = findViewById(R.id.bannerAdView)

        txtPrice = findViewById(R.id.txtPrice)
        btnBuyNow = findViewById(R.id.btnBuyNow)
        btnBack = findViewById(R.id.btnBack)


        // Both handlers are created on the main thread in onCreate, so anything posted to them
        // runs on the UI thread.
        handler = Handler()
        handlerLaunchPurchaseFlow = Handler()
        runnableLaunchPurchaseFlow = Runnable {
        }
        databaseReference =
            FirebaseDatabase.getInstance().getReference("paymentsData_success_INAPP")


        // Firebase calls onDataChange once with the current data and again after every change
        // under this node. That keeps count_success equal to the live number of children.
        databaseReference!!.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                Log.i(TAG, "onDataChange: " + snapshot.childrenCount)
                count_success = snapshot.childrenCount
            }

            override fun onCancelled(error: DatabaseError) {
                Log.i(TAG, "onCancelled: $error")
            }
        })

        // Click listeners are attached only when all of these views exist in the layout. If a
        // single id is missing, none of them responds to taps.
        if (layBasic != null && btnBuyNow != null && btnBack != null && layStandard != null && laySilver != null && layGold != null && layDiamond != null && layOneTime != null && btnInAppPurchase != null && laybtnConsume != null && btnSubsPurchase != null && txtViewRestorePurchase != null) {
            layBasic!!.setOnClickListener(this)
            layStandard!!.setOnClickListener(this)
            laySilver!!.setOnClickListener(this)
            layGold!!.setOnClickListener(this)
            layDiamond!!.setOnClickListener(this)
            btnBuyNow!!.setOnClickListener(this)
            layOneTime!!.setOnClickListener(this)
            btnInAppPurchase!!.setOnClickListener(this)
            laybtnConsume!!.setOnClickListener(this)
            btnSubsPurchase!!.setOnClickListener(this)
            txtViewRestorePurchase!!.setOnClickListener(this)
            btnBack!!.setOnClickListener(this)


        }

        //Load Purchase Layout
        if (isApplicationPurchaseTypeInApp()) {
            // Only the first matching application purchase type launches its UI. If none matches,
            // no purchase layout is launched.
            Log.i(TAG, "onViewCreated: isApplicationPurchaseTypeInApp")
            lunchInAppPurchaseUI()
        } else if (isApplicationPurchaseTypeSubs()) {
            Log.i(TAG, "onViewCreated: isApplicationPurchaseTypeSubs")
            lunchSubsPurchaseUI()
        } else if (isApplicationPurchaseTypeBoth()) {
            Log.i(TAG, "onViewCreated: isApplicationPurchaseTypeBoth ")
            lunchBothPurchaseUI()
        }

        // Runs before the intent's plan item is read below, so it sees the selection from
        // resources, not the plan's own type set further down.
        setDefaultSelectionIfPurchase()


        // The listener is registered before the SKU list is built and the inventory is queried.
        // This way the query results can be delivered to this activity.
        PurchaseBillingClient_INP.getInstance()!!.setBillingUpdatesListener(this, this)


        // Must run before queryInventory so the query covers the configured purchase IDs.
        prepareSkuList() //set PurchaseID to List


        PurchaseBillingClient_INP.getInstance()!!.queryInventory(true)



        val intent = intent

        if (intent != null) {
            val itemString = intent.getStringExtra("planItem")
            // When the "planItem" extra is absent, fromJson receives null and returns null, so the
            // plan fields below keep their layout values.
            this.planItem = getGsonInstance()!!.fromJson(itemString, PlanItemPojo::class.java)
            if (planItem != null) {
                // For example, speed 2 and contract 30 are shown as "2x" and "30 Days".
                val speed = planItem!!.speed.toString() + "x"
                val contract = planItem!!.contract.toString() + " Days"

                txtPrice!!.text = planItem!!.priceInApp
                title!!.text = planItem!!.planName
                txtInStock!!.text = planItem!!.availability
                txtSpeed!!.text = speed
                txtContract!!.text = contract
                txtWithdrawal!!.text = planItem!!.withdrawal.toString()

                // planType must be non-null here. The plan's type overrides the resource default
                // for this screen and for the shared default selection.
                SUBSCRIPTION_TYPE = planItem!!.planType!!.toInt()
                DEFAULT_PURCHASE_SELECTION = SUBSCRIPTION_TYPE
            }
        }


        val firebaseUser = FirebaseAuth.getInstance().currentUser

        if (firebaseUser != null) {
            Log.i(TAG, "onCreate: currentUser : " + firebaseUser!!.email)
            Log.i(TAG, "onCreate: currentUser : " + firebaseUser!!.uid)
            // emailId keeps its built-in fallback unless the signed-in user has a non-empty email.
            if (firebaseUser!!.email != null && firebaseUser!!.email!!.isNotEmpty()) {
                emailId = firebaseUser!!.email.toString()

            }
        }


        //Load Ad
        if (!SessionManagerApp.getInstance()!!.isPurchasedAdFree()
            && RemoteConManager.getInstance()!!.isAdsShow()
        ) {
            // A banner is shown only when the ad-free purchase is not recorded and remote config
            // allows ads.
            loadBanner()
        }

        // Logs the purchase type as set by setCurrentPurchaseType earlier in onCreate.
        Log.i(TAG, "onCreate: CURRANT_PURCHASE_TYPE : " + CURRANT_PURCHASE_TYPE)
    }


}
