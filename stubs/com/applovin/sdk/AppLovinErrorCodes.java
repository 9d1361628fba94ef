// Stand-in for the AppLovin SDK (com.applovin.sdk): AppLovinErrorCodes.
package com.applovin.sdk;

public final class AppLovinErrorCodes {
    public static final int NO_FILL = 204;
    public static final int INCENTIVIZED_NO_AD_PRELOADED = -300;

    private AppLovinErrorCodes() {
    }
}
