package com.kotlin.ethereum

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.kotlin.ethereum.In_App_Purchase.InAppPurchaseActi_UpgradePlan
import com.kotlin.ethereum.In_App_Purchase.PurchaseBillingClient_INP
import com.kotlin.ethereum.PlayStore.holdPlanSkus
import com.kotlin.ethereum.PlayStore.purchase
import com.kotlin.ethereum.PlayStore.sku
import com.kotlin.ethereum.activity.MainDashboardActi
import com.kotlin.ethereum.activity.UpgradePlanActi_INApp
import com.kotlin.ethereum.activity.UpgradePlanListActi
import com.kotlin.ethereum.pojo.PlanDetailsJsonPojo
import com.kotlin.ethereum.remote_config.RemoteConManager
import com.kotlin.ethereum.session.ConstantApp
import com.kotlin.ethereum.session.SessionManagerApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** The Play Store's side of the tests: products and purchases as the store writes them, held by the billing stand-in. */
object PlayStore {
    /** The store's products: the five plan subscriptions and the lifetime ad-free item. */
    val PLAN_SKUS = listOf("basic_plan", "standard_plan", "silver_plan", "gold_plan", "diamond_plan")

    fun sku(id: String, price: String, micros: Long, currency: String = "USD", type: String = "subs") = SkuDetails(
        """{"productId":"$id","type":"$type","price":"$price","price_amount_micros":$micros,"price_currency_code":"$currency"}"""
    )

    /** The store's details of the five plans, priced as plan_detail_in_app.json lists them. */
    fun holdPlanSkus(currency: String = "USD", sign: String = "$", prices: List<Double> = listOf(4.99, 9.99, 19.99, 39.99, 79.99)) {
        PLAN_SKUS.forEachIndexed { i, id ->
            BillingClient.addSkuDetails(sku(id, sign + "%.2f".format(prices[i]), Math.round(prices[i] * 1_000_000), currency))
        }
    }

    /** A purchase as the store's JSON writes it (purchaseState 0 bought, 2 pending), with a signature the app's key cannot match. */
    fun purchase(sku: String, state: Int = 0) = Purchase(
        """{"orderId":"GPA.3301-$sku","packageName":"com.kotlin.ethereum","productId":"$sku","purchaseTime":${System.currentTimeMillis()},""" +
            """"purchaseState":$state,"purchaseToken":"token-$sku","autoRenewing":false,"acknowledged":false}""",
        "c2lnbmVkIGVsc2V3aGVyZQ=="
    )
}

/** Upgrade screens, purchase screen and the dashboard's purchase state, with the billing stand-in. */
class PurchaseTest : ScreenTest() {

    private val session get() = SessionManagerApp.getInstance()!!
    private val billing get() = PurchaseBillingClient_INP.getInstance()!!

    /** The purchase screen opened as the plan list opens it, for plan [index] of plan_detail_in_app.json. */
    private fun planIntent(index: Int): Intent {
        val context = RuntimeEnvironment.getApplication()
        val json = context.assets.open("plan_detail_in_app.json").bufferedReader().readText()
        val plan = Gson().fromJson(json, PlanDetailsJsonPojo::class.java).planDetails!![index]
        return Intent(context, InAppPurchaseActi_UpgradePlan::class.java).putExtra("planItem", Gson().toJson(plan))
    }

    /** The message of the snackbar showing now, or null. */
    private fun snackbar(activity: Activity): String? {
        val id = activity.resources.getIdentifier("snackbar_text", "id", activity.packageName)
        fun find(view: View): TextView? = when {
            view.id == id && view is TextView -> view
            view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it)) }.lastOrNull()
            else -> null
        }
        return find(activity.window.decorView)?.text?.toString()
    }

    private fun crashReports() = ShadowLog.getLogsForTag("FirebaseCrashlytics").size

    @Test
    fun upgradeOpensThePlanAndABuyEndsUnpaid() {
        signedInUser()
        val dashboard = launch(MainDashboardActi::class.java)
        idle(2)
        dashboard.findViewById<View>(R.id.btnUpgradePlan).performClick()
        val toList = next(dashboard)!!
        assertEquals(UpgradePlanActi_INApp::class.java.name, toList.component!!.className)
        val list = launch(UpgradePlanActi_INApp::class.java, toList)
        idle(2)
        assertEquals(5, list.findViewById<RecyclerView>(R.id.recyclerViewPlan).adapter!!.itemCount)
        assertTrue(texts(list).containsAll(listOf("BASIC", "$4.99", "10x", "30 Days")))

        list.findViewById<RecyclerView>(R.id.recyclerViewPlan).getChildAt(0).performClick()
        val screen = launch(InAppPurchaseActi_UpgradePlan::class.java, next(list))
        idle(2)
        assertTrue(texts(screen).containsAll(listOf("BASIC", "$4.99", "10x", "30 Days", "0.2", "In stock", "Continue")))

        // The store holds no product: the buy ends before payment with the app's message.
        screen.findViewById<View>(R.id.btnSubsPurchase).performClick()
        idle(1)
        assertEquals("Could not reach Google Play. Please try again.", snackbar(screen))
        screen.findViewById<View>(R.id.txtViewRestorePurchase).performClick()
        idle(1)
        assertEquals("No purchase was found to restore.", snackbar(screen))
        assertFalse(session.isPurchasedAdFree)
        assertEquals(ConstantApp.FREE_PLAN, ConstantApp.CURRENT_PLAN)
    }

    @Test
    fun dashboardStoresPricesAndRefusesAPurchaseTheCheckRejects() {
        holdPlanSkus()
        BillingClient.addPurchase(BillingClient.SkuType.SUBS, purchase("gold_plan"))
        signedInUser()
        launch(MainDashboardActi::class.java)
        idle(2)
        val gson = Gson()
        assertEquals("$4.99", gson.fromJson(session.getBasicPriceDetails(), SkuDetails::class.java).price)
        assertEquals("$39.99", gson.fromJson(session.getGoldPriceDetails(), SkuDetails::class.java).price)
        assertEquals(79_990_000L, gson.fromJson(session.getDiamondPriceDetails(), SkuDetails::class.java).priceAmountMicros)
        // The held purchase reached the signature check and was refused: unpaid, free plan.
        assertTrue(ShadowLog.getLogsForTag("PurchaseBillingClient").any { it.msg.contains("token-gold_plan") && it.msg.contains("signature is bad") })
        assertFalse(session.isPurchasedAdFree)
        assertEquals("", session.getKeyPurchasedDetail())
        assertEquals(ConstantApp.FREE_PLAN, ConstantApp.CURRENT_PLAN)
        assertEquals(1L, ConstantApp.HASH_RATE_SPEED)
    }

    @Test
    fun upgradeRoutesByTheIndiaFlagAndTheStoreCurrency() {
        val context = RuntimeEnvironment.getApplication()
        val inApp = context.assets.open("plan_detail_in_app.json").bufferedReader().readText()
        val remote = FirebaseRemoteConfig.getInstance()
        signedInUser()
        try {
            // With is_show_in_india off, a rupee store opens the rupee list (also after the interstitial step).
            remote.putRemoteValue("purchase_plan_details_in_app", inApp.replace("\"is_show_in_india\": true", "\"is_show_in_india\": false"))
            holdPlanSkus("INR", "₹", listOf(499.0, 999.0, 1999.0, 3999.0, 7999.0))
            val india = launch(MainDashboardActi::class.java)
            idle(2)
            india.findViewById<View>(R.id.btnUpgradeBottom).performClick()
            idle(5)
            val rupees = launch(UpgradePlanListActi::class.java, next(india))
            idle(1)
            assertTrue(texts(rupees).containsAll(listOf("BASIC", "₹499")))
            rupees.findViewById<RecyclerView>(R.id.recyclerViewPlan).getChildAt(1).performClick()
            val plan = launch(InAppPurchaseActi_UpgradePlan::class.java, next(rupees))
            idle(2)
            // Its tiers show the store's prices, as the dashboard stored them.
            assertEquals("₹999", plan.findViewById<TextView>(R.id.txtStandardFullPrice).text.toString())

            // A dollar store opens the in-app list, its prices taken from the store's details.
            BillingClient.clearHeld()
            holdPlanSkus(prices = listOf(5.49, 9.99, 19.99, 39.99, 79.99))
            val abroad = launch(MainDashboardActi::class.java)
            idle(2)
            abroad.findViewById<View>(R.id.btnUpgradePlan).performClick()
            val dollars = launch(UpgradePlanActi_INApp::class.java, next(abroad))
            idle(2)
            assertTrue(texts(dollars).containsAll(listOf("BASIC", "$5.49")))
        } finally {
            remote.putRemoteValue("purchase_plan_details_in_app", "")
            RemoteConManager.getInstance()!!.initRemoteConfigManager(context)
            idle()
        }
    }

    @Test
    fun purchaseScreenSellsSubscriptionsAndLaunchesTheSelectedTier() {
        // The store sells gold and says it is owned; the owner's purchase fails the signature check.
        BillingClient.addSkuDetails(sku("gold_plan", "$39.99", 39_990_000))
        BillingClient.addPurchase(BillingClient.SkuType.SUBS, purchase("gold_plan"))
        val screen = launch(InAppPurchaseActi_UpgradePlan::class.java, planIntent(3))
        idle(2)
        // APPLICATION_PURCHASE_TYPE is subs: the tiers and Continue, no one-time offer.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.containerSubPurchase).visibility)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.laybtnSubsPurchase).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.containerOneTimePurchase).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.laybtnInAppPurchase).visibility)
        assertFalse(session.isPurchasedAdFree)

        // Gold, the plan opened, is already selected: its tier launches nothing.
        screen.findViewById<View>(R.id.layGold).performClick()
        idle(1)
        assertNull(snackbar(screen))
        // Basic is selected and launched; the store has no basic product.
        screen.findViewById<View>(R.id.layBasic).performClick()
        idle()
        assertEquals("Could not reach Google Play. Please try again.", snackbar(screen))
        // A second tap before the gate reopens is ignored.
        screen.findViewById<View>(R.id.layGold).performClick()
        idle()
        assertFalse(session.isPurchasedAdFree)
        // Once it reopens, gold is selected and launched: the store answers ITEM_ALREADY_OWNED.
        idle(1)
        screen.findViewById<View>(R.id.layGold).performClick()
        idle(1)
        assertTrue(session.isPurchasedAdFree)
        assertEquals(ConstantApp.FREE_PLAN, ConstantApp.CURRENT_PLAN)
    }

    @Test
    fun eachBillingFailureGetsItsMessageOrAction() {
        val screen = launch(InAppPurchaseActi_UpgradePlan::class.java, planIntent(0))
        idle(2)
        fun fail(code: Int) {
            screen.onQueryPurchasesFailed(code, billing.getResponseDesc(code), 0)
            idle()
        }
        // Shown to the user.
        idle(5)
        fail(BillingResponseCode.SERVICE_UNAVAILABLE)
        assertEquals(billing.getResponseDesc(BillingResponseCode.SERVICE_UNAVAILABLE), snackbar(screen))
        // Reported only.
        idle(5)
        for (code in listOf(BillingResponseCode.DEVELOPER_ERROR, 99)) {
            val before = crashReports()
            fail(code)
            assertEquals(before + 1, crashReports())
            assertNull(snackbar(screen))
        }
        // Cancelled: nothing.
        val before = crashReports()
        fail(BillingResponseCode.USER_CANCELED)
        assertEquals(before, crashReports())
        assertNull(snackbar(screen))
        // Billing unavailable is reported and re-checks the stored purchase (none: unpaid).
        fail(BillingResponseCode.BILLING_UNAVAILABLE)
        assertEquals(before + 1, crashReports())
        assertFalse(session.isPurchasedAdFree)
        // A failure after Restore says so.
        billing.isFromBtnRestore = true
        fail(BillingResponseCode.USER_CANCELED)
        assertEquals("Could not reach Google Play. Please try again.", snackbar(screen))
        assertFalse(billing.isFromBtnRestore)
    }
}
