/*
 * Provides one process-wide ZoneRatioDelivery set up for AppLovin, with the config URL,
 * credentials and default zones taken from AdsConfig and the lzd config taken from
 * AdsControllerAppConfig.
 */
package ads2

import android.content.Context
import ads.AdsConfig
import ads.AdsControllerAppConfig
import ads.ZoneRatioDelivery

/**
 * The constructor is private, so instances come only from Factory.getOrCreate.
 */
internal class AppLovinManager private constructor(context: Context, adsCfg: AdsConfig)
    : ZoneRatioDelivery(context,
    adsCfg.appConfigUrl,
    AdsControllerAppConfig.getInstance(context, adsCfg).lzdConfig,
    adsCfg.user,
    adsCfg.pass,
    "AppLovin",
    adsCfg.appLovin.defaultZones) {
    companion object Factory {
        /**
         * Volatile, so a thread that reads instance outside the lock sees a fully constructed
         * object.
         */
        @Volatile
        private var instance: AppLovinManager? = null

        // Double-checked locking: the single instance is created on first use.
        fun getOrCreate(context: Context, adsCfg: AdsConfig): AppLovinManager =
                instance?: synchronized(AppLovinManager) {
                    // Once the instance exists, the context and config passed by later calls are
                    // ignored.
                    instance ?: AppLovinManager(context, adsCfg).also {
                        instance = it
                    }
                }
    }
}
