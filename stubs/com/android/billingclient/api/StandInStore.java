/*
 * Part of the stand-in for Google Play Billing Library 3.x (no class of the real library): the
 * store the stand-in BillingClient talks to, in place of the Play Store app. It is an unpaid store:
 * it lists every product asked for with a price, takes no payment, and holds no purchase unless a
 * test puts one in with addPurchaseForTest. Its state is process-wide, as the Play Store's is.
 */
package com.android.billingclient.api;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class StandInStore {
    /** List price of every product: 0.99 in the device's currency. */
    public static final long DEFAULT_PRICE_MICROS = 990_000L;

    private static final List<Held> held = new ArrayList<>();

    private static final class Held {
        final String skuType;
        final Purchase purchase;
        boolean acknowledged;

        Held(String skuType, Purchase purchase) {
            this.skuType = skuType;
            this.purchase = purchase;
        }
    }

    private StandInStore() {
    }

    /**
     * For tests only: puts a purchase into the store, as if it had been bought elsewhere. The JSON
     * is what the store would sign (orderId, productId, purchaseToken, purchaseState...); the
     * signature is kept as given and checked by nobody here.
     */
    @NonNull
    public static synchronized Purchase addPurchaseForTest(@NonNull String skuType, @NonNull String originalJson,
                                                           @NonNull String signature) throws JSONException {
        Purchase purchase = new Purchase(originalJson, signature);
        held.add(new Held(skuType, purchase));
        return purchase;
    }

    /** For tests only: whether the store still holds a purchase with this token (not consumed). */
    public static synchronized boolean holdsPurchaseForTest(@NonNull String purchaseToken) {
        return find(purchaseToken) != null;
    }

    /** For tests only: whether the held purchase with this token has been acknowledged. */
    public static synchronized boolean isAcknowledgedForTest(@NonNull String purchaseToken) {
        Held h = find(purchaseToken);
        return h != null && h.acknowledged;
    }

    /** For tests only: drops every held purchase. */
    public static synchronized void resetForTest() {
        held.clear();
    }

    static synchronized SkuDetails listProduct(String sku, String skuType) throws JSONException {
        long amount = DEFAULT_PRICE_MICROS;
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        Currency currency = format.getCurrency();
        if (currency == null || "XXX".equals(currency.getCurrencyCode())) {
            currency = Currency.getInstance("USD");
            format.setCurrency(currency);
        }
        JSONObject json = new JSONObject();
        json.put("productId", sku);
        json.put("type", skuType);
        json.put("price", format.format(amount / 1_000_000.0));
        json.put("price_amount_micros", amount);
        json.put("price_currency_code", currency.getCurrencyCode());
        json.put("title", sku);
        json.put("description", sku);
        return new SkuDetails(json.toString());
    }

    static synchronized List<Purchase> heldPurchases(String skuType) {
        List<Purchase> list = new ArrayList<>();
        for (Held h : held) {
            if (h.skuType.equals(skuType)) list.add(h.purchase);
        }
        return list;
    }

    /** Consuming takes the purchase out of the store; false when no purchase has the token. */
    static synchronized boolean consume(String purchaseToken) {
        for (Iterator<Held> it = held.iterator(); it.hasNext(); ) {
            if (it.next().purchase.getPurchaseToken().equals(purchaseToken)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    /** False when no purchase has the token. */
    static synchronized boolean acknowledge(String purchaseToken) {
        Held h = find(purchaseToken);
        if (h == null) return false;
        h.acknowledged = true;
        return true;
    }

    private static Held find(String purchaseToken) {
        for (Held h : held) {
            if (h.purchase.getPurchaseToken().equals(purchaseToken)) return h;
        }
        return null;
    }
}
