package app.config

import android.content.Context
import app.analytics.Logging
import com.talderix.easysudokuclassic.BuildConfig
import app.core.App
import app.core.AppInfo
import appconfig.ConfigKey

/**
 * Remote configuration of the app and the keys it reads.
 */
class AppConfig private constructor(
    context: Context,
) : appconfig.AppConfig(
    context,
    App.getInstance().diContainer.remoteCfgUrl,
    "YOUR_REMOTE_CONFIG_KEY",
    "YOUR_REMOTE_CONFIG_SECRET"
) {
    /**
     * Fetches the remote config (no caching in debug builds, 12 hours otherwise), applies
     * the log-on-stop setting, then calls [onFetched] (on the fetch's thread).
     */
    fun refreshRemoteConfig(context: Context, onFetched: () -> Unit = {}) {
        // 43200 = 12 * 3600, so the cache age is in seconds. With 0, every debug fetch skips the
        // cache.
        fetch(
            context,
            if (BuildConfig.DEBUG) 0 else 43200
        ) { _, _ ->
            val able = getBoolean(logOnStopAllDeviceKey)
            // Both callback arguments are ignored, so the flag is read and applied without
            // checking them.
            Logging.setLoggingOnStop(
                able
            )
            onFetched()
        }
    }

    /** Whether the review request may be shown (remote switch, on unless the config says no). */
    fun isReviewEnabled(): Boolean = getBoolean(reviewEnableKey)

    /**
     * Building the companion calls App.getInstance() for the version-scoped keys, so AppBase must
     * be ready before any member here is first touched.
     */
    companion object {
        @Volatile
        private var instance: AppConfig? = null

        private val logOnStopAllDeviceKey = ConfigKey("LogOnStopAllDevice", true)
        /**
         * Token for the log store.
         */
        val logStoreTokenKey = ConfigKey("LogStoreToken", "")
        // The request-update keys are scoped to the current app version.
        val requestUpdateVersionKey : ConfigKey<Int> = ConfigKey("RequestUpdateVersionSinceApi${AppInfo.version()}", 0)
        val requestUpdateConstrainKey : ConfigKey<Boolean> = ConfigKey("RequestUpdateConstrainSinceApi${AppInfo.version()}", false)
        val crashCompensationAbleKey : ConfigKey<Boolean> = ConfigKey("CrashCompensationAble", false)
        val crashCompensationTokenKey : ConfigKey<String> = ConfigKey("CrashCompensationToken", "")
        val adnConfigTierKey = ConfigKey("AdnConfigTier", "")
        // Off only when the remote config switches the review request off.
        private val reviewEnableKey = ConfigKey("ReviewEnable", true)

        fun getInstance(context: Context) =
            instance ?: synchronized(this) {
                instance ?: AppConfig(
                    context
                ).also {
                    instance = it
                }
            }
    }
}
