/*
 * Stand-in for Google Play Billing Library 3.x: com.android.billingclient.api.BillingClientStateListener
 * (told when a connection started by BillingClient.startConnection is set up or lost).
 */
package com.android.billingclient.api;

import androidx.annotation.NonNull;

public interface BillingClientStateListener {
    void onBillingSetupFinished(@NonNull BillingResult billingResult);

    void onBillingServiceDisconnected();
}
