/*
 * Starts the list's fetch once, when the single instance is built, and turns the result into the
 * item file and the HouseAd enabled flag. On success storeItems downloads each banner and replaces
 * the whole file. On failure the earlier file stays, so an offline start still promotes what an
 * earlier fetch stored. After either outcome the enabled flag is recomputed from the file as it is
 * read back, so it follows what is on disk.
 */
package housead

import android.content.Context
import app.deviceinfo.AppUtils
import app.log.LogPriority
import app.web.HttpRequests
import appconfig.JsonAppConfig
import logging.LibsLog
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URL

/**
 * The more-games list of the in-house cross promotion, a JSON file on the config server:
 *
 *     {"showAtRandom": true,
 *      "items": [{"appId": "...", "appName": "...", "image": "banner.png", "texW": 512, "texH": 256,
 *                 "explanation": "..."}]}
 *
 * It is fetched at most every 12 hours (the last copy is cached). After a fetch the banner images
 * ("image", absolute or relative to the list's URL) are downloaded into the files directory, the
 * items are written where [HouseAd] reads them, and [HouseAd] is enabled when at least one item is
 * usable. The app's own package is never listed. The server's origin comes from the
 * "studio.config.origin" system property, like the other remote configs.
 */
class MoreGamesConfig private constructor(context: Context) : JsonAppConfig(
    context,
    System.getProperty("studio.config.origin", "https://www.studio-config.example") + "/apps/config/easysudokuclassic/esc1_more_games.json",
    null,
    null
) {

    /**
     * This is the base for resolving each item's image: a relative value such as banner.png
     * replaces the last path segment, so it names a file beside the list.
     */
    private val listUrl =
        System.getProperty("studio.config.origin", "https://www.studio-config.example") + "/apps/config/easysudokuclassic/esc1_more_games.json"

    init {
        val appContext = context.applicationContext
        fetch(appContext, CACHE_SECONDS) { _, success ->
            try {
                if (success) {
                    storeItems(appContext, json)
                }
                HouseAd.getInstance(appContext).enable(HouseAd.getInstance(appContext).getItems(appContext).isNotEmpty())
            } catch (e: Exception) {
                // A throw from storeItems skips the enable call, so the flag keeps its earlier
                // value.
                LibsLog.log(LogPriority.ERROR, TAG, "items " + AppUtils.stackTraceToString(e))
                LibsLog.logThrowable(e)
            }
        }
    }

    private fun storeItems(context: Context, config: JSONObject) {
        // A list without items is stored as an empty array, which turns the promotion off.
        val source = config.optJSONArray("items") ?: JSONArray()
        val items = JSONArray()
        for (i in 0 until source.length()) {
            val item = source.getJSONObject(i)
            val appId = item.getString("appId")
            if (appId == context.packageName) continue
            // The image path depends only on appId, so each fetch overwrites the same file.
            val imagePath = "housead" + File.separator + appId + ".png"
            try {
                val bitmap = HttpRequests.fetchBitmap(URL(URL(listUrl), item.getString("image")).toString())
                AppUtils.saveBitmap(context.filesDir, imagePath, bitmap)
            } catch (e: Exception) {
                LibsLog.log(LogPriority.WARN, TAG, "image of $appId " + e)
                // An item whose image fails is left out of the file, and the rest of the items are
                // still processed.
                continue
            }
            val stored = JSONObject()
            stored.put("appId", appId)
            // A JSON null is kept, so HouseAd reads appName back as null.
            stored.put("appName", if (item.isNull("appName")) JSONObject.NULL else item.optString("appName"))
            stored.put("imagePath", imagePath)
            stored.put("texW", item.optInt("texW", 0))
            stored.put("texH", item.optInt("texH", 0))
            stored.put("explanation", item.optString("explanation", ""))
            items.put(stored)
        }
        AppUtils.writeFile(context.filesDir, HouseAd.ITEMS_FILE, items.toString(), false)
        // This is set only after a successful fetch; a list without the key turns random showing
        // off.
        HouseAd.getInstance(context).isShowAtRandom = config.optBoolean("showAtRandom", false)
        LibsLog.log(LogPriority.INFO, TAG, "items stored:${items.length()}")
    }

    companion object {
        private const val TAG = "MoreGamesConfig"
        private const val CACHE_SECONDS = 43200L

        @Volatile
        private var instance: MoreGamesConfig? = null

        fun getInstance(context: Context): MoreGamesConfig =
            instance ?: synchronized(this) {
                instance ?: MoreGamesConfig(context).also { instance = it }
            }
    }
}
