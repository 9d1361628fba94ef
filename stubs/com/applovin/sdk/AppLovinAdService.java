// Stand-in for the AppLovin SDK (com.applovin.sdk): AppLovinAdService. A zone fills with a test ad,
// or fails with NO_FILL when the stand-in inventory is empty.
package com.applovin.sdk;

import java.util.concurrent.atomic.AtomicLong;

public class AppLovinAdService {
    private static final AtomicLong nextAdId = new AtomicLong(1);

    AppLovinAdService() {
    }

    public void loadNextAdForZoneId(final String zoneId, final AppLovinAdLoadListener listener) {
        final boolean fills = standin.ads.AdStandIn.fills(zoneId);
        standin.ads.AdStandIn.post(() -> {
            if (fills) listener.adReceived(newAd(zoneId));
            else listener.failedToReceiveAd(AppLovinErrorCodes.NO_FILL);
        });
    }

    public static AppLovinAd newAd(final String zoneId) {
        final long id = nextAdId.getAndIncrement();
        return new AppLovinAd() {
            @Override
            public String getZoneId() {
                return zoneId;
            }

            @Override
            public long getAdIdNumber() {
                return id;
            }
        };
    }
}
