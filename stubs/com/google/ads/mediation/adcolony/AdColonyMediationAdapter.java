// Stand-in for the AdColony mediation adapter of Google Mobile Ads
// (com.google.ads.mediation.adcolony.AdColonyMediationAdapter): holds the app options.
package com.google.ads.mediation.adcolony;

import com.adcolony.sdk.AdColonyAppOptions;

public class AdColonyMediationAdapter {
    private static final AdColonyAppOptions appOptions = new AdColonyAppOptions();

    public static AdColonyAppOptions getAppOptions() {
        return appOptions;
    }
}
