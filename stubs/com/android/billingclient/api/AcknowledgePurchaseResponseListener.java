/*
 * Stand-in for Google Play Billing Library 3.x:
 * com.android.billingclient.api.AcknowledgePurchaseResponseListener
 * (receives the result of BillingClient.acknowledgePurchase).
 */
package com.android.billingclient.api;

import androidx.annotation.NonNull;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult);
}
