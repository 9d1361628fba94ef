/*
 * Holds the configuration as one JSONObject, replaced each time a downloaded or cached text parses
 * as JSON.
 */
package appconfig

import android.content.Context
import org.json.JSONException
import org.json.JSONObject

/**
 * JSON形式の設定ファイルを取得しパースする。
 * jsonを使いgetする
 * @param context ローカルのキャッシュを読み込むために使用する
 */
open class JsonAppConfig(
        context: Context,
        url: String,
        user: String?,
        password: String?
) : AbstractAppConfig(url, user, password) {

    /**
     * JSON
     */
    var json = JSONObject()
        private set

    init {
        subInit(context)
    }

    // region 解析
    /**
     * 請求された設定ファイルをパースする。
     * @param configure 設定内容の文字列
     */
    @Throws(JSONException::class)
    final override fun parseConfig(configure: String) {
        // Malformed text throws before the assignment, so the previous object stays and fetch
        // reports failure.
        json = JSONObject(configure)
    }
    // endregion
}
