/*
 * Lazily builds one process-wide preferences store named from the package name plus
 * "_MaioPlayableSharedPrefs", holding the ValidTime and InvalidTime timestamps that
 * MaioPlayableController reads and writes; the first context passed is kept.
 */
package ads

import android.content.Context
import app.prefs.SharedPrefs

class MaioPlayablePrefs private constructor(context: Context) :
        SharedPrefs(context, context.packageName + "_MaioPlayableSharedPrefs") {

    enum class TimeKey {
        ValidTime,
        InvalidTime
    }

    companion object {
        @Volatile private var sharedInstance: MaioPlayablePrefs? = null
        fun getInstance(context: Context): MaioPlayablePrefs {
            return sharedInstance ?: synchronized(this) {
                sharedInstance ?: MaioPlayablePrefs(context).also { sharedInstance = it }
            }
        }
    }
}
