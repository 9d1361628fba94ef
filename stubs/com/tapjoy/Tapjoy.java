// Stand-in for the Tapjoy SDK (com.tapjoy): Tapjoy. connect succeeds for a non-empty SDK key.
package com.tapjoy;

import android.content.Context;

import java.util.Hashtable;

public final class Tapjoy {
    private static volatile boolean connected;
    private static volatile boolean debugEnabled;
    private static final TJPrivacyPolicy privacyPolicy = new TJPrivacyPolicy();

    private Tapjoy() {
    }

    public static boolean connect(Context context, String sdkKey, Hashtable<String, ?> flags,
                                  final TJConnectListener listener) {
        final boolean valid = sdkKey != null && !sdkKey.trim().isEmpty();
        standin.ads.AdStandIn.post(() -> {
            connected = valid;
            if (listener == null) return;
            if (valid) listener.onConnectSuccess();
            else listener.onConnectFailure();
        });
        return true;
    }

    public static boolean isConnected() {
        return connected;
    }

    /**
     * Only stored here and never read, whereas the Tapjoy SDK turns on its debug logging.
     */
    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }

    public static TJPrivacyPolicy getPrivacyPolicy() {
        return privacyPolicy;
    }
}
