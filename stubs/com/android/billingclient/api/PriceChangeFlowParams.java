// Stand-in for Play Billing 4.x PriceChangeFlowParams: the product whose new price is to be confirmed.
package com.android.billingclient.api;

public class PriceChangeFlowParams {
    SkuDetails skuDetails;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final PriceChangeFlowParams params = new PriceChangeFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public PriceChangeFlowParams build() {
            return params;
        }
    }
}
