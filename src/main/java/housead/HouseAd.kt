/*
 * Keeps the promotion's enabled and show-at-random flags in private shared preferences and reads
 * the stored item list back. One instance per process comes from getInstance; it is built on the
 * application context, so it holds no activity. Both flags are loaded once at construction and
 * written through on each change, so the values in memory are current before the asynchronous
 * apply finishes.
 */
package housead

import android.content.Context
import org.json.JSONArray
import java.io.File

/**
 * In-house cross promotion. The item list is the file [ITEMS_FILE] in the app's files directory (a
 * JSON array of objects with appId, appName, imagePath, texW, texH and explanation), written there
 * with the banner images when the more-games configuration is downloaded. [enable] records whether
 * any item could be shown and tells the [callback] about it.
 */
class HouseAd private constructor(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** True once a list with at least one usable item was built. */
    var isEnabled: Boolean = prefs.getBoolean(KEY_ENABLED, false)
        private set

    /** True when an item may also be shown at random (on the level menu and the cleared dialog). */
    var isShowAtRandom: Boolean = prefs.getBoolean(KEY_RANDOM, false)
        set(value) {
            field = value
            prefs.edit().putBoolean(KEY_RANDOM, value).apply()
        }

    /**
     * Told whether ads are available each time [enable] runs; returns whether the ad is now
     * visible.
     */
    var callback: ((Boolean) -> Boolean)? = null
        set(value) {
            field = value
            // A callback set late is told the current state at once, so it need not wait for the
            // next enable.
            value?.invoke(isEnabled)
        }

    fun enable(enabled: Boolean) {
        isEnabled = enabled
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply()
        callback?.invoke(enabled)
    }

    /** Reads the item list; an item whose banner image is missing is left out. */
    fun getItems(context: Context): List<HouseAdItem> {
        val file = File(context.filesDir, ITEMS_FILE)
        // Before the first list is stored there is no file, which gives an empty list rather than
        // an error.
        if (!file.isFile) return emptyList()
        val array = JSONArray(file.readText())
        val items = ArrayList<HouseAdItem>()
        for (i in 0 until array.length()) {
            val o = array.getJSONObject(i)
            // isNull is true for a missing key and for a JSON null, so both give a null appName; a
            // missing appId or imagePath throws.
            val item = HouseAdItem(
                o.getString("appId"),
                if (o.isNull("appName")) null else o.optString("appName", null),
                o.getString("imagePath"),
                o.optInt("texW", 0),
                o.optInt("texH", 0),
                o.optString("explanation", ""),
            )
            // The list can come out shorter than the file, because an item whose image file is
            // gone is dropped.
            if (File(context.filesDir, item.imagePath).isFile) items.add(item)
        }
        return items
    }

    companion object {
        const val ITEMS_FILE = "housead_items.json"
        private const val PREFS_NAME = "housead"
        private const val KEY_ENABLED = "enabled"
        private const val KEY_RANDOM = "showAtRandom"

        @Volatile
        private var instance: HouseAd? = null

        fun getInstance(context: Context): HouseAd =
            instance ?: synchronized(this) { instance ?: HouseAd(context).also { instance = it } }

        /** The shared settings of the promotion (whether it is enabled, shown at random). */
        fun getConfig(context: Context): HouseAd = getInstance(context)
    }
}
