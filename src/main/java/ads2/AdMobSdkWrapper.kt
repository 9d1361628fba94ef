/*
 * Lazily builds one shared ZoneRatioDelivery for plain AdMob from gudConfig and a copy of adMob's
 * default ad units. obtain checks the volatile field both outside and inside the lock, so only one
 * instance is made.
 */
package ads2

import android.content.Context
import ads.AdsConfig
import ads.AdsControllerAppConfig
import ads.ZoneRatioDelivery

class AdMobSdkWrapper private constructor (context: Context, adsCfg: AdsConfig) : ZoneRatioDelivery(context, adsCfg.appConfigUrl, AdsControllerAppConfig.getInstance(context, adsCfg).gudConfig, adsCfg.user, adsCfg.pass, "AdMob", arrayOf(*adsCfg.adMob.defaultAdUnits)) {
    companion object {
        @Volatile private var instance: AdMobSdkWrapper? = null

        fun obtain(context: Context, adsCfg: AdsConfig): AdMobSdkWrapper {
            return instance?: synchronized(this) {
                instance?: AdMobSdkWrapper(context, adsCfg).also {
                    instance = it
                }
            }
        }
    }

}
