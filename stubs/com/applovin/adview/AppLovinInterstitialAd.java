// Stand-in for the AppLovin SDK (com.applovin.adview): AppLovinInterstitialAd. The dialog plays
// the ad (display, video to the end or closed early, hidden).
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAd {
    public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context) {
        return new AppLovinInterstitialAdDialog() {
            private AppLovinAdDisplayListener displayListener;
            private AppLovinAdVideoPlaybackListener videoListener;

            @Override
            public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
                displayListener = listener;
            }

            // Empty here, so clicks are never reported, unlike the real dialog, which passes ad
            // clicks to this listener.
            @Override
            public void setAdClickListener(AppLovinAdClickListener listener) {
            }

            @Override
            public void setAdVideoPlaybackListener(AppLovinAdVideoPlaybackListener listener) {
                videoListener = listener;
            }

            @Override
            public void showAndRender(final AppLovinAd ad) {
                play(ad, displayListener, videoListener);
            }
        };
    }

    static void play(final AppLovinAd ad, final AppLovinAdDisplayListener display,
                     final AppLovinAdVideoPlaybackListener video) {
        standin.ads.AdStandIn.post(() -> {
            boolean toEnd = standin.ads.AdStandIn.watchToEnd;
            if (display != null) display.adDisplayed(ad);
            if (video != null) video.videoPlaybackBegan(ad);
            if (video != null) video.videoPlaybackEnded(ad, toEnd ? 100.0 : 30.0, toEnd);
            if (display != null) display.adHidden(ad);
        });
    }
}
