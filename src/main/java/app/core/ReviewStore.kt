/*
 * Holds one lazily created SharedPrefs over the reviewSetting file; obtain uses double-checked
 * locking on a volatile field, so concurrent first calls build a single instance.
 */
package app.core

import android.content.Context
import app.prefs.SharedPrefs

class ReviewStore private constructor(context: Context) : SharedPrefs(context,
    PREFS_NAME
) {

    companion object {
        private const val PREFS_NAME = "reviewSetting"

        @Volatile
        private var instance: ReviewStore? = null

        fun obtain(context: Context): ReviewStore {
            return instance ?: synchronized(this) {
                instance ?: ReviewStore(context).also { instance = it }
            }
        }
    }

}
