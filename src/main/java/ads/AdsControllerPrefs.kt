/*
 * Lazily builds one process-wide preferences store named from the package name plus
 * "_AdsControllerSharedPrefs", keyed by ControllerKey; the double-checked lock creates it once, so
 * the first context passed is the one kept.
 */
package ads

import android.content.Context
import app.prefs.SharedPrefs

class AdsControllerPrefs private constructor(context: Context) :
        SharedPrefs(context, context.packageName + "_AdsControllerSharedPrefs") {

    enum class ControllerKey {
        Mute,
        RisAcceptedCount,
        RisDeclinedCount,
        RisLatestOfferedTimeMillis,
        RisAlwaysEnabledWasCalledTimeMillis
    }

    companion object {
        @Volatile private var sharedInstance: AdsControllerPrefs? = null
        fun getInstance(context: Context): AdsControllerPrefs {
            return sharedInstance ?: synchronized(this) {
                sharedInstance ?: AdsControllerPrefs(context).also { sharedInstance = it }
            }
        }
    }
}
