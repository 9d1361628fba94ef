/*
 * Decides whether maio playable ads are allowed by combining remotely fetched settings with two
 * timestamps kept in MaioPlayablePrefs. The class extends AppConfig, whose file name is built from
 * the config's URL and prefix plus "_mpa.txt". The constructor reads the stored times once,
 * derives the playable and trial flags, reports them through AdsEvent and overrides a future-dated
 * state. Callers record times with setValidTimeNow and setInvalidTimeNow, refresh the remote
 * settings with refresh, and query isPlayable, which rereads the remote flag on each call.
 */
package ads

import android.content.Context
import app.deviceinfo.AppUtils
import app.deviceinfo.DeviceUtils
import app.log.LogPriority
import appconfig.AppConfig
import appconfig.ConfigKey
import logging.LibsLog

class MaioPlayableController private constructor(context: Context, private val config: AdsConfig) :
        AppConfig(context, config.appConfigUrl + config.appFilePrefix + "_mpa.txt", config.user, config.pass) {
    private var playable: Boolean = true
    private var trial: Boolean

    init {
        val now: Long = System.currentTimeMillis()
        val validTime: Long = getValidTime(context)
        val invalidTime: Long = getInvalidTime(context)
        val offsetPlayableDays: Int = getInt(disableDaysPref)
        val offsetTrialDays: Int = getInt(trialDaysPref)
        // Playable stays true while the invalid time lies less than the remote day count after the
        // valid time; with the default of 1 day (86,400,000 ms), an invalid time two hours after
        // the valid one gives 7,200,000 < 86,400,000, so playable is true.
        this.playable = invalidTime - validTime < offsetPlayableDays * 24 * 60 * 60 * 1000L
        // Trial turns true once more than the trial day count (default 3) has passed since the
        // invalid time; with nothing stored the invalid time is 0, so trial is true.
        this.trial = now - invalidTime > offsetTrialDays * 24 * 60 * 60 * 1000L
        logInfo("init (jpLocale:" + this.config.isEnabled + "|timePlayable:" + this.playable + "|trial:" +
                        this.trial + ") [valid: " +
                        AppUtils.formatDateTimeLocal(validTime) +
                        " invalid: " + AppUtils.formatDateTimeLocal(invalidTime) +
                        " now: " + AppUtils.formatDateTimeLocal(now) + "] " +
                        "config(setDisableDays:" + offsetPlayableDays + " setTrialDays:" + offsetTrialDays + ")" +
                        DeviceUtils.debugInfo())
        // With both stored times at 0 no event is sent.
        if (validTime > 0L || invalidTime > 0L) {
            val params: MutableMap<String, String> = LinkedHashMap<String, String>()
            params["LocaleJP"] = this.config.isEnabled.toString()
            params["Country"] = this.config.myCountry
            params["Playable"] = this.playable.toString()
            // This key becomes "PlayableTrueCountry" or "PlayableFalseCountry", so the country
            // value is split by the playable result.
            params["Playable" + (this.playable.toString()).replaceFirstChar { it.uppercase() } + "Country"] =
                    this.config.myCountry
            AdsEvent.ADS_Setting_MaioPlayable.sendWithParams(params)
        } else {
            logDebug("AnalyzeAds.ADS_Setting_MaioPlayable not called.")
        }
        // A stored time later than now would skew both calculations, so playable is forced true in
        // memory; resetTimes clears the stored values only when config.isEnabled is false.
        if (validTime > now || invalidTime > now) {
            resetTimes(context)
            logInfo("resetTimes -> set playable true.")
            this.playable = true
        }
    }

    private fun logDebug(message: String) {
        LibsLog.log(LogPriority.DEBUG, "MaioPlayable", message)
    }

    private fun resetTimes(context: Context) {
        // This is the same guard the two setters use, so when config.isEnabled is true the stored
        // times are never written.
        if (!config.isEnabled) {
            MaioPlayablePrefs.getInstance(context).setLong(MaioPlayablePrefs.TimeKey.ValidTime.name, 0)
            MaioPlayablePrefs.getInstance(context).setLong(MaioPlayablePrefs.TimeKey.InvalidTime.name, 0)
        }
    }

    private fun logInfo(message: String) {
        LibsLog.log(LogPriority.INFO, "MaioPlayable", message)
    }

    private fun getInvalidTime(context: Context): Long {
        return MaioPlayablePrefs.getInstance(context).getLong(MaioPlayablePrefs.TimeKey.InvalidTime.name, 0)
    }

    private fun getValidTime(context: Context): Long {
        return MaioPlayablePrefs.getInstance(context).getLong(MaioPlayablePrefs.TimeKey.ValidTime.name, 0)
    }

    fun setInvalidTimeNow(context: Context) {
        if (!config.isEnabled) {
            MaioPlayablePrefs.getInstance(context).setLong(MaioPlayablePrefs.TimeKey.InvalidTime.name, System.currentTimeMillis())
        }
    }

    fun setValidTimeNow(context: Context) {
        if (!config.isEnabled) {
            MaioPlayablePrefs.getInstance(context).setLong(MaioPlayablePrefs.TimeKey.ValidTime.name, System.currentTimeMillis())
        }
    }

    /**
     * The callback ignores both results; a new remote flag affects isPlayable on its next call,
     * while the day counts are read only in the constructor.
     */
    fun refresh(context: Context) {
        // In test mode fetch at once, otherwise at most every three days
        fetch(context,if(this.config.isTestMode) 0 else 60L*60*24*3) { success: Boolean, fetchResult: Boolean -> }
    }

    val isPlayable: Boolean
        get() {
            val maioPlayable: Boolean = getBoolean(playableFlagPref)
            // Returns false only when all four hold: config.isEnabled is false, the time-based
            // flag is false, trial is false and the remote flag (default false) is true; every
            // other combination gives true.
            val playable = !(!config.isEnabled && !this.playable && !trial && maioPlayable)
            val limited =
                    "(jpLocale:" + this.config.isEnabled + "||playable:" + this.playable + "||trial:" + trial + ")"
            logDebug("maioPlayableCheck:$maioPlayable $limited -> playable:$playable")
            return playable
        }

    companion object {
        @Volatile private var sharedInstance: MaioPlayableController? = null
        private val playableFlagPref: ConfigKey<Boolean> = ConfigKey("MPC", false)
        private val disableDaysPref: ConfigKey<Int> = ConfigKey("MPD", 1)
        private val trialDaysPref: ConfigKey<Int> = ConfigKey("MPT", 3)
        /**
         * The config from the first call is kept, and later calls get the same instance whatever
         * config they pass.
         */
        fun getInstance(context: Context, config: AdsConfig): MaioPlayableController {
            return sharedInstance ?: synchronized(this) {
                sharedInstance ?: MaioPlayableController(context, config).also { sharedInstance = it }
            }
        }
    }
}
