/*
 * Keeps a saved log of recent ad outcomes for Maio and turns it into an interstitial type ratio
 * string. countUp adds a weight from InterstitialRatio.countFor under the next key and writes the
 * whole log to shared preferences. The init block reads that string back, and it runs once per
 * process because the class is only built through getInstance. getInterstitialType scans the
 * newest log entries and checks streaks at the end first. Otherwise it compares a completion rate
 * against configured thresholds, read through the ZoneRatioDelivery base using the keys in the
 * companion.
 */
package ads

import android.content.Context
import app.deviceinfo.LruMap
import app.log.LogPriority
import app.prefs.SharedPrefs
import appconfig.ConfigKey
import logging.LibsLog

/**
 * Singleton class to get interstitial type ratio parameter.
 */
class MaioRatioDelivery private constructor(context: Context, adsCfg: AdsConfig) :
    ZoneRatioDelivery(
        context,
        adsCfg.appConfigUrl,
        AdsControllerAppConfig.getInstance(context, adsCfg).mrdConfig,
        adsCfg.user,
        adsCfg.pass,
        "Maio",
        adsCfg.maio.defaultZones
    ) {

    private class MaioPrefs(context: Context, prefsName: String) : SharedPrefs(context, prefsName)

    /** Ad log: key is the ad count, value is the weight from [InterstitialRatio.countFor]. */
    private val completedLog = LruMap<Int, Int>(20)
    /**
     * The file name includes the package name, so each app has its own preferences file; the log
     * is stored in it under PrefKey.Log.
     */
    private val prefs = MaioPrefs(context, context.packageName + "_MaioRatioDeliverySharedPrefs")

    init {
        try {
            // The stored format is comma-joined key:value pairs with a trailing comma, as countUp
            // writes them; for example "3:2,4:-2," loads as 3 to 2 and 4 to -2.
            val loadingLog = prefs.getString(PrefKey.Log.name, null)
            logInfo("init load completedLog: $loadingLog")
            if (loadingLog != null) {
                // Trimming and removing the edge commas stops split from producing blank items at
                // the ends; the isEmpty check below still skips any empty item left between
                // doubled commas.
                val logArray = loadingLog.trim().removePrefix(",").removeSuffix(",")
                    .split(",")
                for (elm: String in logArray) {
                    if (elm.isEmpty()) continue
                    val c = elm.split(":")
                    // An item with no colon, or with a part that is not a number, throws here.
                    completedLog.put(c[0].toInt(), c[1].toInt())
                }
            }
        } catch (e: Exception) {
            // Any parse failure throws away the whole log, including pairs already loaded, so a
            // half-read log is never used.
            completedLog.clear()
            LibsLog.logThrowable(e)
        }
        logInfo("completedLog: $completedLog")
    }

    private fun logInfo(message: String) {
        LibsLog.log(LogPriority.INFO, "MaioRatioDelivery", message)
    }

    /**
     * When local play count up, save for future ratio determination.
     * @param adType AdType: The type of ad.
     * @param isAdCompleted Boolean: When the ad was completed.
     */
    fun countUp(valid: Boolean, adType: AdType, isAdCompleted: Boolean) {
        // An invalid call changes neither the in-memory log nor the saved string.
        if (!valid) {
            logInfo("countUp() valid: false => does NOT update log")
            return
        }
        // The next key is one more than the last key met during iteration, so it depends on the
        // map's iteration order; an empty log gives key 1.
        var latestKey = 0
        for (completedKeyLog: MutableMap.MutableEntry<Int, Int> in completedLog) {
            latestKey = completedKeyLog.key
        }
        latestKey += 1
        val adWeight = InterstitialRatio.countFor(adType, isAdCompleted)
        // For example, a log of {1:1, 2:2} plus a skipped interstitial adds key 3 with weight -2.
        completedLog[latestKey] = adWeight
        // The whole log is written out again on every call rather than appended, so the saved
        // string always matches the map, e.g. "1:1,2:2,3:-2,".
        val builder = StringBuilder()
        for (completedKeyLog: MutableMap.MutableEntry<Int, Int> in completedLog) {
            val keyValue = "${completedKeyLog.key}:${completedKeyLog.value},"
            builder.append(keyValue)
        }
        val savingLog = builder.toString()
        prefs.setString(PrefKey.Log.name, savingLog)
        logInfo("countUp() save log: $savingLog")
    }

    fun getInterstitialType(): String {
        val builder = StringBuilder()
        builder.append("getInterstitialTypeRatio() log: ")
        // At least the last 4 entries are examined, even if the config asks for fewer.
        val logMaxCount: Int = getInt(Companion.logCountConfig).coerceAtLeast(4)
        val notComplatedCount: Int = 2
        // Entries whose 1-based position is greater than startIndex form the window, which is the
        // newest logMaxCount entries. With 6 entries and a window of 4, startIndex is 2, so
        // entries 3 to 6 count. A negative value means the log is shorter than the window, and
        // every entry counts.
        val startIndex = completedLog.size - logMaxCount
        var count = 0
        var adTypeRatio = "1:0"
        var lastCompleted = false
        var tempLastCompleted = false
        var notCVCount = 0
        var notSkippCount = 0
        var completeRate = 1f
        var positiveEvenCount = 0
        var evenCount = 0
        for (completedKeyLog: MutableMap.MutableEntry<Int, Int> in completedLog) {
            count += 1
            val key = completedKeyLog.key
            val value = completedKeyLog.value
            if (count > startIndex) {
                // Even weights (2 or -2) are interstitial-type entries and an odd weight (1) is a
                // reward, so notSkippCount is the run of odd entries at the end of the window.
                if (InterstitialRatio.isEven(value)) {
                    lastCompleted = true
                    notSkippCount = 0
                } else {
                    lastCompleted = false
                    notSkippCount += 1
                }
                // Positive weights are rewards or completed interstitials; notCVCount is the run
                // of non-positive entries at the end of the window.
                if (InterstitialRatio.isPositive(value)) {
                    tempLastCompleted = true
                    notCVCount = 0
                } else {
                    tempLastCompleted = false
                    notCVCount += 1
                }
                // evenCount counts the interstitial-type entries in the window, and
                // positiveEvenCount counts the completed ones among them; both feed the completion
                // rate below.
                if (lastCompleted) {
                    if (tempLastCompleted) positiveEvenCount++
                    evenCount++
                }
                builder.append("$key:$value,")
            } else {
                // Entries outside the window appear in the log message only, inside parentheses.
                builder.append("($key:$value),")
            }
        }
        logInfo(builder.toString())
        when {
            // After the loop, both flags describe only the last entry in the window. If that entry
            // is positive, the outer when never tries its second branch, even when the inner when
            // falls through.
            tempLastCompleted -> {
                val notSkippableCount = getInt(Companion.notSkipCountConfig).coerceAtLeast(2)
                when {
                    // The last entry is even and positive, which means a completed interstitial.
                    lastCompleted -> {
                        adTypeRatio = if (this.getBoolean(Companion.reverseCpcvConfig)) {
                            logInfo("getInterstitialTypeRatio() last skippable & completed: true => set not skippable (1:0) [REVERSE_CPCV]")
                            "1:0"
                        } else {
                            logInfo("getInterstitialTypeRatio() last skippable & completed: true => set skippable (0:1)")
                            "0:1"
                        }
                        return adTypeRatio
                    }
                    // The last entry is odd, which means a reward; a window ending 2,1,1 gives
                    // notSkippCount 2, which meets the default minimum of 2.
                    notSkippCount >= notSkippableCount -> {
                        adTypeRatio = "0:1"
                        logInfo("getInterstitialTypeRatio() NotSkippable $notSkippCount times in a row => set skippable (0:1)")
                        return adTypeRatio
                    }
                    else -> {
                        // There is no return here, so the completion rate below decides the
                        // result.
                        logInfo("getInterstitialTypeRatio() NotSkippable $notSkippCount times in a row ( < config:$notSkippableCount ) => through")
                    }
                }
            }
            // This branch is reached only when the last entry is not positive; a window ending
            // -2,-2 gives notCVCount 2 and returns 1:0.
            notCVCount >= notComplatedCount -> {
                adTypeRatio = "1:0"
                logInfo("getInterstitialTypeRatio() NotCompleted twice in a row => set NotSkippable (1:0)")
                return adTypeRatio
            }
        }
        // The rate is forced to 1 when the log is shorter than the window or has no even entries,
        // so an empty log ends with the type A value under the default thresholds. For example,
        // the window 2,-2,1,-2 gives 1/3.
        completeRate = if (startIndex >= 0 && evenCount >= 1) positiveEvenCount / evenCount.toFloat() else 1f
        logInfo("getInterstitialTypeRatio() completionRate:$positiveEvenCount/$evenCount = $completeRate")
        // Lower rates pick the later types; with the defaults listed below, 1/3 is not below 0.2
        // but is below 0.5, so the type B value "1:2" is returned.
        adTypeRatio = when {
            completeRate < this.getFloat(Companion.thresholdBc) -> this.getString(Companion.typeCConfig)
            completeRate < this.getFloat(Companion.thresholdAb) -> this.getString(Companion.typeBConfig)
            else -> this.getString(Companion.typeAConfig)
        }
        return adTypeRatio
    }

    private enum class PrefKey() {
        Log
    }

    companion object {
        /**
         * The instance is created lazily with double-checked locking; once it exists, the context
         * and config passed on later calls are ignored.
         */
        @Volatile
        private var instance: MaioRatioDelivery? = null
        /**
         * Each ConfigKey pairs a config name with the default value shown.
         */
        private val logCountConfig = ConfigKey("IS_LogCount", 4)
        private val thresholdAb = ConfigKey("IS_TH_AB", 0.5f)
        private val thresholdBc = ConfigKey("IS_TH_BC", 0.2f)
        private val typeAConfig = ConfigKey("IS_Type_A", "0:2")
        private val typeBConfig = ConfigKey("IS_Type_B", "1:2")
        private val typeCConfig = ConfigKey("IS_Type_C", "2:2")
        private val reverseCpcvConfig = ConfigKey("IS_REV_CPCV", false)
        private val notSkipCountConfig = ConfigKey("IS_NotSkip_CC", 2)

        fun getInstance(context: Context, adsCfg: AdsConfig) =
            instance ?: synchronized(this) {
                instance ?: MaioRatioDelivery(context, adsCfg).also { instance = it }
            }
    }
}
