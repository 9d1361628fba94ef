package ads2

import android.content.Context
import ads.AdsConfig
import ads.AdsControllerAppConfig
import ads.ZoneRatioDelivery

class AdMobAltSdkWrapper private constructor (context: Context, adsCfg: AdsConfig) : ZoneRatioDelivery(context, adsCfg.getConfigUrl(), AdsControllerAppConfig.obtain(context, adsCfg).adMobAltGuidance, adsCfg.getUser(), adsCfg.getPass(), "AdMobMediationAlt", adsCfg.adMobAlt.zoneRatio()) {
    companion object {
        @Volatile private var instance: AdMobAltSdkWrapper? = null

        /**
         * This is a single shared instance. The first call's adsCfg fixes the adMobAltGuidance
         * config and the adMobAlt zone ratio.
         */
        fun obtain(context: Context, adsCfg: AdsConfig): AdMobAltSdkWrapper {
            return instance?: synchronized(this) {
                instance?: AdMobAltSdkWrapper(context, adsCfg).also {
                    instance = it
                }
            }
        }
    }

}
