/*
 * Lazily builds one process-wide preferences store named from the package name plus
 * "_AdsRewardSharedPrefs", holding the Count and Time keys that RewardCounter reads and writes;
 * the first context passed is kept.
 */
package ads

import android.content.Context
import app.prefs.SharedPrefs

class AdsRewardPrefs private constructor(context: Context) :
        SharedPrefs(context, context.packageName + "_AdsRewardSharedPrefs") {

    enum class RewardKey {
        Count,
        Time
    }

    companion object {
        @Volatile private var sharedInstance: AdsRewardPrefs? = null
        fun getInstance(context: Context): AdsRewardPrefs {
            return sharedInstance ?: synchronized(this) {
                sharedInstance ?: AdsRewardPrefs(context).also { sharedInstance = it }
            }
        }
    }
}
