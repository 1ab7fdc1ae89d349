/*
 * Exercises the PurchaseBillingClient_INP singleton directly. A Recorder listener turns each
 * callback into a short string, so a test can assert the exact sequence of answers. Each test
 * calls bound() first: it binds the recorder with a launched UpgradePlanListActi and connects.
 * Tests then set SKU lists, drop the connection or bind a finished activity, and drive the main
 * looper to watch queries resume, retry with back-off or fail. Products and purchases are placed
 * in BillingClient beforehand with the PlayStore builders, and isProcessRunning is checked to be
 * false once each flow ends.
 */
package com.kotlin.ethereum

import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.kotlin.ethereum.In_App_Purchase.PurchaseBillingClient_INP
import com.kotlin.ethereum.PlayStore.purchase
import com.kotlin.ethereum.PlayStore.sku
import com.kotlin.ethereum.In_App_Purchase.PurchaseBillingClient_INP.RetryComeFrom
import com.kotlin.ethereum.activity.UpgradePlanListActi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** The rules PurchaseBillingClient_INP and its signature check hold for every purchase screen. */
class BillingRulesTest : ScreenTest() {

    /**
     * A getter, so every use reads the current singleton instance.
     */
    private val billing get() = PurchaseBillingClient_INP.getInstance()!!

    /** What the billing helper tells its listener, in order. */
    private class Recorder : PurchaseBillingClient_INP.BillingUpdatesListener {
        /**
         * Entries keep only what tests compare, such as SKU ids, list sizes or tokens: for example
         * skus:[basic_plan, gold_plan] or consumed:token-gold_plan.
         */
        val events = ArrayList<String>()
        override fun onBillingClientRetryFailed(retryComeFrom: RetryComeFrom) { events += "retryFailed:$retryComeFrom" }
        override fun onSkuDetailsResponse(skuDetailsList: List<SkuDetails>) { events += "skus:" + skuDetailsList.map { it.sku } }
        override fun onPurchaseFlowLaunchingFailed(message: String) { events += "launchFailed:$message" }
        override fun onPriceChangeConfirmationResult(billingResult: BillingResult, skuDetails: SkuDetails) { events += "priceChange:${billingResult.responseCode}" }
        override fun onPriceChangeConfirmationFailed(message: String) { events += "priceChangeFailed" }
        override fun onSkuDetailsFailed(billingResult: BillingResult?, message: String) { events += "skusFailed:$message" }
        override fun onQueryPurchasesResponse(purchaseList: List<Purchase>) { events += "purchases:${purchaseList.size}" }
        override fun onQueryPurchasesFailed(responseCode: Int, message: String?, callBackFrom: Int) { events += "purchasesFailed:$responseCode:$callBackFrom" }
        override fun onConsumeFinished(token: String, result: Int) { events += "consumed:$token" }
        override fun onConsumeFailed(message: String) { events += "consumeFailed:$message" }
    }

    /** The helper bound, as a screen binds it, to a recorder and a live activity, and connected. */
    private fun bound(): Recorder {
        val recorder = Recorder()
        // The helper takes an activity along with the listener; a freshly launched one gives it a
        // live context.
        billing.setBillingUpdatesListener(recorder, launch(UpgradePlanListActi::class.java))
        billing.establishConnection()
        // One idle step lets the connection complete before the test issues queries.
        idle(1)
        return recorder
    }

    @Test
    fun inventoryQueriesTheSkuListsOfThePurchaseType() {
        // Four products are held, but only basic_plan and gold_plan are in the subscription list
        // set below, so other_plan never comes back even though the store has it.
        BillingClient.addSkuDetails(sku("remove_ads_lifetime", "$14.99", 14_990_000, type = "inapp"))
        BillingClient.addSkuDetails(sku("basic_plan", "$4.99", 4_990_000))
        BillingClient.addSkuDetails(sku("gold_plan", "$39.99", 39_990_000))
        BillingClient.addSkuDetails(sku("other_plan", "$1.99", 1_990_000))
        val recorder = bound()
        billing.setSkuList(arrayListOf("remove_ads_lifetime"), arrayListOf("basic_plan", "gold_plan"))
        // An empty list leaves the stored one as it was.
        billing.setSkuList(null, arrayListOf())
        // The app's purchase type is subs: only the subscriptions are asked for.
        billing.queryInventory()
        idle(1)
        // There is exactly one callback: remove_ads_lifetime from the inapp list is not queried,
        // and other_plan, outside the list, is not returned.
        assertEquals(listOf("skus:[basic_plan, gold_plan]"), recorder.events)
        // No list set: fails without asking the store.
        billing.setBillingUpdatesListener(recorder, null)
        billing.queryInventory()
        idle(1)
        // After rebinding with a null activity, the next query answers with the empty-list failure
        // rather than a store result.
        assertEquals("skusFailed:skuList getting null or empty.", recorder.events.last())
    }

    @Test
    fun disconnectedCallsRetryWithBackOffThenGiveUp() {
        BillingClient.addSkuDetails(sku("basic_plan", "$4.99", 4_990_000))
        val recorder = bound()
        billing.setSkuList(null, arrayListOf("basic_plan"))
        billing.destroyBillingClient()
        // destroyBillingClient drops the connection, so the calls that follow all take the
        // reconnect path.
        assertFalse(billing.isBillingClientConnected())
        // Each call while disconnected schedules a reconnect: after 1 s, 2 s, 4 s; the next is over the ceiling.
        billing.queryPurchases()
        billing.queryInventory()
        billing.consumeAsync(false, "token-basic_plan")
        billing.queryInventory()
        // Only the call past the ceiling reports failure, naming QUERY_INVENTORY as its source;
        // the other three wait for their reconnects.
        assertEquals(listOf("retryFailed:QUERY_INVENTORY"), recorder.events)
        assertFalse(billing.isProcessRunning)

        val looper = shadowOf(Looper.getMainLooper())
        // At 999 ms the first reconnect, due at 1 s, has not run yet; one more millisecond brings
        // it.
        looper.idleFor(Duration.ofMillis(999))
        assertFalse(billing.isBillingClientConnected())
        // The first reconnect resumes the purchase query, the second the inventory query.
        looper.idleFor(Duration.ofMillis(1))
        assertTrue(billing.isBillingClientConnected())
        assertEquals("purchases:0", recorder.events.last())
        looper.idleFor(Duration.ofMillis(1000))
        assertEquals("skus:[basic_plan]", recorder.events.last())
        // Two more seconds take the clock past the 4 s reconnect; the count stays at three, so
        // that reconnect adds no callback.
        idle(2)
        assertEquals(3, recorder.events.size)
        assertFalse(billing.isProcessRunning)
    }

    @Test
    fun aQueryWhileConnectingRunsOnceConnectedAndNoClientIsReportedAsFailed() {
        BillingClient.addSkuDetails(sku("basic_plan", "$4.99", 4_990_000))
        val recorder = bound()
        billing.setSkuList(null, arrayListOf("basic_plan"))
        billing.destroyBillingClient()
        // Connecting is restarted and the query is issued before the connection completes; the
        // query is answered once, after connecting.
        billing.establishConnection()
        billing.queryInventory()
        idle(2)
        assertEquals(listOf("skus:[basic_plan]"), recorder.events)

        // Without a live context no client can be built: retried with back-off, then reported.
        billing.destroyBillingClient()
        // A finished activity leaves no live context, so no client can be built; idle(8) outlasts
        // the 1 + 2 + 4 s of back-off before NONE is reported.
        billing.initBillingManager(launch(UpgradePlanListActi::class.java).apply { finish() })
        billing.establishConnection()
        idle(8)
        assertEquals("retryFailed:NONE", recorder.events.last())
        assertFalse(billing.isProcessRunning)
    }

    @Test
    fun inAppAndSubscriptionPurchasesAllMeetTheCheckAndRefusedOnesAreNotAcknowledged() {
        BillingClient.addPurchase(BillingClient.SkuType.INAPP, purchase("remove_ads_lifetime"))
        BillingClient.addPurchase(BillingClient.SkuType.SUBS, purchase("gold_plan"))
        BillingClient.addPurchase(BillingClient.SkuType.SUBS, purchase("silver_plan", state = 2))
        val recorder = bound()
        billing.queryPurchases()
        idle(1)
        // Every purchase, including the pending silver_plan one (state 2), is logged under this
        // tag as failing the signature check, identified by its token.
        val logs = ShadowLog.getLogsForTag("PurchaseBillingClient").map { it.msg }
        for (sku in listOf("remove_ads_lifetime", "gold_plan", "silver_plan")) {
            assertTrue(sku, logs.any { it.contains("token-$sku") && it.contains("signature is bad") })
        }
        // No purchase reaches acknowledgement, and the listener hears an empty list because all
        // three were refused.
        assertFalse(logs.any { it.contains("onAcknowledgePurchaseResponse") })
        assertEquals(listOf("purchases:0"), recorder.events)
        assertFalse(billing.isProcessRunning)
    }

    @Test
    fun consumeEndsAsTheStoreAnswers() {
        BillingClient.addPurchase(BillingClient.SkuType.SUBS, purchase("gold_plan"))
        val recorder = bound()
        // A token the store holds is consumed; an empty one is refused unasked.
        billing.consumeAsync(false, "token-gold_plan")
        idle(1)
        billing.consumeAsync(false, "")
        // The first call needs one idle step for the store's answer; the empty token fails at
        // once, so no idle is needed before this assertion.
        assertEquals(listOf("consumed:token-gold_plan", "consumeFailed:purchaseToken getting null or empty."), recorder.events)
        assertFalse(billing.isProcessRunning)
    }
}
