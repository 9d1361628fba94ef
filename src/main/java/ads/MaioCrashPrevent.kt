/*
 * Holds one shared remote config read from the prefix's "_acp.txt" file and reports whether a
 * cached token is listed under its "maio" key. getOrCreate builds it once under a lock. refresh
 * asks the inherited fetch to update it and ignores the callback. matchesToken reads whatever
 * values are current.
 */
package ads

import android.content.Context
import app.deviceinfo.AppUtils
import app.log.LogPriority
import appconfig.AppConfig
import appconfig.ConfigKey
import logging.LibsLog

class MaioCrashPrevent private constructor(context: Context, private val config: AdsConfig) :
    AppConfig(
        context,
        config.appConfigUrl + "${config.appFilePrefix}_acp.txt",
        config.user,
        config.pass) {

    private fun logError(text: String) {
        LibsLog.log(LogPriority.ERROR, "AdnCrashPrevent", text)
    }

    private fun logDebug(text: String) {
        LibsLog.log(LogPriority.DEBUG, "AdnCrashPrevent", text)
    }

    companion object {
        @Volatile
        private var INSTANCE: MaioCrashPrevent? = null

        /**
         * Later calls ignore their arguments and return the first instance.
         */
        fun getOrCreate(context: Context, adsCfg: AdsConfig): MaioCrashPrevent {
            return INSTANCE ?: synchronized(this) {
                return INSTANCE ?: MaioCrashPrevent(context, adsCfg).apply {
                    INSTANCE = this
                }
            }
        }

        private val maioKey = ConfigKey("maio", "")
    }

    fun refresh(context: Context) {
        // Passes 0 in test mode and 43200 (12*60*60) otherwise.
        fetch(context, if (config.testMode) 0L else 12 * 60 * 60L) { _, _ -> }
    }

    // True when the cached token is one of the comma separated values of the "maio" key.
    fun matchesToken(context: Context, getTokenCache: (Context) -> String?): Boolean {
        // Any exception is logged with its stack trace, and the check then answers false.
        try {
            val token = getTokenCache(context)
            // The token comes from the passed function, not from config.getTokenCache, and a null
            // token gives false.
            if (token != null) {
                val maioKeys = getString(maioKey)
                if (maioKeys.isNotEmpty()) {
                    // Entries are trimmed, so "a, b" matches the token "b". An empty key never
                    // matches.
                    maioKeys.split(",").forEach {
                        if (token == it.trim()) {
                            logDebug("Crash prevent. Maio is matched. return true. [$token]")
                            return true
                        }
                    }
                }
            }
        }catch (e: Exception) {
            logError(AppUtils.stackTraceToString(e))
        }
        return false
    }
}
