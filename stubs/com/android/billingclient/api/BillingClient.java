/*
 * Stand-in for Google Play Billing Library 3.x: com.android.billingclient.api.BillingClient
 * (connection, product details, purchase flow, purchase query, consume, acknowledge), with its
 * BillingResponseCode, SkuType and FeatureType constants. It talks to StandInStore, an unpaid
 * store: products are listed with prices, a purchase flow ends with the user not buying
 * (USER_CANCELED), and the purchase query holds only what a test put in. Callbacks arrive on the
 * main thread, as the real library delivers them.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import org.json.JSONException;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponseCode {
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

    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;
    private static final int CLOSED = 3;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile int state = DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    @NonNull
    public static Builder newBuilder(@NonNull Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return state == CONNECTED;
    }

    public void startConnection(@NonNull final BillingClientStateListener listener) {
        if (isReady()) {
            post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
            return;
        }
        if (state == CLOSED) {
            post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.DEVELOPER_ERROR,
                    "Client was already closed and can't be reused. Please create another instance.")));
            return;
        }
        state = CONNECTING;
        // Setup always ends OK here and onBillingServiceDisconnected is never called, unlike the
        // real client, which binds to the Play Store service and reports a lost connection through
        // that callback.
        post(() -> {
            // A client ended while connecting reports nothing.
            if (state != CONNECTING) return;
            state = CONNECTED;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        state = CLOSED;
    }

    @NonNull
    public BillingResult isFeatureSupported(@NonNull String feature) {
        if (!isReady()) return disconnected();
        // Only SUBSCRIPTIONS is supported, and it is reported as supported whenever the client is
        // connected, while the real client asks the Play Store app, which can support other
        // feature types too.
        if (FeatureType.SUBSCRIPTIONS.equals(feature)) return result(BillingResponseCode.OK, "");
        return result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Feature " + feature + " is not supported");
    }

    @NonNull
    public Purchase.PurchasesResult queryPurchases(@NonNull String skuType) {
        if (!isReady()) return new Purchase.PurchasesResult(disconnected(), null);
        if (skuType.isEmpty()) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.DEVELOPER_ERROR,
                    "Please provide a valid SKU type."), null);
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), StandInStore.heldPurchases(skuType));
    }

    public void querySkuDetailsAsync(@NonNull final SkuDetailsParams params,
                                     @NonNull final SkuDetailsResponseListener listener) {
        post(() -> {
            if (!isReady()) {
                listener.onSkuDetailsResponse(disconnected(), null);
                return;
            }
            List<SkuDetails> list = new ArrayList<>();
            try {
                for (String sku : params.getSkusList()) {
                    // Every id asked for is listed, whether or not such a product exists, while
                    // the real client returns details only for products defined in the Play
                    // Console.
                    list.add(StandInStore.listProduct(sku, params.getSkuType()));
                }
            } catch (JSONException e) {
                listener.onSkuDetailsResponse(result(BillingResponseCode.ERROR, "Error parsing SKU details"), null);
                return;
            }
            listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), list);
        });
    }

    /**
     * The stand-in store takes no payment: the flow is launched and ends with the user not buying,
     * told to the PurchasesUpdatedListener as USER_CANCELED with no purchases.
     */
    @NonNull
    public BillingResult launchBillingFlow(@NonNull Activity activity, @NonNull BillingFlowParams params) {
        if (!isReady()) {
            final BillingResult failure = disconnected();
            post(() -> purchasesUpdatedListener.onPurchasesUpdated(failure, null));
            return failure;
        }
        // The activity is ignored and no purchase screen is shown, while the real client starts
        // the Play Store purchase UI from that activity.
        final BillingResult cancelled = result(BillingResponseCode.USER_CANCELED,
                "Purchase of " + params.getSkuDetails().getSku() + " not completed: the store took no payment.");
        post(() -> purchasesUpdatedListener.onPurchasesUpdated(cancelled, null));
        return result(BillingResponseCode.OK, "");
    }

    public void consumeAsync(@NonNull final ConsumeParams params, @NonNull final ConsumeResponseListener listener) {
        post(() -> {
            String token = params.getPurchaseToken();
            if (!isReady()) {
                listener.onConsumeResponse(disconnected(), token);
            } else if (StandInStore.consume(token)) {
                listener.onConsumeResponse(result(BillingResponseCode.OK, ""), token);
            } else {
                listener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned"), token);
            }
        });
    }

    public void acknowledgePurchase(@NonNull final AcknowledgePurchaseParams params,
                                    @NonNull final AcknowledgePurchaseResponseListener listener) {
        post(() -> {
            if (!isReady()) {
                listener.onAcknowledgePurchaseResponse(disconnected());
            } else if (StandInStore.acknowledge(params.getPurchaseToken())) {
                listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, ""));
            } else {
                listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned"));
            }
        });
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service connection is disconnected.");
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled;

        private Builder(Context context) {
            // The context is checked in build but never passed to the client, while the real
            // client uses it to bind to the Play Store.
            this.context = context;
        }

        @NonNull
        public Builder enablePendingPurchases() {
            pendingPurchasesEnabled = true;
            return this;
        }

        @NonNull
        public Builder setListener(@NonNull PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        @NonNull
        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled. Enable this by calling 'enablePendingPurchases()' on BillingClientBuilder.");
            }
            return new BillingClient(listener);
        }
    }
}
