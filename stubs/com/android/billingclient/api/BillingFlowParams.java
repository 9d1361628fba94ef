/*
 * Stand-in for Google Play Billing Library 3.x: com.android.billingclient.api.BillingFlowParams
 * (the product a purchase flow started by BillingClient.launchBillingFlow is for).
 */
package com.android.billingclient.api;

import androidx.annotation.NonNull;

public final class BillingFlowParams {
    private SkuDetails skuDetails;

    private BillingFlowParams() {
    }

    @NonNull
    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private SkuDetails skuDetails;

        private Builder() {
        }

        /**
         * This is the only setter, while the real builder also takes account ids and subscription
         * replacement settings.
         */
        @NonNull
        public Builder setSkuDetails(@NonNull SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        @NonNull
        public BillingFlowParams build() {
            if (skuDetails == null) {
                throw new IllegalArgumentException("SkuDetails must be set");
            }
            BillingFlowParams params = new BillingFlowParams();
            params.skuDetails = skuDetails;
            return params;
        }
    }
}
