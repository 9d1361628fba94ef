/*
 * AdMob mediation variant that keeps the base initMediation, so consent is pushed to the mediation
 * SDKs and MobileAds is initialized, using the shared AdMobPrimeSdkWrapper.
 */
package ads2

import android.content.Context
import ads.AdsConfig
import ads.RewardAdHandler
import ads.RewardCallbacks

class AdMobPrimeMediation(
    context: Context,
    adsCfg: AdsConfig,
    adsMuteController: RewardCallbacks,
    adsControllerCallable: RewardAdHandler,
) : BaseAdMobMediation(adsCfg, adsMuteController, adsControllerCallable, AdMobPrimeSdkWrapper.obtain(context, adsCfg), "admobmediationprime", "AdMobMediationPrime") {
    companion object {}

    override val zoneLabel: String = "OpenBiddingAdMob_Prime"

}
