/*
 * Keeps one process-wide ZoneRatioDelivery for Unity Ads, built from updConfig, the credentials
 * and a copy of the configured default placements.
 */
package ads2

import android.content.Context
import ads.AdsConfig
import ads.AdsControllerAppConfig
import ads.ZoneRatioDelivery

class UnityAdsNetwork2 private constructor(context: Context, adsCfg: AdsConfig) :
    ZoneRatioDelivery(
        context,
        adsCfg.appConfigUrl,
        AdsControllerAppConfig.getInstance(context, adsCfg).updConfig,
        adsCfg.user,
        adsCfg.pass,
        "UnityAds",
        arrayOf(*adsCfg.unityAds.defaultPlacements)
    ) {
    companion object {
        @Volatile
        private var instance: UnityAdsNetwork2? = null

        fun obtain(context: Context, adsCfg: AdsConfig): UnityAdsNetwork2 {
            // The check is repeated inside the lock so that racing first calls build only one
            // instance; later calls ignore context and adsCfg.
            return instance?: synchronized(this) {
                instance?: UnityAdsNetwork2(context, adsCfg).also {
                    instance = it
                }
            }
        }
    }

}
