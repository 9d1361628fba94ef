package app.config2

import android.content.Context
import app.analytics.Logging
import app.core.App
import app.core.ReviewStatus
import app.core.SettingsStore
import app.core.ToastHelper
import app.deviceinfo.AppUtils
import app.deviceinfo.DeviceUtils
import app.level.LevelKind
import app.log.LogPriority
import app.web.HttpGet
import com.talderix.MyException
import telsalia.CloudData
import telsalia.CloudListenerBase
import telsalia.GameServicesCloudListener
import com.talderix.easysudokuclassic.R.string as Strings
import java.util.Locale
import java.util.concurrent.CancellationException
import org.json.JSONException
import org.json.JSONObject
import sudoku.NumLock

/**
 * Saves play data and property key/value settings to the cloud and loads them back.
 */
class TelsaLiaSaver(gameServicesCloudListener: GameServicesCloudListener) : CloudListenerBase(gameServicesCloudListener) {

    private fun logError(message: String) {
        Logging.log(LogPriority.ERROR, "Storage", message)
    }

    private fun logInfo(message: String) {
        Logging.log(LogPriority.INFO, "Storage", message)
    }

    /**
     * Applies a cloud save locally. The container must be a PropertySettings; any other type
     * throws ClassCastException.
     */
    override fun cloudToLocal(context: Context, cloudDataContainer: CloudData): Boolean {
        logInfo("cloudToLocal START [cloud-local]")
        val st = System.nanoTime()
        val newPropertySettings = cloudDataContainer as PropertySettings
        // Play data is restored first. Statistics, settings and review status are written only
        // when it succeeds, so a failed restore leaves them untouched.
        val succeeded = App.getInstance().awaitPlayData().restore(newPropertySettings.c)
        if (succeeded) {
            App.getInstance().awaitPropertyData().restore(
                newPropertySettings.n,
                newPropertySettings.gameMode,
                newPropertySettings.delayMs,
                newPropertySettings.p,
                newPropertySettings.pf,
                newPropertySettings.q,
                newPropertySettings.tr,
                newPropertySettings.r,
                newPropertySettings.ea,
                newPropertySettings.eb,
                newPropertySettings.ec,
                newPropertySettings.ed,
                newPropertySettings.ee,
                newPropertySettings.ef,
                newPropertySettings.eg,
                newPropertySettings.eh
            )
            // These keys and the defaults read in createData must stay in step, or a save and
            // restore round trip changes values.
            SettingsStore.obtain(context).set("PrKA", newPropertySettings.levelNo)
            SettingsStore.obtain(context).setBoolean("PrKB", newPropertySettings.isSound)
            SettingsStore.obtain(context).setBoolean("PrKC", newPropertySettings.isMute)
            SettingsStore.obtain(context).setBoolean("PrKD", newPropertySettings.isAutoNumberColoring)
            SettingsStore.obtain(context).setBoolean("PrKE", newPropertySettings.isAutoSave)
            SettingsStore.obtain(context).setBoolean("PrKF", newPropertySettings.isContinuous)
            SettingsStore.obtain(context).set("PrKG", newPropertySettings.activeLevelNo)

            ReviewStatus.saveRawStatus(context, newPropertySettings.requestStatus)
            ReviewStatus.setLastRequestTime(context, newPropertySettings.requestTime)
        } else {
            Logging.reportNonFatal(MyException("cloudToLocal failure :$newPropertySettings"))
        }
        // Nanoseconds divided by 1,000,000 give milliseconds, e.g. 2,500,000 ns logs 2ms.
        logInfo("cloudToLocal END [cloud-local] Succeeded:$succeeded ${(System.nanoTime() - st) / 1000000L}ms")
        return succeeded
    }

    override fun getCloudDataDescription(activityContext: Context, cloudDataContainer: CloudData): String {
        val settings = cloudDataContainer as PropertySettings
        // updateTime is multiplied by 1000 before formatting, the same as the local save time in
        // getLocalDataDescription.
        return activityContext.getString(Strings.label_save_time) +
                " " +
                AppUtils.formatDateTime(cloudDataContainer.updateTime * 1000) +
                "\n" +
                activityContext.getString(Strings.label_device) +
                " " +
                settings.propertyKey +
                "\n" +
                activityContext.getString(Strings.label_mode) +
                " " +
                String.format(Locale.getDefault(), "%d", settings.mode) +
                "\n" +
                activityContext.getString(Strings.label_delay) +
                " " +
                String.format(Locale.getDefault(), "%d", settings.delayMs)
    }

    @Throws(JSONException::class)
    override fun parseCloudData(cloudJsonObject: JSONObject): CloudData {
        return PropertySettings(cloudJsonObject)
    }

    /**
     * Builds the snapshot to upload. Returns null, so nothing is saved, when the server time can't
     * be read or building throws CancellationException or JSONException.
     */
    override fun createData(context: Context, hasNetwork: Boolean, deviceUUID: String): CloudData? {
        try {
            // The time request is created before local state is read. Its response is awaited
            // later.
            val reqTime = if (hasNetwork) HttpGet("https://www.example-studio.example/apps/module/unixtime.php") else null
            val key = DeviceUtils.getDeviceName()
            val mode = App.getInstance().awaitPlayData().mode
            val statistics = App.getInstance().awaitPropertyData().snapshot()
            val playDataList = App.getInstance().awaitPlayData().playingList

            // These defaults apply when a key was never written locally.
            val levelNo = SettingsStore.obtain(context).getInt("PrKA", NumLock.OFF.code)
            val isSound = SettingsStore.obtain(context).getBoolean("PrKB", true)
            val isMute = SettingsStore.obtain(context).getBoolean("PrKC", false)
            val isAutoNumberColoring = SettingsStore.obtain(context).getBoolean("PrKD", true)
            val isAutoSave = SettingsStore.obtain(context).getBoolean("PrKE", true)
            val isContinuous = SettingsStore.obtain(context).getBoolean("PrKF", true)
            val activeLevelNo = SettingsStore.obtain(context).getInt("PrKG", LevelKind.TUTORIAL.levelNo)
            val status = ReviewStatus.getStatus(context).toString()
            val tryCount = ReviewStatus.getLastRequestTime(context)

            // With network, the server time is required. A non-numeric reply, a cancellation or
            // any other failure gives null and aborts the save. Without network the time is 0.
            val time = if (hasNetwork) {
                try {
                    reqTime?.getResponseWithTimeout(60)?.toLong()
                } catch (e: NumberFormatException) {
                    logError(AppUtils.stackTraceString(e))
                    null
                } catch (e: CancellationException) {
                    logError(AppUtils.stackTraceString(e))
                    null
                } catch (e: Exception) {
                    Logging.logException(e)
                    null
                }
            } else {
                0L
            }

            // A null time gives a null result instead of a snapshot.
            return time?.let {
                PropertySettings(
                    it,
                    deviceUUID,
                    key,
                    5,
                    mode,
                    statistics,
                    playDataList,
                    levelNo,
                    isSound,
                    isMute,
                    isAutoNumberColoring,
                    isAutoSave,
                    isContinuous,
                    activeLevelNo,
                    status,
                    tryCount
                )
            }
        } catch (cce: CancellationException) {
            Logging.logException(cce)
            return null
        } catch (e: JSONException) {
            Logging.logException(e)
            return null
        }
    }

    /**
     * A save time of 0 means none is known and shows an empty value. Any other time is multiplied
     * by 1000 before formatting.
     */
    override fun getLocalDataDescription(activityContext: Context, cloudSaveTime: Long): String {
        return activityContext.getString(Strings.label_save_time) +
                " " +
                (if (cloudSaveTime != 0L) {
                    AppUtils.formatDateTime(cloudSaveTime * 1000)
                } else {
                    ""
                }) +
                "\n" +
                activityContext.getString(Strings.label_device) +
                " " +
                DeviceUtils.getDeviceName() +
                "\n" +
                activityContext.getString(Strings.label_mode) +
                " " +
                String.format(Locale.getDefault(), "%d", App.getInstance().awaitPlayData().mode) +
                "\n" +
                activityContext.getString(Strings.label_delay) +
                " " +
                String.format(Locale.getDefault(), "%d", App.getInstance().awaitPropertyData().delayMs)
    }

    /**
     * Returns false when local playing data is present. An empty list, or no list because the read
     * was cancelled, shows a database error toast, is reported and returns true.
     */
    override fun isEnabled(context: Context): Boolean {
        var wh: Collection<*>? = null
        try {
            wh = App.getInstance().awaitPlayData().playingList
        } catch (cce: CancellationException) {
            Logging.reportNonFatal(cce)
        }
        return if (wh?.isNotEmpty() == true) {
            false
        } else {
            ToastHelper.show(context, Strings.msg_database_error)
            Logging.reportNonFatal(MyException("onLoadCloudSavedGame An error was detected in the database. local playing data:$wh"))
            true
        }
    }
}
