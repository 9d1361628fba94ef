// Stand-in support shared by the ad SDK stand-ins (AdMob, AppLovin, Unity Ads, Tapjoy, maio):
// the ad inventory and the viewer. Not part of any SDK.
package standin.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * The stand-ins serve test ads from this inventory. A load fills while {@link #fill} is true and
 * fails with the SDK's "no fill" answer otherwise. A shown ad plays and closes; the viewer watches
 * it to the end while {@link #watchToEnd} is true, and closes it early otherwise. Tests change
 * these to play the other answers. Callbacks arrive on the main thread, as the SDKs deliver them.
 */
public final class AdStandIn {
    public static volatile boolean fill = true;
    public static volatile boolean watchToEnd = true;

    private AdStandIn() {
    }

    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** A load fills when there is inventory and the unit has an id. */
    public static boolean fills(String unitId) {
        return fill && unitId != null && !unitId.trim().isEmpty();
    }
}
