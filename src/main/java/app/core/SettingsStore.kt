/*
 * Holds one lazily created SharedPrefs over the setting file, built by double-checked locking in
 * obtain, and loads typefaces from the assets' font folder.
 */
package app.core

import android.content.Context
import android.graphics.Typeface
import app.analytics.Logging
import app.prefs.SharedPrefs
import java.io.File

/**
 * [SettingsStore] 設定のシェアードプリファレンスファイルのオブジェクト。
 */
class SettingsStore private constructor(context: Context) : SharedPrefs(context, "setting") {

    companion object {
        @Volatile
        private var instance: SettingsStore? = null

        fun obtain(context: Context): SettingsStore {
            return instance ?: synchronized(this) {
                instance ?: SettingsStore(context).also { instance = it }
            }
        }

        fun loadTypeface(context: Context, typefaceName: String): Typeface {
            // font/ という階層にある
            return try {
                // A name missing under font/ in the assets, or any other Exception, is logged and
                // replaced by Typeface.DEFAULT, so the call returns a typeface instead of
                // throwing.
                Typeface.createFromAsset(context.assets, "font${File.separator}${typefaceName}")
            } catch (e: Exception) {
                Logging.logThrowable(e)
                Typeface.DEFAULT
            }
        }
    }

}
