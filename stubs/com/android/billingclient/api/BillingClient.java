// Stand-in for Play Billing 4.x BillingClient: connects here at once and answers only from what a test put in (addSkuDetails, addPurchase); no payment can be made, so no purchase is ever created.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    public interface ConnectionState {
        int DISCONNECTED = 0;
        int CONNECTING = 1;
        int CONNECTED = 2;
        int CLOSED = 3;
    }

    // What the queries answer with: only what a test put in through the hooks below.
    private static final List<SkuDetails> heldSkuDetails = new ArrayList<>();
    private static final List<Purchase> heldPurchases = new ArrayList<>();
    private static final List<String> heldPurchaseTypes = new ArrayList<>();

    /** Test hook: product details the queries answer with; their type is the JSON's "type". */
    public static void addSkuDetails(SkuDetails skuDetails) {
        heldSkuDetails.add(skuDetails);
    }

    /** Test hook: a purchase of skuType (SkuType.INAPP or SkuType.SUBS) the queries answer with. */
    public static void addPurchase(String skuType, Purchase purchase) {
        heldPurchases.add(purchase);
        heldPurchaseTypes.add(skuType);
    }

    /** Test hook: forgets every product and purchase put in. */
    public static void clearHeld() {
        heldSkuDetails.clear();
        heldPurchases.clear();
        heldPurchaseTypes.clear();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private int connectionState = ConnectionState.DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Pending purchases are not switched on here, and build() does not check that this was
         * called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * build() checks nothing here. Play Billing 4.x's build() throws IllegalArgumentException
         * when the context or the listener is null, or when enablePendingPurchases() was not
         * called.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage);
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected.");
    }

    /**
     * Setup here always reports OK on the main looper without reaching Google Play, and
     * onBillingServiceDisconnected is never called. The real client reports setup through Google
     * Play and calls that method when the service drops.
     */
    public void startConnection(final BillingClientStateListener listener) {
        if (connectionState != ConnectionState.CONNECTED) {
            connectionState = ConnectionState.CONNECTING;
        }
        mainHandler.post(() -> {
            connectionState = ConnectionState.CONNECTED;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        connectionState = ConnectionState.CLOSED;
    }

    public boolean isReady() {
        return connectionState == ConnectionState.CONNECTED;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!isReady()) {
            return disconnected();
        }
        // Subscriptions always count as supported here, whatever the device. The real client asks
        // Google Play.
        if (FeatureType.SUBSCRIPTIONS.equals(feature)) {
            return result(BillingResponseCode.OK, "");
        }
        return result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Feature not supported: " + feature);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        if (!isReady()) {
            mainHandler.post(() -> listener.onSkuDetailsResponse(disconnected(), null));
            return;
        }
        final List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails skuDetails : heldSkuDetails) {
            if (skuDetails.getType().equals(params.skuType) && params.skusList.contains(skuDetails.getSku())) {
                found.add(skuDetails);
            }
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    private List<Purchase> heldPurchasesOfType(String skuType) {
        List<Purchase> found = new ArrayList<>();
        for (int i = 0; i < heldPurchases.size(); i++) {
            if (heldPurchaseTypes.get(i).equals(skuType)) {
                found.add(heldPurchases.get(i));
            }
        }
        return found;
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        if (!isReady()) {
            mainHandler.post(() -> listener.onQueryPurchasesResponse(disconnected(), new ArrayList<>()));
            return;
        }
        final List<Purchase> found = heldPurchasesOfType(skuType);
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), found));
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
        if (!isReady()) {
            mainHandler.post(() -> listener.onPurchaseHistoryResponse(disconnected(), null));
            return;
        }
        final List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Purchase purchase : heldPurchasesOfType(skuType)) {
            records.add(new PurchaseHistoryRecord(purchase.getOriginalJson(), purchase.getSignature()));
        }
        mainHandler.post(() -> listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK, ""), records));
    }

    private boolean holdsSkuDetails(SkuDetails skuDetails) {
        for (SkuDetails held : heldSkuDetails) {
            if (held.getSku().equals(skuDetails.getSku()) && held.getType().equals(skuDetails.getType())) {
                return true;
            }
        }
        return false;
    }

    // A held product is never paid for here: the flow ends as if the buyer left the payment screen.
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) {
            return disconnected();
        }
        final BillingResult outcome;
        SkuDetails skuDetails = params.skuDetails;
        if (skuDetails == null || !holdsSkuDetails(skuDetails)) {
            outcome = result(BillingResponseCode.ITEM_UNAVAILABLE, "The product is not available for purchase.");
        } else if (heldPurchaseOfSku(skuDetails.getSku())) {
            outcome = result(BillingResponseCode.ITEM_ALREADY_OWNED, "The product is already owned.");
        } else {
            outcome = result(BillingResponseCode.USER_CANCELED, "No payment can be made here.");
        }
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(outcome, null));
        return result(BillingResponseCode.OK, "");
    }

    private boolean heldPurchaseOfSku(String sku) {
        for (Purchase purchase : heldPurchases) {
            if (purchase.getSkus().contains(sku)) {
                return true;
            }
        }
        return false;
    }

    // No new price can be confirmed here: the flow ends as if the buyer closed the dialog.
    public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params,
                                                  final PriceChangeConfirmationListener listener) {
        final BillingResult outcome;
        if (!isReady()) {
            outcome = disconnected();
        } else if (params.skuDetails == null || !holdsSkuDetails(params.skuDetails)) {
            outcome = result(BillingResponseCode.ITEM_UNAVAILABLE, "The product is not available.");
        } else {
            outcome = result(BillingResponseCode.USER_CANCELED, "No price change can be confirmed here.");
        }
        mainHandler.post(() -> listener.onPriceChangeConfirmationResult(outcome));
    }

    private int heldPurchaseIndex(String purchaseToken) {
        for (int i = 0; i < heldPurchases.size(); i++) {
            if (heldPurchases.get(i).getPurchaseToken().equals(purchaseToken)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * An OK here leaves the held purchase's JSON as it was, so isAcknowledged() keeps the value a
     * test put in. With Play Billing the purchase is acknowledged on the server, and later queries
     * report it as acknowledged.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final BillingResult outcome;
        if (!isReady()) {
            outcome = disconnected();
        } else if (heldPurchaseIndex(params.purchaseToken) < 0) {
            outcome = result(BillingResponseCode.ITEM_NOT_OWNED, "No purchase with this token.");
        } else {
            outcome = result(BillingResponseCode.OK, "");
        }
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(outcome));
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final BillingResult outcome;
        final String purchaseToken = params.purchaseToken;
        int index = heldPurchaseIndex(purchaseToken);
        if (!isReady()) {
            outcome = disconnected();
        } else if (index < 0) {
            outcome = result(BillingResponseCode.ITEM_NOT_OWNED, "No purchase with this token.");
        } else {
            heldPurchases.remove(index);
            heldPurchaseTypes.remove(index);
            outcome = result(BillingResponseCode.OK, "");
        }
        mainHandler.post(() -> listener.onConsumeResponse(outcome, purchaseToken));
    }
}
