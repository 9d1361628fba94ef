/*
 * Keeps one process-wide ZoneRatioDelivery for the alternate AdMob mediation, built from the app
 * config URL, adMobAltGuidance, the credentials and a copy of the configured default ad units.
 */
package ads2

import android.content.Context
import ads.AdsConfig
import ads.AdsControllerAppConfig
import ads.ZoneRatioDelivery

class AdMobAltSdkWrapper private constructor (context: Context, adsCfg: AdsConfig) : ZoneRatioDelivery(context, adsCfg.appConfigUrl, AdsControllerAppConfig.getInstance(context, adsCfg).adMobAltGuidance, adsCfg.user, adsCfg.pass, "AdMobMediationAlt", arrayOf(*adsCfg.adMobMediationAlt.defaultAdUnits)) {
    companion object {
        @Volatile private var instance: AdMobAltSdkWrapper? = null

        fun obtain(context: Context, adsCfg: AdsConfig): AdMobAltSdkWrapper {
            // The second null check inside the lock stops two racing threads from each building an
            // instance, and later calls ignore their context and adsCfg.
            return instance?: synchronized(this) {
                instance?: AdMobAltSdkWrapper(context, adsCfg).also {
                    instance = it
                }
            }
        }
    }

}
