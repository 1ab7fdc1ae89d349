/*
 * Wraps the Play Billing client in one shared instance that connects with growing retry delays,
 * loads product details, reads owned purchases, checks their signatures, acknowledges the new ones
 * and runs the purchase, consume and price-change flows. Every outcome goes to the one
 * BillingUpdatesListener stored by setBillingUpdatesListener. The expected call order is
 * getInstance, setBillingUpdatesListener, setSkuList, initBillingManager and then
 * establishConnection. An operation started while disconnected schedules a reconnect and, through
 * RetryComeFrom, may be resumed once the connection is up. All operations share the
 * isProcessRunning flag, the purchase lists and counters, the reconnect delay, and one
 * ProgressDialog tied to the stored activity.
 */
package com.kotlin.ethereum.In_App_Purchase

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.util.Log
import android.widget.Toast

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.SkuType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PriceChangeFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.kotlin.ethereum.R
import com.kotlin.ethereum.dialog.ConfirmDialog
import com.kotlin.ethereum.dialog.OnDialogClickListener
import com.kotlin.ethereum.session.AppUtils

/**
 * The constructor is private, so the only way to get an instance is the companion's getInstance.
 * All state below therefore lives as long as the process and is shared by every screen that uses
 * billing.
 */
class PurchaseBillingClient_INP private constructor() {

    /**
     * Built lazily by establishConnection with a single PurchasesUpdatedListener and set back to
     * null by destroyBillingClient. The next establishConnection then builds a new client.
     */
    var billingClient: BillingClient? = null
        private set
    /**
     * Stored by initBillingManager and used only to build the client. While it is null or an
     * invalid activity, establishConnection builds nothing and goes straight to the retry path.
     */
    private var context: Context? = null
    /**
     * Set to true when an operation starts. It is cleared again where that operation reports its
     * outcome or gives up, so callers can read it to avoid starting overlapping billing work.
     */
    var isProcessRunning = false
        private set
    /**
     * Public flag for callers. Inside this class it is only cleared, by resetViewTags.
     */
    var isFromBtnRestore = false
    /**
     * Host for dialogs and the progress spinner, and the thread target for delayed reconnects.
     * When it is invalid (finishing or destroyed), none of these run.
     */
    private var activity: Activity? = null
    private var pleaseWaitMsg = "Please wait..."
    private var appNAME = "Video Effect Maker"
    /**
     * These three, together with APPLICATION_PURCHASE_TYPE, are filled from resources by
     * initBillingManager. Until then all four are empty and therefore equal, so
     * isApplicationPurchaseTypeInApp matches first and queryInventory takes the in-app branch.
     */
    private var PURCHASE_TYPE_INAPP = ""
    private var PURCHASE_TYPE_SUB = ""
    private var PURCHASE_TYPE_BOTH = ""
    private var APPLICATION_PURCHASE_TYPE = ""
    /**
     * Set just before launchBillingFlow and cleared by the first onPurchasesUpdated. This lets
     * that callback show the spinner while the flow's result is verified and acknowledged.
     */
    private var isPurchaseLaunch = false

    // Vals for dialogs
    private var purchase_restore_try_again = ""
    /**
     * Dialog texts, loaded by initBillingManager. They stay empty if the context given there was
     * invalid.
     */
    private var pending_dialog_title = ""
    private var pending_dialog_msg = ""
    private var price_change_dialog_title = ""
    private var price_change_dialog_msg = ""
    /**
     * Public key text from resources, used by verifyValidSignature for every purchase that is
     * reported.
     */
    private var BASE_64_ENCODED_PUBLIC_KEY = ""

    // Vals for purchase & verification
    private var subsBillingResult: BillingResult? = null
    /**
     * Last results of the in-app and subscription purchase queries. They are kept so that the
     * subscription callback can combine both, and resetViewTags does not clear them.
     */
    private var inAppBillingResult: BillingResult? = null
    /**
     * Used only when both product types are configured. It is false while the in-app details
     * request is pending and true once the subscription request has been issued.
     */
    private var isRequestedBothSkuDetails = false
    /**
     * Number of purchases queued for acknowledgement in the current batch. Set by
     * prepareAcknowledgePurchase.
     */
    private var counter = 0
    /**
     * SKU ids sent in the product detail queries. Allocated by setBillingUpdatesListener and
     * filled by setSkuList.
     */
    private var skuListInApp: MutableList<String>? = null
    private var skuListSubs: MutableList<String>? = null
    /**
     * Collects the SkuDetails of one queryInventory call, across both legs when both types are
     * queried. Listeners receive a copy of it.
     */
    private var mSkuDetailsList: MutableList<SkuDetails>? = null
    /**
     * Verified purchases that are PURCHASED but not yet acknowledged. It is rebuilt by each
     * prepareAcknowledgePurchase call.
     */
    private var acknowledgePurchaseList: MutableList<Purchase>? = null
    private var inAppPurchaseResultList // onQueryPurchasesResponse
            : MutableList<Purchase>? = null
    private var subsPurchaseResultList // onQueryPurchasesResponse
            : MutableList<Purchase>? = null
    /**
     * The merged verified purchases from a query or a purchase update. It is filtered in place,
     * and a copy of it is what onQueryPurchasesResponse receives.
     */
    private var finalePurchaseList // onPurchasesUpdated && onQueryPurchasesResponse
            : MutableList<Purchase>? = null
    private var mBillingUpdatesListener: BillingUpdatesListener? = null
    /**
     * acknowledge_purchase_counter counts the successful acknowledgements in the batch.
     * current_count is the index of the purchase being acknowledged now.
     */
    private var acknowledge_purchase_counter = 0
    private var current_count = 0
    /**
     * Delay before the next reconnect attempt; it doubles after each one that is scheduled.
     * Starting at 1000 the delays are 1000, 2000 and 4000 ms. The next value, 8000, exceeds the
     * 4000 ms limit, so the retry gives up. A successful setup and resetViewTags both restore
     * 1000.
     */
    private var reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS

    /**
     * Callback contract for every billing outcome. Only onBillingClientSetupFinished has a default
     * body, so implementers must provide all the others.
     */
    interface BillingUpdatesListener {
        fun onBillingClientSetupFinished() {}
        fun onBillingClientRetryFailed(retryComeFrom: RetryComeFrom)
        fun onSkuDetailsResponse(skuDetailsList: List<SkuDetails>)
        fun onPurchaseFlowLaunchingFailed(message: String)
        fun onPriceChangeConfirmationResult(billingResult: BillingResult, skuDetails: SkuDetails)
        fun onPriceChangeConfirmationFailed(message: String)
        fun onSkuDetailsFailed(billingResult: BillingResult?, message: String)
        fun onQueryPurchasesResponse(purchaseList: List<Purchase>)
        /**
         * callBackFrom is 0 when the failure comes from onPurchasesUpdated and 1 when it comes
         * from prepareQueryPurchaseResponse.
         */
        fun onQueryPurchasesFailed(responseCode: Int, message: String?, callBackFrom: Int)
        /**
         * result is always BillingResponseCode.OK here, because failures go to onConsumeFailed
         * instead.
         */
        fun onConsumeFinished(token: String, result: Int)
        fun onConsumeFailed(message: String)
    }

    init {
        Log.i(TAG, "Creating Billing client.")
    }

    /**
     * Returns true after resetViewTags, which sets the listener to null, until
     * setBillingUpdatesListener runs again.
     */
    fun isBillingUpdatesListenerNull(): Boolean {
        return mBillingUpdatesListener == null
    }

    /**
     * Calls resetViewTags first, which hides the spinner and drops the old listener and all lists.
     * It then stores the new listener and activity and allocates fresh empty lists. It must run
     * before setSkuList, because setSkuList ignores lists that are null.
     */
    fun setBillingUpdatesListener(mBillingUpdatesListener: BillingUpdatesListener?, activity: Activity?) {
        Log.i(TAG, "setBillingUpdatesListener: ")
        resetViewTags()
        this.mBillingUpdatesListener = mBillingUpdatesListener
        this.activity = activity
        mSkuDetailsList = ArrayList()
        skuListInApp = ArrayList()
        skuListSubs = ArrayList()
        acknowledgePurchaseList = ArrayList()
        inAppPurchaseResultList = ArrayList()
        subsPurchaseResultList = ArrayList()
        finalePurchaseList = ArrayList()
    }

    /**
     * Each list is replaced only when both the stored list and the argument are non-null and the
     * argument is non-empty. Passing null or an empty list keeps the previous SKUs of that type.
     */
    fun setSkuList(skuInAppList: ArrayList<String>?, skuSubsList: ArrayList<String>?) {
        Log.i(TAG, " >>> setSkuList <<< :  -> ")
        if (skuListInApp != null && skuInAppList != null && skuInAppList.size > 0) {
            skuListInApp!!.clear()
            skuListInApp!!.addAll(skuInAppList)
        }
        if (skuListSubs != null && skuSubsList != null && skuSubsList.size > 0) {
            skuListSubs!!.clear()
            skuListSubs!!.addAll(skuSubsList)
        }
    }

    /**
     * The context is stored even when it is invalid, but the resource strings are read only for a
     * valid one. Otherwise the defaults and the empty type strings stay in place.
     */
    fun initBillingManager(context: Context) {
        Log.i(TAG, " initBillingManager : ")
        this.context = context
        if (isValidContext(context)) {
            BASE_64_ENCODED_PUBLIC_KEY = context.getString(R.string.PaymentKey)
            pleaseWaitMsg = context.getString(R.string.payu_please_wait)
            appNAME = context.getString(R.string.app_name)
            PURCHASE_TYPE_INAPP = context.getString(R.string.INAPP)
            PURCHASE_TYPE_SUB = context.getString(R.string.SUBS)
            PURCHASE_TYPE_BOTH = context.getString(R.string.BOTH)
            APPLICATION_PURCHASE_TYPE = context.getString(R.string.APPLICATION_PURCHASE_TYPE)

            // Vals for dialogs
            purchase_restore_try_again = context.getString(R.string.purchase_restore_try_again)
            pending_dialog_title = context.getString(R.string.pending_dialog_title)
            pending_dialog_msg = context.getString(R.string.pending_dialog_msg)
            price_change_dialog_title = context.getString(R.string.price_change_dialog_title)
            price_change_dialog_msg = context.getString(R.string.price_change_dialog_msg)
        }
    }

    // establishConnection will do following thing
    // 1. getInstance of BillingClient
    // 2. establishConnection
    // 3. ConnectionEstablished
    // 4. queryInventory
    // 5. queryPurchases
    @JvmOverloads
    fun establishConnection(
        isShowProgressBar: Boolean = false,
        retryComeFrom: RetryComeFrom = RetryComeFrom.NONE
    ) {
        Log.i(TAG, " getInstanceOfBillingClient : ")
        Log.i(TAG, "Starting setup.")
        // Marked busy before any async work, so the flag covers the reconnect delays as well.
        isProcessRunning = true

        if (isShowProgressBar)
            showProgressBarWithoutHide()

        // For each billing client instance:
        if (billingClient == null && isValidContext(context)) {
            Log.i(TAG, " getInstanceOfBillingClient : Billing Client Init")
            // Built with enablePendingPurchases. Its single listener receives the results of every
            // launched purchase flow.
            billingClient =
                BillingClient.newBuilder(context!!).enablePendingPurchases()
                    .setListener(object :
                        PurchasesUpdatedListener {
                        // On OK with a non-null list, the listener's purchases replace
                        // finalePurchaseList and go through the same verify-and-acknowledge path
                        // as a query. The caller therefore gets onQueryPurchasesResponse. Any
                        // other code, such as USER_CANCELED, or a null list is reported as
                        // onQueryPurchasesFailed with callBackFrom 0.
                        override fun onPurchasesUpdated(
                            billingResult: BillingResult,
                            purchases: List<Purchase>?
                        ) {
                            Log.i(TAG, " >>> onPurchasesUpdated <<< :  : -> ")
                            if (billingResult.responseCode == BillingResponseCode.OK && purchases != null) {
                                // The spinner is shown only for the first update after a launched
                                // flow. Updates that arrive later are processed without it.
                                if (isPurchaseLaunch) {
                                    isPurchaseLaunch = false
                                    showProgressBarWithoutHide()
                                }

                                if (finalePurchaseList != null) {
                                    finalePurchaseList!!.clear()
                                    finalePurchaseList!!.addAll(purchases)
                                }
                                prepareAcknowledgePurchase()
                            } else {
                                isProcessRunning = false
                                isPurchaseLaunch = false
                                if (mBillingUpdatesListener != null) {
                                    mBillingUpdatesListener!!.onQueryPurchasesFailed(
                                        billingResult.responseCode,
                                        getResponseDesc(billingResult.responseCode),
                                        0
                                    )
                                } else {
                                    Log.i(
                                        TAG,
                                        " >>> onPurchasesUpdated <<< : mBillingUpdatesListener Getting null -> "
                                    )
                                }
                            }
                        }
                    }).build()
        }
        // No context to build a client from: handled as a failed connection.
        if (billingClient == null) {
            // Without a context the client stays null, and this call counts as a failed connection
            // for the backoff.
            retryBillingServiceConnectionWithExponentialBackoff(isShowProgressBar, retryComeFrom)
            return
        }
        Log.i(TAG, " getInstanceOfBillingClient : Client not NULL")
        // Both outcomes reuse the caller's arguments, so a later successful attempt resumes the
        // same operation.
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                Log.i(TAG, " onBillingSetupFinished : ")
                val responseCode = billingResult.responseCode
                val debugMessage = billingResult.debugMessage
                Log.d(TAG, "onBillingSetupFinished: $responseCode $debugMessage")
                if (responseCode == BillingResponseCode.OK) {
                    Log.i(TAG, " onBillingSetupFinished : BillingClient.BillingResponseCode.OK")
                    // Restoring the starting delay means a later disconnection backs off from 1000
                    // ms again.
                    reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS
                    mBillingUpdatesListener?.apply {
                        Log.i(TAG, " onBillingSetupFinished : onBillingClientSetupFinished CALLED")
                        onBillingClientSetupFinished()
                    }
                    // The call is qualified so that it resolves to the member function and not to
                    // the parameter that has the same name.
                    this@PurchaseBillingClient_INP.retryComeFrom(isShowProgressBar, retryComeFrom)
                } else {
                    retryBillingServiceConnectionWithExponentialBackoff(
                        isShowProgressBar,
                        retryComeFrom
                    )
                }
            }

            // A dropped connection triggers the retry with the same arguments. While attempts
            // remain, a delayed establishConnection is scheduled.
            override fun onBillingServiceDisconnected() {
                Log.e(TAG, "onBillingServiceDisconnected()")
                retryBillingServiceConnectionWithExponentialBackoff(isShowProgressBar, retryComeFrom)
            }
        })
    }

    /**
     * Resumes the operation that needed the connection. For example, queryPurchases(true) while
     * disconnected schedules a retry tagged QUERY_PURCHASE, and once setup reports OK,
     * queryPurchases(true) runs again. NONE only ends the spinner and the busy flag, so purchase
     * and consume requests must be repeated by the caller.
     */
    private fun retryComeFrom(
        isShowProgressBar: Boolean,
        retryComeFrom: RetryComeFrom
    ) {
        when (retryComeFrom) {
            RetryComeFrom.QUERY_INVENTORY -> queryInventory(isShowProgressBar)
            RetryComeFrom.QUERY_PURCHASE -> queryPurchases(isShowProgressBar)
            RetryComeFrom.NONE -> {
                hideProgressBar()
                isProcessRunning = false
            }
        }
    }


    /**
     * Created with the no-argument Handler constructor, so it posts to the looper of the thread
     * that built the instance. The posted block also switches to the activity's UI thread.
     */
    private val handler = Handler()
    private fun retryBillingServiceConnectionWithExponentialBackoff(
        isShowProgressBar: Boolean = false,
        retryComeFrom: RetryComeFrom = RetryComeFrom.NONE
    ) {
        Log.i(
            TAG,
            " retryBillingServiceConnectionWithExponentialBackoff reconnectMilliseconds : $reconnectMilliseconds"
        )
        // The delay is compared before doubling. Attempts scheduled with 1000, 2000 and 4000 ms
        // pass, and the next call, at 8000 ms, reports onBillingClientRetryFailed.
        if (reconnectMilliseconds <= RECONNECT_TIMER_MAX_TIME_MILLISECONDS) {
            // A retry is scheduled when there is no client, or it is DISCONNECTED, CLOSED or still
            // CONNECTING (the retry then resumes this operation once the connection is up). While
            // the client is CONNECTED, nothing is scheduled and the delay is left unchanged.
            if (isBillingClientReadyForReConnect() || billingClientConnectionState == BillingClient.ConnectionState.CONNECTING) {
                // When the delay expires the stored activity is checked again. If it has finished
                // by then, no reconnect is made from this post.
                handler.postDelayed({
                    if (isValidContext(activity)) {
                        activity!!.runOnUiThread {
                            Log.i(TAG, " >>> run <<< :  -> ")
                            establishConnection(isShowProgressBar, retryComeFrom)
                        }
                    }
                }, reconnectMilliseconds)
                Log.i(
                    TAG,
                    " >>> retryBillingServiceConnectionWithExponentialBackoff <<< : reconnectMilliseconds : -> $reconnectMilliseconds"
                )
                // Doubling after scheduling means the first retry waits 1000 ms, the second 2000
                // ms and the third 4000 ms.
                reconnectMilliseconds *= 2
            }
        } else {
            Log.i(
                TAG,
                " >>> retryBillingServiceConnectionWithExponentialBackoff <<< : isOneTimeServiceRetry -> "
            )
            // If this was a OneTime api Retry.
            hideProgressBar()
            isProcessRunning = false
            // Passes the operation tag along so that the listener knows which request never got a
            // connection.
            mBillingUpdatesListener?.onBillingClientRetryFailed(retryComeFrom)
        }
    }

    /**
     * Returns -1 when no client exists. That value matches no ConnectionState, so connection
     * checks treat it as not connected.
     */
    val billingClientConnectionState: Int
        get() = if (billingClient != null) billingClient!!.connectionState else -1

    /**
     * Every query and flow checks this first and goes to the reconnect path when it is false.
     */
    fun isBillingClientConnected(): Boolean {
        return billingClient != null && billingClientConnectionState == BillingClient.ConnectionState.CONNECTED
    }

    /**
     * True when there is no client or the client is DISCONNECTED. For CLOSED it also calls
     * destroyBillingClient and returns true. For CONNECTING and CONNECTED it returns false.
     */
    private fun isBillingClientReadyForReConnect(): Boolean {
        var isBillingClientReadyForReConnect = false
        if (billingClient != null && billingClientConnectionState != BillingClient.ConnectionState.DISCONNECTED) {
            if (billingClientConnectionState == BillingClient.ConnectionState.CLOSED) {
                destroyBillingClient()
                isBillingClientReadyForReConnect = true
            }
        } else
            isBillingClientReadyForReConnect = true
        return isBillingClientReadyForReConnect
    }

    // queryPurchases will do following thing
    // 1. QueryPurchases For InAPP
    // 2. QueryPurchases For Subs
    // 3. Get Purchase List
    // 4. Acknowledge Purchase List
    // 5. Return PurchaseList
    fun queryPurchases() {
        Log.i(TAG, " >>> queryPurchases <<< :  : -> ")
        // Same as queryPurchases(false): the query runs without showing the spinner.
        queryPurchases(false)
    }

    fun queryPurchases(isShowProgressBar: Boolean) {
        Log.i(TAG, " >>> queryPurchases <<< : isShowProgressBar : -> $isShowProgressBar")
        isProcessRunning = true

        if (isShowProgressBar)
            showProgressBarWithoutHide()

        // The in-app query runs first. Its callback starts the subscription query, whose callback
        // merges both results, so the listener is answered only after both steps finish.
        inAppQueryPurchases(isShowProgressBar)
    }

    private fun inAppQueryPurchases(isShowProgressBar: Boolean) {
        Log.i(TAG, " >>> inAppQueryPurchases <<< : isShowProgressBar : -> $isShowProgressBar")
        if (!isBillingClientConnected()) {
            retryBillingServiceConnectionWithExponentialBackoff(
                isShowProgressBar,
                RetryComeFrom.QUERY_PURCHASE
            )
            return
        }

        // The callback may run after the connection has changed. Its result is stored for
        // prepareQueryPurchaseResponse in any case.
        billingClient!!.queryPurchasesAsync(BillingClient.SkuType.INAPP) { billingResult, purchases ->
            inAppBillingResult = billingResult
            inAppBillingResult = billingResult
            // Cleared before the check, so a failed or empty response leaves an empty in-app list
            // instead of purchases from an earlier query.
            inAppPurchaseResultList?.clear()
            if (billingResult.responseCode == BillingResponseCode.OK && inAppPurchaseResultList != null && purchases.size > 0) {
                Log.i(TAG, " onQueryPurchasesResponse : purchases SIZE : " + purchases.size)
                Log.i(TAG, " onQueryPurchasesResponse : purchases toString : $purchases")
                inAppPurchaseResultList!!.addAll(purchases)
            }
            // The chain continues to the subscription step even when this query failed, so either
            // product type can still produce a response.
            subsQueryPurchases(isShowProgressBar)
        }
    }

    private fun subsQueryPurchases(isShowProgressBar: Boolean) {
        Log.i(TAG, " >>> subsQueryPurchases <<< :  -> ")
        if (!isBillingClientConnected()) {
            retryBillingServiceConnectionWithExponentialBackoff(
                isShowProgressBar,
                RetryComeFrom.QUERY_PURCHASE
            )
            return
        }
        // When subscriptions are unsupported, the query is skipped and the merge uses whatever
        // subsBillingResult already holds.
        if (areSubscriptionsSupported()) {
            Log.i(TAG, " >>> subsQueryPurchases <<< : areSubscriptionsSupported YES -> ")
            billingClient!!.queryPurchasesAsync(BillingClient.SkuType.SUBS) { billingResult, purchases ->
                Log.i(
                    TAG,
                    "Querying subscriptions result code: " + billingResult.responseCode
                )
                subsBillingResult = billingResult
                // Cleared before the check, like the in-app list, so stale subscriptions cannot be
                // reported after a failed query.
                subsPurchaseResultList?.clear()
                if (billingResult.responseCode == BillingResponseCode.OK && subsPurchaseResultList != null && purchases.size > 0) {
                    Log.i(TAG, " onQueryPurchasesResponse : purchases SIZE : " + purchases.size)
                    Log.i(TAG, " onQueryPurchasesResponse : purchases toString : $purchases")
                    subsPurchaseResultList!!.addAll(purchases)
                }
                prepareQueryPurchaseResponse(
                    inAppBillingResult,
                    inAppPurchaseResultList,
                    subsBillingResult,
                    subsPurchaseResultList
                )
            }
        } else {
            Log.i(
                TAG,
                " onQueryPurchasesResponse : Subscription not Supported by Device"
            )
            // Before any subscription query has succeeded, subsBillingResult is null. With an OK
            // in-app result the merge then takes the in-app-only branch.
            prepareQueryPurchaseResponse(
                inAppBillingResult,
                inAppPurchaseResultList,
                subsBillingResult,
                subsPurchaseResultList
            )
        }
    }

    /**
     * Chooses the first case that matches. If both results are OK, both lists are merged. If only
     * the in-app result is OK, or only the subscription result, that list alone is used. Otherwise
     * a failure is reported. Each success path goes on to prepareAcknowledgePurchase. For example,
     * in-app OK with subscriptions SERVICE_UNAVAILABLE reports only the in-app purchases.
     */
    private fun prepareQueryPurchaseResponse(
        billingResultInApp: BillingResult?,
        inAppPurchaseResultList: List<Purchase>?,
        billingResultSubs: BillingResult?,
        subsPurchaseResultList: List<Purchase>?
    ) {
        Log.i(TAG, " prepareQueryPurchaseResponse : ")
        if (billingResultInApp != null && billingResultSubs != null && billingResultInApp.responseCode == BillingResponseCode.OK && billingResultSubs.responseCode == BillingResponseCode.OK) {
            Log.i(
                TAG,
                " prepareQueryPurchaseResponse : Both PurchaseResult OK"
            )
            if (finalePurchaseList == null) {
                finalePurchaseList = ArrayList()
            }
            finalePurchaseList!!.clear()
            // Relies on the lists allocated by setBillingUpdatesListener. After resetViewTags they
            // are null.
            finalePurchaseList!!.addAll(inAppPurchaseResultList!!)
            finalePurchaseList!!.addAll(subsPurchaseResultList!!)
            prepareAcknowledgePurchase()
        } else if (billingResultInApp != null && billingResultInApp.responseCode == BillingResponseCode.OK) {
            Log.i(
                TAG,
                " prepareQueryPurchaseResponse : Only InApp  PurchaseResult = OK"
            )
            if (finalePurchaseList == null) {
                finalePurchaseList = ArrayList()
            }
            finalePurchaseList!!.clear()
            finalePurchaseList!!.addAll(inAppPurchaseResultList!!)
            prepareAcknowledgePurchase()
        } else if (billingResultSubs != null && billingResultSubs.responseCode == BillingResponseCode.OK) {
            Log.i(
                TAG,
                " prepareQueryPurchaseResponse : Only Subs PurchaseResult = OK"
            )
            if (finalePurchaseList == null) {
                finalePurchaseList = ArrayList()
            }
            finalePurchaseList!!.clear()
            finalePurchaseList!!.addAll(subsPurchaseResultList!!)
            prepareAcknowledgePurchase()
        } else {
            Log.i(
                TAG,
                " prepareQueryPurchaseResponse : Both PurchaseResult Not OK  Found Result "
            )
            hideProgressBar()
            isProcessRunning = false

            // When both results exist and failed, the in-app code is reported. The subscription
            // code is used only when there is no in-app result.
            mBillingUpdatesListener?.apply {
                when {
                    billingResultInApp != null -> {
                        onQueryPurchasesFailed(
                            billingResultInApp.responseCode,
                            getResponseDesc(
                                billingResultInApp.responseCode
                            ),
                            1
                        )
                    }
                    billingResultSubs != null -> {
                        onQueryPurchasesFailed(
                            billingResultSubs.responseCode,
                            getResponseDesc(
                                billingResultSubs.responseCode
                            ),
                            1
                        )
                    }
                    else -> {
                        // -100 is not a BillingResponseCode. It marks the case where neither query
                        // produced a result.
                        onQueryPurchasesFailed(-100, "Both result getting null !!", 1)
                        Log.i(
                            TAG,
                            " >>> prepareQueryPurchaseResponse <<< : listener getting bull -> "
                        )
                    }
                }
            }
        }
    }

    // Checks whether subscriptions are supported on this device.
    fun areSubscriptionsSupported(): Boolean {
        // Apart from answering, this has a side effect: when disconnected it schedules a reconnect
        // tagged NONE and returns false.
        if (!isBillingClientConnected()) {
            retryBillingServiceConnectionWithExponentialBackoff()
            return false
        }
        // Only OK counts as supported. FEATURE_NOT_SUPPORTED and all other codes give false.
        val responseCode =
            billingClient!!.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).responseCode
        return if (responseCode == BillingResponseCode.OK) {
            true
        } else false
    }

    // Collects unacknowledged in-app and subs purchases and acknowledges them
    private fun prepareAcknowledgePurchase() {
        Log.i(TAG, " >>> prepareAcknowledgePurchase <<< :  -> ")
        // Filters the shared list in place, so purchases with a bad signature are never reported
        // or acknowledged. An exception from verifyValidSignature leaves this method unfinished.
        finalePurchaseList?.retainAll { verifiedPurchase ->
            val isVerified = verifyValidSignature(verifiedPurchase.originalJson, verifiedPurchase.signature)
            if (!isVerified) {
                Log.i(TAG, "Got a purchase: $verifiedPurchase; but signature is bad. Skipping...")
            }
            isVerified
        }
        if (acknowledgePurchaseList == null)
            acknowledgePurchaseList = ArrayList()
        // Clearing the queue and counters starts each batch from zero, so a new query does not mix
        // with an earlier batch.
        acknowledgePurchaseList!!.clear()
        var purchase: Purchase?
        counter = 0
        acknowledge_purchase_counter = 0
        current_count = 0
        if (finalePurchaseList != null && finalePurchaseList!!.size > 0) {
            Log.i(TAG, "prepareAcknowledgePurchase() => " + finalePurchaseList!!.size)
            // Only PURCHASED and not yet acknowledged purchases are queued. PENDING purchases are
            // not acknowledged, but they stay in finalePurchaseList and are still reported.
            for (i in finalePurchaseList!!.indices) {
                purchase = finalePurchaseList!![i]
                if (purchase != null) {
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        if (!purchase.isAcknowledged) {
                            Log.i(
                                TAG,
                                " >>> prepareAcknowledgePurchase <<< : purchase.isAcknowledged()  -> " + purchase.isAcknowledged
                            )
                            acknowledgePurchaseList!!.add(purchase)
                        }
                    }
                }
            }
            counter = acknowledgePurchaseList!!.size
            if (counter > 0) {
                // At least one purchase needs acknowledging. The listener is answered only when
                // the sequential acknowledgement chain ends.
                startAcknowledgement()
            } else {
                hideProgressBar()
                isProcessRunning = false
                mBillingUpdatesListener?.apply {
                    // The listener gets a copy, so clearing the shared list later does not change
                    // what it received.
                    val purchaseList: List<Purchase> = ArrayList(finalePurchaseList!!)
                    onQueryPurchasesResponse(purchaseList)
                }
            }
        } else {
            // An empty list, including one emptied by the signature filter, is reported as a
            // successful response with no purchases.
            Log.i(TAG, " prepareAcknowledgePurchase : Purchase List getting NULL")
            hideProgressBar()
            isProcessRunning = false
            mBillingUpdatesListener?.apply {
                val purchaseList: List<Purchase> = ArrayList(finalePurchaseList!!)
                onQueryPurchasesResponse(purchaseList)
            }
        }
    }

    /**
     * Acknowledges the purchase at index current_count. Every outcome calls
     * updateAcknowledgePurchaseCounter, which either moves on to the next index or ends the batch,
     * so only one acknowledgement is in flight at a time.
     */
    private fun startAcknowledgement() {
        Log.i(TAG, " >>> startAcknowledgement <<< :  : -> ")
        if (acknowledgePurchaseList != null && current_count < acknowledgePurchaseList!!.size) {
            val purchase = acknowledgePurchaseList!![current_count]
            if (isBillingClientConnected()) {
                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken).build()
                Log.i(TAG, " handlePurchase : Start ")
                acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                    Log.i(
                        TAG,
                        "onAcknowledgePurchaseResponse getDebugMessage: " + billingResult.debugMessage
                    )
                    Log.i(
                        TAG,
                        "onAcknowledgePurchaseResponse getResponseCode: " + billingResult.responseCode
                    )
                    if (billingResult.responseCode == BillingResponseCode.OK) {
                        Log.i(
                            TAG,
                            "onAcknowledgePurchaseResponse: SuccessFully Acknowledged"
                        )
                        updateAcknowledgePurchaseCounter(true)
                    } else {
                        updateAcknowledgePurchaseCounter(false)
                        // The message returned by AppUtils.throwFatalWithParams is recorded in
                        // Crashlytics as a non-fatal exception. The batch still moves on to the
                        // next purchase.
                        val message = AppUtils.throwFatalWithParams(
                            "InAppBilling",
                            "handlePurchase()",
                            "onAcknowledgePurchaseResponse",
                            getResponseDesc(billingResult.responseCode),
                            billingResult.responseCode,
                            appNAME,
                            "This error will come when Acknowledge Purchase is fail."
                        )
                        if (FirebaseCrashlytics.getInstance() != null) FirebaseCrashlytics.getInstance().recordException(
                            Exception(
                                message
                            )
                        )
                    }
                }
            } else {
                // A lost connection counts as a failed acknowledgement and the chain moves on, so
                // a single disconnection does not stop the batch.
                updateAcknowledgePurchaseCounter(false)
                Log.e(TAG, "handlePurchase mBillingManager: BillingSetupInProgress")
            }
        }
    }

    /**
     * Ends the batch when current_count reaches counter - 1. With counter = 3, indexes 0 and 1
     * each advance and call startAcknowledgement again. After index 2, since 2 >= 2, the listener
     * receives all verified purchases and the log shows how many acknowledgements failed.
     */
    private fun updateAcknowledgePurchaseCounter(successfullyAcknowledgePurchase: Boolean) {
        Log.i(
            TAG,
            " >>> updateAcknowledgePurchaseCounter <<< : successfullyAcknowledgePurchase : -> $successfullyAcknowledgePurchase"
        )
        if (successfullyAcknowledgePurchase)
            acknowledge_purchase_counter++
        if (current_count >= counter - 1) {
            hideProgressBar()
            isProcessRunning = false

            // Report the purchases, then log whether every acknowledgement succeeded.
            mBillingUpdatesListener?.apply {
                Log.i(
                    TAG,
                    " >>> updateAcknowledgePurchaseCounter <<< : onQueryPurchasesResponse -> "
                )
                // The reported Purchase objects are the ones read before acknowledging, so
                // isAcknowledged on them may still be false even after success.
                val purchaseList: List<Purchase> =
                    ArrayList(finalePurchaseList!!)
                onQueryPurchasesResponse(purchaseList)
            }
            if (counter == acknowledge_purchase_counter) {
                Log.i(
                    TAG,
                    "All Purchase are acknowledge successfully."
                )
            } else {
                Log.i(
                    TAG,
                    (counter - acknowledge_purchase_counter).toString() + " Purchase acknowledge Failed."
                )
            }
        } else {
            current_count = current_count + 1
            startAcknowledgement()
        }
    }

    /**
     * Does nothing when the params are null or the client is not connected, and in that case the
     * response listener is never called. When the call proceeds, the listener must not be null.
     */
    fun acknowledgePurchase(
        acknowledgePurchaseParams: AcknowledgePurchaseParams?,
        mAcknowledgePurchaseResponseListener: AcknowledgePurchaseResponseListener?
    ) {
        if (acknowledgePurchaseParams != null && isBillingClientConnected() && billingClient != null)
            billingClient!!.acknowledgePurchase(
                acknowledgePurchaseParams,
                mAcknowledgePurchaseResponseListener!!
            )
    }


    // Launches the billing flow; the result arrives in onPurchasesUpdated
    fun initiatePurchaseFlow(
        mActivity: Activity?, itemType: String, skuId: String,
        skuDetails: SkuDetails?, purchaseToken: String?
    ) {
        // Passes an empty oldSkus, so the fuller overload always builds a plain purchase and the
        // proration mode has no effect.
        initiatePurchaseFlow(
            mActivity,
            itemType,
            skuId,
            skuDetails,
            "",
            BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION,
            purchaseToken
        )
    }

    // oldSkus skuID of current premium plan
    fun initiatePurchaseFlow(
        mActivity: Activity?, itemType: String, skuId: String,
        skuDetails: SkuDetails?, oldSkus: String?, prorationType: Int, purchaseToken: String?
    ) {
        isProcessRunning = true
        if (!isBillingClientConnected()) {
            // Tagged NONE, so after reconnecting the flow is not relaunched. The spinner and busy
            // flag are cleared, and the caller has to start the purchase again.
            retryBillingServiceConnectionWithExponentialBackoff(true)
            return
        }

        if (SkuType.SUBS == itemType && !areSubscriptionsSupported()) {
            isProcessRunning = false
            mBillingUpdatesListener?.onPurchaseFlowLaunchingFailed("Subscriptions are not supported on your device yet. Sorry!")
            return
        }

        // Used only for the log line; the update parameters are chosen by the condition below.
        val isSubscriptionUpgradeDowngrade = oldSkus != null && oldSkus.isNotEmpty()
        Log.i(
            TAG,
            "Launching in-app purchase flow. Replace old SKU? $isSubscriptionUpgradeDowngrade"
        )
        val purchaseParams: BillingFlowParams
        if (skuDetails != null) {

            // Update parameters are used only when oldSkus is non-empty, differs from skuId and
            // prorationType is not -1. In that case purchaseToken must be non-null. For example,
            // oldSkus "a", skuId "b" and a token start an upgrade, while oldSkus equal to skuId
            // starts a plain purchase.
            purchaseParams = if (oldSkus != null && oldSkus.isNotEmpty() && oldSkus != skuId && prorationType != -1) {
                BillingFlowParams.newBuilder().setSubscriptionUpdateParams(
                    BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        .setOldSkuPurchaseToken(purchaseToken!!).setReplaceSkusProrationMode(
                            prorationType
                        ).build()
                ).setSkuDetails(skuDetails).build()
            } else {
                BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
            }
            if (AppUtils.isValidContext(mActivity)) {
                Log.i(TAG, "initiatePurchaseFlow : launchBillingFlow: ")
                // The flag is set before launching so that onPurchasesUpdated shows the spinner.
                // The BillingResult returned by launchBillingFlow is not read, and outcomes arrive
                // only through onPurchasesUpdated.
                isPurchaseLaunch = true
                billingClient!!.launchBillingFlow(mActivity!!, purchaseParams)
            } else {
                // No activity to launch from: the busy flag is cleared and the listener is not
                // called.
                isProcessRunning = false
            }
        } else {
            isProcessRunning = false
            mBillingUpdatesListener?.apply {
                Log.e(
                    TAG,
                    " >>> initiatePurchaseFlow <<< :  : -> skuDetails getting null. "
                )
                // Without SkuDetails no flow can be built, so the listener receives the retry
                // message loaded from resources.
                onPurchaseFlowLaunchingFailed(purchase_restore_try_again)
            }
        }
    }

    // queryInventory will do following thing
    // 1. getSkuDetailsList For InApp
    // 2. getSkuDetailsList For Subs
    // 3. return skuDetailList
    @JvmOverloads
    fun queryInventory(isShowProgressBar: Boolean = false) {
        Log.i(TAG, " >>> queryInventory <<< :  -> ")
        isProcessRunning = true

        if (isShowProgressBar)
            showProgressBarWithoutHide()

        if (mSkuDetailsList == null)
            mSkuDetailsList = ArrayList()
        // The configured type decides which SKU list is queried. The both-types mode starts with
        // in-app, and querySkuDetailsAsync then chains to subscriptions.
        when {
            isApplicationPurchaseTypeInApp() -> querySkuDetailsAsync(
                isShowProgressBar,
                SkuType.INAPP,
                skuListInApp
            )
            isApplicationPurchaseTypeSubs() -> querySkuDetailsAsync(
                isShowProgressBar,
                SkuType.SUBS,
                skuListSubs
            )
            isApplicationPurchaseTypeBoth() -> {
                // Reset so the in-app leg clears the old details and the callback knows the
                // subscription leg is still to come.
                isRequestedBothSkuDetails = false
                querySkuDetailsAsync(
                    isShowProgressBar,
                    SkuType.INAPP,
                    skuListInApp
                )
            }
        }
    }

    /**
     * Queries one SKU type. In both-types mode the in-app callback calls this again for
     * subscriptions, and only the last leg answers the listener. When disconnected it schedules a
     * retry tagged QUERY_INVENTORY, which reruns the whole queryInventory.
     */
    private fun querySkuDetailsAsync(
        isShowProgressBar: Boolean,
        itemType: String,
        skuList: List<String>?
    ) {
        Log.i(TAG, " >>> querySkuDetailsAsync <<< : itemType -> $itemType")
        if (!isBillingClientConnected()) {
            retryBillingServiceConnectionWithExponentialBackoff(
                isShowProgressBar,
                RetryComeFrom.QUERY_INVENTORY
            )
            return
        }
        // An empty or null list fails at once with a null BillingResult. In both-types mode, an
        // empty in-app list ends the request before the subscription leg.
        if (skuList == null || skuList.isEmpty()) {
            isProcessRunning = false
            mBillingUpdatesListener?.onSkuDetailsFailed(null, "skuList getting null or empty.")
            hideProgressBar()
            return
        }

        val skuDetailsParamsBuilder = SkuDetailsParams.newBuilder()
            .setSkusList(skuList)
            .setType(itemType)

        Log.i(TAG, "onSkuDetailsResponse: skuList : $skuList")
        billingClient!!.querySkuDetailsAsync(
            skuDetailsParamsBuilder.build()
        ) { billingResult, skuDetailsList ->
            Log.i(
                TAG,
                "onSkuDetailsResponse getResponseCode: " + billingResult.responseCode
            )
            Log.i(TAG, "onSkuDetailsResponse skuDetailsList: $skuDetailsList")
            if (billingResult.responseCode == BillingResponseCode.OK) {
                if (skuDetailsList != null && skuDetailsList.size > 0 && mSkuDetailsList != null) {
                    // The details are cleared except on the subscription leg of the both-types
                    // mode. That way subscription details are added after the in-app ones instead
                    // of replacing them.
                    if (!isApplicationPurchaseTypeBoth() || isApplicationPurchaseTypeBoth() && !isRequestedBothSkuDetails) {
                        mSkuDetailsList!!.clear()
                    }
                    mSkuDetailsList!!.addAll(skuDetailsList)
                }

                // After the in-app leg, the subscription leg is issued and this callback returns
                // without answering the listener.
                if (isApplicationPurchaseTypeBoth() && !isRequestedBothSkuDetails) {
                    isRequestedBothSkuDetails = true
                    querySkuDetailsAsync(isShowProgressBar, SkuType.SUBS, skuListSubs)
                    return@querySkuDetailsAsync
                }
                hideProgressBar()
                isProcessRunning = false
                mBillingUpdatesListener?.apply {
                    Log.i(TAG, " >>> onSkuDetailsResponse <<< :  -> IF $mSkuDetailsList")
                    onSkuDetailsResponse(ArrayList(mSkuDetailsList!!))
                }
            } else {
                // A failed in-app leg still moves on to subscriptions, so the listener can still
                // receive the subscription details.
                if (isApplicationPurchaseTypeBoth() && !isRequestedBothSkuDetails) {
                    isRequestedBothSkuDetails = true
                    querySkuDetailsAsync(isShowProgressBar, SkuType.SUBS, skuListSubs)
                    return@querySkuDetailsAsync
                }
                hideProgressBar()
                isProcessRunning = false
                // On a final failure the details collected so far are still reported as a success.
                // onSkuDetailsFailed is called only when nothing was collected.
                if (mSkuDetailsList != null && mSkuDetailsList!!.size > 0) mBillingUpdatesListener?.apply {
                    Log.i(TAG, " >>> onSkuDetailsResponse <<< :  -> ELSE ")
                    onSkuDetailsResponse(ArrayList(mSkuDetailsList!!))
                } else mBillingUpdatesListener?.apply {
                    Log.i(
                        TAG,
                        " >>> onSkuDetailsResponse <<< : onSkuDetailsFailed -> "
                    )
                    onSkuDetailsFailed(billingResult, billingResult.debugMessage)
                }
            }
        }
    }


    // Consume will do following thing
    // 1. consume purchase
    // 2. report the result to the listener
    fun consumeAsync(isShowProgressBar: Boolean, purchaseToken: String?) {
        // Consumes a purchase by token so that it can be bought again. Success and failure are
        // reported through the listener's consume callbacks.
        Log.i(TAG, " >>> consumeAsync <<< : purchaseToken : -> $purchaseToken")
        isProcessRunning = true

        if (isShowProgressBar)
            showProgressBarWithoutHide()

        if (!isBillingClientConnected()) {
            // Tagged NONE, so after reconnecting the consume is not repeated and the caller has to
            // call again.
            retryBillingServiceConnectionWithExponentialBackoff(isShowProgressBar, RetryComeFrom.NONE)
            return
        }
        if (purchaseToken == null || purchaseToken.isEmpty()) {
            hideProgressBar()
            isProcessRunning = false
            mBillingUpdatesListener?.onConsumeFailed("purchaseToken getting null or empty.")
            return
        }
        val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()
        // The listener receives the token passed by the caller; the token in the callback is not
        // used.
        billingClient!!.consumeAsync(consumeParams) { billingResult, s ->
            hideProgressBar()
            isProcessRunning = false
            if (billingResult.responseCode == BillingResponseCode.OK) {
                mBillingUpdatesListener?.onConsumeFinished(
                    purchaseToken,
                    billingResult.responseCode
                )
            } else
                mBillingUpdatesListener?.apply {
                    onConsumeFailed(getResponseDesc(billingResult.responseCode))
                }
        }
    }

    private fun isApplicationPurchaseTypeSubs(): Boolean {
        Log.i(TAG, "isApplicationPurchaseTypeSubs: ")
        // These comparisons use the resource strings loaded in initBillingManager. Before that
        // call all values are empty, so each check returns true.
        return APPLICATION_PURCHASE_TYPE == PURCHASE_TYPE_SUB
    }

    private fun isApplicationPurchaseTypeBoth(): Boolean {
        Log.i(TAG, "isApplicationPurchaseTypeBoth: ")
        return APPLICATION_PURCHASE_TYPE == PURCHASE_TYPE_BOTH
    }

    private fun isApplicationPurchaseTypeInApp(): Boolean {
        Log.i(TAG, "isApplicationPurchaseTypeInApp: ")
        return APPLICATION_PURCHASE_TYPE == PURCHASE_TYPE_INAPP
    }

    /**
     * Tells a reconnect which operation to resume once setup succeeds.
     */
    enum class RetryComeFrom {
        QUERY_INVENTORY, QUERY_PURCHASE, NONE
    }

    /**
     * Maps each BillingResponseCode to a fixed English text. Every call is logged at error level,
     * and any code not listed gives "Unknown error".
     */
    fun getResponseDesc(code: Int): String {
        Log.e(TAG, "getResponseDesc() : $code")
        return when (code) {
            BillingResponseCode.SERVICE_TIMEOUT -> "The request has reached the maximum timeout before Google Play responds."
            BillingResponseCode.FEATURE_NOT_SUPPORTED -> "Requested feature is not supported by Play Store on the current device."
            BillingResponseCode.SERVICE_DISCONNECTED -> "Play Store service is not connected now-potentially transient state."
            BillingResponseCode.OK -> "Success."
            BillingResponseCode.USER_CANCELED -> "User pressed back or canceled a dialog."
            BillingResponseCode.SERVICE_UNAVAILABLE -> "Network connection is down."
            BillingResponseCode.BILLING_UNAVAILABLE -> "Billing API version is not supported for the type requested."
            BillingResponseCode.ITEM_UNAVAILABLE -> "Requested product is not available for purchase."
            BillingResponseCode.DEVELOPER_ERROR -> "Invalid arguments provided to the API."
            BillingResponseCode.ERROR -> "Fatal error during the API action."
            BillingResponseCode.ITEM_ALREADY_OWNED -> "Failure to purchase since item is already owned."
            BillingResponseCode.ITEM_NOT_OWNED -> "Failure to consume since item is not owned."
            else -> "Unknown error"
        }
    }

    // price change confirmation
    fun launchPriceChangeConfirmationFlow(skuDetails: SkuDetails?) {
        // Shows Play's confirmation for a changed subscription price. Whatever the user chooses,
        // the purchases are queried again afterwards.
        isProcessRunning = true
        if (!isBillingClientConnected()) {
            // Tagged QUERY_INVENTORY, so after reconnecting the product details are reloaded and
            // the confirmation flow is not relaunched.
            retryBillingServiceConnectionWithExponentialBackoff(
                true,
                RetryComeFrom.QUERY_INVENTORY
            )
            return
        }
        if (skuDetails != null && billingClient != null && AppUtils.isValidContext(activity)) {
            val priceChangeFlowParams =
                PriceChangeFlowParams.newBuilder().setSkuDetails(skuDetails).build()

            billingClient!!.launchPriceChangeConfirmationFlow(
                activity!!, priceChangeFlowParams
            ) { billingResult ->
                isProcessRunning = false
                // The listener gets the raw result first. The result code is only logged, and
                // every outcome then runs queryPurchases(true).
                mBillingUpdatesListener?.apply {
                    onPriceChangeConfirmationResult(
                        billingResult,
                        skuDetails
                    )
                }

                //// Handle the result to know the behavior after the dialog closes.
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    Log.i(TAG, "onPriceChangeConfirmationResult: new Price Accepted.")
                } else if (billingResult.responseCode == BillingResponseCode.USER_CANCELED) {
                    Log.i(TAG, "onPriceChangeConfirmationResult: new Price Canceled.")
                } else {
                    Log.i(
                        TAG,
                        "launchPriceChangeConfirmation: billingResult.getDebugMessage():  " + billingResult.debugMessage
                    )
                    Log.i(
                        TAG,
                        "onPriceChangeConfirmationResult: new Price Canceled due to other reason."
                    )
                }

                //// In any case, query the purchases again.
                queryPurchases(true)
            }
        } else {
            // Missing details, client or activity is reported as a failure, and the purchases are
            // queried again as on the success path.
            isProcessRunning = false
            mBillingUpdatesListener?.apply {
                onPriceChangeConfirmationFailed(
                    " skuDetails || getBillingClient || activity getting null"
                )
            }
            queryPurchases(true)
        }
    }

    // Querying purchase history async for the given item type
    fun queryPurchaseHistoryAsync(itemType: String?, listener: PurchaseHistoryResponseListener) {
        // Returns without calling the listener when disconnected, so a caller waiting for history
        // gets no answer. itemType must not be null.
        if (!isBillingClientConnected()) {
            return
        }
        billingClient!!.queryPurchaseHistoryAsync(itemType!!) { billingResult, list ->
            listener.onPurchaseHistoryResponse(
                billingResult,
                list
            )
        }
    }

    /**
     * Only logs whether the signature check passed. The result is not returned.
     */
    private fun verifyPurchase(purchase: Purchase) {
        val signedData = purchase.originalJson
        val signature = purchase.signature
        if (!verifyValidSignature(signedData, signature)) {
            Log.i(
                TAG,
                "Got a purchase: " + purchase + "; but signature is bad. Skipping..."
            )
            return
        }
        Log.i(TAG, "Got a verified purchase: $purchase")
    }

    /**
     * Returns the Boolean from PurchaseSecurity_INP.verifyPurchase, and any Throwable from that
     * call counts as false. A key that contains the checked marker text raises a RuntimeException
     * instead; it is not caught here and propagates out of prepareAcknowledgePurchase.
     */
    private fun verifyValidSignature(signedData: String, signature: String): Boolean {
        return if (BASE_64_ENCODED_PUBLIC_KEY.contains("CONSTRUCT_YOUR")) {
            throw RuntimeException("Please update your app's public key at: BASE_64_ENCODED_PUBLIC_KEY")
        } else {
            try {
                PurchaseSecurity_INP.verifyPurchase(
                    BASE_64_ENCODED_PUBLIC_KEY, signedData, signature
                )
            } catch (e: Throwable) {
                e.printStackTrace()
                false
            }
        }
    }

    /**
     * OK opens a Play Store page through AppUtils.openBrowser: the subscription page for the first
     * non-empty SKU when the purchase auto-renews, otherwise the order history. CANCEL only
     * dismisses. Both buttons clear the busy flag.
     */
    fun showPendingPaymentDialog(purchase: Purchase?) {
        Log.i(TAG, "showPendingPaymentDialog: ")
        isProcessRunning = true
        val dialog = ConfirmDialog.newInstance(pending_dialog_title, pending_dialog_msg, "OK", "CANCEL")
        dialog.setOnClickListener(object : OnDialogClickListener {
            override fun onDialogClick(di: DialogInterface, which: Int, o: Any) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Log.i(TAG, "showPendingPaymentDialog > onDialogClick: OK")
                    var skuId = ""
                    // Uses the first non-empty SKU. With no usable SKU or activity, only a log
                    // line is written.
                    if (purchase != null && purchase.skus != null && purchase.skus.size > 0) {
                        for (sku_ in purchase.skus) {
                            if (sku_ != null && sku_.isNotEmpty()) {
                                skuId = sku_
                                Log.i(TAG, "onDialogClick: skuId: $skuId")
                                break
                            }
                        }
                    }
                    if (purchase != null && skuId.isNotEmpty() && AppUtils.isValidContext(activity)) {
                        if (purchase.isAutoRenewing) {
                            AppUtils.openBrowser(
                                activity!!,
                                "https://play.google.com/store/account/subscriptions?sku=" + skuId + "&package=" + activity!!.packageName
                            )
                        } else {
                            AppUtils.openBrowser(
                                activity!!,
                                "https://play.google.com/store/account/orderhistory"
                            )
                            Log.i(
                                TAG,
                                "showPendingPaymentDialog > onDialogClick : purchase.isAutoRenewing = false "
                            )
                        }
                    } else Log.i(
                        TAG,
                        "showPendingPaymentDialog > onDialogClick : purchase==NULL && purchase.getSku()==NUll && purchase.getSku().isEmpty() "
                    )
                } else
                    di.dismiss()
                isProcessRunning = false
            }
        })
        if (AppUtils.isValidContext(activity))
            ConfirmDialog.show(dialog, activity!!)
    }

    /**
     * A dialog with one button that explains the price change. Its click dismisses the dialog and
     * starts the confirmation flow for the given details.
     */
    fun showPriceChangedDialog(skuDetails: SkuDetails?) {
        Log.i(TAG, "showPriceChangedDialog: ")
        isProcessRunning = true
        val dialog = ConfirmDialog.newInstance(
            price_change_dialog_title,
            price_change_dialog_msg,
            "OK"
        )
        dialog.setOnClickListener(object : OnDialogClickListener {
            override fun onDialogClick(di: DialogInterface, which: Int, o: Any) {
                Log.i(TAG, "showPriceChangedDialog > onDialogClick: OK")
                isProcessRunning = false
                di.dismiss()
                launchPriceChangeConfirmationFlow(skuDetails)
            }
        })
        if (AppUtils.isValidContext(activity)) {
            ConfirmDialog.show(dialog, activity!!)
        }
    }

    /**
     * One spinner is shared by all operations. It is created with the activity in use at that
     * moment, and resetViewTags sets it to null so that the next one uses the current activity.
     */
    private var progress: ProgressDialog? = null
    /**
     * Runs on the UI thread. It creates the dialog once, refreshes the message when it is already
     * showing and shows it again when it was dismissed, so repeated calls never stack dialogs.
     */
    fun showProgressBarWithoutHide() {
        Log.i(TAG, " >>> showProgressBarWithoutHide <<< :  -> ")
        if (AppUtils.isValidContext(activity)) {
            activity!!.runOnUiThread {
                if (progress == null) {
                    Log.i(TAG, " >>> showProgressBarWithoutHide <<< : Create new -> ")
                    progress = ProgressDialog(activity, R.style.RoundedProgressDialog)
                    progress?.apply {
                        setMessage(pleaseWaitMsg)
                        setProgressStyle(ProgressDialog.STYLE_SPINNER)
                        isIndeterminate = true
                        setCancelable(false)
                        show()
                    }
                } else {
                    if (progress!!.isShowing) {
                        Log.i(
                            TAG,
                            "showProgressBarWithoutHide: progress.isShowing() "
                        )
                        progress!!.setMessage(pleaseWaitMsg)
                    } else if (!progress!!.isShowing) {
                        Log.i(
                            TAG,
                            "showProgressBarWithoutHide: progress.isShowing()= FALSE"
                        )
                        progress!!.setMessage(pleaseWaitMsg)
                        progress!!.show()
                    }
                }
            }
        }
    }

    /**
     * Only dismisses the dialog and keeps the instance for reuse. When the activity is invalid,
     * nothing is done.
     */
    fun hideProgressBar() {
        Log.i(TAG, " >>> hideProgressBar <<< :  -> ")
        if (isValidContext(activity)) {
            activity!!.runOnUiThread {
                if (progress != null) {
                    progress!!.dismiss()
                }
            }
        }
    }


    /**
     * Returns the instance to its unconfigured state: spinner, flags, backoff delay, all lists and
     * the listener. The billing client, the stored activity and context, the stored BillingResults
     * and any reconnect already posted to the handler are left as they are.
     */
    fun resetViewTags() {
        Log.i(TAG, " >>> resetViewTags <<< :  -> ")
        hideProgressBar()
        progress = null
        isProcessRunning = false
        isFromBtnRestore = false
        isPurchaseLaunch = false
        reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS
        if (mSkuDetailsList != null) {
            mSkuDetailsList!!.clear()
            mSkuDetailsList = null
        }
        if (skuListInApp != null) {
            skuListInApp!!.clear()
            skuListInApp = null
        }
        if (skuListSubs != null) {
            skuListSubs!!.clear()
            skuListSubs = null
        }
        if (acknowledgePurchaseList != null) {
            acknowledgePurchaseList!!.clear()
            acknowledgePurchaseList = null
        }
        if (inAppPurchaseResultList != null) {
            inAppPurchaseResultList!!.clear()
            inAppPurchaseResultList = null
        }
        if (subsPurchaseResultList != null) {
            subsPurchaseResultList!!.clear()
            subsPurchaseResultList = null
        }
        if (finalePurchaseList != null) {
            finalePurchaseList!!.clear()
            finalePurchaseList = null
        }
        mBillingUpdatesListener = null
    }

    // Ends the connection and drops the client if it is ready
    fun destroyBillingClient() {
        Log.i(TAG, " destroyBillingClient : ")
        // isReady is true only for a connected client. A client in any other state is neither
        // ended nor set to null here.
        if (billingClient != null && billingClient!!.isReady) {
            billingClient!!.endConnection()
            billingClient = null
        }
    }

    /**
     * Opens the URI only when it resolves to an exported activity. Otherwise it shows a toast from
     * resources. Nothing happens without a valid activity.
     */
    @SuppressLint("QueryPermissionsNeeded")
    fun openBrowser(uriOfSocialMedia: Uri?) {
        if (AppUtils.isValidContext(activity)) {
            val intent = Intent(Intent.ACTION_VIEW, uriOfSocialMedia)
            val info = intent.resolveActivityInfo(
                activity!!.packageManager,
                intent.flags
            )
            if (info != null && info.exported)
                activity!!.startActivity(intent)
            else
                Toast.makeText(activity, R.string.err_no_app_found, Toast.LENGTH_LONG)
                    .show()
        }
    }

    companion object {
        private const val TAG = "PurchaseBillingClient"
        /**
         * Holds the one shared instance. Once getInstance creates it, it is never set back to
         * null.
         */
        private var sInstance: PurchaseBillingClient_INP? = null
        private const val RECONNECT_TIMER_START_MILLISECONDS = 1000L
        private const val RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 4000L

        /**
         * Creates the instance on the first call and returns the same one afterwards. Both null
         * checks run without a lock.
         */
        @JvmStatic
        fun getInstance(): PurchaseBillingClient_INP? {
            if (sInstance == null) {
                Log.i(TAG, " getInstance : BillingManager.class ")
                if (sInstance == null) {
                    Log.i(TAG, " getInstance : Getting NULL create New")
                    sInstance = PurchaseBillingClient_INP()
                }
            }
            return sInstance
        }


        /**
         * False for null. An Activity is invalid when it is finishing, and on API 17 and later
         * also when it is destroyed. Any other Context counts as valid.
         */
        fun isValidContext(context: Context?): Boolean {
            if (context == null) {
                return false
            } else if (context is Activity) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    return if (context.isDestroyed || context.isFinishing) {
                        false
                    } else {
                        true
                    }
                } else {
                    return if (context.isFinishing) {
                        false
                    } else {
                        true
                    }
                }
            } else {
                return true
            }
        }
    }
}
