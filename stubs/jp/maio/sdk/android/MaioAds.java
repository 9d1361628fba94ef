// Stand-in for the maio SDK (jp.maio.sdk.android): MaioAds. After init every zone of the media
// can show while the stand-in inventory has ads; show plays the video once (to the end or
// skipped) and closes it.
package jp.maio.sdk.android;

import android.app.Activity;

public final class MaioAds {
    private static volatile boolean initialized;
    private static volatile boolean testMode;
    private static volatile String mediaId;
    private static volatile MaioAdsListenerInterface listener;

    private MaioAds() {
    }

    public static void init(Activity activity, String mediaId, MaioAdsListenerInterface listener) {
        MaioAds.mediaId = mediaId;
        MaioAds.listener = listener;
        final boolean valid = mediaId != null && !mediaId.trim().isEmpty();
        standin.ads.AdStandIn.post(() -> {
            MaioAdsListenerInterface current = MaioAds.listener;
            if (valid) {
                initialized = true;
                if (current != null) current.onInitialized();
            } else if (current != null) {
                current.onFailed(FailNotificationReason.RESPONSE, "");
            }
        });
    }

    public static void setAdTestMode(boolean adTestMode) {
        testMode = adTestMode;
    }

    public static void setMaioAdsListener(MaioAdsListenerInterface maioAdsListener) {
        listener = maioAdsListener;
    }

    public static boolean canShow(String zoneId) {
        return initialized && standin.ads.AdStandIn.fills(zoneId);
    }

    public static void show(final String zoneId) {
        final boolean can = canShow(zoneId);
        final boolean toEnd = standin.ads.AdStandIn.watchToEnd;
        standin.ads.AdStandIn.post(() -> {
            MaioAdsListenerInterface current = listener;
            if (current == null) return;
            if (!can) {
                current.onFailed(FailNotificationReason.AD_STOCK_OUT, zoneId);
                return;
            }
            // Fixed lengths here (30 seconds, and 5 seconds played when skipped); the SDK reports
            // the actual video's play time and duration.
            int duration = 30;
            current.onOpenAd(zoneId);
            current.onStartedAd(zoneId);
            current.onFinishedAd(toEnd ? duration : 5, !toEnd, duration, zoneId);
            current.onClosedAd(zoneId);
        });
    }

    /**
     * A fixed string here; the SDK reports its own version.
     */
    public static String getSdkVersion() {
        return "1.1.16-standin";
    }
}
