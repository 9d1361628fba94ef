/*
 * Stand-in for Google Play Billing Library 3.x: com.android.billingclient.api.SkuDetailsResponseListener
 * (receives the product list asked for with BillingClient.querySkuDetailsAsync).
 */
package com.android.billingclient.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList);
}
