/*
 * Shows the list of upgrade plans read from remote config, opens the purchase screen for the
 * chosen plan, and keeps the locally stored purchase and price state in step with the billing
 * client. onCreate reads product IDs from string resources and fills the plan list. onResume
 * registers this activity as the billing listener once and starts an inventory query. The billing
 * client then calls back with SKU details, which are saved per plan in SessionManagerApp and
 * copied into the list's prices, and with purchases, which set or clear the ad-free flag. The plan
 * constants 1 to 5 tie plan IDs, stored price keys and list positions together.
 */
package com.kotlin.ethereum.activity

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.kotlin.ethereum.In_App_Purchase.InAppPurchaseActi_UpgradePlan
import com.kotlin.ethereum.In_App_Purchase.PurchaseBillingClient_INP
import com.kotlin.ethereum.In_App_Purchase.PurchaseBillingClient_INP.RetryComeFrom
import com.kotlin.ethereum.R
import com.kotlin.ethereum.admob.AdMobsConManager
import com.kotlin.ethereum.adpter.PlanDetailAdapter
import com.kotlin.ethereum.facebookads.FacebookAdsConfig
import com.kotlin.ethereum.pojo.PlanDetailsJsonPojo
import com.kotlin.ethereum.pojo.PlanItemPojo
import com.kotlin.ethereum.remote_config.RemoteConManager
import com.kotlin.ethereum.session.AppUtils
import com.kotlin.ethereum.session.SessionManagerApp
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Acts as the billing listener for PurchaseBillingClient_INP and as the click listener for the
 * plan rows, so every billing callback and plan selection lands on this instance. It is registered
 * as the billing listener only from initInAppPayment.
 */
class UpgradePlanActi_INApp : AppCompatActivity(),PurchaseBillingClient_INP.BillingUpdatesListener,
    PlanDetailAdapter.OnTextureIndexChangeListener{

    /**
     * Adapter bound to planDetailsList. It is created only in initPlanDetails when remote config
     * supplies a non-empty plan list. Otherwise it stays null, and updateSubsPriceByCurrency then
     * skips the refresh.
     */
    private var ETHPlanDetailsAdapter: PlanDetailAdapter? = null

    private var progress: ProgressDialog?= null

    /**
     * Set to a plain Gson in onCreate, so getGsonInstance only builds its own instance if this is
     * still null when a callback arrives.
     */
    private var gson: Gson? = null
    private var btnBack : ImageView? = null

    private var recyclerViewPlan: RecyclerView? = null
    private var frameLayout: FrameLayout? = null
    /**
     * Starts as an empty list and is replaced by the remote config list in initPlanDetails.
     * updateSubsPriceByCurrency writes prices into it by position, so its order must match the
     * plan constants: basic at index 0 up to diamond at index 4.
     */
    private var planDetailsList: ArrayList<PlanItemPojo>? = null
    private var detailsJson: PlanDetailsJsonPojo? = null

    /**
     * Last row picked through OnPlanSelect; goToNext starts the purchase screen only when this is
     * set.
     */
    private var selectedPlanItem : PlanItemPojo? = null

    /**
     * Guards initInAppPayment so the listener is registered and the inventory queried only on the
     * first onResume, not on every return to the screen.
     */
    private var isInitPayment: Boolean = false

    /**
     * Product IDs for the five subscription plans, read from string resources in
     * initPaymentVariables. getSubsUnit_ID maps the plan constants onto these fields, and every
     * SKU comparison in the billing callbacks goes through that mapping.
     */
    private var BASIC_PURCHASE_ID: String = ""
    private var STANDARD_PURCHASE_ID: String = ""
    private var SILVER_PURCHASE_ID: String = ""

    private var GOLD_PURCHASE_ID: String = ""
    private var DIAMOND_PURCHASE_ID: String = ""

    /**
     * APPLICATION_PURCHASE_TYPE comes from resources and decides which product lists
     * prepareSkuList builds. CURRANT_PURCHASE_TYPE is derived from it in setCurrentPurchaseType
     * and decides which grant path userHasAlreadyOwnedPremium takes.
     */
    private var  APPLICATION_PURCHASE_TYPE: String =""
    private var  CURRANT_PURCHASE_TYPE: String = ""
    private val PRICE_CURRENCY = ""


    /**
     * Passed as the app label to every crash report built through AppUtils.throwFatalWithParams.
     */
    private val appNAME = "ETH Mining"

    /**
     * The one-time ad-free product ID and the three type labels that APPLICATION_PURCHASE_TYPE is
     * compared against. All are read from resources before any comparison runs.
     */
    private var PURCHASE_ID_AD_FREE: String = ""
    private var PURCHASE_TYPE_INAPP: String = ""
    private var PURCHASE_TYPE_SUB: String = ""
    private var PURCHASE_TYPE_BOTH: String = ""

    /**
     * Message handed to showSnackBar when the billing connection or the SKU query reports that the
     * service cannot be reached.
     */
    private val errNoUnableToConnect = ""

    /**
     * The remote config manager is initialised before initPlanDetails reads the plan JSON from it.
     * initPaymentVariables runs before anything that compares product IDs. Views are looked up
     * after setContentView, which must come first for findViewById to find them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.upgrade_plan_activity_dfgd)
        RemoteConManager.getInstance()!!.initRemoteConfigManager(applicationContext)
        initPaymentVariables()

        gson = Gson()

        planDetailsList = arrayListOf<PlanItemPojo>()
        btnBack = findViewById(R.id.btnBack)
        recyclerViewPlan = findViewById(R.id.recyclerViewPlan)
        frameLayout = findViewById(R.id.bannerAdView)

        btnBack!!.setOnClickListener { finish() }

        // A banner is loaded only when the user has not bought the ad-free state and remote config
        // allows ads. onResume hides it again once the ad-free flag is true.
        if (!SessionManagerApp.getInstance()!!.isPurchasedAdFree){
            if(RemoteConManager.getInstance()!!.isAdsShow){
                loadBanner()
            }
        }
        // Runs after the views are found, since it binds to recyclerViewPlan.
        initPlanDetails()
    }

    /**
     * Reads all product IDs and type labels from resources, then derives the current purchase
     * type, which needs those labels to be set first.
     */
    private fun initPaymentVariables() {
        BASIC_PURCHASE_ID = getString(R.string.BASIC_PURCHASE_ID)
        STANDARD_PURCHASE_ID = getString(R.string.STANDARD_PURCHASE_ID)
        SILVER_PURCHASE_ID = getString(R.string.SILVER_PURCHASE_ID)
        GOLD_PURCHASE_ID = getString(R.string.GOLD_PURCHASE_ID)
        DIAMOND_PURCHASE_ID = getString(R.string.DIAMOND_PURCHASE_ID)

        PURCHASE_ID_AD_FREE = getString(R.string.PURCHASE_ID_AD_FREE)
        PURCHASE_TYPE_INAPP = getString(R.string.INAPP)
        PURCHASE_TYPE_SUB = getString(R.string.SUBS)
        PURCHASE_TYPE_BOTH = getString(R.string.BOTH)
        APPLICATION_PURCHASE_TYPE = getString(R.string.APPLICATION_PURCHASE_TYPE)
        // DEFAULT_PURCHASE_SELECTION must be a numeric string, since toInt throws
        // NumberFormatException otherwise and onCreate fails. The value lives in the companion
        // object, so it is shared by all instances and rewritten on each onCreate.
        DEFAULT_PURCHASE_SELECTION = getString(R.string.DEFAULT_PURCHASE_SELECTION).toInt()

        setCurrentPurchaseType()
    }


    /**
     * Binds the plan list from remote config to the RecyclerView in a vertical layout. Nothing is
     * bound when the JSON, its plan list or the RecyclerView is missing, or when the list is
     * empty. The screen then shows no rows, and later price updates find no index to write to.
     */
    private fun initPlanDetails(){
        detailsJson = RemoteConManager.getInstance()!!.planDetailJson_INAPP
        Log.i(TAG, "initPlanDetails: detailsJson : "+detailsJson)
        if (detailsJson!= null){
            if (detailsJson!!.planDetails !=null){
                if (detailsJson!!.planDetails!!.isNotEmpty() && recyclerViewPlan!=null){
                    // The old empty list is cleared and the reference replaced. The adapter and
                    // the later price writes therefore share the same list object held by
                    // detailsJson.
                    planDetailsList!!.clear()
                    planDetailsList = detailsJson!!.planDetails
                    ETHPlanDetailsAdapter = PlanDetailAdapter(this, planDetailsList!!, this, true)
                    recyclerViewPlan!!.layoutManager = LinearLayoutManager(this).apply {
                        orientation = LinearLayoutManager.VERTICAL
                    }
                    recyclerViewPlan!!.adapter = ETHPlanDetailsAdapter

                }
            }

        }

    }

    /**
     * Serialises the selected plan to JSON under the key planItem and starts
     * InAppPurchaseActi_UpgradePlan with it; the receiving screen must parse it back as
     * PlanItemPojo. Nothing happens if no plan is selected or the context is no longer valid.
     */
    private fun goToNext(){
        if (AppUtils.isValidContext(this)){
            if (selectedPlanItem !=null){
                Log.i(TAG, "OnPlanSelect: planItem : "+selectedPlanItem)
        var intent = Intent(this, InAppPurchaseActi_UpgradePlan::class.java)
        intent.putExtra("planItem", gson!!.toJson(selectedPlanItem, PlanItemPojo::class.java))
        startActivity(intent)
            }
        }

    }


    /**
     * Picks the ad network from remote config: an adaptive AdMob banner when isAdmob is true,
     * otherwise a Facebook native banner. Both go into the bannerAdView frame, and nothing loads
     * if that frame was not found.
     */
    private fun loadBanner() {
        if (frameLayout != null) {
            if (AppUtils.isValidContext(this)) {
                if (RemoteConManager.getInstance()!!.isAdmob) {
                    AdMobsConManager.getInstance().loadAdaptiveBannerWithFixHeight(
                        frameLayout,
                        this,
                        true,
                        AdMobsConManager.BannerAdDivider.BOTH,
                        null
                    )
                } else {
                    FacebookAdsConfig.loadNativeBannerFBAd(this, frameLayout!!)
                }
            }
        }
    }



    private fun hideBanner() {
        frameLayout?.visibility = View.GONE
    }

    /**
     * Copies the stored price of each of the five plans into the list row at position plan minus
     * one. Each plan takes the same steps: skip if the stored JSON is empty, parse it as
     * SkuDetails, then convert micros to units and format the price. A parse failure is reported
     * through throwSkuDetailsNonFatal and leaves the row unchanged. A missing row index is caught
     * and recorded, so one bad plan does not stop the others. The adapter is refreshed once at the
     * end.
     */
    private fun updateSubsPriceByCurrency() {
        Log.i(TAG, "updateSubsPriceByCurrency: ")
        if (SessionManagerApp.getInstance()!!.getBasicPriceDetails()!!.isNotEmpty()) {
            var basicSkuDetails: SkuDetails? = null
            // Throwable is caught so that a malformed stored string cannot stop the remaining
            // plans from being priced.
            try {
                basicSkuDetails = getGsonInstance().fromJson(SessionManagerApp.getInstance()!!.getBasicPriceDetails(),
                    SkuDetails::class.java)
            } catch (th: Throwable) {
                th.printStackTrace()
                throwSkuDetailsNonFatal(BASIC_PLAN, th, "updateSubsPriceByCurrency()")
            }
            if (basicSkuDetails != null) {
                // Micros are millionths of a unit: 4990000 becomes 4.99 and 5000000 becomes 5.0.
                // The float only decides whether the trailing .00 is removed; the shown text
                // itself comes from getPrice.
                val price_per_month = basicSkuDetails.getPriceAmountMicros().toFloat() / 1000000
                try {
                    // Index 0 holds the basic plan. With fewer than five rows, get throws
                    // IndexOutOfBoundsException, which the catch below records.
                    planDetailsList!!.get(0).priceInApp =
                        getDisplayPrice(price_per_month, basicSkuDetails.getPrice())
                } catch (e: Exception) {
                    e.printStackTrace()
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            } else {
                Log.i(TAG,
                    "updateSubsPriceByCurrency: setDefaultOneMonthPrice() due to basicSkuDetails=NULL")
            }
        } else {
            Log.i(TAG,
                "updateSubsPriceByCurrency: setDefaultBasicPrice() due to getBasicPriceDetails=NULL from ETH_SessionManager")
        }
        // Standard plan, same steps as above, written to index 1.
        if (SessionManagerApp.getInstance()!!.getStandardPriceDetails()!!.isNotEmpty()) {
            var standardSkuDetails: SkuDetails? = null
            try {
                standardSkuDetails = getGsonInstance().fromJson(SessionManagerApp.getInstance()!!.getStandardPriceDetails(),
                    SkuDetails::class.java)
            } catch (th: Throwable) {
                th.printStackTrace()
                throwSkuDetailsNonFatal(STANDARD_PLAN, th, "updateSubsPriceByCurrency()")
            }
            if (standardSkuDetails != null) {
                val price_per_month = standardSkuDetails.getPriceAmountMicros().toFloat() / 1000000
                try {
                    planDetailsList!!.get(1).priceInApp =
                        getDisplayPrice(price_per_month, standardSkuDetails.getPrice())
                } catch (e: Exception) {
                    e.printStackTrace()
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            } else {
                Log.i(TAG,
                    "updateSubsPriceByCurrency: setDefaultSixMonthPrice() due to StandardSkuDetails=NULL")
            }
        } else {
            Log.i(TAG,
                "updateSubsPriceByCurrency: setDefaultSixMonthPrice() due to getActiveStandardPriceSkuDetails=NULL from ETH_SessionManager")
        }

        // Silver plan, same steps, written to index 2.
        if (SessionManagerApp.getInstance()!!.getSilverPriceDetails()!!.isNotEmpty()) {
            var silverSkuDetails: SkuDetails? = null
            try {
                silverSkuDetails = getGsonInstance().fromJson(SessionManagerApp.getInstance()!!.getSilverPriceDetails(),
                    SkuDetails::class.java)
            } catch (th: Throwable) {
                th.printStackTrace()
                throwSkuDetailsNonFatal(SILVER_PLAN, th, "updateSubsPriceByCurrency()")
            }
            if (silverSkuDetails != null) {
                val price_per_month = silverSkuDetails.getPriceAmountMicros().toFloat() / 1000000
                try {
                    planDetailsList!!.get(2).priceInApp =
                        getDisplayPrice(price_per_month, silverSkuDetails.getPrice())
                } catch (e: Exception) {
                    e.printStackTrace()
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            } else {
                Log.i(TAG,
                    "updateSubsPriceByCurrency: setDefaultTwelveMonthPrice() due to monthlySkuDetails=NULL")
            }
        } else {
            Log.i(TAG,
                "updateSubsPriceByCurrency: setDefaultTwelveMonthPrice() due to getActiveSixMonthlyPriceSkuDetails=NULL from ETH_SessionManager")
        }

        // Gold plan, same steps, written to index 3.
        if (SessionManagerApp.getInstance()!!.getGoldPriceDetails()!!.isNotEmpty()) {
            var goldSkuDetails: SkuDetails? = null
            try {
                goldSkuDetails = getGsonInstance().fromJson(SessionManagerApp.getInstance()!!.getGoldPriceDetails(),
                    SkuDetails::class.java)
            } catch (th: Throwable) {
                th.printStackTrace()
                throwSkuDetailsNonFatal(GOLD_PLAN, th, "updateSubsPriceByCurrency()")
            }
            if (goldSkuDetails != null) {
                val price_per_month = goldSkuDetails.getPriceAmountMicros().toFloat() / 1000000
                try {
                    planDetailsList!!.get(3).priceInApp = getDisplayPrice(price_per_month, goldSkuDetails.getPrice())
                } catch (e: Exception) {
                    e.printStackTrace()
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            } else {
                Log.i(TAG,
                    "updateSubsPriceByCurrency: setDefaultGoldPrice() due to StandardSkuDetails=NULL")
            }
        } else {
            Log.i(TAG,
                "updateSubsPriceByCurrency: setDefaultGoldPrice() due to getActiveStandardPriceSkuDetails=NULL from ETH_SessionManager")
        }
        // Diamond plan, same steps, written to index 4.
        if (SessionManagerApp.getInstance()!!.getDiamondPriceDetails()!!.isNotEmpty()) {
            var diamondSkuDetails: SkuDetails? = null
            try {
                diamondSkuDetails = getGsonInstance().fromJson(SessionManagerApp.getInstance()!!.getDiamondPriceDetails(),
                    SkuDetails::class.java)
            } catch (th: Throwable) {
                th.printStackTrace()
                throwSkuDetailsNonFatal(DIAMOND_PLAN, th, "updateSubsPriceByCurrency()")
            }
            if (diamondSkuDetails != null) {
                val price_per_month = diamondSkuDetails.getPriceAmountMicros().toFloat() / 1000000
                try {
                    planDetailsList!!.get(4).priceInApp =
                        getDisplayPrice(price_per_month, diamondSkuDetails.getPrice())
                } catch (e: Exception) {
                    e.printStackTrace()
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            } else {
                Log.i(TAG,
                    "updateSubsPriceByCurrency: setDefaultDiamondPrice() due to monthlySkuDetails=NULL")
            }
        } else {
            Log.i(TAG,
                "updateSubsPriceByCurrency: setDefaultDiamondPrice() due to getActiveSixMonthlyPriceSkuDetails=NULL from ETH_SessionManager")
        }
        // A single refresh covers all five rows updated above.
        if (ETHPlanDetailsAdapter != null){
            ETHPlanDetailsAdapter!!.notifyDataSetChanged()
        }

    }

    /**
     * Removes .00 from the store's formatted price only when the amount is whole. Example: amount
     * 5.0 with text "$5.00" gives "$5", while 4.99 with "$4.99" keeps the text as it is.
     * String.replace removes every .00 occurrence. A price formatted with a comma decimal
     * separator contains no .00, so it is returned unchanged.
     */
    private fun getDisplayPrice(price_per_month: Float, ORIGINAL_PRICE: String): String {
        var ORIGINAL_PRICE = ORIGINAL_PRICE
        if (price_per_month % 1 == 0f) {
            ORIGINAL_PRICE = ORIGINAL_PRICE.replace(".00", "")
        }
        return ORIGINAL_PRICE
    }



    /**
     * Reports a JSON parse failure of a stored price as a non-fatal Crashlytics exception. The
     * report includes the raw stored string for the failing plan. An unknown plan number leaves
     * the message at the bare prefix.
     */
    private fun throwSkuDetailsNonFatal(CALLER_PLAN: Int, th: Throwable ,method_name:String) {
        val description: String =
            "Crash while parsing Json from session." + "\n --Crash Report: " + th.message
        var errorMessage: String = "Price Details of"
        when (CALLER_PLAN) {
            BASIC_PLAN -> {
                errorMessage =
                    "Price Details of BASIC_PLAN" + " : " + SessionManagerApp.getInstance()!!.getBasicPriceDetails()
            }
            STANDARD_PLAN -> {
                errorMessage =
                    "Price Details of STANDARD_PLAN" + " : " + SessionManagerApp.getInstance()!!.getStandardPriceDetails()
            }
            SILVER_PLAN -> {
                errorMessage =
                    "Price Details of SILVER_PLAN" + " : " + SessionManagerApp.getInstance()!!.getSilverPriceDetails()
            }
            GOLD_PLAN -> {
                errorMessage =
                    "Price Details of GOLD_PLAN" + " : " + SessionManagerApp.getInstance()!!.getGoldPriceDetails()
            }
            DIAMOND_PLAN -> {
                errorMessage =
                    "Price Details of DIAMOND_PLAN" + " : " + SessionManagerApp.getInstance()!!.getDiamondPriceDetails()
            }
        }
        val exception_msg: String = AppUtils.throwFatalWithParams(
            "InAppBilling",
            method_name,
            description,
            -1,
            appNAME,
            errorMessage
        )
        if (FirebaseCrashlytics.getInstance() != null) {
            FirebaseCrashlytics.getInstance().recordException(Exception(exception_msg))
        }
    }


    /**
     * Registers this activity as the billing listener, hands the product ID lists to the billing
     * client, then starts an inventory query. The ID lists are therefore set before the query
     * begins. isInitPayment is set first, so a repeated onResume does not register again.
     */
    private fun initInAppPayment() {
        isInitPayment = true
        PurchaseBillingClient_INP.getInstance()!!.setBillingUpdatesListener(this, this)
        prepareSkuList()
        PurchaseBillingClient_INP.getInstance()!!.queryInventory(false)

    }

    /**
     * Builds the in-app and subscription ID lists from the application purchase type. In-app gets
     * only the ad-free ID, subs gets the five plan IDs, and both gets all six. Empty plan IDs are
     * left out. If the type matches none of the three labels, both lists are handed over empty.
     */
    private fun prepareSkuList() {
        val inAppSkuList: ArrayList<String> = ArrayList()
        val subSkuList: ArrayList<String> = ArrayList()
        if (isApplicationPurchaseTypeInApp()) {
            inAppSkuList.add(PURCHASE_ID_AD_FREE)
        } else if (isApplicationPurchaseTypeSubs()) {
            var subsUnit_id = getSubsUnit_ID(BASIC_PLAN)
            if (subsUnit_id.isNotEmpty()) {
                subSkuList.add(subsUnit_id)
            }

            subsUnit_id = getSubsUnit_ID(STANDARD_PLAN)
            if (subsUnit_id.isNotEmpty()) {
                subSkuList.add(subsUnit_id)
            }

            subsUnit_id = getSubsUnit_ID(SILVER_PLAN)
            if (subsUnit_id.isNotEmpty()) {
                subSkuList.add(subsUnit_id)
            }


            subsUnit_id = getSubsUnit_ID(GOLD_PLAN)
            if (subsUnit_id.isNotEmpty()) {
                subSkuList.add(subsUnit_id)
            }

            subsUnit_id = getSubsUnit_ID(DIAMOND_PLAN)
            if (subsUnit_id.isNotEmpty()) {
                subSkuList.add(subsUnit_id)
            }
        } else if (isApplicationPurchaseTypeBoth()) {
            inAppSkuList.add(PURCHASE_ID_AD_FREE)

            var subsUnit_id = getSubsUnit_ID(BASIC_PLAN)
            if (subsUnit_id.isNotEmpty()) {
                subSkuList.add(subsUnit_id)
            }
            subsUnit_id = getSubsUnit_ID(STANDARD_PLAN)
            if (subsUnit_id.isNotEmpty()) {
                subSkuList.add(subsUnit_id)
            }

            subsUnit_id = getSubsUnit_ID(SILVER_PLAN)
            if (subsUnit_id.isNotEmpty()) {
                subSkuList.add(subsUnit_id)
            }


            subsUnit_id = getSubsUnit_ID(GOLD_PLAN)
            if (subsUnit_id.isNotEmpty()) {
                subSkuList.add(subsUnit_id)
            }

            subsUnit_id = getSubsUnit_ID(DIAMOND_PLAN)
            if (subsUnit_id.isNotEmpty()) {
                subSkuList.add(subsUnit_id)
            }
        }
        PurchaseBillingClient_INP.getInstance()!!.setSkuList(inAppSkuList, subSkuList)
    }

    /**
     * Only logs; the inventory query is started from initInAppPayment, not from here.
     */
    override fun onBillingClientSetupFinished() {
        Log.i(TAG, "onBillingClientSetupFinished()")
    }

    /**
     * Shows the connection message while the activity is still valid, then logs which query the
     * retry came from. No new query is started here.
     */
    override fun onBillingClientRetryFailed(retryComeFrom: RetryComeFrom) {
        if (AppUtils.isValidContext(this)) {
            Log.i(TAG, " >>> onReBuildBillingClient <<< : showSnackBar -> ")
            showSnackBar(errNoUnableToConnect)
        }
        retryComeFrom(retryComeFrom)

    }

    /**
     * Builds a crash report string for a failed billing call and reacts by response code.
     * callBackFrom 0 labels connection or purchase-flow failures, 1 labels purchase queries, and
     * any other value leaves the labels empty. ERROR, DEVELOPER_ERROR and unknown codes are
     * recorded in Crashlytics. Connection, item and feature problems only show the message.
     * BILLING_UNAVAILABLE records the report and then checks the stored purchase locally.
     * ITEM_ALREADY_OWNED grants the ad-free state, and USER_CANCELED only logs.
     */
    override fun onQueryPurchasesFailed(responseCode: Int, message: String?, callBackFrom: Int) {
        var   description: String =""
        var  method_name: String= ""
        var errorMessage: String =""
        when (callBackFrom) {
            0 -> {
                method_name = "establishConnection "
                description = "onPurchasesUpdated()"
                errorMessage =
                    "Error occurred while BillingClient establish OR Purchase flow lunch failed."
            }
            1 -> {
                method_name = "queryPurchasesAsync "
                description = "onQueryPurchasesResponse()"
                errorMessage = "Error occurred while QueryPurchase failed."
            }
        }
        // The report is built for every code, including those that only log it or show a snack
        // bar.
        val exception_msg: String = AppUtils.throwFatalWithParams(
            "InAppBilling",
            method_name,
            description,
            errorMessage,
            responseCode,
            appNAME,
            message!!
        )
        when (responseCode) {
            BillingResponseCode.ERROR -> {
                Log.i(TAG, " >>> onQueryPurchasesFailed <<< : message : -> $message")
                Log.i(TAG, " >>> onQueryPurchasesFailed <<< : exception_msg : -> $exception_msg")
                if (FirebaseCrashlytics.getInstance() != null) {
                    FirebaseCrashlytics.getInstance().recordException(Exception(exception_msg))
                }
            }
            BillingResponseCode.SERVICE_DISCONNECTED -> {
                Log.i(TAG, " >>> onQueryPurchasesFailed <<< : message : -> $message")
                Log.i(TAG, " >>> onQueryPurchasesFailed <<< : exception_msg : -> $exception_msg")
                showSnackBar(message)
            }
            BillingResponseCode.SERVICE_UNAVAILABLE -> {
                Log.i(TAG, " >>> onQueryPurchasesFailed <<< : message : -> $message")
                Log.i(TAG, " >>> onQueryPurchasesFailed <<< : exception_msg : -> $exception_msg")
                showSnackBar(message)
            }
            BillingResponseCode.BILLING_UNAVAILABLE -> {
                Log.i(TAG, " >>> onQueryPurchasesFailed <<< : message : -> $message")
                Log.i(TAG, " >>> onQueryPurchasesFailed <<< : exception_msg : -> $exception_msg")
                if (FirebaseCrashlytics.getInstance() != null) {
                    FirebaseCrashlytics.getInstance().recordException(Exception(exception_msg))
                }
                // With billing unavailable the store cannot be asked, so the stored purchase and
                // its time decide whether the ad-free flag stays.
                setPurchaseStateAfterBillingError()
            }
            BillingResponseCode.USER_CANCELED -> {
                Log.i(TAG, " >>> onQueryPurchasesFailed <<< : message : -> $message")
            }
            BillingResponseCode.ITEM_UNAVAILABLE -> {
                Log.i(TAG, " >>> onQueryPurchasesFailed <<< : message : -> $message")
                Log.i(TAG, " >>> onQueryPurchasesFailed <<< : exception_msg : -> $exception_msg")
                showSnackBar(message)
            }
            BillingResponseCode.DEVELOPER_ERROR -> {
                Log.i(TAG, " >>> onQueryPurchasesFailed <<< : message : -> $message")
                Log.i(TAG, " >>> onQueryPurchasesFailed <<< : exception_msg : -> $exception_msg")
                if (FirebaseCrashlytics.getInstance() != null) {
                    FirebaseCrashlytics.getInstance().recordException(Exception(exception_msg))
                }
            }
            BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Log.i(TAG, " >>> onQueryPurchasesFailed <<< : message : -> $message")
                // The store reports the item as owned, so the ad-free flag is set even though no
                // stored purchase is updated.
                userHasAlreadyOwnedPremium()
            }
            BillingResponseCode.ITEM_NOT_OWNED -> {
                Log.i(TAG, " >>> onQueryPurchasesFailed <<< : message : -> $message")
                Log.i(TAG, " >>> onQueryPurchasesFailed <<< : exception_msg : -> $exception_msg")
                showSnackBar(message)
            }
            BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                Log.i(TAG, " >>> onQueryPurchasesFailed <<< : message : -> $message")
                Log.i(TAG, " >>> onQueryPurchasesFailed <<< : exception_msg : -> $exception_msg")
                showSnackBar(message)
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
     * The status update is posted to the UI thread, and skipped once the activity is no longer
     * valid.
     */
    override fun onQueryPurchasesResponse(purchaseList: List<Purchase>) {
        if (AppUtils.isValidContext(this)) {
            runOnUiThread {
                updatePurchaseStatus(purchaseList)
            }
        }
    }

    override fun onPurchaseFlowLaunchingFailed(message: String) {
        Log.i(TAG, " >>> onPurchaseFlowLaunchingFailed <<< : msg : -> $message")
    }

    /**
     * After a consumption completes, shows the success text and then clears the stored purchase
     * and the ad-free flag through userHasNotPurchase.
     */
    override fun onConsumeFinished(token: String, result: Int) {
        Log.i(TAG, "onConsumeFinished()$result")
        showSnackBar(getString(R.string.purchase_success))
        userHasNotPurchase()

    }

    override fun onConsumeFailed(message: String) {
        Log.i(TAG, " >>> onConsumeFailed <<< : message : -> $message")
        showSnackBar(message)
    }

    /**
     * Saves fresh SKU details per product and detects price rises on the plan the user holds.
     * First it reads the stored purchase and takes its first non-empty SKU, but only when that
     * purchase is not auto-renewing. The ad-free product's details are stored as they are. A
     * plan's details are stored unless it is the held plan and its stored price is lower than the
     * new one; that detail is then kept as the price-changed detail instead. Parse errors inside a
     * plan branch are reported and the loop goes on.
     */
    override fun onSkuDetailsResponse(skuDetailsList: List<SkuDetails>) {
        Log.i(TAG, " >>> onSkuDetailsResponse <<< :  -> skuDetailsList : " + skuDetailsList.size)
        var priceChangedSubsSkuDetails: SkuDetails? = null
        var purchase: Purchase?
        try {
            // A parse failure leaves purchase null, so purchasedSkuId stays empty and every plan
            // simply has its details saved.
            purchase = getGsonInstance().fromJson(SessionManagerApp.getInstance()!!.getKeyPurchasedDetail(),
                Purchase::class.java)
        } catch (ex: JsonSyntaxException) {
            ex.printStackTrace()
            purchase = null
        } catch (e: Throwable) {
            e.printStackTrace()
            purchase = null
        }
        var purchasedSkuId = ""
        if (purchase != null) {
            Log.i(TAG, " >>> onSkuDetailsResponse <<< : purchase != null -> ")
            // Auto-renewing purchases are skipped here, so the price-rise check only applies to a
            // held purchase that is not renewing. Only the first non-empty SKU is used.
            if (purchase.getSkus() != null && purchase.getSkus().size > 0 && !purchase.isAutoRenewing()) {
                for (sku in purchase.getSkus()) {
                    if (sku != null && sku.isNotEmpty()) {
                        Log.i(TAG, " >>> onSkuDetailsResponse <<< : SKU id matched -> ")
                        purchasedSkuId = sku
                        break
                    }
                }
            }
        } else {
            Log.i(TAG, " >>> onSkuDetailsResponse <<< : Purchase getting NULL -> ")
        }
        if (skuDetailsList.size > 0) {
            for (skuDetails in skuDetailsList) {
                if (skuDetails == null) continue
                val SKU: String = skuDetails.getSku()
                val CURRANT_PRICE: String =
                    skuDetails.getPrice() // Gives displayable price in currency format.
                val CURRANT_CURRENCY: String = skuDetails.getPriceCurrencyCode()
                val CURRANT_PRICE_AMOUNT_MICROS: Long = skuDetails.getPriceAmountMicros()
                val CURRANT_ORIGINAL_PRICE: String = skuDetails.getOriginalPrice()
                // The ad-free product's details are only stored; they take no part in the
                // price-rise check.
                if (PURCHASE_ID_AD_FREE == SKU) {
                    Log.e(TAG, "Currant Price : $CURRANT_PRICE")
                    Log.e(TAG, "Currant Currency : $CURRANT_CURRENCY")
                    SessionManagerApp.getInstance()!!.setRemoveAdsPurchaseDetails(getGsonInstance().toJson(skuDetails,
                            SkuDetails::class.java))
                    continue
                }
                if (getSubsUnit_ID(BASIC_PLAN) == SKU) {
                    val price_per_month = (CURRANT_PRICE_AMOUNT_MICROS / 1000000).toFloat()
                    Log.e(TAG, "BASIC_PLAN Currant Price : $CURRANT_PRICE")
                    Log.e(TAG,
                        "BASIC_PLAN Currant price_amount_micros : $CURRANT_PRICE_AMOUNT_MICROS")
                    Log.e(TAG, "BASIC_PLAN Currant price_per_month : $price_per_month")
                    Log.e(TAG,
                        "BASIC_PLAN Currant Currency : $CURRANT_CURRENCY")
                    Log.e(TAG,
                        "BASIC_PLAN Currant original_price : $CURRANT_ORIGINAL_PRICE")
                    try {
                        if (purchasedSkuId.isNotEmpty() &&
                            getSubsUnit_ID(BASIC_PLAN) == purchasedSkuId
                        ) {
                            // Compares the stored price with the new one in micros. Example:
                            // stored 4990000 and new 5990000 is a rise, so the stored details are
                            // left untouched and the new detail is queued for the dialog. An equal
                            // or lower new price is saved over the stored one.
                            val basicSkuDetails: SkuDetails? = getGsonInstance()
                                .fromJson(SessionManagerApp.getInstance()!!.getBasicPriceDetails(),
                                    SkuDetails::class.java)
                            if (basicSkuDetails != null && basicSkuDetails.getPriceAmountMicros() <
                                skuDetails.getPriceAmountMicros()
                            ) {
                                Log.i(TAG,
                                    "querySubs :onSkuDetailsResponse: user has purchased 1 monthly subscription and price changed")
                                // Each match overwrites this variable, so only the last plan with
                                // a rise is kept.
                                priceChangedSubsSkuDetails = skuDetails
                            } else {
                                Log.i(TAG,
                                    " >>> onSkuDetailsResponse <<< : setMonthlyPriceDetails  -> $skuDetails")
                                SessionManagerApp.getInstance()!!
                                    .setBasicPriceDetails(getGsonInstance().toJson(skuDetails,
                                        SkuDetails::class.java))
                            }
                        } else {
                            Log.i(TAG,
                                " >>> onSkuDetailsResponse <<< : setMonthlyPriceDetails  -> ")
                            SessionManagerApp.getInstance()!!.setBasicPriceDetails(getGsonInstance().toJson(skuDetails,
                                    SkuDetails::class.java))
                        }
                    } catch (th: Throwable) {
                        // Any failure in this branch, including a stored price that does not
                        // parse, is reported and the loop moves to the next detail.
                        throwQuerySkuDetailsNonFatal(BASIC_PLAN, th)
                    }
                    continue
                }
                // Standard plan follows the same compare-or-save steps against its own stored
                // price.
                if (getSubsUnit_ID(STANDARD_PLAN) == SKU) {
                    Log.e(TAG, "STANDARD_PLAN Currant Price : $CURRANT_PRICE")
                    Log.e(TAG,
                        "STANDARD_PLAN Currant price_amount_micros : $CURRANT_PRICE_AMOUNT_MICROS")
                    Log.e(TAG,
                        "STANDARD_PLAN Currant Currency : $CURRANT_CURRENCY")
                    try {
                        if (purchasedSkuId.isNotEmpty() &&
                            getSubsUnit_ID(STANDARD_PLAN) == purchasedSkuId
                        ) {
                            val standardSkuDetails: SkuDetails? = getGsonInstance()
                                .fromJson(SessionManagerApp.getInstance()!!.getStandardPriceDetails(),
                                    SkuDetails::class.java)
                            if (standardSkuDetails != null && standardSkuDetails.getPriceAmountMicros() <
                                skuDetails.getPriceAmountMicros()
                            ) {
                                Log.i(TAG,
                                    "querySubs :onSkuDetailsResponse: user has purchased 6 monthly subscription and price changed")
                                priceChangedSubsSkuDetails = skuDetails
                            } else {
                                Log.i(TAG,
                                    " >>> onSkuDetailsResponse <<< : setActiveStandardPriceSkuDetails -> ")
                                SessionManagerApp.getInstance()!!
                                    .setStandardPriceDetails(getGsonInstance().toJson(skuDetails,
                                        SkuDetails::class.java))
                            }
                        } else {
                            Log.i(TAG,
                                " >>> onSkuDetailsResponse <<< : setActiveStandardPriceSkuDetails -> ")
                            SessionManagerApp.getInstance()!!.setStandardPriceDetails(getGsonInstance().toJson(skuDetails,
                                    SkuDetails::class.java))
                        }
                    } catch (th: Throwable) {
                        throwQuerySkuDetailsNonFatal(STANDARD_PLAN, th)
                    }
                    continue
                }


                // Silver plan, same compare-or-save steps against its own stored price.
                if (getSubsUnit_ID(SILVER_PLAN) == SKU) {
                    Log.e(TAG, "SILVER_PLAN Currant Price : $CURRANT_PRICE")
                    Log.e(TAG,
                        "SILVER_PLAN Currant price_amount_micros : $CURRANT_PRICE_AMOUNT_MICROS")
                    Log.e(TAG,
                        "SILVER_PLAN Currant Currency : $CURRANT_CURRENCY")
                    try {
                        if (purchasedSkuId.isNotEmpty() &&
                            getSubsUnit_ID(SILVER_PLAN) == purchasedSkuId
                        ) {
                            val silverSkuDetails: SkuDetails? = getGsonInstance()
                                .fromJson(SessionManagerApp.getInstance()!!.getSilverPriceDetails(),
                                    SkuDetails::class.java)
                            if (silverSkuDetails != null && silverSkuDetails.getPriceAmountMicros() <
                                skuDetails.getPriceAmountMicros()
                            ) {
                                Log.i(TAG,
                                    "querySubs: onSkuDetailsResponse: user has purchased yearly subscription and price changed")
                                priceChangedSubsSkuDetails = skuDetails
                            } else {
                                Log.i(TAG,
                                    " >>> onSkuDetailsResponse <<< : setActiveSilverPriceSkuDetails -> ")
                                SessionManagerApp.getInstance()!!
                                    .setSilverPriceDetails(getGsonInstance().toJson(skuDetails,
                                        SkuDetails::class.java))
                            }
                        } else {
                            Log.i(TAG,
                                " >>> onSkuDetailsResponse <<< : setActiveSilverPriceSkuDetails -> ")
                            SessionManagerApp.getInstance()!!.setSilverPriceDetails(getGsonInstance().toJson(skuDetails,
                                    SkuDetails::class.java))
                        }
                    } catch (th: Throwable) {
                        throwQuerySkuDetailsNonFatal(SILVER_PLAN, th)
                    }
                    continue
                }


                // Gold plan, same compare-or-save steps against its own stored price.
                if (getSubsUnit_ID(GOLD_PLAN) == SKU) {
                    Log.e(TAG, "GOLD_PLAN Currant Price : $CURRANT_PRICE")
                    Log.e(TAG,
                        "GOLD_PLAN Currant price_amount_micros : $CURRANT_PRICE_AMOUNT_MICROS")
                    Log.e(TAG,
                        "GOLD_PLAN Currant Currency : $CURRANT_CURRENCY")
                    try {
                        if (purchasedSkuId.isNotEmpty() &&
                            getSubsUnit_ID(GOLD_PLAN) == purchasedSkuId
                        ) {
                            val goldSkuDetails: SkuDetails? = getGsonInstance()
                                .fromJson(SessionManagerApp.getInstance()!!.getGoldPriceDetails(),
                                    SkuDetails::class.java)
                            if (goldSkuDetails != null && goldSkuDetails.getPriceAmountMicros() <
                                skuDetails.getPriceAmountMicros()
                            ) {
                                Log.i(TAG,
                                    "querySubs: onSkuDetailsResponse: user has purchased yearly subscription and price changed")
                                priceChangedSubsSkuDetails = skuDetails
                            } else {
                                Log.i(TAG,
                                    " >>> onSkuDetailsResponse <<< : setActiveTwelveMonthlyPriceSkuDetails -> ")
                                SessionManagerApp.getInstance()!!
                                    .setGoldPriceDetails(getGsonInstance().toJson(skuDetails,
                                        SkuDetails::class.java))
                            }
                        } else {
                            Log.i(TAG,
                                " >>> onSkuDetailsResponse <<< : setActiveTwelveMonthlyPriceSkuDetails -> ")
                            SessionManagerApp.getInstance()!!.setGoldPriceDetails(getGsonInstance().toJson(skuDetails,
                                    SkuDetails::class.java))
                        }
                    } catch (th: Throwable) {
                        throwQuerySkuDetailsNonFatal(GOLD_PLAN, th)
                    }
                    continue
                }

                // Diamond plan, same steps; as the last branch it needs no continue.
                if (getSubsUnit_ID(DIAMOND_PLAN) == SKU) {
                    Log.e(TAG, "SILVER_PLAN Currant Price : $CURRANT_PRICE")
                    Log.e(TAG,
                        "SILVER_PLAN Currant price_amount_micros : $CURRANT_PRICE_AMOUNT_MICROS")
                    Log.e(TAG,
                        "SILVER_PLAN Currant Currency : $CURRANT_CURRENCY")
                    try {
                        if (purchasedSkuId.isNotEmpty() &&
                            getSubsUnit_ID(DIAMOND_PLAN) == purchasedSkuId
                        ) {
                            val diamondSkuDetails: SkuDetails? = getGsonInstance()
                                .fromJson(SessionManagerApp.getInstance()!!.getDiamondPriceDetails(),
                                    SkuDetails::class.java)
                            if (diamondSkuDetails != null && diamondSkuDetails.getPriceAmountMicros() <
                                skuDetails.getPriceAmountMicros()
                            ) {
                                Log.i(TAG,
                                    "querySubs: onSkuDetailsResponse: user has purchased yearly subscription and price changed")
                                priceChangedSubsSkuDetails = skuDetails
                            } else {
                                Log.i(TAG,
                                    " >>> onSkuDetailsResponse <<< : setActiveDiamondPriceSkuDetails -> ")
                                SessionManagerApp.getInstance()!!
                                    .setDiamondPriceDetails(getGsonInstance().toJson(skuDetails,
                                        SkuDetails::class.java))
                            }
                        } else {
                            Log.i(TAG,
                                " >>> onSkuDetailsResponse <<< : setActiveDiamondPriceSkuDetails -> ")
                            SessionManagerApp.getInstance()!!.setDiamondPriceDetails(getGsonInstance().toJson(skuDetails,
                                    SkuDetails::class.java))
                        }
                    } catch (th: Throwable) {
                        throwQuerySkuDetailsNonFatal(DIAMOND_PLAN, th)
                    }
                }

            } //end for


            // A price rise takes priority: the dialog is shown and no purchase query is started
            // here. Otherwise purchases are queried.
            if (priceChangedSubsSkuDetails != null) {
                PurchaseBillingClient_INP.getInstance()!!
                    .showPriceChangedDialog(priceChangedSubsSkuDetails)
            } else {
                PurchaseBillingClient_INP.getInstance()!!.queryPurchases(true)
            }
            // The list prices are then refreshed on the UI thread, because
            // updateSubsPriceByCurrency reads back the details just stored in SessionManagerApp.
            if (AppUtils.isValidContext(this)) {
                runOnUiThread(object : Runnable {
                    override fun run() {
                        Log.i(TAG, " >>> run <<< : runnableForUi -> ")
                        updateSubsPriceByCurrency()
                    }
                })
            }
        } else {
            // An empty list stores nothing, shows no dialog and starts no purchase query.
            Log.e(TAG, "skuDetailsList is null")
        }


    }

    /**
     * Only SERVICE_UNAVAILABLE gets a user message; other codes and a null result are only logged.
     */
    override fun onSkuDetailsFailed(billingResult: BillingResult?, message: String) {
        Log.i(TAG, " >>> onSkuDetailsFailed <<< :  -> message : $message")
        if (billingResult != null) {
            if (billingResult.getResponseCode() == BillingResponseCode.SERVICE_UNAVAILABLE) {
                if (AppUtils.isValidContext(this)) {
                    showSnackBar(errNoUnableToConnect)
                }
            }
        } else {
            Log.i(TAG,
                " >>> onSkuDetailsFailed <<< : billingResult Getting null  -> message : $message")
        }

    }

    /**
     * On OK, the accepted SKU details are stored under the plan whose ID matches. The next
     * onSkuDetailsResponse therefore compares against the new price and no longer sees a rise. A
     * SKU matching no plan, a cancel or any other code stores nothing.
     */
    override fun onPriceChangeConfirmationResult(
        billingResult: BillingResult,
        skuDetails: SkuDetails,
    ) {
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            Log.i(TAG, "onPriceChangeConfirmationResult: new Price Accepted.")
            var SKU: String = ""
            var ACTIVE_PRICE_DETAILS: String = ""

            if (skuDetails.getSku() != null && skuDetails.getSku()
                    .isNotEmpty()
            ) {
                SKU = skuDetails.getSku()
                if (getSubsUnit_ID(BASIC_PLAN) == SKU) {
                    ACTIVE_PRICE_DETAILS =
                        getGsonInstance().toJson(skuDetails, SkuDetails::class.java)
                    SessionManagerApp.getInstance()!!.setBasicPriceDetails(ACTIVE_PRICE_DETAILS)
                } else if (getSubsUnit_ID(STANDARD_PLAN) == SKU) {
                    ACTIVE_PRICE_DETAILS =
                        getGsonInstance().toJson(skuDetails, SkuDetails::class.java)
                    SessionManagerApp.getInstance()!!.setStandardPriceDetails(ACTIVE_PRICE_DETAILS)
                } else if (getSubsUnit_ID(SILVER_PLAN) == SKU) {
                    ACTIVE_PRICE_DETAILS =
                        getGsonInstance().toJson(skuDetails, SkuDetails::class.java)
                    SessionManagerApp.getInstance()!!.setSilverPriceDetails(ACTIVE_PRICE_DETAILS)

                } else if (getSubsUnit_ID(GOLD_PLAN) == SKU) {
                    ACTIVE_PRICE_DETAILS =
                        getGsonInstance().toJson(skuDetails, SkuDetails::class.java)
                    SessionManagerApp.getInstance()!!.setGoldPriceDetails(ACTIVE_PRICE_DETAILS)

                } else if (getSubsUnit_ID(DIAMOND_PLAN) == SKU) {
                    ACTIVE_PRICE_DETAILS =
                        getGsonInstance().toJson(skuDetails, SkuDetails::class.java)
                    SessionManagerApp.getInstance()!!.setDiamondPriceDetails(ACTIVE_PRICE_DETAILS)
                }
            }


        } else if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, "onPriceChangeConfirmationResult: new Price Canceled.")
        } else {
            Log.i(TAG,
                "onPriceChangeConfirmationResult: billingResult.getDebugMessage():  " + billingResult.getDebugMessage())
            Log.i(TAG, "onPriceChangeConfirmationResult: new Price Canceled due to other reason.")
        }

    }

    override fun onPriceChangeConfirmationFailed(message: String) {
        Log.i(TAG, " >>> onPriceChangeConfirmationFailed <<< :  -> $message")
    }

    /**
     * Decides the ad-free flag from stored data when billing cannot be reached, and only runs when
     * the flag is true. It parses the stored purchase and takes its first non-empty SKU and its
     * purchase time. The state is cleared when either is missing or when the plan's seven-day
     * window has passed. A SKU that matches none of the five plans, such as the ad-free product,
     * leaves the flag as it is.
     */
    private fun setPurchaseStateAfterBillingError() {
        if (SessionManagerApp.getInstance()!!.isPurchasedAdFree) {
            if (SessionManagerApp.getInstance()!!.getKeyPurchasedDetail() != null &&
                SessionManagerApp.getInstance()!!.getKeyPurchasedDetail()!!.isNotEmpty()
            ) {
                var purchase: Purchase?
                purchase = try {
                    getGsonInstance().fromJson(SessionManagerApp.getInstance()!!.getKeyPurchasedDetail(),
                        Purchase::class.java)
                } catch (ex: JsonSyntaxException) {
                    ex.printStackTrace()
                    null
                } catch (e: Throwable) {
                    e.printStackTrace()
                    null
                }
                var purchasedSkuId = ""
                if (purchase != null) {
                    if (purchase.getSkus() != null && purchase.getSkus().size > 0) {
                        for (sku in purchase.getSkus()) {
                            if (sku != null && sku.isNotEmpty()) {
                                purchasedSkuId = sku
                                break
                            }
                        }
                    }
                }
                // Zero means no usable time; together with an empty SKU it sends the flow to the
                // clearing branch below.
                var purchaseTime: Long = 0
                if (purchase != null) {
                    if (purchase.getPurchaseTime() != 0L) {
                        purchaseTime = purchase.getPurchaseTime()
                    }
                }
                if (purchasedSkuId.isNotEmpty() && purchaseTime != 0L) {
                    if (getSubsUnit_ID(BASIC_PLAN) == purchasedSkuId) {
                        Log.i(TAG,
                            "setPurchaseStateAfterBillingError: Purchase BASIC_PLAN ")
                        if (!isValideSubscription(purchase!!.getPurchaseTime(), BASIC_PURCHASE_ID)) {
                            userHasNotPurchase()
                        }
                        return
                    } else if (getSubsUnit_ID(STANDARD_PLAN) == purchasedSkuId) {
                        Log.i(TAG,
                            "setPurchaseStateAfterBillingError: Purchase STANDARD_PLAN ")
                        if (!isValideSubscription(purchase!!.getPurchaseTime(), STANDARD_PURCHASE_ID)) {
                            userHasNotPurchase()
                        }
                    } else if (getSubsUnit_ID(SILVER_PLAN) == purchasedSkuId) {
                        Log.i(TAG,
                            "setPurchaseStateAfterBillingError: Purchase SILVER_PLAN ")
                        if (!isValideSubscription(purchase!!.getPurchaseTime(), SILVER_PURCHASE_ID)) {
                            userHasNotPurchase()
                        }
                    }  else if (getSubsUnit_ID(GOLD_PLAN) == purchasedSkuId) {
                        Log.i(TAG,
                            "setPurchaseStateAfterBillingError: Purchase GOLD_PLAN ")
                        if (!isValideSubscription(purchase!!.getPurchaseTime(), GOLD_PURCHASE_ID)){
                            userHasNotPurchase()
                        }
                    }else if (getSubsUnit_ID(DIAMOND_PLAN) == purchasedSkuId) {
                        Log.i(TAG,
                            "setPurchaseStateAfterBillingError: Purchase DIAMOND_PLAN ")
                        if (!isValideSubscription(purchase!!.getPurchaseTime(), DIAMOND_PURCHASE_ID)) {
                            userHasNotPurchase()
                        }
                    }
                } else {
                    userHasNotPurchase()
                    Log.i(TAG,
                        "setPurchaseStateAfterBillingError :  purchase ==null || purchase_sku_id==NULL || purchaseTime=0")
                }
            } else {
                userHasNotPurchase()
                Log.i(TAG, "setPurchaseStateAfterBillingError 2 : APP IS NOT PURCHASED !!")
            }
        } else {
            Log.i(TAG, "setPurchaseStateAfterBillingError 1 : APP IS NOT PURCHASED !!")
        }

    }

    /**
     * Returns true while now is not past the purchase time plus seven days, for each of the five
     * plan IDs. Example: bought at noon on day 1, it stays valid until noon on day 8 and is false
     * after that. A null or zero time, a null or empty ID, or an ID matching no plan gives false.
     * Calendar.add counts calendar days in the default time zone.
     */
    private fun isValideSubscription(purchaseTime: Long?, subsId: String?): Boolean {
        if (purchaseTime != null && purchaseTime != 0L && subsId != null && subsId != "") {
            if (subsId == getSubsUnit_ID(BASIC_PLAN)) {
                val expiryDate = Date(purchaseTime)
                val currentDate = Date()

                // Used only to format the expiry for the log line.
                val dateFormat: DateFormat =
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())


                val cal = Calendar.getInstance()
                cal.time = expiryDate
                cal.add(Calendar.DATE, 7)
                val finalExpiryDate: Date = cal.getTime()
                Log.i(TAG,
                    "BASIC_PLAN Expire Date :" + dateFormat.format(finalExpiryDate))
              return !finalExpiryDate.before(currentDate)
            } else if (subsId == getSubsUnit_ID(STANDARD_PLAN)) {
                val expiryDate = Date(purchaseTime)
                val currentDate = Date()
                val dateFormat: DateFormat =
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
                val cal = Calendar.getInstance()
                cal.time = expiryDate
                cal.add(Calendar.DATE, 7)
                val finalExpiryDate: Date = cal.getTime()
                Log.i(TAG,
                    "STANDARD_PLAN Expire Date :" + dateFormat.format(finalExpiryDate))
                return !finalExpiryDate.before(currentDate)
            }   else if (subsId == getSubsUnit_ID(SILVER_PLAN)) {
                val expiryDate = Date(purchaseTime)
                val currentDate = Date()
                val dateFormat: DateFormat =
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
                val cal = Calendar.getInstance()
                cal.time = expiryDate
                cal.add(Calendar.DATE, 7)
                val finalExpiryDate: Date = cal.getTime()
                Log.i(TAG,
                    "SILVER_PLAN Expire Date :" + dateFormat.format(finalExpiryDate))
                return !finalExpiryDate.before(currentDate)
            }   else if (subsId == getSubsUnit_ID(GOLD_PLAN)) {
                val expiryDate = Date(purchaseTime)
                val currentDate = Date()
                val dateFormat: DateFormat =
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
                val cal = Calendar.getInstance()
                cal.time = expiryDate
                cal.add(Calendar.DATE, 7)
                val finalExpiryDate: Date = cal.getTime()
                Log.i(TAG,
                    "SILVER_PLAN Expire Date :" + dateFormat.format(finalExpiryDate))
                return !finalExpiryDate.before(currentDate)
            }   else if (subsId == getSubsUnit_ID(DIAMOND_PLAN)) {
                val expiryDate = Date(purchaseTime)
                val currentDate = Date()
                val dateFormat: DateFormat =
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
                val cal = Calendar.getInstance()
                cal.time = expiryDate
                cal.add(Calendar.DATE, 7)
                val finalExpiryDate: Date = cal.getTime()
                Log.i(TAG,
                    "SILVER_PLAN Expire Date :" + dateFormat.format(finalExpiryDate))
                return !finalExpiryDate.before(currentDate)
            }
        }
        return false
    }

    /**
     * Works like throwSkuDetailsNonFatal, but labels the report as coming from
     * onSkuDetailsResponse during the inventory query. It includes the raw stored price of the
     * failing plan.
     */
    private fun throwQuerySkuDetailsNonFatal(CALLER_PLAN: Int, th: Throwable) {
        val description: String =
            ("Query Inventory getting a crash while parsing Json from session."
                    + "\n --Crash Report: " + th.message)
        var errorMessage: String = "Price Details of"
        when (CALLER_PLAN) {
            BASIC_PLAN -> {
                errorMessage =
                    ("Price Details of BASIC_PLAN"
                            + " : " + SessionManagerApp.getInstance()!!.getBasicPriceDetails())
            }
            STANDARD_PLAN -> {
                errorMessage =
                    ("Price Details of STANDARD_PLAN"
                            + " : " + SessionManagerApp.getInstance()!!.getStandardPriceDetails()

                    )
            }
            SILVER_PLAN -> {
                errorMessage =
                    ("Price Details of SILVER_PLAN"
                            + " : " + SessionManagerApp.getInstance()!!.getSilverPriceDetails())
            }
            GOLD_PLAN -> {
                errorMessage =
                    ("Price Details of GOLD_PLAN"
                            + " : " + SessionManagerApp.getInstance()!!.getGoldPriceDetails())
            }
            DIAMOND_PLAN -> {
                errorMessage =
                    ("Price Details of DIAMOND_PLAN"
                            + " : " + SessionManagerApp.getInstance()!!.getDiamondPriceDetails())
            }
        }
        val exception_msg: String = AppUtils.throwFatalWithParams(
            "InAppBilling",
            "Query Inventory",
            "onSkuDetailsResponse()",
            description,
            -1,
            appNAME,
            errorMessage
        )
        if (FirebaseCrashlytics.getInstance() != null) {
            FirebaseCrashlytics.getInstance().recordException(Exception(exception_msg))
        }

    }


    /**
     * Sets or clears the ad-free state from a purchase list. Every PURCHASED entry marks the user
     * as having a purchase, even if none of its SKUs match a known ID. Each matching SKU also
     * stores the purchase, so with several purchases the last one stored wins. Only the last
     * PENDING entry is passed to the pending dialog. A null or empty list, or one with no
     * PURCHASED entry, clears the stored state.
     */
    private fun updatePurchaseStatus(purchaseList: List<Purchase?>?) {
        //Checking Pending payment is available AND Any purchase available
        Log.i(TAG, " >>> updatePurchaseStatus <<< :  -> ")
        var isSubPurchased = false
        if (purchaseList != null && purchaseList.isNotEmpty()) {
            Log.i(TAG, "updatePurchaseStatus() => " + purchaseList.size)
            var pendingPayment = false
            var pendingPurchase: Purchase? = null

            //Checking Purchased AND Pending purchases details
            for (purchase in purchaseList) {
                if (purchase == null) {
                    continue
                }
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    Log.i(TAG,
                        " >>> updatePurchaseStatus <<< : Purchase.PurchaseState.PURCHASED -> ")
                    if (purchase.getSkus() != null && purchase.getSkus().size > 0) {
                        //Checking which product was purchased
                        val purchaseSkus: List<String> = purchase.getSkus()
                        Log.i(TAG, " updatePurchaseStatus : purchaseSkus: " + purchaseSkus)
                        for (purchaseSku in purchaseSkus) {
                            if (purchaseSku != null && purchaseSku.isNotEmpty()) {
                                Log.i(TAG, " updatePurchaseStatus : purchaseSku: " + purchaseSku)
                                if (PURCHASE_ID_AD_FREE == purchaseSku) {
                                    Log.i(TAG,
                                        "updatePurchaseStatus: User has purchased consumable product.")
                                    successfullyPurchase(purchase, true)
                                } else if (getSubsUnit_ID(BASIC_PLAN) == purchaseSku) {
                                    Log.i(TAG,
                                        "updatePurchaseStatus: User has purchased BASIC_PLAN subs product.")
                                    successfullyPurchase(purchase, false)
                                } else if (getSubsUnit_ID(STANDARD_PLAN) == purchaseSku) {
                                    Log.i(TAG,
                                        "updatePurchaseStatus: User has purchased STANDARD_PLAN subs product.")
                                    successfullyPurchase(purchase, false)
                                } else if (getSubsUnit_ID(SILVER_PLAN) == purchaseSku) {
                                    Log.i(TAG,
                                        "updatePurchaseStatus: User has purchased SILVER_PLAN product.")
                                    successfullyPurchase(purchase, false)
                                } else if (getSubsUnit_ID(GOLD_PLAN) == purchaseSku) {
                                    Log.i(TAG,
                                        "updatePurchaseStatus: User has purchased GOLD_PLAN product.")
                                    successfullyPurchase(purchase, false)
                                } else if (getSubsUnit_ID(DIAMOND_PLAN) == purchaseSku) {
                                    Log.i(TAG,
                                        "updatePurchaseStatus: User has purchased DIAMOND_PLAN product.")
                                    successfullyPurchase(purchase, false)
                                }


                            }
                        }
                    }
                    // Set for any purchased entry, including ones whose SKUs matched nothing
                    // above.
                    isSubPurchased = true
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    Log.i(TAG, "onPurchasesUpdated: PENDING")
                    pendingPayment = true
                    pendingPurchase = purchase
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                    Log.i(TAG, "onPurchasesUpdated: UNSPECIFIED_STATE")
                }
            }
            // Pending entries never set isSubPurchased, so a list holding only pending entries
            // shows the dialog and then clears the stored state below.
            if (pendingPayment) {
                //Handle Pending Payment here
                if (pendingPurchase != null) {
                    Log.i(TAG,
                        " >>> updatePurchaseStatus <<< : showPendingPaymentDialog -> ")
                    PurchaseBillingClient_INP.getInstance()!!.showPendingPaymentDialog(pendingPurchase)
                }
            } else {
                Log.i(TAG, "onPurchasesUpdated: no pending payments")
            }
            if (!isSubPurchased) {
                Log.i(TAG, "onPurchasesUpdated > ifUserHasAtLeastOnePurchase = FALSE > userHasNotPurchase")
                userHasNotPurchase()
            }
        } else {
            Log.i(TAG, "onPurchasesUpdated > userHasNotPurchase")
            userHasNotPurchase()
        }
    }


    /**
     * Stores the purchase as JSON first, then sets the ad-free flag. The INAPP argument only picks
     * which of the two grant methods runs, and both set the same flag.
     */
    private fun successfullyPurchase(purchase: Purchase?, INAPP: Boolean) {
        Log.e(TAG, "*************** User Purchase successful  *****************")
        if (purchase != null && purchase.getOriginalJson() != null && purchase.getOriginalJson().isNotEmpty()) {
            Log.i(TAG, "successfullyPurchase : Original JSON received")
        }
        SessionManagerApp.getInstance()!!.setKeyPurchasedDetail(
            getGsonInstance().toJson(purchase, Purchase::class.java)
        )

        if (INAPP) {
            userHasPurchasedPremiumInApp()

        } else {
            userHasPurchasedPremiumSubs()
        }

    }

    /**
     * Clears the stored purchase JSON and the ad-free flag. setPurchaseStateAfterBillingError
     * reads an empty stored purchase as not purchased.
     */
    private fun userHasNotPurchase() {
        Log.e(TAG, "*************** User has not Purchase version *****************")
        SessionManagerApp.getInstance()!!.setKeyPurchasedDetail("")
        SessionManagerApp.getInstance()!!.setIsPurchaseAdFree(false)

    }

    private fun userHasPurchasedPremiumInApp() {
        SessionManagerApp.getInstance()!!.setIsPurchaseAdFree(true)

    }

    private fun userHasPurchasedPremiumSubs() {
        SessionManagerApp.getInstance()!!.setIsPurchaseAdFree(true)
    }


    /**
     * Chooses the grant path by the current purchase type. Any type other than in-app, including
     * an unset one, goes to the subscription path.
     */
    private fun userHasAlreadyOwnedPremium() {
        if (isCurrentPurchaseTypeInApp()) {
            userHasPurchasedPremiumInApp()
        } else {
            userHasPurchasedPremiumSubs()
        }
    }

    /**
     * Only logs which query a failed retry came from; no retry is started here.
     */
    private fun retryComeFrom(retryComeFrom: RetryComeFrom) {
        when (retryComeFrom) {
            RetryComeFrom.QUERY_INVENTORY -> {
                Log.i(TAG, " >>> retryComeFrom <<< : QUERY_INVENTORY -> ")
            }
            RetryComeFrom.QUERY_PURCHASE -> {
                Log.i(TAG, " >>> retryComeFrom <<< : QUERY_PURCHASE -> ")
            }
            else -> {
                Log.i(TAG, "<<< retryComeFrom >>>: NONE ")
            }
        }

    }


    /**
     * Maps a plan constant to its product ID. Example: GOLD_PLAN (4) returns GOLD_PURCHASE_ID.
     * Unknown numbers give an empty string, which prepareSkuList skips.
     */
    private fun getSubsUnit_ID(PLAN: Int): String {
        var SUBS_UNIT_ID = ""
        Log.i(TAG, "getSubsUnit_ID: ")
        when (PLAN) {
            BASIC_PLAN -> {
                SUBS_UNIT_ID = BASIC_PURCHASE_ID
            }
            STANDARD_PLAN -> {
                SUBS_UNIT_ID = STANDARD_PURCHASE_ID
            }
            SILVER_PLAN -> {
                SUBS_UNIT_ID = SILVER_PURCHASE_ID
            }
            GOLD_PLAN -> {
                SUBS_UNIT_ID = GOLD_PURCHASE_ID
            }
            DIAMOND_PLAN -> {
                SUBS_UNIT_ID = DIAMOND_PURCHASE_ID
            }
        }
        return SUBS_UNIT_ID
    }

    /**
     * Derives the current purchase type. In-app and subs map directly. For both, a
     * DEFAULT_PURCHASE_SELECTION of 1 to 5 selects subs and 6 selects in-app. Any other number, or
     * an application type matching none of the labels, leaves the type at its initial value.
     */
    private fun setCurrentPurchaseType() {
        Log.i(TAG, "setCurrentPurchaseType: ")
        if (isApplicationPurchaseTypeInApp()) {
            CURRANT_PURCHASE_TYPE = PURCHASE_TYPE_INAPP
        } else if (isApplicationPurchaseTypeSubs()) {
            CURRANT_PURCHASE_TYPE = PURCHASE_TYPE_SUB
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
        Log.i(TAG,
            "setCurrentPurchaseType: Set To CURRANT_PURCHASE_TYPE = " + CURRANT_PURCHASE_TYPE)
    }

    private fun isCurrentPurchaseTypeInApp(): Boolean {
        Log.i(TAG, "isCurrentPurchaseTypeInApp: ")
        return CURRANT_PURCHASE_TYPE == PURCHASE_TYPE_INAPP
    }

    private fun isCurrentPurchaseTypeSubs(): Boolean {
        Log.i(TAG, "isCurrentPurchaseTypeSubs: ")
        return CURRANT_PURCHASE_TYPE == PURCHASE_TYPE_SUB
    }

    private fun isApplicationPurchaseTypeInApp(): Boolean {
        Log.i(TAG, "isApplicationPurchaseTypeInApp: ")
        return APPLICATION_PURCHASE_TYPE == PURCHASE_TYPE_INAPP
    }

    private fun isApplicationPurchaseTypeSubs(): Boolean {
        Log.i(TAG, "isApplicationPurchaseTypeSubs: ")
        return APPLICATION_PURCHASE_TYPE == PURCHASE_TYPE_SUB
    }

    private fun isApplicationPurchaseTypeBoth(): Boolean {
        Log.i(TAG, "isApplicationPurchaseTypeBoth: ")
        return APPLICATION_PURCHASE_TYPE == PURCHASE_TYPE_BOTH
    }

    /**
     * Lazily builds a Gson that can write NaN and infinity floats. onCreate already sets a plain
     * Gson, so this builder runs only if the field is still null.
     */
    private fun getGsonInstance(): Gson {
        if (gson == null) {
            gson = GsonBuilder().serializeSpecialFloatingPointValues().create()
        }
        return gson!!
    }

    /**
     * Anchors the snack bar on the back button view, so that view must exist. Null or empty
     * messages and an invalid context show nothing, and any thrown error is only printed.
     */
    private fun showSnackBar(msg: String?) {
        try {
            if (btnBack!=null){
                if (AppUtils.isValidContext(this) && msg != null && msg.isNotEmpty()) {
                    Snackbar.make(btnBack!!, msg, Snackbar.LENGTH_LONG)
                        .show()
                }
            }
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }
    }

    /**
     * The first onResume starts billing. Every onResume hides the banner once the ad-free flag is
     * set.
     */
    override fun onResume() {
        super.onResume()
        Log.i(TAG, "onResume Call.")
        //Checking If payment of already setup or not
        if (!isInitPayment) {
            initInAppPayment()
        }
        try {
            if (SessionManagerApp.getInstance()!!.isPurchasedAdFree) {
                hideBanner()
            }
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }
    }

    override fun onPause() {
        super.onPause()
        Log.i(TAG, "onPause Call.")
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    companion object {

        private val TAG = "PlanDetailsActivity"

        /**
         * Plan numbers 1 to 5 select product IDs through getSubsUnit_ID and, minus one, the list
         * rows in updateSubsPriceByCurrency. ONE_TIME is the DEFAULT_PURCHASE_SELECTION value that
         * picks the in-app type.
         */
        private val BASIC_PLAN = 1
        private val STANDARD_PLAN = 2
        private val SILVER_PLAN = 3
        private val GOLD_PLAN = 4
        private val DIAMOND_PLAN = 5

        private val ONE_TIME = 6



        /**
         * Parsed from resources in initPaymentVariables and read only by setCurrentPurchaseType.
         */
        private var DEFAULT_PURCHASE_SELECTION = 0
    }

    /**
     * Called by the adapter when a plan row is picked; stores the plan and opens the purchase
     * screen.
     */
    override fun OnPlanSelect(position: Int, planItem: PlanItemPojo) {
        selectedPlanItem = planItem
        goToNext()
    }

}
