/*
 * Downloads a configuration text from a URL, keeps a copy as a file in the app's files directory,
 * and hands the text to the subclass's parseConfig. A subclass calls subInit from its constructor
 * to parse the cached copy. fetch runs on the IO dispatcher, checks a stored fetch time to see
 * whether the cache has expired, downloads with or without Basic credentials, parses, and only
 * then rewrites the cache and the time file. Both file names come from the URL's host and path.
 */
package appconfig

import android.content.Context
import app.deviceinfo.AppUtils
import app.deviceinfo.DeviceUtils
import app.log.LogPriority
import app.web.HttpRequests
import java.io.IOException
import java.net.URL
import java.util.NoSuchElementException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.LibsLog
import org.json.JSONException

/**
 * サーバから設定を取得し、内容を解析する。
 * コンストラクト時は、サブクラスがsubInitでローカルのキャッシュを読み込む。
 * @param url 設定を取得するurl
 * @param user Basic認証 のユーザ名
 * @param password Basic認証　のパスワード
 */
abstract class AbstractAppConfig(
        private val url: String,
        private val user: String?,
        private val password: String?
) {

    val fileName: String by lazy {
        var name = URL(url).file
        try {
            name = name.split("/").last()
        } catch (e: NoSuchElementException) {
            LibsLog.logThrowable(e)
        }
        name
    }

    val fetchedTimeFileName: String
    val cacheFileName: String

    init {
        // urlをファイル名に使える文字列に変換する
        val fix = URL(url).let { Regex("([<>:*?\"/\\\\|])").replace("${it.host}${it.path}", ".") }

        // Host h with path /cfg/a.tsv gives "h.cfg.a.tsv_AppConfigCache"; the query is left out,
        // so URLs that differ only in their query share the same two files.
        fetchedTimeFileName = "${fix}_AppConfigFetchedTime"
        cacheFileName = "${fix}_AppConfigCache"
    }

    /**
     * 非同期で取得し、Parseする。
     * @param context filesDirの取得とネットワーク状態の確認に使用する。
     * @param cacheMs キャッシュを破棄する時間(秒)
     * @param onFetched ダウンロードの完了を通知する。
     *      did  ダウンロードを試みたときtrue
     *      success 取得し、ParseできたらTrue
     */
    fun fetch(
            context: Context,
            cacheMs: Long,
            onFetched: (did: Boolean, success: Boolean) -> Unit) {
        // Each call starts its own scope, so onFetched runs on an IO thread, and nothing here
        // keeps two overlapping calls from reading and writing the same files.
        CoroutineScope(Dispatchers.IO).launch {
            // ログ出力用のファイル名
            var urlShort = "n/a"

            // 前回の取得時点から繰り返し時間以上経っていたらtrue
            var did = false

            // 取得とParseに成功したらtrue
            var success = false

            try {
                //  以前、サーバから取得した時刻を呼び出す。呼び出し中は例外が発生するものの取得時刻は0とする
                var fetchedTime = 0L

                // 現在時刻（秒）
                val now = System.currentTimeMillis() / 1000

                // 出力先フォルダ
                val filesDir = context.filesDir

                try {
                    // A missing file or non-numeric text throws and leaves fetchedTime at 0, which
                    // forces a download.
                    fetchedTime = AppUtils.readText(filesDir, fetchedTimeFileName).toLong()
                    if (now < fetchedTime) {
                        fetchedTime = 0 //  未来を選択していたら強制的に取得し直すようにする。
                    }
                } catch (e: Exception) {
                    reportError("fetch read $e")
                }

                // All values are in seconds; with fetchedTime 1000 and cacheMs 3600, now 4700
                // gives did = true because 4700 > 4600, while now 4600 gives false.
                did = now > fetchedTime + cacheMs

                // ログ出力
                try {
                    urlShort = url.split("/").last()
                    val did2 = if (did) "    DO     Fetch file: " else "    DO NOT Fetch file: "
                    reportInfo(
                            did2 +
                                    urlShort +
                                    "   (fetched(UTC):${AppUtils.formatClockUtc(fetchedTime * 1000)} cache:${(cacheMs / 60)}min)")
                } catch (e: Exception) {
                    reportError("fetch logging error $e $url")
                }

                if (did) {
                    try {
                        // サーバから取得した時
                        val body = if (user != null && password != null) {
                            HttpRequests.fetchWithCredentials(url, user, password)
                        } else {
                            HttpRequests.fetchString(url)
                        }

                        // The cache and the fetch time are saved only after parsing succeeds, so a
                        // body that fails to parse keeps the last good cache and is fetched again
                        // next time.
                        parseConfig(body)
                        // The cache is written before the time, so if the second write fails the
                        // exception leaves success false and the next call downloads again.
                        AppUtils.writeFile(
                                filesDir,
                                cacheFileName,
                                body, false)
                        // 取得が成功した時刻を保存する
                        AppUtils.writeFile(filesDir, fetchedTimeFileName, now.toString(), false)

                        success = true
                    } catch (e: Exception) {
                        // The online state is read only to enrich the error message; it does not
                        // change the outcome.
                        val isNetAlive = DeviceUtils.isOnline(context)
                        val message = "$e isNetworkAlive:$isNetAlive [$url] "
                        reportError(message)
                        LibsLog.logThrowable(
                                IOException(message + " " + AppUtils.lineSeparator + " StackTrace[${AppUtils.stackTraceToString(e)}]"))
                    }
                }
            } finally {
                // The summary is logged only when a download was attempted, but onFetched below is
                // called on every path, including when the cache is still fresh.
                if (did) {
                    // 成否
                    val result = (if (success) "   SUCCESS Fetch file: " else "   FAILURE Fetch file: ") +
                            urlShort +
                            "   (Did:$did -> Success:$success)"
                    if (success) {
                        reportInfo(result)
                    } else {
                        reportError(result)
                    }
                }

                onFetched.invoke(did, success)
            }
        }
    }

    /**
     * 継承するサブクラスから継承元コンストラクタからから呼び出す。
     */
    protected fun subInit(context: Context) {
        // 実行時間測定用
        val nano = System.nanoTime()

        // 設定を読み込む。
        try {
            val filesDir = context.filesDir
            // On first run there is no cache file yet, so this throws, is logged, and the subclass
            // keeps its initial empty state until a fetch succeeds.
            parseConfig(AppUtils.readText(filesDir, cacheFileName))
        } catch (e: Exception) {
            reportError("read local $e")
        }

        // メインスレッドで呼び出された場合は実行時間と共に報告する
        if (DeviceUtils.isOnMainThread()) {
            val elapsedMilli = (System.nanoTime() - nano) / 1000000
            LibsLog.logThrowable(IllegalThreadStateException("[AbstractAppConfig($fileName)] " +
                    "subInit should NOT be called on the main thread. subInit:${elapsedMilli}ms ${DeviceUtils.getCurrentThreadName()}"))
        }
    }

    private fun reportError(message: String) {
        LibsLog.log(LogPriority.ERROR, "AbstractAppConfig", message)
    }

    private fun reportInfo(message: String) {
        LibsLog.log(LogPriority.INFO, "AbstractAppConfig", message)
    }

    /**
     * 各サブクラスに設定ファイルのパースを要求する。
     * @param configure 設定内容の文字列
     */
    @Throws(JSONException::class)
    protected abstract fun parseConfig(configure: String)
}
