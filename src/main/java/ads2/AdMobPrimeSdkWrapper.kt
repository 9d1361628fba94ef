package ads2

import android.content.Context
import ads.AdsConfig
import ads.AdsControllerAppConfig
import ads.ZoneRatioDelivery

class AdMobPrimeSdkWrapper private constructor(context: Context, adsCfg: AdsConfig) : ZoneRatioDelivery(context, adsCfg.getConfigUrl(), AdsControllerAppConfig.obtain(context, adsCfg).adMobPrimeGuidance, adsCfg.getUser(), adsCfg.getPass(), "AdMobMediationPrime", adsCfg.adMobPrime.zoneRatio()) {
    companion object {
        @Volatile private var instance: AdMobPrimeSdkWrapper? = null

        /**
         * The instance is built once. Whichever call comes first decides the adMobPrimeGuidance
         * config and the adMobPrime zone ratio used from then on.
         */
        fun obtain(context: Context, adsCfg: AdsConfig): AdMobPrimeSdkWrapper {
            return instance?: synchronized(this) {
                instance?: AdMobPrimeSdkWrapper(context, adsCfg).also {
                    instance = it
                }
            }
        }
    }

}
