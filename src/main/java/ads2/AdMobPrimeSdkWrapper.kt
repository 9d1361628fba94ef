/*
 * Keeps one process-wide ZoneRatioDelivery for the Prime AdMob mediation, built from
 * adMobPrimeGuidance and a copy of adMobMediationPrime's default ad units.
 */
package ads2

import android.content.Context
import ads.AdsConfig
import ads.AdsControllerAppConfig
import ads.ZoneRatioDelivery

class AdMobPrimeSdkWrapper private constructor(context: Context, adsCfg: AdsConfig) : ZoneRatioDelivery(context, adsCfg.appConfigUrl, AdsControllerAppConfig.getInstance(context, adsCfg).adMobPrimeGuidance, adsCfg.user, adsCfg.pass, "AdMobMediationPrime", arrayOf(*adsCfg.adMobMediationPrime.defaultAdUnits)) {
    companion object {
        @Volatile private var instance: AdMobPrimeSdkWrapper? = null

        fun obtain(context: Context, adsCfg: AdsConfig): AdMobPrimeSdkWrapper {
            // Double-checked locking: the volatile field lets the lock-free read see a fully built
            // instance, and later calls reuse it and ignore their arguments.
            return instance?: synchronized(this) {
                instance?: AdMobPrimeSdkWrapper(context, adsCfg).also {
                    instance = it
                }
            }
        }
    }

}
