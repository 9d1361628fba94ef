/*
 * Parses the tab-separated text into a string map, rebuilding the map on each parse, and serves
 * typed values through ConfigKey objects. Every getter falls back to the key's default when the
 * key is missing, and the numeric getters also fall back when the text does not parse.
 */
package appconfig

import android.content.Context
import app.deviceinfo.AppUtils
import app.log.LogPriority
import logging.LibsLog

/**
 * KeyValue形式の設定ファイルを取得しパースする。
 * 取得し、内容を解析する。
 * get***()　により設定項目の取り出しを行う。
 * key とvalue はタブで区切る。
 * TSVファイルであるが、KeyValueそのものではない。
 * @param context ローカルのキャッシュを読み込むために使用する
 */
open class AppConfig(
        context: Context,
        url: String,
        user: String?,
        password: String?) : AbstractAppConfig(url, user, password) {

    /**
     * マップ
     */
    private val values = HashMap<String, String>()

    /**
     * values is declared above this block, so it already exists when subInit calls parseConfig;
     * placing this block first would leave it null during parsing.
     */
    init {
        subInit(context)
    }

    // region 最終的に取得する値を返す
    /**
     * 文字列値を取り出す。
     */
    private fun <T : Any> lookup(key: ConfigKey<T>): String? {
        try {
            // The two characters backslash and n in a value become real line breaks, so "a\nb" is
            // returned as two lines.
            values[key.key]?.let {
                //  一行にする場合、列区切りにタブ記号を、行区切りに「「「"\n"」」」を使用する。
                return it.replace("\\n", AppUtils.lineSeparator)
            }
            // An absent key is only warned about; returning null makes each getter use the key's
            // default.
            logWarn("($fileName key:${key.key}) has no value. default:[${key.defaultValue}]")
        } catch (e: Exception) {
            logError("($fileName key:${key.key}) ${AppUtils.stackTraceToString(e)}")
            LibsLog.logThrowable(e)
        }
        return null
    }
    // endregion

    // region 解析
    /**
     * 請求された設定ファイルをパースする。
     * @param configure 設定内容の文字列
     */
    final override fun parseConfig(configure: String) {
        // マップを消す（初期化）
        values.clear()

        // 改行で行を分ける
        configure.split(Regex(AppUtils.lineSeparator)).forEach { line ->
            // タブ区切りに分解する
            val m = line.split(Regex("(\t)+"))
            // A run of tabs counts as one separator, so "timeout\t\t30\textra" gives key "timeout"
            // and value "30"; later columns are ignored.
            if (m.isNotEmpty()) {
                val key = m[0].trim()
                val vale = if (m.size > 1) m[1].trim() else null
                if (!(key.startsWith("//") || key.startsWith("#"))) {
                    // Lines whose key begins with // or # are skipped, as are empty values, which
                    // then read as missing; a repeated key keeps the value from its last line.
                    if (!vale.isNullOrEmpty()) values[key] = vale
                }
            }
        }
    }
    // endregion

    // region getter
    /**
     * 　設定テーブルから値を取得する。
     * @param key 値に設定されているFloat値を得る。
     * @return Float値
     */
    fun getFloat(key: ConfigKey<Float>): Float {
        try {
            val ret = lookup(key)
            if (ret == null) {
                return key.defaultValue
            }
            // Text such as "1.5x" throws NumberFormatException, which is logged before the default
            // is returned.
            return ret.toFloat()
        } catch (e: NumberFormatException) {
            logError("getFloat $key ${AppUtils.stackTraceToString(e)}")
        }
        return key.defaultValue
    }

    /**
     * 　設定テーブルから値を取得する。
     * @param key 値に設定されているInt値を得る。
     * @return Int値
     */
    fun getInt(key: ConfigKey<Int>): Int {
        try {
            val ret = lookup(key)
            if (ret == null) {
                return key.defaultValue
            }
            // Values outside the Int range, or decimals such as "3.0", also fail here and yield
            // the default.
            return ret.toInt()
        } catch (e: NumberFormatException) {
            logError("getInt $key ${AppUtils.stackTraceToString(e)}")
        }
        return key.defaultValue
    }

    /**
     * 　設定テーブルから値を取得する。
     * @param key 値に設定されているLong値を得る。
     * @return Long値
     */
    fun getLong(key: ConfigKey<Long>): Long {
        try {
            val ret = lookup(key)
            if (ret == null) {
                return key.defaultValue
            }
            return ret.toLong()
        } catch (e: NumberFormatException) {
            logError("getLong $key ${AppUtils.stackTraceToString(e)}")
        }
        return key.defaultValue
    }

    /**
     * 　設定テーブルから値を取得する。
     * @param key 値に設定されているString値を得る。
     * @return String値
     */
    fun getString(key: ConfigKey<String>): String {
        // An empty string never reaches this point, because parsing drops empty values.
        return lookup(key) ?: key.defaultValue
    }

    /**
     * 　設定テーブルから値を取得する。
     * @param key 値に設定されているBoolean値を得る。
     * @return Boolean値
     */
    fun getBoolean(key: ConfigKey<Boolean>): Boolean {
        // toBoolean is true only for "true" in any letter case; any other present text gives false
        // rather than the default.
        return lookup(key)?.toBoolean() ?: key.defaultValue
    }
    // endregion

    // region ログ
    private fun logError(message: String) {
        LibsLog.log(LogPriority.ERROR, "AppConfig", message)
    }

    private fun logWarn(message: String) {
        LibsLog.log(LogPriority.WARN, "AppConfig", message)
    }
    // endregion
}
