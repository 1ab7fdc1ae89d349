// Stand-in for Play Billing 4.x PriceChangeConfirmationListener.
package com.android.billingclient.api;

public interface PriceChangeConfirmationListener {
    void onPriceChangeConfirmationResult(BillingResult billingResult);
}
