/*
 * Stand-in for Google Play Billing Library 3.x: com.android.billingclient.api.PurchasesUpdatedListener
 * (receives the outcome of a purchase flow started by BillingClient.launchBillingFlow).
 */
package com.android.billingclient.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases);
}
