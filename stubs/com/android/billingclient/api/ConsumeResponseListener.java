/*
 * Stand-in for Google Play Billing Library 3.x: com.android.billingclient.api.ConsumeResponseListener
 * (receives the result of BillingClient.consumeAsync with the purchase token it was about).
 */
package com.android.billingclient.api;

import androidx.annotation.NonNull;

public interface ConsumeResponseListener {
    void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken);
}
