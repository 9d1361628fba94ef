/*
 * Moves the app's play data, property data, review status and seven settings values to and from a
 * cloud save record of type PropertySettings. createData takes a snapshot of local state and
 * stamps it with a time fetched from a server when a network is available. parseData rebuilds a
 * record from JSON, and isConflicting writes a cloud record back into local state. getCloudToLocal
 * and getFileName describe the cloud record and the local state as four label and value lines for
 * display. isEnabled checks whether the local play data can be read, and the restore and snapshot
 * paths use the keys PrKA to PrKG in the same order.
 */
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
        Logging.logMessage(LogPriority.ERROR, "Storage", message)
    }

    private fun logInfo(message: String) {
        Logging.logMessage(LogPriority.INFO, "Storage", message)
    }

    /**
     * Performs the cloud-to-local restore and returns whether it succeeded. Play data is restored
     * first; property data, settings and review status are written only when that succeeds, so a
     * failed restore leaves them unchanged. The cast throws ClassCastException for any other
     * CloudData type.
     */
    override fun isConflicting(context: Context, cloudDataContainer: CloudData): Boolean {
        logInfo("cloudToLocal START [cloud-local]")
        val st = System.nanoTime()
        val newPropertySettings = cloudDataContainer as PropertySettings
        val succeeded = App.getInstance().awaitPlayData().restore(newPropertySettings.playDataList)
        if (succeeded) {
            App.getInstance().awaitPropertyData().restoreState(
                newPropertySettings.enabled,
                newPropertySettings.level,
                newPropertySettings.delayMs,
                newPropertySettings.pitch,
                newPropertySettings.volume,
                newPropertySettings.bass,
                newPropertySettings.treble,
                newPropertySettings.balance,
                newPropertySettings.effectA,
                newPropertySettings.effectB,
                newPropertySettings.effectC,
                newPropertySettings.effectD,
                newPropertySettings.effectE,
                newPropertySettings.effectF,
                newPropertySettings.effectG,
                newPropertySettings.effectH
            )
            // The store is obtained again for each write; these keys match the ones createData
            // reads, with PrKA and PrKG as ints and the rest as booleans.
            SettingsStore.obtain(context).setInt("PrKA", newPropertySettings.mixMode)
            SettingsStore.obtain(context).setBoolean("PrKB", newPropertySettings.looping)
            SettingsStore.obtain(context).setBoolean("PrKC", newPropertySettings.muted)
            SettingsStore.obtain(context).setBoolean("PrKD", newPropertySettings.shuffle)
            SettingsStore.obtain(context).setBoolean("PrKE", newPropertySettings.repeat)
            SettingsStore.obtain(context).setBoolean("PrKF", newPropertySettings.autoPlay)
            SettingsStore.obtain(context).setInt("PrKG", newPropertySettings.retryCount)

            ReviewStatus.saveRawStatus(context, newPropertySettings.revisionTag)
            ReviewStatus.setLastRequestTime(context, newPropertySettings.revisionTime)
        } else {
            // On failure nothing else is written, and the record's string form is reported.
            Logging.reportException(MyException("cloudToLocal failure :$newPropertySettings"))
        }
        // Dividing the elapsed nanoseconds by 1,000,000 gives milliseconds; for example,
        // 25,000,000 ns is logged as 25ms.
        logInfo("cloudToLocal END [cloud-local] Succeeded:$succeeded ${(System.nanoTime() - st) / 1000000L}ms")
        return succeeded
    }

    override fun getCloudToLocal(activityContext: Context, cloudDataContainer: CloudData): String {
        val settings = cloudDataContainer as PropertySettings
        // updateTime is multiplied by 1000, so it is treated as seconds and formatted as
        // milliseconds; mode and delayMs are formatted with the default locale.
        return activityContext.getString(Strings.label_save_time) +
                " " +
                AppUtils.formatDateTimeLocal(cloudDataContainer.updateTime * 1000) +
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

    /**
     * Field parsing is left to the PropertySettings constructor, and any JSONException it throws
     * reaches the caller.
     */
    @Throws(JSONException::class)
    override fun parseData(cloudJsonObject: JSONObject): CloudData {
        return PropertySettings(cloudJsonObject)
    }

    override fun createData(context: Context, hasNetwork: Boolean, deviceUUID: String): CloudData? {
        try {
            // The time server's base address comes from the unixtime.server system property, with
            // a built-in default; without a network, no request object is made.
            val reqTime = if (hasNetwork) HttpGet(System.getProperty("unixtime.server", "https://www.example-studio.example") + "/apps/module/unixtime.php") else null
            val key = DeviceUtils.getDeviceModelName()
            val mode = App.getInstance().awaitPlayData().mode
            val statistics = App.getInstance().awaitPropertyData().snapshot()
            val playDataList = App.getInstance().awaitPlayData().playingList

            // Missing settings fall back to the defaults given here, such as NumLock.OFF.code for
            // PrKA and the tutorial level number for PrKG.
            val levelNo = SettingsStore.obtain(context).getInt("PrKA", NumLock.OFF.code)
            val isSound = SettingsStore.obtain(context).getBoolean("PrKB", true)
            val isMute = SettingsStore.obtain(context).getBoolean("PrKC", false)
            val isAutoNumberColoring = SettingsStore.obtain(context).getBoolean("PrKD", true)
            val isAutoSave = SettingsStore.obtain(context).getBoolean("PrKE", true)
            val isContinuous = SettingsStore.obtain(context).getBoolean("PrKF", true)
            val activeLevelNo = SettingsStore.obtain(context).getInt("PrKG", LevelKind.TUTORIAL.levelNo)
            val status = ReviewStatus.getStatus(context).toString()
            val tryCount = ReviewStatus.getLastRequestTime(context)

            // With a network, any failure to fetch or parse the time gives null, and so no record;
            // without a network, the time is 0.
            val time = if (hasNetwork) {
                try {
                    // A response that is not a number throws NumberFormatException, which is
                    // logged as a stack trace.
                    reqTime?.getResponse(60)?.toLong()
                } catch (e: NumberFormatException) {
                    logError(AppUtils.stackTraceToString(e))
                    null
                } catch (e: CancellationException) {
                    logError(AppUtils.stackTraceToString(e))
                    null
                } catch (e: Exception) {
                    Logging.logThrowable(e)
                    null
                }
            } else {
                0L
            }

            // A null time makes createData return null instead of a record; the settings values
            // are passed in PrKA to PrKG order.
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
            // Cancellation and JSON errors while gathering data also return null; other exceptions
            // reach the caller.
            Logging.logThrowable(cce)
            return null
        } catch (e: JSONException) {
            Logging.logThrowable(e)
            return null
        }
    }

    /**
     * Describes the current local state with the same four labels as getCloudToLocal, except that
     * the delay label shows the property data's jewels value.
     */
    override fun getFileName(activityContext: Context, cloudSaveTime: Long): String {
        return activityContext.getString(Strings.label_save_time) +
                " " +
                (if (cloudSaveTime != 0L) {
                    AppUtils.formatDateTimeLocal(cloudSaveTime * 1000)
                } else {
                    ""
                }) +
                "\n" +
                activityContext.getString(Strings.label_device) +
                " " +
                DeviceUtils.getDeviceModelName() +
                "\n" +
                activityContext.getString(Strings.label_mode) +
                " " +
                String.format(Locale.getDefault(), "%d", App.getInstance().awaitPlayData().mode) +
                "\n" +
                activityContext.getString(Strings.label_delay) +
                " " +
                String.format(Locale.getDefault(), "%d", App.getInstance().awaitPropertyData().jewels)
    }

    /**
     * Returns false when the local playing list is not empty; when the list is empty or cannot be
     * read, it shows a database error toast, reports the problem and returns true.
     */
    override fun isEnabled(context: Context): Boolean {
        var wh: Collection<*>? = null
        try {
            wh = App.getInstance().awaitPlayData().playingList
        } catch (cce: CancellationException) {
            // After a cancellation, wh stays null, which leads into the error branch below.
            Logging.reportException(cce)
        }
        return if (wh?.isNotEmpty() == true) {
            false
        } else {
            ToastHelper.showResource(context, Strings.msg_database_error)
            Logging.reportException(MyException("onLoadCloudSavedGame An error was detected in the database. local playing data:$wh"))
            true
        }
    }
}
