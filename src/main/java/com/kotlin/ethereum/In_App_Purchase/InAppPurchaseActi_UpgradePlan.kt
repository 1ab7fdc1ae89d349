/*
 * Runs the plan upgrade screen. It shows one plan passed as JSON in the intent, lets the user buy
 * either a one-time product or one of five subscription tiers, and reacts to billing callbacks
 * from the PurchaseBillingClient_INP singleton. State flows through SessionManagerApp: the stored
 * SkuDetails JSON per tier drives the prices shown and the price-change check, and a stored
 * Purchase JSON plus an ad-free flag decide which buttons and success views appear. onCreate
 * registers the listener, sets the SKU lists and queries inventory in that order. SKU results then
 * trigger a purchase query, whose result updates the UI and records successful payments in
 * Firebase.
 */
package com.kotlin.ethereum.In_App_Purchase

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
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
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.kotlin.ethereum.R
import com.kotlin.ethereum.admob.AdMobsConManager
import com.kotlin.ethereum.dialog.PurchaseSuccessFullDialog
import com.kotlin.ethereum.facebookads.FacebookAdsConfig
import com.kotlin.ethereum.pojo.MiningDataJsonPojo
import com.kotlin.ethereum.pojo.PaymentPojo
import com.kotlin.ethereum.pojo.PlanItemPojo
import com.kotlin.ethereum.remote_config.RemoteConManager
import com.kotlin.ethereum.session.AppUtils
import com.kotlin.ethereum.session.ConstantApp
import com.kotlin.ethereum.session.SessionManagerApp
import java.text.DateFormat
import java.text.DecimalFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Plan purchase screen. It shows the plan passed in the intent and routes taps on the plan and
 * purchase buttons, as well as billing callbacks, through this activity.
 * This activity is both the click listener and the billing updates listener, so both kinds of
 * callback arrive on this one instance.
 * Activity that receives billing callbacks. For each subscription plan it keeps the last seen
 * SkuDetails in SessionManagerApp as JSON, and it compares that stored price with the new one only
 * for the plan the user bought.
 */
class InAppPurchaseActi_UpgradePlan : AppCompatActivity(), View.OnClickListener,
    PurchaseBillingClient_INP.BillingUpdatesListener {

    /**
     * Starts at 0, which matches none of the plan constants below (1 to 6), so it can be told
     * apart from any plan choice.
     * Plan index 1 to 5, in slot order basic, standard, silver, gold, diamond. 0 means no plan
     * set.
     * 0 means no plan is selected. Values 1 to 5 select a plan in getSelectedSkuDetails.
     */
    /*
     SUBSCRIPTION_TYPE = 1 // Basic
     SUBSCRIPTION_TYPE = 2 // Standard
     SUBSCRIPTION_TYPE = 3 // Silver
     SUBSCRIPTION_TYPE = 4 // Gold
     SUBSCRIPTION_TYPE = 5 // Diamond
     SUBSCRIPTION_TYPE = 6 // One time (IN-App)
    */
    private var SUBSCRIPTION_TYPE = 0
    /**
     * View references are found once in onCreate, and releaseViewMemory sets many of them back to
     * null. UI helpers therefore check each view for null before use, while onCreate dereferences
     * some of them with !! and needs the layout to contain them.
     */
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
    /**
     * Tiles for the five subscription tiers. onClick routes a tap on each by its view id and sets
     * SUBSCRIPTION_TYPE to the matching plan constant before any flow starts.
     */
    private var layBasic: LinearLayout? = null
    private var layStandard: LinearLayout? = null
    private var laySilver: LinearLayout? = null
    private var layGold: LinearLayout? = null
    private var layDiamond: LinearLayout? = null
    private var layOneTime: LinearLayout? = null
    private var viewAllPurchase: RelativeLayout? = null
    private var txtViewRestorePurchase: TextView? = null
    /**
     * Outer wrappers of the tier tiles. disableUnUsedSubs hides a wrapper when that tier's
     * purchase ID resource is empty, which removes the tier, price and label together from the
     * screen.
     */
    private var layParentBasic: RelativeLayout? = null
    private var layParentStandard: RelativeLayout? = null
    private var layParentSilver: RelativeLayout? = null
    private var layParentGold: RelativeLayout? = null
    private var layParentDiamond: RelativeLayout? = null
    /**
     * Filled only by setDefaultInAppPrice, from the offer label format and the default offer
     * value. When stored one-time details exist, this text keeps whatever the layout gave it.
     */
    private var txtOneTimeOffer: TextView? = null
    /**
     * Success view for the one-time product. userHasPurchasedPremiumInApp and
     * setDefaultSelectionIfPurchase show it; disableInApp and disableSuccessInAppPurchase hide it.
     */
    private var laySuccessOneTimePurchased: LinearLayout? = null
    private var containerOneTimePurchase: LinearLayout? = null
    private var containerSubPurchase: LinearLayout? = null

    /**
     * Subscription buy button. updateSubsPurchaseButton switches its text between the continue,
     * manage and resubscribe labels, and enableBtnSubsPurchase restyles it each time.
     */
    private var btnSubsPurchase: TextView? = null
    private var btnInAppPurchase: TextView? = null
    private var laybtnSubsPurchase: RelativeLayout? = null
    private var laybtnInAppPurchase: RelativeLayout? = null
    /**
     * Besides being the consume label, this view is the anchor of every snackbar. Once
     * releaseViewMemory nulls it, showSnackBar only logs.
     */
    private var btnConsume: TextView? = null
    private var laybtnConsume: RelativeLayout? = null
    /**
     * Of these labels, only the basic, standard, silver and one-time ones are changed by code in
     * this class. The gold and diamond labels are found but keep their layout state.
     */
    private var txtBasicOfferLable: TextView? = null
    private var txtOneTimeOfferLable: TextView? = null
    private var txtStandardOfferLable: TextView? = null
    private var txtGoldOfferLable: TextView? = null
    private var txtSilverOfferLable: TextView? = null
    private var txtDiamondOfferLable: TextView? = null


    /**
     * Cleared only in clearAllMemory, which removes callbacks only when both this handler and
     * runnable are non-null.
     */
    var handler: Handler? = null
    /**
     * Delay before a tier tap reopens the click gate. It is 1000 when the tap started a flow and 0
     * when it did not. A tap on the tier already selected reuses whatever value the previous tier
     * tap left.
     */
    private var delayInMillis = 0
    var runnable: Runnable? = null
    /**
     * purchaseInApp and purchaseSubs set this to true just before a flow starts. Failures, the
     * manage-subscription path and the success dialog clear it. successfullyPurchase shows the
     * dialog and records a payment only while it is true, so purchases that a query merely finds
     * do not trigger a celebration.
     */
    private var isCelebrationDialogShow = false
    /**
     * Child count of the payments node, kept current by the listener registered in onCreate.
     * addPaymentData puts it at the front of each new key, so it reads 0 until the first snapshot
     * arrives.
     */
    private var count_success: Long = 0
    /******* For FireBase *********************/
    private var databaseReference: DatabaseReference? = null
    /**
     * Banner container; loadBanner does nothing when the layout lacks it.
     */
    private var frameLayout: FrameLayout? = null

    /**
     * Set only when enableConsumeBtnIfRequired shows the consume button. The consume click sends
     * its token to the billing client, or shows a snackbar when it is null.
     */
    private var purchaseToConsume: Purchase? = null
    /**
     * Created in onCreate on the main thread, so the gate reset it posts runs on the UI thread.
     * clearAllMemory removes pending resets in onDestroy.
     */
    private var handlerLaunchPurchaseFlow: Handler? = null
    private var runnableLaunchPurchaseFlow: Runnable? = null


    //--------- shimmer Animation--------------
    private var shimmerEffect: ShimmerFrameLayout? = null
    private var btnBuyNow: LinearLayout? = null
    private var relativeWhiteSimmerBg: RelativeLayout? = null
    private var title: TextView? = null
    /**
     * Click gate for every purchase tile and button. onClick clears it and the runnable it posts
     * sets it back to true. While it is false, taps skip the launch and only post the runnable.
     */
    var isPurchaseFlowLaunch = true
    //--------End-----------------


    private var txtOneTimePurchaseHeaderText: TextView? = null
    private var txtOneTimePurchasePrice: TextView? = null
    //----------Const For Purchase ID-----------
    private var BASIC_PURCHASE_ID = ""
    /**
     * Product IDs come from string resources in onCreate. An empty tier ID hides that tier and is
     * left out of the SKU list. getSubsUnit_ID maps indices 1 to 5 onto these IDs in tier order
     * basic, standard, silver, gold, diamond.
     */
    private var SILVER_PURCHASE_ID = ""
    private var STANDARD_PURCHASE_ID = ""
    private var GOLD_PURCHASE_ID = ""
    private var DIAMOND_PURCHASE_ID = ""
    private var BASIC_PURCHASE_AMOUNT = ""
    private var STANDARD_PURCHASE_AMOUNT = ""
    private var SILVER_PURCHASE_AMOUNT = ""
    private var GOLD_PURCHASE_AMOUNT = ""
    private var DIAMOND_PURCHASE_AMOUNT = ""
    //in-app product IDs
    private var PURCHASE_ID_AD_FREE = ""
    /**
     * Indices for getSubsUnit_ID. They equal the BASIC_PLAN to DIAMOND_PLAN constants, so a plan
     * constant and its subscription index pick the same ID.
     */
    private val BASIC_PLAN_SUBS_INDEX = 1
    private val STANDARD_PLAN_SUBS_INDEX = 2
    private val SILVER_PLAN_SUBS_INDEX = 3
    private val GOLD_PLAN_SUBS_INDEX = 4
    private val DIAMOND_PLAN_SUBS_INDEX = 5
    private var PRICE_CURRENCY = ""
    /**
     * Format strings. setDefaultInAppPrice fills LIFE_TIME_OFFER_LABEL with
     * DEFAULT_LIFE_TIME_OFFER through String.format.
     */
    private var LIFE_TIME_OFFER_LABEL = ""
    private var SILVER_OFFER_LABEL = ""
    /**
     * Text shown for the one-time price when no stored one-time SkuDetails exist or they fail to
     * parse.
     */
    private var LIFE_TIME_PURCHASE_AMOUNT_WITH_CURRENCY = ""
    private var DEFAULT_LIFE_TIME_OFFER = ""
    /**
     * Resource value compared with PURCHASE_TYPE_INAPP, PURCHASE_TYPE_SUB and PURCHASE_TYPE_BOTH.
     * If it equals none of them, no purchase layout is built and both SKU lists sent to billing
     * are empty.
     */
    private var APPLICATION_PURCHASE_TYPE = ""
    //to check Current Purchase is InApp or Subs
    private var CURRANT_PURCHASE_TYPE = ""
    //inApp or Subs Type
    private var PURCHASE_TYPE_BOTH = ""
    /**
     * Type labels loaded from resources. CURRANT_PURCHASE_TYPE holds either the INAPP or the SUB
     * label. Until setCurrentPurchaseType or a click sets it, it stays empty, and then both
     * isCurrentPurchaseType checks return false.
     */
    private var PURCHASE_TYPE_INAPP = ""
    private var PURCHASE_TYPE_SUB = ""
    /**
     * Overwritten from resources in onCreate. The crash report builders read it with !!, so it
     * must still be set when a failure callback arrives.
     */
    private var appNAME: String? = "ETH Mining"
    private var btnConsume_ = ""
    private var btnContinue = ""
    private var btnManageSubscriptions = ""
    private var errNoUnableToConnect = ""
    private var btnResubscribe = ""
    private var purchase_restore_try_again = ""
    private var purchase_text_nothing_to_restore = ""
    private var purchase_text_restored_successfully = ""
    /**
     * Fallback for payment records and new mining data. onCreate replaces it with the signed-in
     * user's email when that email is non-empty.
     */
    private var emailId = "support@mining.example"


    //For Decimal Format
    private var decimalFormat: DecimalFormat? = null
    /**
     * Parsed from the intent's planItem extra, and null when the extra is absent. Its speed,
     * planType, contract, planName and priceInApp feed the success dialog, the payment record and
     * the saved mining data.
     */
    private var planItem: PlanItemPojo? = null
    /**
     * Created lazily by getGsonInstance and set to null in clearAllMemory. The next call to
     * getGsonInstance creates a new one.
     */
    private var gson: Gson? = null

    /**
     * Order matters here. The resource values must be read before setCurrentPurchaseType(true),
     * which uses DEFAULT_PURCHASE_SELECTION and APPLICATION_PURCHASE_TYPE. The views must be found
     * before any layout method runs, because those methods only touch views that are non-null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getGsonInstance()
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
        // toInt throws NumberFormatException when the resource text is not a plain integer, and
        // that ends onCreate at this point.
        DEFAULT_PURCHASE_SELECTION =
            getString(R.string.DEFAULT_PURCHASE_SELECTION).toInt()

        // This resource default drives the first layout. The plan type from the intent replaces it
        // further down, after the layout has already been built from this value.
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


        // Derives CURRANT_PURCHASE_TYPE from the application type and the default selection.
        // Example: with type BOTH, a default of 6 (ONE_TIME) gives the in-app type and a default
        // of 3 gives the subscription type.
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


        // Handler() without arguments binds to the looper of the current thread, which here is the
        // main thread.
        handler = Handler()
        handlerLaunchPurchaseFlow = Handler()
        // Reopens the click gate that onClick closes on every purchase tap.
        runnableLaunchPurchaseFlow = Runnable {
            isPurchaseFlowLaunch = true
        }
        // addPaymentData writes each payment record as a child of this node.
        databaseReference =
            FirebaseDatabase.getInstance().getReference("paymentsData_success_INAPP")


        // Every change to the node refreshes count_success with its current child count, and that
        // count numbers the payment keys.
        databaseReference!!.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                Log.i(TAG, "onDataChange: " + snapshot.childrenCount)
                count_success = snapshot.childrenCount
            }

            override fun onCancelled(error: DatabaseError) {
                Log.i(TAG, "onCancelled: $error")
            }
        })

        // Listeners are attached only when all twelve views were found. If any one is missing, no
        // button on the screen responds. The layParent wrappers and viewAllPurchase receive no
        // listener here.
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
            Log.i(TAG, "onViewCreated: isApplicationPurchaseTypeInApp")
            lunchInAppPurchaseUI()
        } else if (isApplicationPurchaseTypeSubs()) {
            Log.i(TAG, "onViewCreated: isApplicationPurchaseTypeSubs")
            lunchSubsPurchaseUI()
        } else if (isApplicationPurchaseTypeBoth()) {
            Log.i(TAG, "onViewCreated: isApplicationPurchaseTypeBoth ")
            lunchBothPurchaseUI()
        }

        // Runs after the layout so that a stored purchase can override it. A stored one-time
        // purchase hides the flows and shows success. A stored tier moves SUBSCRIPTION_TYPE to
        // that tier and refreshes the button.
        setDefaultSelectionIfPurchase()


        // Registered before any billing request, so callbacks from the queries below reach this
        // activity.
        PurchaseBillingClient_INP.getInstance()!!.setBillingUpdatesListener(this, this)


        // Gives the billing client the one-time and subscription ID lists before the inventory
        // query on the next line.
        prepareSkuList() //set PurchaseID to List


        // Price results come back through onSkuDetailsResponse. On success, that method stores the
        // prices and then queries purchases.
        PurchaseBillingClient_INP.getInstance()!!.queryInventory(true)



        val intent = intent

        if (intent != null) {
            // Gson returns null for a null string, so a missing extra leaves planItem null and
            // skips the block. Text that is not valid JSON throws JsonSyntaxException here, and
            // nothing catches it.
            val itemString = intent.getStringExtra("planItem")
            this.planItem = getGsonInstance()!!.fromJson(itemString, PlanItemPojo::class.java)
            if (planItem != null) {
                // Example: a speed of 2 and a contract of 30 display as "2x" and "30 Days".
                val speed = planItem!!.speed.toString() + "x"
                val contract = planItem!!.contract.toString() + " Days"

                // These views are dereferenced with !!, so the layout must contain them whenever a
                // plan is passed in.
                txtPrice!!.text = planItem!!.priceInApp
                title!!.text = planItem!!.planName
                txtInStock!!.text = planItem!!.availability
                txtSpeed!!.text = speed
                txtContract!!.text = contract
                txtWithdrawal!!.text = planItem!!.withdrawal.toString()

                // The plan's type overrides the resource default for this screen and for the shared
                // default selection.
                SUBSCRIPTION_TYPE = planItem!!.planType
                DEFAULT_PURCHASE_SELECTION = SUBSCRIPTION_TYPE
            }
        }


        // The email becomes the identity stored with payment records and with newly created mining
        // data.
        val firebaseUser = FirebaseAuth.getInstance().currentUser

        if (firebaseUser != null) {
            Log.i(TAG, "onCreate: currentUser : " + firebaseUser.email)
            Log.i(TAG, "onCreate: currentUser : " + firebaseUser.uid)
            if (firebaseUser.email != null && firebaseUser.email!!.isNotEmpty()) {
                emailId = firebaseUser.email.toString()

            }
        }


        //Load Ad
        if (!SessionManagerApp.getInstance()!!.isPurchasedAdFree
            && RemoteConManager.getInstance()!!.isAdsShow
        ) {
            // The banner loads only for users without the ad-free flag and when remote config
            // enables ads.
            loadBanner()
        }

        Log.i(TAG, "onCreate: CURRANT_PURCHASE_TYPE : " + CURRANT_PURCHASE_TYPE)
    }

    /**
     * Picks the ad network from remote config: an AdMob adaptive banner when isAdmob is true,
     * otherwise a native banner through FacebookAdsConfig. Nothing loads when the container is
     * missing or the context is no longer valid.
     */
    private fun loadBanner() {
        if (frameLayout != null) {
            if (AppUtils.isValidContext(this)) {
                if (RemoteConManager.getInstance()!!.isAdmob) {
                    AdMobsConManager.getInstance()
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
     * Creates the shared Gson lazily. After clearAllMemory sets it to null, the next call builds a
     * fresh instance.
     */
    private fun getGsonInstance(): Gson {
        if (gson == null) {
            gson = Gson()
        }
        return gson!!
    }

    /**
     * Builds the ID lists for the billing client from the application type. INAPP gives only the
     * ad-free ID, SUBS only the non-empty tier IDs, and BOTH gives both lists. Example: with the
     * standard and diamond IDs empty, the subscription list holds the basic, silver and gold IDs
     * in that order.
     */
    private fun prepareSkuList() {

        var inAppSkuList = ArrayList<String>()
        var subsSkuList = ArrayList<String>()
        if (this.isApplicationPurchaseTypeInApp()) {
            inAppSkuList.add(PURCHASE_ID_AD_FREE)
        } else if (this.isApplicationPurchaseTypeSubs()) {
            // getSubsUnit_ID returns a non-null String, so let always runs. The emptiness check is
            // what drops tiers with no configured ID.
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
     * One-time-only layout. It hides the subscription tiles and button, shows the one-time tile
     * and its button, clears the success view, sets the price, then resets and reselects the tile.
     * unSelectInAppUI hides the buy button again, so selectInAppUI must come after it for the
     * button to end up visible.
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

    /**
     * Subscription-only layout. It hides everything one-time, shows the tier container and button,
     * hides tiers without an ID, fills tier prices from the stored details, and sets the button
     * label for the selected tier.
     */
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
     * Shows both sections. The one-time tile is reset and then selected only for a default
     * selection of 4 or a current in-app type. setDefaultSelectedBtnPurchaseUI runs last, so its
     * choice of visible button wins over the earlier steps. With an empty current type, it leaves
     * both buttons as those steps left them.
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
     * Shows exactly one of the two buy buttons, following CURRANT_PURCHASE_TYPE. With any other
     * value, neither button is changed.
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
     * Compares with the literal 4, the same value as GOLD_PLAN, so a default selection of 4 also
     * highlights the one-time tile in the combined layout.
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
     * Reads the first non-empty SKU of the stored purchase, which is empty unless the ad-free flag
     * is set, and restores the screen for it. The ad-free product is checked before the tiers.
     * Example: a stored SKU equal to the silver ID sets SUBSCRIPTION_TYPE to 3 and refreshes the
     * button label. A SKU matching no configured ID changes nothing.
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
                hidePurchaseFlow()
                disableSubs()
                // The stored JSON is parsed again so that the consume button can carry this
                // purchase. A parse failure leaves it null, and the consume button is then hidden.
                var purchaseToConsumeLocal: Purchase? = null
                try {
                    val purchasedDetail = SessionManagerApp.getInstance()!!.getKeyPurchasedDetail()
                    purchaseToConsumeLocal = getGsonInstance().fromJson(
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
                SUBSCRIPTION_TYPE = BASIC_PLAN
                updateSubscriptionUI()
            } else if (getSubsUnit_ID(2)
                == purchase_Id
            ) {
                Log.i(TAG, "setDefaultSelectionIfPurchase: STANDARD_PLAN")
                CURRANT_PURCHASE_TYPE = PURCHASE_TYPE_SUB
                SUBSCRIPTION_TYPE = STANDARD_PLAN
                updateSubscriptionUI()
            } else if (getSubsUnit_ID(3) == purchase_Id) {
                Log.i(TAG, "setDefaultSelectionIfPurchase: SILVER_PLAN")
                CURRANT_PURCHASE_TYPE = PURCHASE_TYPE_SUB
                SUBSCRIPTION_TYPE = SILVER_PLAN
                updateSubscriptionUI()
            } else if (getSubsUnit_ID(4) == purchase_Id) {
                Log.i(TAG, "setDefaultSelectionIfPurchase: GOLD_PLAN")
                CURRANT_PURCHASE_TYPE = PURCHASE_TYPE_SUB
                SUBSCRIPTION_TYPE = GOLD_PLAN
                updateSubscriptionUI()
            } else if (getSubsUnit_ID(5)
                == purchase_Id
            ) {
                Log.i(TAG, "setDefaultSelectionIfPurchase: DIAMOND_PLAN")
                CURRANT_PURCHASE_TYPE = PURCHASE_TYPE_SUB
                SUBSCRIPTION_TYPE = DIAMOND_PLAN
                updateSubscriptionUI()
            }
        }
    }

    /**
     * Hides the purchase area and the shimmer background; showPurchaseFlow shows both again.
     */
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

    /**
     * Shows the consume button only when the force-consume constant is on, the app sells a
     * one-time product (INAPP or BOTH) and a purchase is given. That purchase is kept for the
     * consume click. Otherwise the button is hidden, and purchaseToConsume keeps its earlier
     * value.
     */
    private fun enableConsumeBtnIfRequired(purchase: Purchase?) {
        Log.e(TAG, "enableConsumeBtnIfRequired: ")
        if (ConstantApp.CONST_FORCE_PURCHASE_CONSUME
            && (isApplicationPurchaseTypeInApp() || isApplicationPurchaseTypeBoth())
        ) {
            if (purchase != null) {
                Log.i(TAG, "updateInAppPurchaseButton: PurchaseFound So , laybtnConsume SHOW")
                enableBtnConsume()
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

    /**
     * Showing the consume button also makes the shimmer background visible behind it.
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
     * Hides each tier whose purchase ID resource is empty. Tiers that have IDs are not made
     * visible here, so visibility set elsewhere stays as it is.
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
     * Hides the one-time container together with its success view, so neither remains in a
     * subscription-only layout.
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
     * Returns the first non-empty SKU of the stored purchase, or an empty string when the ad-free
     * flag is off, the JSON is missing or fails to parse, or the purchase has no token. Unlike
     * getAlreadyPurchasedId, it also requires a non-empty purchase token.
     */
    private fun getAlreadyPurchasedSku(): String {
        Log.i(TAG, "getAlreadyPurchasedSku: ")
        val skuPurchaseId = ""
        val isPurchasedAdFree = SessionManagerApp.getInstance()!!.isPurchasedAdFree
        if (isPurchasedAdFree) {
            Log.i(TAG, "getAlreadyPurchasedSku: isPurchasedAdFree= true")
            var purchase: Purchase? = null
            try {
                purchase = getGsonInstance().fromJson(
                    SessionManagerApp.getInstance()!!
                        .getKeyPurchasedDetail(), Purchase::class.java
                )
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
            } catch (t: Throwable) {
                t.printStackTrace()
            }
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

    /**
     * Gives the tile of the tier already bought the light border drawable. Other tiles are not
     * touched, and nothing happens when no SKU is stored or the context is no longer valid.
     */
    private fun setRadioBtnForSubs() {
        val context:Context = this
        val alreadyPurchasedSub:String? = getAlreadyPurchasedSku()
        if (AppUtils.isValidContext(context)) {
            if ((null != alreadyPurchasedSub) && !alreadyPurchasedSub.isEmpty()) {
                if (alreadyPurchasedSub == getSubsUnit_ID(1)) {
                    if (null != layBasic) {
                        layBasic!!.background = ContextCompat.getDrawable(context, R.drawable.border_rect_light_gre)
                    }
                } else if (alreadyPurchasedSub == getSubsUnit_ID(2)) {
                    if (null != layStandard) {
                        layStandard!!.background = ContextCompat.getDrawable(context, R.drawable.border_rect_light_gre)
                    }
                } else if (alreadyPurchasedSub == getSubsUnit_ID(3)) {
                    if (null != laySilver) {
                        laySilver!!.background = ContextCompat.getDrawable(context, R.drawable.border_rect_light_gre)
                    }
                } else if (alreadyPurchasedSub == getSubsUnit_ID(4)) {
                    if (null != layGold) {
                        layGold!!.background = ContextCompat.getDrawable(context, R.drawable.border_rect_light_gre)
                    }
                } else if (alreadyPurchasedSub == getSubsUnit_ID(5)) {
                    if (null != layDiamond) {
                        layDiamond!!.background = ContextCompat.getDrawable(context, R.drawable.border_rect_light_gre)
                    }
                }
            }
        }
    }

    /**
     * Reverses hidePurchaseFlow. Every layout builder calls it first, so a rebuild after a reset
     * makes the purchase area visible again.
     */
    private fun showPurchaseFlow() {
        Log.i(TAG, "showPurchaseFlow: ")
        if (null != viewAllPurchase) {
            viewAllPurchase!!.setVisibility(View.VISIBLE)
        }
        if (null != relativeWhiteSimmerBg) {
            relativeWhiteSimmerBg!!.setVisibility(View.VISIBLE)
        }
    }

    private fun disableSubs() {
        Log.i(TAG, "disableSubs: ")
        if (null != containerSubPurchase) {
            containerSubPurchase!!.setVisibility(View.GONE)
        }
    }

    private fun disableBtnSubs() {
        Log.i(TAG, "disableBtnSubs: ")
        if (null != laybtnSubsPurchase) {
            laybtnSubsPurchase!!.setVisibility(View.GONE)
        }
    }

    private fun enableInApp() {
        Log.i(TAG, "enableInApp: ")
        if (null != containerOneTimePurchase) {
            containerOneTimePurchase!!.setVisibility(View.VISIBLE)
        }
    }

    /**
     * Showing the in-app buy button also hides the consume button, so on this path the two are
     * never visible together.
     */
    private fun enableBtnInApp() {
        Log.i(TAG, "enableBtnInApp: ")
        if (null != laybtnInAppPurchase) {
            laybtnInAppPurchase!!.setVisibility(View.VISIBLE)
        }
        if (null != laybtnConsume) {
            laybtnConsume!!.setVisibility(View.GONE)
        }
    }

    private fun disableSuccessInAppPurchase() {
        Log.i(TAG, "disableSuccessInAppPurchase: ")
        if (null != laySuccessOneTimePurchased) {
            laySuccessOneTimePurchased!!.setVisibility(View.GONE)
        }
    }

    /**
     * Resets the one-time tile to its unselected background and hides its buy and consume buttons.
     * The header text is black in both the selected and unselected states.
     */
    private fun unSelectInAppUI() {
        Log.i(TAG,"unSelectInAppUI: ")
        disableBtnInApp()
        if (null != layOneTime) {
            if (AppUtils.isValidContext(this)) layOneTime!!.background = ContextCompat.getDrawable(this, R.drawable.purchase_bkgded)
        }
        if (null != txtOneTimePurchaseHeaderText) {
            txtOneTimePurchaseHeaderText!!.setTextColor(resources.getColor(R.color.black))
        }
    }

    /**
     * Shows the buy button first, then styles the label, tile and header as selected. The styling
     * happens only when all three views exist and the context is valid; the button is shown
     * regardless.
     */
    private fun selectInAppUI() {
        Log.i(TAG,"selectInAppUI: One time purchase UI updated")
        enableBtnInApp()
        if (AppUtils.isValidContext(this)) {
            if (null != txtOneTimeOfferLable && null != txtOneTimePurchaseHeaderText && null != layOneTime) {
                txtOneTimeOfferLable!!.visibility = View.VISIBLE
                txtOneTimeOfferLable!!.setBackgroundResource(R.drawable.bg_offer_lable_round)
                layOneTime!!.background = ContextCompat.getDrawable(
                    this,
                    R.drawable.border_radius_yell
                )
                txtOneTimePurchaseHeaderText!!.setTextColor(resources.getColor(R.color.black))
            }
        }
    }

    private fun disableBtnInApp() {
        Log.i(TAG,"disableBtnInApp: ")
        if (null != laybtnInAppPurchase) {
            laybtnInAppPurchase!!.setVisibility(View.GONE)
        }
        if (null != laybtnConsume) {
            laybtnConsume!!.setVisibility(View.GONE)
        }
    }

    /**
     * Refreshes purchases each time the screen comes back to the foreground, unless the billing
     * client reports that a process is still running, so that a second query does not start during
     * one in progress.
     */
    override fun onResume() {
        super.onResume()

        // Refresh purchases only when no billing process is currently running
        if (!PurchaseBillingClient_INP.getInstance()!!.isProcessRunning) {
            Log.i(TAG, " >>> onResume <<< :  isProcessRunning -> FALSE")
            PurchaseBillingClient_INP.getInstance()!!.queryPurchases()
        } else {
            Log.i(TAG, " >>> onResume <<< : isProcessRunning -> TRUE")
        }
    }

    /**
     * Every purchase tap passes through the isPurchaseFlowLaunch gate. The first tap closes it and
     * may start a flow, and every tap, ignored ones included, posts the reset runnable. The gate
     * therefore reopens 800 ms later for the buttons, or after delayInMillis for tiers. Repeated
     * taps queue several resets, and the earliest one reopens the gate.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnBack -> {
                Log.i(TAG,"onClick: btnClose")
                // Back and restore bypass the gate; back closes the screen only while the context
                // is still valid.
                if (AppUtils.isValidContext(this)) finish()
                return
            }
            R.id.btnSubsPurchase, R.id.btnBuyNow -> {
                Log.i(TAG,"onClick: btnSubsPurchase")

                if(isPurchaseFlowLaunch) {
                    isPurchaseFlowLaunch = false;
                    // Both buttons buy the tier already selected; SUBSCRIPTION_TYPE is not changed
                    // here.
                    CURRANT_PURCHASE_TYPE = PURCHASE_TYPE_SUB
                    launchSubsPurchaseFlow()
                }
                if(handlerLaunchPurchaseFlow !=null && runnableLaunchPurchaseFlow !=null) {
                    handlerLaunchPurchaseFlow?.postDelayed(runnableLaunchPurchaseFlow!!, 800)
                }
                return
            }
            R.id.btnInAppPurchase -> {
                Log.i(TAG,"onClick: btnInAppPurchase")

                if(isPurchaseFlowLaunch) {
                    isPurchaseFlowLaunch = false;
                    CURRANT_PURCHASE_TYPE = PURCHASE_TYPE_INAPP
                    launchInAppPurchaseFlow()
                }
                if(handlerLaunchPurchaseFlow !=null && runnableLaunchPurchaseFlow !=null) {
                    handlerLaunchPurchaseFlow?.postDelayed(runnableLaunchPurchaseFlow!!, 800)
                }
                return
            }
            R.id.layOneTime -> {
                Log.i(TAG,"onClick: layOneTime")

                if(isPurchaseFlowLaunch) {
                    isPurchaseFlowLaunch = false;

                    // When the current type is already in-app, a tap on the one-time tile only
                    // closes the gate and starts nothing; the in-app buy button still launches a
                    // purchase.
                    if (!isCurrentPurchaseTypeInApp()) {
                        CURRANT_PURCHASE_TYPE = PURCHASE_TYPE_INAPP
                        // Choosing the one-time product sets SUBSCRIPTION_TYPE to ONE_TIME.
                        // getSelectedSubsID then returns an empty ID and getSelectedSkuDetails
                        // returns null until a tier is chosen again.
                        SUBSCRIPTION_TYPE = ONE_TIME
                        unSelectSubscriptionUI()
                        unSelectInAppUI()
                        selectInAppUI()
                        launchInAppPurchaseFlow()
                    }
                }
                if(handlerLaunchPurchaseFlow !=null && runnableLaunchPurchaseFlow !=null) {
                    handlerLaunchPurchaseFlow?.postDelayed(runnableLaunchPurchaseFlow!!, 800)
                }
                return
            }
            R.id.laySilver -> {
                Log.i(TAG,"onClick: laySilver")
                if(isPurchaseFlowLaunch) {
                    isPurchaseFlowLaunch = false;
                    CURRANT_PURCHASE_TYPE = PURCHASE_TYPE_SUB
                    // A tap on the tier already selected changes nothing and reopens the gate
                    // after the last delay used. Otherwise the tier is selected, its button label
                    // refreshed, and a flow starts only when isOpenPurchaseFlow allows it. The
                    // gate then stays closed for 1000 ms, or reopens at once when no flow started.
                    if (SUBSCRIPTION_TYPE != SILVER_PLAN) {
                        SUBSCRIPTION_TYPE = SILVER_PLAN
                        unSelectInAppUI()
                        updateSubscriptionUI()
                        if(isOpenPurchaseFlow()) {
                            delayInMillis = 1000
                            launchSubsPurchaseFlow()
                        } else {
                            delayInMillis = 0
                        }
                    }
                }
                if(handlerLaunchPurchaseFlow !=null && runnableLaunchPurchaseFlow !=null) {
                    handlerLaunchPurchaseFlow?.postDelayed(runnableLaunchPurchaseFlow!!, delayInMillis.toLong())
                }
                return
            }
            // Same steps as the silver tile, for the standard tier.
            R.id.layStandard -> {
                Log.i(TAG,"onClick: layStandard")

                if (isPurchaseFlowLaunch) {
                    isPurchaseFlowLaunch = false;
                    CURRANT_PURCHASE_TYPE = PURCHASE_TYPE_SUB
                    if (SUBSCRIPTION_TYPE != STANDARD_PLAN) {
                        SUBSCRIPTION_TYPE = STANDARD_PLAN
                        unSelectInAppUI()
                        updateSubscriptionUI()
                        if(isOpenPurchaseFlow()) {
                            delayInMillis = 1000
                            launchSubsPurchaseFlow()
                        } else {
                            delayInMillis = 0
                        }
                    }
                }
                if(handlerLaunchPurchaseFlow !=null && runnableLaunchPurchaseFlow !=null) {
                    handlerLaunchPurchaseFlow?.postDelayed(runnableLaunchPurchaseFlow!!, delayInMillis.toLong())
                }
                return
            }
            // Same steps as the silver tile, for the basic tier.
            R.id.layBasic -> {
                Log.i(TAG,"onClick: layOneMonths : $isPurchaseFlowLaunch")

                if (isPurchaseFlowLaunch) {
                    isPurchaseFlowLaunch = false;
                    CURRANT_PURCHASE_TYPE = PURCHASE_TYPE_SUB
                    if (SUBSCRIPTION_TYPE != BASIC_PLAN) { // 1 mean basic
                        SUBSCRIPTION_TYPE = BASIC_PLAN
                        unSelectInAppUI()
                        updateSubscriptionUI()
                        if(isOpenPurchaseFlow()) {
                            delayInMillis = 1000
                            launchSubsPurchaseFlow()
                        } else {
                            delayInMillis = 0
                        }
                    }
                }
                if(handlerLaunchPurchaseFlow !=null && runnableLaunchPurchaseFlow !=null) {
                    handlerLaunchPurchaseFlow?.postDelayed(runnableLaunchPurchaseFlow!!, delayInMillis.toLong())
                }
                return
            }
            // Same steps as the silver tile, for the gold tier.
            R.id.layGold -> {
                Log.i(TAG,"onClick: layGold")
                if (isPurchaseFlowLaunch) {
                    isPurchaseFlowLaunch = false;
                    CURRANT_PURCHASE_TYPE = PURCHASE_TYPE_SUB
                    if (SUBSCRIPTION_TYPE != GOLD_PLAN) {
                        SUBSCRIPTION_TYPE = GOLD_PLAN // 4 mean gold
                        unSelectInAppUI()
                        updateSubscriptionUI()

                        if(isOpenPurchaseFlow()) {
                            delayInMillis = 1000
                            launchSubsPurchaseFlow()
                        } else {
                            delayInMillis = 0
                        }
                    }
                }
                if(handlerLaunchPurchaseFlow !=null && runnableLaunchPurchaseFlow !=null) {
                    handlerLaunchPurchaseFlow?.postDelayed(runnableLaunchPurchaseFlow!!, delayInMillis.toLong())
                }
                return
            }
            // Same steps as the silver tile, for the diamond tier.
            R.id.layDiamond -> {
                Log.i(TAG,"onClick: layDiamond")
                if (isPurchaseFlowLaunch) {
                    isPurchaseFlowLaunch = false;
                    CURRANT_PURCHASE_TYPE = PURCHASE_TYPE_SUB
                    if (SUBSCRIPTION_TYPE != DIAMOND_PLAN) {
                        SUBSCRIPTION_TYPE = DIAMOND_PLAN // 5 mean diamond
                        unSelectInAppUI()
                        updateSubscriptionUI()
                        if(isOpenPurchaseFlow()) {
                            delayInMillis = 1000
                            launchSubsPurchaseFlow()
                        } else {
                            delayInMillis = 0
                        }
                    }
                }

                if(handlerLaunchPurchaseFlow !=null && runnableLaunchPurchaseFlow !=null) {
                    handlerLaunchPurchaseFlow?.postDelayed(runnableLaunchPurchaseFlow!!, delayInMillis.toLong())
                }

                return
            }
            // Acts only when the force-consume constant is on and the current type is in-app. With
            // a kept purchase, its token goes to consumeAsync, and the result arrives in
            // onConsumeFinished or onConsumeFailed. Without one, a snackbar explains instead.
            R.id.laybtnConsume -> {
                Log.i(TAG,"onClick: laybtnConsume")
                if (ConstantApp.CONST_FORCE_PURCHASE_CONSUME) {
                    Log.i(TAG, "onClick > laybtnConsume > ETH_Constants.CONST_FORCE_PURCHASE_CONSUME=TRUE")
                    if (!isCurrentPurchaseTypeInApp()) {
                        return
                    }
                    if (null != purchaseToConsume) {
                        val purchaseToken = purchaseToConsume!!.purchaseToken
                        PurchaseBillingClient_INP.getInstance()!!.consumeAsync(true, purchaseToken)
                    } else {
                        showSnackBar(getString(R.string.purchase_consume))
                    }
                }
                return
            }
            // The restore link has no gate, so each tap starts another purchase query.
            R.id.txtViewRestorePurchase -> {
                Log.i(TAG,"onClick: txtViewRestorePurchase")
                launchBtnRestorePurchaseFlow()
            }
            else -> {}
        }
    }

    /**
     * Decides whether a tier tap opens a purchase flow. Without the ad-free flag it returns true.
     * With the flag, it returns true only when the stored purchase parses and its first non-empty
     * SKU is empty or differs from the selected tier. Example: the stored SKU is the basic ID and
     * gold is selected, so it returns true. If basic is selected, it returns false.
     */
    private fun isOpenPurchaseFlow(): Boolean {
        var getPurchase_Id = ""
        var subsPurchaseDetail: Purchase? = null
        val purchasedSKUID = getSelectedSubsID()
        var isAdsFLow = true

        if (SessionManagerApp.getInstance()!!.isPurchasedAdFree) {
            Log.i(TAG, "updateSubsPurchaseButton: isPurchasedAdFree=TRUE")

            if (SessionManagerApp.getInstance()!!.getKeyPurchasedDetail() != null &&
                SessionManagerApp.getInstance()!!.getKeyPurchasedDetail()!!.isNotEmpty()
            ) {
                try {
                    subsPurchaseDetail = getGsonInstance()!!.fromJson(
                        SessionManagerApp.getInstance()!!.getKeyPurchasedDetail(),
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
                        for (sku in subsPurchaseDetail.skus) {
                            if (sku != null && sku.isNotEmpty()) {
                                getPurchase_Id = sku
                                break
                            }
                        }
                    }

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
            // Reached with the flag set when the stored SKU matches the selection, or when the
            // stored purchase is missing or failed to parse, so no flow opens in those cases.
            isAdsFLow = false
        } else {
            Log.i(TAG, "updateSubsPurchaseButton:btnContinue due to  isPurchasedAdFree=FALSE")
        }
        return isAdsFLow
    }

    /**
     * Marks the query as a restore. The result callbacks then show a restored, nothing-to-restore
     * or try-again snackbar, and each of them clears the mark again.
     */
    private fun launchBtnRestorePurchaseFlow() {
        Log.i(TAG, "launchBtnRestorePurchaseFlow: ")
        PurchaseBillingClient_INP.getInstance()!!.isFromBtnRestore=true
        PurchaseBillingClient_INP.getInstance()!!.queryPurchases(true)
    }

    /**
     * Does nothing unless the current type is in-app; the click branches set that type just before
     * calling.
     */
    private fun launchInAppPurchaseFlow() {
        Log.i(TAG, "lunchInAppPurchaseFlow: ")
        if (isCurrentPurchaseTypeInApp()) {
            purchaseInApp()
        }
    }

    /**
     * If the first non-empty SKU of the stored purchase equals the selected tier, this opens the
     * store's subscription management page for that SKU and this package instead of buying.
     * Otherwise it buys the selected tier, but only while the current type is subscription. A
     * missing stored purchase goes straight to buying.
     */
    private fun launchSubsPurchaseFlow() {
        Log.e(TAG, "lunchSubsPurchaseFlow:")
        val mContext = this

        if (!AppUtils.isValidContext(mContext)) {
            return
        }
        var subsPurchaseDetail: Purchase? = null
        var getPurchase_Id = ""

        // Gson returns null for a null or empty stored string, which leads to the plain purchase
        // branch below.
        try {
            subsPurchaseDetail = getGsonInstance()!!.fromJson(
                SessionManagerApp.getInstance()!!.getKeyPurchasedDetail(),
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
                    // The celebration flag is cleared first, so a purchase update that arrives
                    // after this page opens does not show the success dialog.
                    isCelebrationDialogShow=false;
                    Log.i(
                        TAG,
                        "lunchSubsPurchaseFlow: *********************** Manage Subscription"
                    )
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
     * Parses the stored SkuDetails JSON of the selected tier. ONE_TIME, 0 or any other selection
     * gives null. So does an empty store, or a parse error, which is caught inside the branch and
     * then falls through to the final return. purchaseSubs passes the value on as it is, null
     * included.
     */
    private fun getSelectedSkuDetails(): SkuDetails? {
        Log.i(TAG, "getSelectedSkuDetails: ")
        when (SUBSCRIPTION_TYPE) {

            BASIC_PLAN -> {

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

            STANDARD_PLAN -> {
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

            SILVER_PLAN -> {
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

            GOLD_PLAN -> {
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

            DIAMOND_PLAN -> {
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

    /**
     * Refreshing the tier UI here only means recomputing the subscription button label and the
     * purchased-tile border.
     */
    private fun updateSubscriptionUI() {
        updateSubsPurchaseButton();
    }

    /**
     * Needs the standard, silver and basic labels; if any of them is missing, nothing changes. The
     * silver and standard labels stay visible with the unselected background. The basic label
     * becomes invisible but keeps its space in the layout.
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
     * Only a failed purchase query started by the restore link gets extra feedback: the restore
     * mark is cleared and the try-again snackbar is shown. Inventory retries and other sources are
     * only logged.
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

    /**
     * Nothing to do on setup; onCreate has already requested the inventory, and its results arrive
     * in onSkuDetailsResponse.
     */
    override fun onBillingClientSetupFinished() {
        Log.i(TAG, "onBillingClientSetupFinished()")
    }

    /**
     * Clears the celebration flag and shows the connection error. Then it runs the source-specific
     * handling, so a failed restore shows the try-again message right after the connection error.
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

    /**
     * Handles a failed purchase query or purchase flow. callBackFrom 0 labels the report as
     * connection or flow launch, 1 as a purchase query, and any other value leaves the labels
     * empty. The report is built for every code but goes to Crashlytics only for timeouts,
     * developer errors, generic errors, billing unavailable and unknown codes.
     */
    override fun onQueryPurchasesFailed(
        responseCode: Int,
        message: String?,
        callBackFrom: Int
    ) {
        isCelebrationDialogShow=false;
        var TAG_NAME: String = ""
        var TAG_FUNCTION: String = ""
        var MSG_FOR_EXCEPTION: String = ""

        // A failed restore always shows the try-again message, whatever the response code below.
        if (PurchaseBillingClient_INP.getInstance()!!.isFromBtnRestore){
            Log.i(TAG, " >>> onQueryPurchasesFailed <<< : isFromBtnRestore : -> TRUE")
            PurchaseBillingClient_INP.getInstance()!!.isFromBtnRestore = false
            showSnackBar(purchase_restore_try_again)
        }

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

        // The message is asserted non-null here, so callers must pass one. A null message throws
        // before any response code is handled.
        var exception_msg =
            AppUtils.throwFatalWithParams(
                "InAppBilling",
                TAG_NAME,
                TAG_FUNCTION,
                MSG_FOR_EXCEPTION,
                responseCode,
                appNAME!!,
                message!!
            )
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
                // These codes show the billing message as it is; a user cancel is only logged.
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
                // With billing unavailable, the stored purchase is checked locally against the
                // 7-day window instead of trusting the stored flag.
                setPurchaseStateAfterBillingError()
            }

            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Log.i(TAG, " >>> onQueryPurchasesFailed <<< : message : -> $message")
                // ITEM_ALREADY_OWNED carries no purchase object, so the screen is switched to the
                // owned state from the current type alone.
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

    /**
     * Results are ignored once the context is no longer valid. Otherwise they are processed on the
     * UI thread, because updatePurchaseStatus changes views.
     */
    override fun onQueryPurchasesResponse(purchaseList: List<Purchase>) {

        if (!AppUtils.isValidContext(this)) {
            return
        }

        runOnUiThread {
            updatePurchaseStatus(purchaseList)
        }
    }

    /**
     * Clears the celebration flag, so a later purchase update found by a query does not celebrate
     * this failed attempt.
     */
    override fun onPurchaseFlowLaunchingFailed(message: String) {
        Log.i(TAG, " >>> onPurchaseFlowLaunchingFailed <<< : msg : -> $message")
        isCelebrationDialogShow=false;
        showSnackBar(message)
    }

    /**
     * After a successful consume the product can be bought again. The stored purchase and flag are
     * cleared, and the layout is rebuilt with the default selection.
     */
    override fun onConsumeFinished(token: String, result: Int) {
        Log.i(TAG, "onConsumeFinished()$result")

        showSnackBar(getString(R.string.purchase_success))

        if (AppUtils.isValidContext(this)) {
            runOnUiThread { userHasNotPurchase(true); }

        }
    }

    /**
     * Stored state is left unchanged, so the purchase stays kept and the consume button remains
     * for another try.
     */
    override fun onConsumeFailed(message: String) {
        Log.i(TAG, " >>> onConsumeFailed <<< : message : -> $message")
        showSnackBar(message)
    }

    /*
     * Stores the price details of every plan returned by billing. If the price of the plan the
     * user bought has risen, the price-changed dialog is shown; otherwise purchases are queried.
     */
    override fun onSkuDetailsResponse(skuDetailsList: List<SkuDetails>) {
        Log.i(
            TAG,
            " >>> onSkuDetailsResponse <<< :  -> skuDetailsList : " + skuDetailsList.size
        )


        // priceChangedSkuDetails collects a tier whose price rose. getPurchasedItemId is filled
        // below with the bought tier's SKU.
        var priceChangedSkuDetails: SkuDetails? = null
        var getPurchasedItemId = ""
        var purchase: Purchase? = null
        try {
            purchase =
                getGsonInstance()!!.fromJson(SessionManagerApp.getInstance()!!.getKeyPurchasedDetail(), Purchase::class.java)
        } catch (ex: JsonSyntaxException) {
            ex.printStackTrace()
        } catch (th: Throwable) {
            th.printStackTrace()
        }


        // Takes the first non-empty SKU of a stored purchase that is not auto-renewing.
        loop@ for (once in 0..0) {
            // The surrounding loop runs exactly once and acts as a block that can be left early:
            // continue@loop and break@loop both end it, since there is no second pass. Example: a
            // stored non-renewing purchase with SKUs "" and the basic ID skips the empty one and
            // leaves getPurchasedItemId as the basic ID. An auto-renewing purchase leaves it
            // empty.
            if (purchase != null) {
                Log.i(TAG, " >>> onSkuDetailsResponse <<< : purchase != null -> ")
                if (purchase.skus == null || purchase.skus.size <= 0 || purchase.isAutoRenewing) {
                    continue@loop
                }
                val skuIterator = purchase.skus.iterator()
                while (true) {
                    if (!skuIterator.hasNext()) {
                        break@loop
                    }
                    val sku = skuIterator.next()
                    if (sku != null && sku.isNotEmpty()) {
                        Log.i(
                            TAG,
                            " >>> onSkuDetailsResponse <<< : SKU id matched -> "
                        )
                        getPurchasedItemId = sku
                        continue@loop
                    }
                }
            } else {
                Log.i(
                    TAG,
                    " >>> onSkuDetailsResponse <<< : Purchase getting NULL -> "
                )
                continue@loop
            }
        }


        // An empty list skips storing, the price check and the follow-up purchase query, and only
        // logs.
        if (skuDetailsList.isNotEmpty()) {
            for (skuDetails in skuDetailsList) {
                // Null entries are skipped without affecting the others.
                if (skuDetails != null) {
                    val sku = skuDetails.sku
                    val price = skuDetails.price
                    val priceCurrencyCode = skuDetails.priceCurrencyCode
                    val priceAmountMicros = skuDetails.priceAmountMicros
                    val originalPrice_ = skuDetails.originalPrice

                    // loop3 and loop2 also run once each. break@loop3 leaves the current entry
                    // without storing it, which keeps a raised price out of the store until the
                    // user accepts it.
                    loop3@ for (once in 0..0) {
                        // One-time product details are always stored, with no price comparison.
                        if (PURCHASE_ID_AD_FREE == sku) {
                            Log.e(TAG, "Currant Price : " + price)
                            Log.e(TAG, "Currant Currency : " + priceCurrencyCode)
                            SessionManagerApp.getInstance()!!
                                .setRemoveAdsPurchaseDetails(getGsonInstance()!!.toJson(skuDetails, SkuDetails::class.java))
                        } else {

                            loop2@ for (block in 0..0) {
                                if (getSubsUnit_ID(1) == sku) {
                                    // Integer division of micros: 1990000 / 1000000 gives 1, so
                                    // the logged per-month value loses its fraction. The value is
                                    // only logged.
                                    val perMonth = priceAmountMicros / 1000000
                                    val result = perMonth.toFloat()

                                    Log.e(TAG, "BASIC_PLAN Currant Price : " + price)
                                    Log.e(
                                        TAG,
                                        "BASIC_PLAN Currant price_amount_micros : " + priceAmountMicros
                                    )
                                    Log.e(
                                        TAG,
                                        "BASIC_PLAN Currant price_per_month : $result"
                                    )
                                    Log.e(TAG, "BASIC_PLAN Currant Currency : " + priceCurrencyCode)
                                    Log.e(
                                        TAG,
                                        "BASIC_PLAN Currant original_price : " + originalPrice_
                                    )

                                    // A tier that is not the stored non-renewing purchase just
                                    // gets its latest details stored. For the bought tier, the
                                    // stored details are compared first. Example: stored 990000
                                    // micros and a new 1490000 count as a rise, so the entry is
                                    // skipped and the price-change dialog follows. An equal or
                                    // lower price is stored.
                                    if (getPurchasedItemId.isEmpty() || getSubsUnit_ID(1) != getPurchasedItemId) {
                                        try {
                                            Log.i(TAG, " >>> onSkuDetailsResponse <<< : setActiveBasicPriceSkuDetails  -> ")
                                            SessionManagerApp.getInstance()!!
                                                .setBasicPriceDetails(getGsonInstance()!!.toJson(skuDetails, SkuDetails::class.java))
                                        } catch (th2: Throwable) {
                                            throwQuerySkuDetailsNonFatal(1, th2)
                                        }
                                    } else {
                                        try {
                                            val storedDetails: SkuDetails? = getGsonInstance()!!.fromJson(SessionManagerApp.getInstance()!!
                                                    .getBasicPriceDetails(), SkuDetails::class.java)

                                            // An empty store parses to null, so the first response
                                            // for a tier always stores its details, and only a
                                            // strictly higher price counts as a change.
                                            if (storedDetails != null && storedDetails.priceAmountMicros < priceAmountMicros) {
                                                priceChangedSkuDetails = skuDetails
                                                Log.i(
                                                    TAG,
                                                    "querySubs :onSkuDetailsResponse: user has purchased 1 monthly subscription and price changed"
                                                )
                                                break@loop3
                                            }
                                            Log.i(TAG, " >>> onSkuDetailsResponse <<< : setActiveBasicPriceSkuDetails  -> ")
                                            SessionManagerApp.getInstance()!!
                                                .setBasicPriceDetails(getGsonInstance()!!.toJson(skuDetails, SkuDetails::class.java))
                                        } catch (e: Throwable) {
                                            throwQuerySkuDetailsNonFatal(1, e)
                                        }
                                    }
                                } else {
                                    if (getSubsUnit_ID(2) == sku) {
                                        Log.e(
                                            TAG,
                                            "STANDARD_PLAN Currant Price : " + price
                                        )
                                        Log.e(
                                            TAG,
                                            "STANDARD_PLAN Currant price_amount_micros : " + priceAmountMicros
                                        )
                                        Log.e(
                                            TAG,
                                            "STANDARD_PLAN Currant Currency : " + priceCurrencyCode
                                        )
                                        // Same rule as for the basic tier, applied to the standard
                                        // tier and its stored details.
                                        if (getPurchasedItemId.isEmpty() || getSubsUnit_ID(2) != getPurchasedItemId) {
                                            try {
                                                Log.i(TAG, " >>> onSkuDetailsResponse <<< : setActiveStandardPriceSkuDetails -> ")
                                                SessionManagerApp.getInstance()!!
                                                    .setStandardPriceDetails(getGsonInstance()!!.toJson(skuDetails, SkuDetails::class.java))
                                            } catch (th4: Throwable) {
                                                throwQuerySkuDetailsNonFatal(2, th4)
                                            }
                                        } else {
                                            try {
                                                val storedDetails: SkuDetails? = getGsonInstance()!!.fromJson(
                                                    SessionManagerApp.getInstance()!!.getStandardPriceDetails(),
                                                    SkuDetails::class.java
                                                )
                                                if (storedDetails != null && storedDetails.priceAmountMicros < priceAmountMicros) {
                                                    priceChangedSkuDetails = skuDetails
                                                    Log.i(
                                                        TAG,
                                                        "querySubs :onSkuDetailsResponse: user has purchased 6 monthly subscription and price changed"
                                                    )
                                                    break@loop3
                                                }
                                                Log.i(TAG, " >>> onSkuDetailsResponse <<< : setActiveStandardPriceSkuDetails -> ")
                                                SessionManagerApp.getInstance()!!
                                                    .setStandardPriceDetails(getGsonInstance()!!.toJson(skuDetails, SkuDetails::class.java))
                                            } catch (e2: Throwable) {
                                                throwQuerySkuDetailsNonFatal(2, e2)
                                            }
                                        }
                                    } else {
                                        if (getSubsUnit_ID(3) == sku) {
                                            Log.e(
                                                TAG,
                                                "SILVER_PLAN Currant Price : " + price
                                            )
                                            Log.e(
                                                TAG,
                                                "SILVER_PLAN Currant price_amount_micros : " + priceAmountMicros
                                            )
                                            Log.e(
                                                TAG,
                                                "SILVER_PLAN Currant Currency : " + priceCurrencyCode
                                            )
                                            // Same rule as for the basic tier, applied to the
                                            // silver tier and its stored details.
                                            if (getPurchasedItemId.isEmpty() || getSubsUnit_ID(3) != getPurchasedItemId) {
                                                try {
                                                    Log.i(TAG, " >>> onSkuDetailsResponse <<< : setActiveSilverPriceSkuDetails -> ")
                                                    SessionManagerApp.getInstance()!!
                                                        .setSilverPriceDetails(getGsonInstance()!!.toJson(skuDetails, SkuDetails::class.java))
                                                } catch (th4: Throwable) {
                                                    throwQuerySkuDetailsNonFatal(3, th4)
                                                }
                                            } else {
                                                try {
                                                    val storedDetails: SkuDetails? = getGsonInstance()!!.fromJson(
                                                        SessionManagerApp.getInstance()!!.getSilverPriceDetails(),
                                                        SkuDetails::class.java
                                                    )
                                                    if (storedDetails != null && storedDetails.priceAmountMicros < priceAmountMicros) {
                                                        priceChangedSkuDetails = skuDetails
                                                        Log.i(
                                                            TAG,
                                                            "querySubs: onSkuDetailsResponse: user has purchased yearly subscription and price changed"
                                                        )
                                                        break@loop3
                                                    }
                                                    Log.i(TAG, " >>> onSkuDetailsResponse <<< : setActiveSilverPriceSkuDetails -> ")
                                                    SessionManagerApp.getInstance()!!
                                                        .setSilverPriceDetails(getGsonInstance()!!.toJson(skuDetails, SkuDetails::class.java))
                                                } catch (e3: Throwable) {
                                                    throwQuerySkuDetailsNonFatal(3, e3)
                                                }
                                            }
                                        } else {
                                            if (getSubsUnit_ID(4) == sku) {
                                                Log.e(
                                                    TAG,
                                                    "GOLD_PLAN Currant Price : " + price
                                                )
                                                Log.e(
                                                    TAG,
                                                    "GOLD_PLAN Currant price_amount_micros : " + priceAmountMicros
                                                )
                                                Log.e(
                                                    TAG,
                                                    "GOLD_PLAN Currant Currency : " + priceCurrencyCode
                                                )
                                                // Same rule as for the basic tier, applied to the
                                                // gold tier and its stored details.
                                                if (getPurchasedItemId.isEmpty() || getSubsUnit_ID(4) != getPurchasedItemId) {
                                                    try {
                                                        Log.i(TAG, " >>> onSkuDetailsResponse <<< : setActiveTwelveMonthlyPriceSkuDetails -> ")
                                                        SessionManagerApp.getInstance()!!
                                                            .setGoldPriceDetails(getGsonInstance()!!.toJson(skuDetails, SkuDetails::class.java))
                                                    } catch (th4: Throwable) {
                                                        throwQuerySkuDetailsNonFatal(3, th4)
                                                    }
                                                } else {
                                                    try {
                                                        val storedDetails: SkuDetails? = getGsonInstance()!!.fromJson(
                                                            SessionManagerApp.getInstance()!!.getGoldPriceDetails(),
                                                            SkuDetails::class.java
                                                        )
                                                        if (storedDetails != null && storedDetails.priceAmountMicros < priceAmountMicros) {
                                                            priceChangedSkuDetails = skuDetails
                                                            Log.i(
                                                                TAG,
                                                                "querySubs: onSkuDetailsResponse: user has purchased yearly subscription and price changed"
                                                            )
                                                            break@loop3
                                                        }
                                                        Log.i(TAG, " >>> onSkuDetailsResponse <<< : setActiveTwelveMonthlyPriceSkuDetails -> ")
                                                        SessionManagerApp.getInstance()!!
                                                            .setGoldPriceDetails(getGsonInstance()!!.toJson(skuDetails, SkuDetails::class.java))
                                                    } catch (e4: Throwable) {
                                                        throwQuerySkuDetailsNonFatal(3, e4)
                                                    }
                                                }
                                            } else {
                                                if (getSubsUnit_ID(5) == sku) {
                                                    Log.e(
                                                        TAG,
                                                        "SILVER_PLAN Currant Price : " + price
                                                    )
                                                    Log.e(
                                                        TAG,
                                                        "SILVER_PLAN Currant price_amount_micros : " + priceAmountMicros
                                                    )
                                                    Log.e(
                                                        TAG,
                                                        "SILVER_PLAN Currant Currency : " + priceCurrencyCode
                                                    )
                                                    // Same rule as for the basic tier, applied to the
                                                    // diamond tier and its stored details.
                                                    if (getPurchasedItemId.isEmpty() || getSubsUnit_ID(5) != getPurchasedItemId
                                                    ) {
                                                        try {
                                                            Log.i(TAG, " >>> onSkuDetailsResponse <<< : setActiveDiamondPriceSkuDetails -> ")
                                                            SessionManagerApp.getInstance()!!
                                                                .setDiamondPriceDetails(getGsonInstance()!!.toJson(skuDetails, SkuDetails::class.java))
                                                        } catch (th5: Throwable) {
                                                            throwQuerySkuDetailsNonFatal(3, th5)
                                                        }
                                                    } else {
                                                        try {
                                                            val storedDetails: SkuDetails? = getGsonInstance()!!.fromJson(
                                                                SessionManagerApp.getInstance()!!.getDiamondPriceDetails(),
                                                                SkuDetails::class.java
                                                            )
                                                            if (storedDetails != null && storedDetails.priceAmountMicros < priceAmountMicros) {
                                                                priceChangedSkuDetails = skuDetails
                                                                Log.i(
                                                                    TAG,
                                                                    "querySubs: onSkuDetailsResponse: user has purchased yearly subscription and price changed"
                                                                )
                                                                break@loop3
                                                            }
                                                            Log.i(TAG, " >>> onSkuDetailsResponse <<< : setActiveDiamondPriceSkuDetails -> ")
                                                            SessionManagerApp.getInstance()!!
                                                                .setDiamondPriceDetails(getGsonInstance()!!.toJson(skuDetails, SkuDetails::class.java))
                                                        } catch (e5: Throwable) {
                                                            throwQuerySkuDetailsNonFatal(3, e5)
                                                        }

                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Runs after every entry has been handled. If several entries set priceChangedSkuDetails,
            // the last one wins.
            if (priceChangedSkuDetails != null) {
                // While the price-change dialog is pending, the purchase query is not issued from
                // here. onPriceChangeConfirmationResult stores the new price once the user accepts
                // it.
                PurchaseBillingClient_INP.getInstance()!!.showPriceChangedDialog(priceChangedSkuDetails)
            } else {
                PurchaseBillingClient_INP.getInstance()!!.queryPurchases(true)
            }
            if (AppUtils.isValidContext(this)) {
                // Both price sections are redrawn from the newly updated store on the UI thread,
                // whichever layout is currently shown.
                runOnUiThread { refreshPricesOnUi(this) }
            }
            return
        }
        Log.e(TAG, "skuDetailsList is null")
    }

    /*.................... Billing Methods Start ...............*/
    override fun onSkuDetailsFailed(billingResult: BillingResult?, message: String) {
        // Only SERVICE_UNAVAILABLE is shown to the user. Other codes and a null result are logged,
        // and the screen keeps its stored or default prices.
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

    /**
     * Once the user accepts, the new details replace the stored ones for the matching tier, so the
     * next onSkuDetailsResponse sees an equal price and does not ask again. Cancels and other
     * codes leave the older stored price, so the next SKU response offers the dialog again.
     */
    override fun onPriceChangeConfirmationResult(billingResult: BillingResult, skuDetails: SkuDetails) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            Log.i(TAG, "onPriceChangeConfirmationResult: new Price Accepted.")
            if (skuDetails.sku != null && skuDetails.sku.isNotEmpty()) {
                val skuId = skuDetails.sku
                when {
                    getSubsUnit_ID(BASIC_PLAN_SUBS_INDEX) == skuId -> {
                        SessionManagerApp.getInstance()!!.setBasicPriceDetails(getGsonInstance()!!.toJson(skuDetails, SkuDetails::class.java))
                    }
                    getSubsUnit_ID(STANDARD_PLAN_SUBS_INDEX) == skuId -> {
                        SessionManagerApp.getInstance()!!.setStandardPriceDetails(getGsonInstance()!!.toJson(skuDetails, SkuDetails::class.java))
                    }
                    getSubsUnit_ID(SILVER_PLAN_SUBS_INDEX) == skuId -> {
                        SessionManagerApp.getInstance()!!.setSilverPriceDetails(getGsonInstance()!!.toJson(skuDetails, SkuDetails::class.java))
                    }
                    getSubsUnit_ID(GOLD_PLAN_SUBS_INDEX) == skuId -> {
                        SessionManagerApp.getInstance()!!.setGoldPriceDetails(getGsonInstance()!!.toJson(skuDetails, SkuDetails::class.java))
                    }
                    getSubsUnit_ID(DIAMOND_PLAN_SUBS_INDEX) == skuId -> {
                        SessionManagerApp.getInstance()!!.setDiamondPriceDetails(getGsonInstance()!!.toJson(skuDetails, SkuDetails::class.java))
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

    /**
     * Builds a non-fatal Crashlytics report with the error message and the stored JSON of the tier
     * chosen by skuType, 1 to 5 in tier order. Other values add only the bare prefix. The stored
     * JSON is attached because a parse of that JSON is one of the calls inside the guarded blocks.
     */
    private fun throwQuerySkuDetailsNonFatal(skuType: Int, throwable: Throwable) {
        var throwMessage = "Query Inventory getting a crash while parsing Json from session."
        throwMessage += "\n --Crash Report: " + throwable.message
        val priceDetails = when (skuType) {
            1 -> {
                "Price Details of BASIC_PLAN : " + SessionManagerApp.getInstance()!!.getBasicPriceDetails()
            }
            2 -> {
                "Price Details of STANDARD_PLAN : " + SessionManagerApp.getInstance()!!.getStandardPriceDetails()
            }
            3 -> {
                "Price Details of SILVER_PLAN : " + SessionManagerApp.getInstance()!!.getSilverPriceDetails()
            }
            4 -> {
                "Price Details of GOLD_PLAN : " + SessionManagerApp.getInstance()!!.getGoldPriceDetails()
            }
            5 -> {
                "Price Details of DIAMOND_PLAN : " + SessionManagerApp.getInstance()!!.getDiamondPriceDetails()
            }
            else -> {
                "Price Details of"
            }
        }
        val crashReport = AppUtils.throwFatalWithParams("InAppBilling", "Query Inventory", "onSkuDetailsResponse()", throwMessage, -1, appNAME!!, priceDetails)
        if (FirebaseCrashlytics.getInstance() != null)
            FirebaseCrashlytics.getInstance().recordException(Exception(crashReport))
    }

    /**
     * Same report as throwQuerySkuDetailsNonFatal, but built with the shorter builder overload and
     * a function name given by the caller.
     */
    private fun throwSkuDetailsNonFatal(skuType: Int, throwable: Throwable, function: String) {
        var throwMessage = "Crash while parsing Json from session."
        throwMessage += "\n --Crash Report: " + throwable.message
        val priceDetails = when (skuType) {
            1 -> {
                "Price Details of BASIC_PLAN : " + SessionManagerApp.getInstance()!!.getBasicPriceDetails()
            }
            2 -> {
                "Price Details of STANDARD_PLAN : " + SessionManagerApp.getInstance()!!.getStandardPriceDetails()
            }
            3 -> {
                "Price Details of SILVER_PLAN : " + SessionManagerApp.getInstance()!!.getSilverPriceDetails()
            }
            4 -> {
                "Price Details of GOLD_PLAN : " + SessionManagerApp.getInstance()!!.getGoldPriceDetails()
            }
            5 -> {
                "Price Details of DIAMOND_PLAN : " + SessionManagerApp.getInstance()!!.getDiamondPriceDetails()
            }
            else -> {
                "Price Details of"
            }
        }
        val crashReport = AppUtils.throwFatalWithParams("InAppBilling", function, throwMessage, -1, appNAME!!, priceDetails)
        if (FirebaseCrashlytics.getInstance() != null)
            FirebaseCrashlytics.getInstance().recordException(Exception(crashReport))
    }

    /**
     * Turns a purchase query result into UI and stored state. Each PURCHASED entry calls
     * successfullyPurchase once per non-empty known SKU: the ad-free ID as one-time, the tier IDs
     * as subscriptions. Unknown SKUs are skipped but still count as a purchase. Among PENDING
     * entries, the last one seen gets the dialog.
     */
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

            // Example: a list holding only a PENDING entry shows the pending dialog and then
            // resets to not purchased with the default selection. A null or empty list resets
            // without changing the selection.
            if (!ifUserHasAtLeastOnePurchase) {
                Log.i(TAG, "onPurchasesUpdated > ifUserHasAtLeastOnePurchase = FALSE > userHasNotPurchase")
                userHasNotPurchase(true)
            }
        } else {
            Log.i(TAG, "onPurchasesUpdated > userHasNotPurchase")
            userHasNotPurchase(false)
        }
    }

    /**
     * Starts the one-time purchase with the stored one-time SkuDetails, null if none are stored,
     * and the stored token, empty if none. The celebration flag is raised first, so the resulting
     * purchase update shows the dialog.
     */
    private fun purchaseInApp() {
        val skuDetails = getGsonInstance()!!.fromJson(SessionManagerApp.getInstance()!!.getRemoveAdsPurchaseDetails(), SkuDetails::class.java)
        val purchaseToken = getAlreadyPurchasedToken()
        isCelebrationDialogShow = true
        PurchaseBillingClient_INP.getInstance()!!.initiatePurchaseFlow(this, BillingClient.SkuType.INAPP, PURCHASE_ID_AD_FREE, skuDetails, purchaseToken)
    }

    /**
     * With a stored SKU, the flow replaces the old purchase: the old SKU and token go with
     * IMMEDIATE_WITH_TIME_PRORATION, which in Play Billing switches at once and credits the
     * remaining time. Without one, a plain subscription purchase starts.
     */
    private fun purchaseSubs(subsId: String?, skuDetails: SkuDetails?) {
        Log.i(TAG, "purchaseSubs:  ")
        val purchase_Id = getAlreadyPurchasedId()
        val purchaseToken = getAlreadyPurchasedToken()
        Log.i(TAG, " >>> purchaseSubs <<< : purchase_Id -> $purchase_Id")
        Log.i(TAG, " >>> purchaseSubs <<< : purchaseToken -> $purchaseToken")
        Log.i(TAG, " >>> purchaseSubs <<< : skuDetails -> $skuDetails")

        isCelebrationDialogShow = true
        if (purchase_Id.isNotEmpty()) {
            PurchaseBillingClient_INP.getInstance()!!.initiatePurchaseFlow(this, BillingClient.SkuType.SUBS, subsId!!, skuDetails, purchase_Id, BillingFlowParams.ReplaceSkusProrationMode.IMMEDIATE_WITH_TIME_PRORATION, purchaseToken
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
        val skuDetailsString = SessionManagerApp.getInstance()!!.getRemoveAdsPurchaseDetails()
        // The stored string is asserted non-null, so SessionManagerApp must return an empty string
        // rather than null when nothing is stored.
        if (skuDetailsString!!.isNotEmpty()) {
            val lifeTimeSkuDetails = getGsonInstance()!!.fromJson(SessionManagerApp.getInstance()!!.getRemoveAdsPurchaseDetails(), SkuDetails::class.java)
            if (lifeTimeSkuDetails != null) {
                if (txtOneTimePurchasePrice != null) {
                    // Example: 4990000 micros gives 4.99, and the billing price text is shown
                    // unchanged. 5000000 gives 5.0, so getDisplayPrice removes ".00" from the
                    // text.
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

    /**
     * Removes every ".00" from the formatted price when the amount is whole. A whole amount
     * formatted with a decimal comma, such as "5,00", contains no ".00" and is shown unchanged.
     */
    private fun getDisplayPrice(price: Float, originPrice: String): String {
        return if (price % 1.0f == 0.0f) {
            originPrice.replace(".00", "")
        } else {
            originPrice
        }
    }

    /**
     * Fallback when no one-time details are usable. It shows the resource price and fills the
     * offer format with the default offer, and it is the only path that sets the offer text.
     */
    private fun setDefaultInAppPrice() {
        Log.i(TAG, "setDefaultInAppPrice: ")
        if (txtOneTimePurchasePrice != null) {
            txtOneTimePurchasePrice!!.text = LIFE_TIME_PURCHASE_AMOUNT_WITH_CURRENCY
        }
        if (txtOneTimeOffer != null) {
            txtOneTimeOffer!!.text = String.format(LIFE_TIME_OFFER_LABEL, DEFAULT_LIFE_TIME_OFFER)
        }
    }

    /**
     * Token of the stored purchase, or empty when the ad-free flag is off, nothing is stored,
     * parsing fails or the token is empty. Both purchase methods pass it to the billing client.
     */
    private fun getAlreadyPurchasedToken():String{
        Log.i(TAG, "getAlreadyPurchasedToken: ")
        var purchase_token = ""
        if(SessionManagerApp.getInstance()!!.isPurchasedAdFree){
            if(SessionManagerApp.getInstance()!!.getKeyPurchasedDetail() != null && SessionManagerApp.getInstance()!!.getKeyPurchasedDetail()!!.isNotEmpty()){
                try {
                    val purchase = getGsonInstance()!!.fromJson(
                        SessionManagerApp.getInstance()!!.getKeyPurchasedDetail(),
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

    // Shows each tier's price from its stored SkuDetails; a tier without them keeps its view as it is.
    private fun updateSubsPriceByCurrency() {
        Log.i(TAG, "updateSubsPriceByCurrency: ")
        // Pairs each tier's stored JSON with its price view in tier order, so the loop below
        // treats all five tiers with one rule.
        val tiers = listOf(
            SessionManagerApp.getInstance()!!.getBasicPriceDetails() to txtBasicFullPrice,
            SessionManagerApp.getInstance()!!.getStandardPriceDetails() to txtStandardFullPrice,
            SessionManagerApp.getInstance()!!.getSilverPriceDetails() to txtSilverFullPrice,
            SessionManagerApp.getInstance()!!.getGoldPriceDetails() to txtGoldFullPrice,
            SessionManagerApp.getInstance()!!.getDiamondPriceDetails() to txtDiamondFullPrice
        )
        for ((skuDetailsString, txtFullPrice) in tiers) {
            if (skuDetailsString.isNullOrEmpty() || txtFullPrice == null) {
                continue
            }
            try {
                val skuDetails = getGsonInstance()!!.fromJson(skuDetailsString, SkuDetails::class.java)
                if (skuDetails != null) {
                    // Example: 12990000 micros gives 12.99 and the text is kept as billing
                    // formatted it. A parse error affects only its own tier.
                    val priceAmount = skuDetails.priceAmountMicros.toFloat() / 1000000
                    txtFullPrice.text = getDisplayPrice(priceAmount, skuDetails.price)
                }
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            }
        }
    }

    /**
     * Stores the ad-free flag and switches the screen to the one-time success state. Both purchase
     * sections and buttons are hidden, the success view is shown, and then the consume button is
     * set for the given purchase. userHasAlreadyOwnedPremium passes null, which hides the consume
     * button.
     */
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

    /**
     * Sets the flag and refreshes the subscription button. The refresh reads the stored purchase,
     * so successfullyPurchase stores it before calling this.
     */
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
        // Messages are dropped, with only a log, when they are null or empty or when the anchor
        // view is already released. Any error while showing the snackbar is caught.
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
        // The purchase JSON is stored first, because userHasPurchasedPremiumSubs at the end of
        // this method reads it back to set the button label.
        Log.e(TAG, "*************** User Purchase successful  *****************")
        // ============= PRINT JSON_ORIGINAL ==============
        if (purchase?.originalJson != null && purchase.originalJson!!.isNotEmpty()) {
            Log.e(TAG, "successfullyPurchase : Original JSON:" + purchase.originalJson)
        }
        // Save Purchase_Response for getting auth token from purchase detail
        SessionManagerApp.getInstance()!!.setKeyPurchasedDetail(getGsonInstance()!!
            .toJson(purchase, Purchase::class.java))

        // Only flows started from this screen raise the flag. Auto-renewing purchases always
        // celebrate and record a payment. Non-renewing ones do so only for the one-time product,
        // so a non-renewing subscription is just logged.
        if(isCelebrationDialogShow){
            if(purchase!=null){
                if(purchase.isAutoRenewing){
                    Log.i(TAG, "successfullyPurchase: Display Celebration Dialog")
                    showPurchaseSuccessfullDialog()
                    // The record holds the purchase text, a success marker, the gateway label, the
                    // user's email and, when a plan was passed in, its in-app price.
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

        // A restore that finds a purchase clears the restore mark and reports success, once per
        // call.
        if (PurchaseBillingClient_INP.getInstance()!!.isFromBtnRestore) {
            Log.e(
                TAG, "successfullyPurchase:show Restore Successfully Dialog ")


            PurchaseBillingClient_INP.getInstance()!!.isFromBtnRestore = false
            showSnackBar(purchase_text_restored_successfully)
        }
        // The UI switches to the owned state for the product type after the store, dialog and
        // restore steps above.
        if (isInApp) {
            userHasPurchasedPremiumInApp(purchase)
        } else {
            userHasPurchasedPremiumSubs()
        }
    }

    /**
     * Applies the bought plan. Its speed and type are copied into ConstantApp, the expiry is set
     * to now plus the contract days, the values are saved to mining data, and the full-screen
     * success dialog opens. planItem is asserted non-null on the first line, so a purchase
     * completes without an exception only when the screen was opened with a plan.
     */
    private fun showPurchaseSuccessfullDialog() {
        ConstantApp.HASH_RATE_SPEED = planItem!!.speed
        ConstantApp.CURRENT_PLAN = planItem!!.planType

        // Formatting to seconds and parsing back drops the milliseconds of the current time.
        // Example: a contract of 30 gives an expiry exactly 30 calendar days later, stored in
        // epoch milliseconds.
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
        // Cleared here so that further successfullyPurchase calls from the same query, for another
        // SKU or purchase, do not show the dialog again.
        isCelebrationDialogShow = false
        if (AppUtils.isValidContext(this)) {
            val ft = supportFragmentManager
            val dialogFragment: DialogFragment = PurchaseSuccessFullDialog()
            dialogFragment.setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Light_NoTitleBar_Fullscreen)
            dialogFragment.show(ft, PurchaseSuccessFullDialog::class.java.name)
        }
    }

    /**
     * Merges the plan values into the stored mining data JSON. An existing record keeps its other
     * fields and email; a missing one starts fresh with emailId. Any failure, including stored
     * JSON that cannot be parsed, goes to Crashlytics and leaves the store unchanged.
     */
    private fun saveCurrentData() {
        try {
            val miningDataString = SessionManagerApp.getInstance()!!.getMiningData()
            var miningData = getGsonInstance()!!.fromJson(miningDataString, MiningDataJsonPojo::class.java)
            if (miningData == null) {
                miningData = MiningDataJsonPojo()
                miningData.userEmail = emailId
            }
            miningData.hashRateSpeed = ConstantApp.HASH_RATE_SPEED
            miningData.planType = ConstantApp.CURRENT_PLAN
            miningData.planExpireTime = ConstantApp.PLAN_EXPIRE_TIME
            // The gson field is non-null here because getGsonInstance ran a few lines earlier in
            // this same block.
            val miningDataJson = gson!!.toJson(miningData, MiningDataJsonPojo::class.java)
            SessionManagerApp.getInstance()!!.setKeyMiningData(miningDataJson)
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
        // Clears the stored purchase and the ad-free flag, then rebuilds the layout for the
        // application type. With isSubsTypeUpdate true, the selection returns to
        // DEFAULT_PURCHASE_SELECTION, which by now may hold the intent plan's type rather than the
        // resource value.
        Log.i(TAG, "userHasNotPurchase: ")
        Log.e(TAG, "*************** User has not Purchase version *****************")
        SessionManagerApp.getInstance()!!.setKeyPurchasedDetail("")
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

    /**
     * Sets the subscription button for the selected tier. Without the flag or stored JSON, the
     * label is continue. If the stored purchase's first SKU equals the selected tier, the label is
     * manage for auto-renewing and resubscribe otherwise, and that tile gets a border. A different
     * tier shows continue. If the stored JSON fails to parse, the button keeps its label.
     */
    private fun updateSubsPurchaseButton() {
        Log.i(TAG, "updateSubsPurchaseButton: ")
        val selectedSubsID = getSelectedSubsID()
        if (SessionManagerApp.getInstance()!!.isPurchasedAdFree
            && SessionManagerApp.getInstance()!!.getKeyPurchasedDetail() != null && SessionManagerApp.getInstance()!!
                .getKeyPurchasedDetail()!!.isNotEmpty()
        ) {
            Log.i(TAG, "updateSubsPurchaseButton: isPurchasedAdFree=TRUE")
            val purchase =
                try {
                    getGsonInstance()!!.fromJson(
                        SessionManagerApp.getInstance()!!.getKeyPurchasedDetail(),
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
        enableBtnSubsPurchase(btnContinue)
    }

    // The subscription button with [text], in the enabled style
    private fun enableBtnSubsPurchase(text: String) {
        // The shimmer restarts on every label change, but only when the button view still exists.
        if (btnSubsPurchase != null) {
            btnSubsPurchase!!.text = text
            btnSubsPurchase!!.setTextColor(Color.WHITE)
            btnSubsPurchase!!.setBackgroundResource(R.drawable.bg_black_brand_8)
            if (shimmerEffect != null) {
                shimmerEffect!!.showShimmer(true)
            }
        }
    }

    private fun enablePurchaseBtnReSubscribe() {
        Log.i(TAG, "enablePurchaseBtnReSubscribe: ")
        enableBtnSubsPurchase(btnResubscribe)
    }

    /**
     * ONE_TIME, 0 or any unknown selection gives an empty ID, and callers treat that as matching
     * no stored SKU.
     */
    private fun getSelectedSubsID(): String {
        return when (SUBSCRIPTION_TYPE) {
            BASIC_PLAN -> getSubsUnit_ID(1)
            STANDARD_PLAN -> getSubsUnit_ID(2)
            SILVER_PLAN -> getSubsUnit_ID(3)
            GOLD_PLAN -> getSubsUnit_ID(4)
            DIAMOND_PLAN -> getSubsUnit_ID(5)
            else -> ""
        }
    }

    /**
     * First non-empty SKU of the stored purchase. Unlike getAlreadyPurchasedSku, it does not
     * require a token. It returns empty when the flag is off, nothing is stored or parsing fails.
     */
    private fun getAlreadyPurchasedId(): String {
        var purchase_sku_id = ""
        if(SessionManagerApp.getInstance()!!.isPurchasedAdFree){
            if(SessionManagerApp.getInstance()!!.getKeyPurchasedDetail() != null && SessionManagerApp.getInstance()!!.getKeyPurchasedDetail()!!.isNotEmpty()){
                try {
                    val purchase = getGsonInstance()!!.fromJson(
                        SessionManagerApp.getInstance()!!.getKeyPurchasedDetail(),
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

    /**
     * Maps 1 to 5 onto the tier IDs in order; any other index gives an empty ID.
     */
    private fun getSubsUnit_ID(subsIndex: Int): String {
        Log.i(TAG, "getSubsUnit_ID: ")
        return when (subsIndex) {
            1 -> BASIC_PURCHASE_ID
            2 -> STANDARD_PURCHASE_ID
            3 -> SILVER_PURCHASE_ID
            4 -> GOLD_PURCHASE_ID
            5 -> DIAMOND_PURCHASE_ID
            else -> ""
        }
    }

    // A subscription stays valid for 7 days after its purchase time
    private fun isValideSubscription(purchase_time: Long?, purchase_sku_id: String?): Boolean {
        // Example: a purchase time T gives an expiry of T plus 7 calendar days. At exactly that
        // instant the subscription still counts as valid, since only an expiry strictly earlier
        // than now fails. Every tier uses the same 7 days, and a SKU matching no tier ID returns
        // false.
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

    /**
     * Fallback when billing is unavailable. The purchased state is kept only if the stored
     * purchase has a SKU and a purchase time and, for a tier SKU, is within 7 days of purchase. A
     * missing store, SKU or time resets to not purchased. A SKU matching no tier ID leaves the
     * state unchanged.
     */
    private fun setPurchaseStateAfterBillingError() {

        if (SessionManagerApp.getInstance()?.isPurchasedAdFree!!) {

            if (SessionManagerApp.getInstance()?.getKeyPurchasedDetail() != null && !SessionManagerApp.getInstance()?.getKeyPurchasedDetail()?.isEmpty()!!) {

                var purchase: Purchase? = null
                try {
                    purchase = getGsonInstance()!!
                        .fromJson(
                            SessionManagerApp.getInstance()?.getKeyPurchasedDetail(),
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

    /**
     * Tells the billing client to drop its view references, then clears the handlers and releases
     * this activity's views.
     */
    public override fun onDestroy() {
        super.onDestroy()
        Log.e(TAG, "Destroying helper.")
        PurchaseBillingClient_INP.getInstance()!!.resetViewTags()
        clearAllMemory()
        releaseViewMemory()
    }

    /**
     * Detaches this activity as click listener from the listed tiles and buttons and drops the
     * references. Later callbacks then find null views and skip that UI work.
     */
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

    /**
     * Removes any pending gate reset before dropping its handler, so no reset runs after destroy.
     * Each handler pair is cleared only when both parts are non-null. A dropped gson is recreated
     * on demand, but appNAME stays null.
     */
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

    /**
     * With false, nothing changes. With true, SUBSCRIPTION_TYPE returns to the default, and the
     * current type follows the application type. For BOTH, defaults 1 to 5 give the subscription
     * type, 6 gives in-app, and any other value keeps the previous current type.
     */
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
                    BASIC_PLAN, STANDARD_PLAN, SILVER_PLAN, GOLD_PLAN, DIAMOND_PLAN -> {
                        CURRANT_PURCHASE_TYPE = PURCHASE_TYPE_SUB

                    }
                    ONE_TIME -> {
                        CURRANT_PURCHASE_TYPE = PURCHASE_TYPE_INAPP
                    }
                }
            }
        }
        Log.i(TAG, "setCurrentPurchaseType: Set To CURRANT_PURCHASE_TYPE = $CURRANT_PURCHASE_TYPE")
    }

    /**
     * Both checks compare the resource labels as strings, so an empty current type fails both.
     */
    private fun isCurrentPurchaseTypeInApp(): Boolean {
        Log.i(TAG, "isCurrentPurchaseTypeInApp: ")
        return  CURRANT_PURCHASE_TYPE == PURCHASE_TYPE_INAPP;
    }

    private fun isCurrentPurchaseTypeSubs(): Boolean {
        Log.i(TAG, "isCurrentPurchaseTypeSubs: ")
        return  CURRANT_PURCHASE_TYPE == PURCHASE_TYPE_SUB;
    }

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

    /**
     * Writes the payment record under a readable key built from the payment count, response,
     * amount, plan name and time, such as "(12) Success Rs : 4.99 : plan name : time". Firebase
     * rejects keys containing '.', '#', '$', '[' or ']', and child() throws on them. An amount
     * like 4.99 makes the first key invalid, so the second attempt drops the amount. A second
     * failure goes to Crashlytics, and the method returns true either way.
     */
    private fun addPaymentData(pojo: PaymentPojo): Boolean {

        try {
            val date = Date()

            val currentDataTime =
                SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault()).format(date)
           // planItem is asserted here, so a missing plan throws inside the try and the second
           // attempt runs; it asserts planItem as well.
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

    /**
     * Manage label for an auto-renewing purchase of the selected tier.
     */
    private fun enablePurchaseBtnManageSubs() {
        Log.i(TAG, "enablePurchaseBtnManageSubs: ")
        enableBtnSubsPurchase(btnManageSubscriptions)
    }

    /**
     * Success styling for subscriptions consists only of the border on the tile of the tier
     * already bought.
     */
    private fun purchaseSuccessSubsUI() {
        Log.i(TAG, "purchaseSuccessSubsUI: ")
        setRadioBtnForSubs()
    }

    /**
     * Unselecting subscriptions only resets the basic, standard and silver offer labels; gold and
     * diamond are not touched.
     */
    private fun unSelectSubscriptionUI() {
        Log.i(TAG, "unSelectSubscriptionUI: ")
        disableSubsOfferLabel()
    }

    /**
     * Shared by all instances: TAG, the plan constants and DEFAULT_PURCHASE_SELECTION. Plan
     * constants 1 to 5 equal the subscription indices, and ONE_TIME (6) has no subscription ID.
     */
    companion object {
        var TAG: String = InAppPurchaseActi_UpgradePlan::class.java.simpleName

        //PLAN ID's
        private const val BASIC_PLAN = 1
        private const val STANDARD_PLAN = 2
        private const val SILVER_PLAN = 3
        private const val GOLD_PLAN = 4
        private const val DIAMOND_PLAN = 5
        private const val ONE_TIME = 6
        /**
         * Lives in the companion object, so one value is shared by every instance of this activity
         * and outlives a recreated activity for as long as the process runs.
         * onCreate overwrites it, first from resources and then from the plan item.
         * setDefaultSelectedOneTimePurchase compares this with 4 to preselect the one-time
         * purchase.
         */
        private var DEFAULT_PURCHASE_SELECTION = 0

        // Body of the UI refresh runnable: re-applies the in-app and subscription prices.
        private fun refreshPricesOnUi(activity: InAppPurchaseActi_UpgradePlan) {
            // Runs on the UI thread after onSkuDetailsResponse has stored the new details, so both
            // sections show the latest stored prices.
            Log.i(TAG, " >>> run <<< : runnableForUi -> ")
            activity.updateInAppPriceByCurrency()
            activity.updateSubsPriceByCurrency()
        }
    }
}
