/*
 * Keeps tour preferences in a shared-preferences store named after the app package, with a Shown
 * or Completed status enum, and hands out one process-wide instance through obtain.
 */
package game

import android.content.Context
import app.prefs.SharedPrefs

class TourPrefs private constructor(context: Context) : SharedPrefs(context, context.packageName + "_GameTourGuideSharedPrefs") {
    enum class TourStatus {
        Shown, Completed
    }

    companion object TourPrefsFactory {
        @Volatile
        private var instance: TourPrefs? = null

        // Double-checked locking so only one instance is ever created
        fun obtain(context: Context): TourPrefs {
            // Only the first caller's context builds the store; later calls get that same instance
            // back.
            var prefs: TourPrefs? = instance
            if (prefs == null) {
                synchronized(this) {
                    prefs = instance
                    if (prefs == null) {
                        prefs = TourPrefs(context)
                        instance = prefs
                    }
                }
            }
            return prefs!!
        }
    }
}
