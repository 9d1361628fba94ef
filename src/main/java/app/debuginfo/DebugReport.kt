/*
 * Keeps one shared report whose dump is switched on only for devices listed in configuration. The
 * constructor compares this device's ID-service token with a comma-separated token list from
 * AppConfig and sets enabled on a match. The flag never changes afterwards, so reset must come
 * before obtain for the list to be read again.
 */
package app.debuginfo

import android.content.Context
import app.analytics.Logging
import app.config.AppConfig
import app.deviceinfo.AppUtils
import app.deviceinfo.LruMap
import com.talderix.firebase.FirebaseIdService

/**
 * デバッグ用ログ記録クラス
 */
class DebugReport private constructor(context: Context) {

    companion object {
        @Volatile
        private var instance: DebugReport? = null

        fun obtain(context: Context): DebugReport {
            // The second null check inside the lock keeps two racing threads from both
            // constructing an instance.
            return instance ?: synchronized(this) {
                instance ?: DebugReport(context).also { instance = it }
            }
        }

        fun reset(){
            instance = null
        }
    }

    private val logEntries: MutableMap<Long, String> = LruMap(100)
    private var enabled: Boolean = false

    init {
        try {
            val token = FirebaseIdService.getToken(context)
            if (token != null) {
                val keys = AppConfig
                val keyString = keys.getInstance(context)
                    .getString(keys.logStoreTokenKey)
                // Matching is exact, with no trimming: for the list "a, b" the token "b" fails,
                // because the entry is " b".
                val tokens = keyString.split(",")
                for (t in tokens) {
                    if (t == token) {
                        enabled = true
                        break
                    }
                }
            }
        } catch (e: Exception) {
            Logging.logThrowable(e)
        }
    }

    fun dump(): String {
        if (enabled) {
            try {
                val sb = StringBuilder()
                sb.append(AppUtils.lineSeparator)
                for ((key1, value1) in logEntries) {
                    sb.append(key1)
                        .append(" : ")
                        .append(value1)
                        .append(AppUtils.lineSeparator)
                }
                return sb.toString()
            } catch (e: Exception) {
                Logging.logThrowable(e)
            }
        }
        return ""
    }
}
