/*
 * A lazily created, single-instance preferences store whose name comes from the package, with one
 * Token key.
 */
package app.analytics

import android.content.Context
import app.prefs.SharedPrefs

class TokenPrefs private constructor (context: Context) : SharedPrefs(context, context.packageName + "_FirebaseIdServiceSharedPrefs") {
  enum class PrefKey {
    Token
  }

  companion object {
    @Volatile private var instance: TokenPrefs? = null

    fun obtain(context: Context): TokenPrefs =
      instance ?: synchronized(this) {
        // Later calls ignore their context, because only the first caller's context builds the
        // store.
        instance ?: TokenPrefs(context).also { instance = it }
      }
  }
}
