// Stand-in support for Google Mobile Ads (com.google.android.gms.ads), not an SDK class: plays a
// loaded full-screen ad once, through the FullScreenContentCallback the app set.
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public final class FullScreenAdPlayer {
    private boolean shown;

    /** An ad plays once; a second show fails with code 1 (ad reused). */
    public void play(final FullScreenContentCallback callback, final OnPaidEventListener paid,
                     final OnUserEarnedRewardListener rewardListener) {
        final boolean reused = shown;
        shown = true;
        standin.ads.AdStandIn.post(() -> {
            if (reused) {
                if (callback != null) callback.onAdFailedToShowFullScreenContent(
                        new AdError(1, "The ad has already been shown.", MobileAds.ERROR_DOMAIN));
                return;
            }
            if (callback != null) callback.onAdShowedFullScreenContent();
            if (callback != null) callback.onAdImpression();
            // Revenue is always reported as 0 USD here, while the real SDK reports the ad's
            // estimated value.
            if (paid != null) paid.onPaidEvent(new AdValue(0L, "USD"));
            if (rewardListener != null && standin.ads.AdStandIn.watchToEnd) {
                rewardListener.onUserEarnedReward(new RewardItem(1, "Reward"));
            }
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
    }
}
