// Stand-in for the AppLovin SDK (com.applovin.adview): AppLovinIncentivizedInterstitial. preload
// fills from the stand-in inventory; show plays the ad once, and a video watched to the end has
// its reward verified.
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdService;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinErrorCodes;
import com.applovin.sdk.AppLovinSdk;

import java.util.Collections;

public class AppLovinIncentivizedInterstitial {
    private final String zoneId;
    private final AppLovinSdk sdk;
    private AppLovinAd preloaded;

    private AppLovinIncentivizedInterstitial(String zoneId, AppLovinSdk sdk) {
        this.zoneId = zoneId;
        this.sdk = sdk;
    }

    public static AppLovinIncentivizedInterstitial create(String zoneId, AppLovinSdk sdk) {
        return new AppLovinIncentivizedInterstitial(zoneId, sdk);
    }

    public String getZoneId() {
        return zoneId;
    }

    public void preload(final AppLovinAdLoadListener listener) {
        final boolean fills = standin.ads.AdStandIn.fills(zoneId);
        standin.ads.AdStandIn.post(() -> {
            if (fills) {
                preloaded = AppLovinAdService.newAd(zoneId);
                if (listener != null) listener.adReceived(preloaded);
            } else {
                preloaded = null;
                if (listener != null) listener.failedToReceiveAd(AppLovinErrorCodes.NO_FILL);
            }
        });
    }

    public boolean isAdReadyToDisplay() {
        return preloaded != null;
    }

    /**
     * The click listener is never called here, while the real SDK passes the user's ad clicks to
     * it.
     */
    public void show(Context context, final AppLovinAdRewardListener rewardListener,
                     final AppLovinAdVideoPlaybackListener videoListener,
                     final AppLovinAdDisplayListener displayListener,
                     AppLovinAdClickListener clickListener) {
        final AppLovinAd ad = preloaded;
        preloaded = null;
        if (ad == null) return;
        final boolean toEnd = standin.ads.AdStandIn.watchToEnd;
        standin.ads.AdStandIn.post(() -> {
            if (displayListener != null) displayListener.adDisplayed(ad);
            if (videoListener != null) videoListener.videoPlaybackBegan(ad);
            if (toEnd && rewardListener != null) rewardListener.userRewardVerified(ad, Collections.emptyMap());
            if (videoListener != null) videoListener.videoPlaybackEnded(ad, toEnd ? 100.0 : 30.0, toEnd);
            if (displayListener != null) displayListener.adHidden(ad);
        });
    }
}
