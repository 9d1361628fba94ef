/*
 * Provides one shared remote config whose file is chosen per country from configDataRaw, and
 * exposes its values with defaults. findAdnFile resolves the file name inside the constructor
 * call, before AppConfig receives the URL. Each getter reads its key again on every access, except
 * mediationArmed, which is drawn once on first use and then kept.
 */
package ads

import android.content.Context
import app.deviceinfo.AppUtils
import app.log.LogPriority
import appconfig.AppConfig
import appconfig.ConfigKey
import com.talderix.MonetizeException
import kotlin.ranges.coerceAtLeast
import logging.LibsLog
import java.util.Locale

// TODO: Must be immutable ?
class AdsControllerAppConfig private constructor(context: Context, private val config: AdsConfig)
    : AppConfig(context,
    config.appConfigUrl + findAdnFile(config.appFilePrefix, config.myCountry, config.configDataRaw),
    config.user,
    config.pass) {

    companion object {
        @Volatile
        private var INSTANCE: AdsControllerAppConfig? = null

        /**
         * Only the first call's context and adsCfg are used, and later calls return that instance.
         * The second null check inside the lock keeps two racing threads from both constructing.
         */
        fun getInstance(context: Context, adsCfg: AdsConfig): AdsControllerAppConfig {
            return INSTANCE ?: synchronized(this) {
                return INSTANCE ?: AdsControllerAppConfig(context, adsCfg).apply {
                    INSTANCE = this
                }
            }
        }

        // Entries look like "suffix:country1,country2;..."; the first entry listing the country selects the file.
        private fun findAdnFile(filePrefix: String, country: String, configDataRaw: String): String {

            // Kept when no entry names the country or every entry fails to parse.
            var adsControllerAppConfigFile = "${filePrefix}_adn.txt"

            val entries = configDataRaw.trim().removePrefix(";").removeSuffix(";").split(";")

            var isFoundMatch = false

            // forEach cannot break, so isFoundMatch turns later entries into no-ops once one
            // matches, and the first matching entry wins.
            entries.forEach {

                if(!isFoundMatch && it.isNotBlank()) {
                    try {
                        val entry = it.trim().removePrefix(":").removeSuffix(":").split(":")
                        val suffix = entry[0]
                        // An entry without ":" splits into one part, so entry[1] throws; the catch
                        // logs it and the loop goes on to the next entry.
                        val countries = entry[1]
                        // Each country is trimmed, so "jp, us" matches "us".
                        val countriesList = countries.lowercase(Locale.ROOT).trim().removePrefix(",").removeSuffix(",").split(",").map { it.trim() }

                        // Example: prefix "app", country "US" and raw "2:jp, us;3:fr" give the
                        // entries "2:jp, us" and "3:fr"; the first yields the countries jp and us,
                        // so the file is "app_adn_t2.txt".
                        if(countriesList.contains(country.lowercase(Locale.ROOT))) {
                            adsControllerAppConfigFile = "${filePrefix}_adn_t$suffix.txt"
                            isFoundMatch = true
                        }
                    } catch (e: Exception) {
                        LibsLog.logThrowable(MonetizeException("adsControllerAppConfigFile raw[$configDataRaw] $e"))
                    }
                }
            }

            logMessage("config file:$adsControllerAppConfigFile country:$country configDataRaw:[$configDataRaw]")

            return adsControllerAppConfigFile
        }

        private fun logMessage(text: String) {
            LibsLog.log(LogPriority.ASSERT, "AdsControllerAppConfig", text)
        }
    }

    private val cexMinutes = ConfigKey<Long>("CEX", 6 * 60L)
    private val itvMinutes = ConfigKey<Long>("ITV", 10L)
    private val risRewardLimit = ConfigKey<Int>("RisMaxRwd", config.maxRewardCount)

    val is1Ratios: String
        get() = getString(ConfigKey("IS1", "admob:0,"))

    val is2Ratios: String
        get() = getString(ConfigKey("IS2", "admob:0,"))

    val rw1Ratios: String
        get() = getString(ConfigKey("RW1", "admob:0,"))

    val rw2Ratios: String
        get() = getString(ConfigKey("RW2", "admob:0,"))

    val adMobAltGuidance: String
        get() = getString(ConfigKey("AdMobMedAltGud", "${config.appFilePrefix}_mediation_alt_gud.txt"))

    val adMobPrimeGuidance: String
        get() = getString(ConfigKey("AdMobMedPriGud", "${config.appFilePrefix}_mediation_prime_gud.txt"))

    private val adMobMediationRatio
        get() = getFloat(ConfigKey("AdMobMedRatio", 0f))

    // In test mode a debug setting may decide; otherwise armed at random with the configured ratio.
    private val mediationArmed: Lazy<Boolean> = lazy {
        // In test mode, when the debug instance is disabled, its priorityB value is used as is and
        // no random draw happens.
        if(config.testMode && NetworkPriorityConfig.getInstance(config.testMode).disabled) {
            val isArmed = NetworkPriorityConfig.getInstance(config.testMode).priorityB
            logMessage("[## AdDebug mediationArmed{by lazy}:$isArmed]")
            isArmed
        } else {
            val mediationRatio = adMobMediationRatio
            // The draw is scaled by 0.99, so a ratio of 0 never arms and a ratio of 0.99 or more
            // always arms.
            val isMedArmed = mediationRatio > AppUtils.random.nextFloat() * 0.99F
            logMessage("[## RELEASE mediationArmed{by lazy}:$isMedArmed <- mediationRatio:$mediationRatio]")
            isMedArmed
        }
    }

    /**
     * The first read fixes the value for this instance, and later changes to AdMobMedRatio do not
     * alter it.
     */
    val isMediationArmed
        get() = mediationArmed.value

    val gudConfig
        get() = getString(ConfigKey("GUD", "${config.appFilePrefix}_gud.txt"))

    val lzdConfig
        get() = getString(ConfigKey("LZD", "${config.appFilePrefix}_lzd.txt"))

    val mrdConfig
        get() = getString(ConfigKey("MRD", "${config.appFilePrefix}_mrd.txt"))

    val updConfig
        get() = getString(ConfigKey("UPD", "${config.appFilePrefix}_upd.txt"))

    /**
     * Values under the 10-minute default are raised to 10.
     */
    val itvMinutesTime
        get() = getLong(itvMinutes).coerceAtLeast(itvMinutes.defaultValue)

    val risDayAfterInstall
        get() = getLong(ConfigKey("RisDayAftIns", 3L))

    val risAlwaysItvDays
        get() = getLong(ConfigKey("RisAlwaysItvDay", 7L))

    val risEventItvDays
        get() = getLong(ConfigKey("RisEventItvDay", 3L))

    /**
     * The configured maxRewardCount is the floor, so a remote value can raise the limit but not
     * lower it.
     */
    val risRewardLimitCount
        get() = getInt(risRewardLimit).coerceAtLeast(risRewardLimit.defaultValue)

    val risNextItvMinutesTime
        get() = getLong(ConfigKey("RisNextItvMin", 40L))

    /**
     * Converts minutes to seconds after a floor of 360: a remote 30 becomes 360 and gives 21600,
     * while a remote 720 gives 43200.
     */
    val cexIntervalSeconds
        get() = getLong(cexMinutes).coerceAtLeast(cexMinutes.defaultValue) * 60L

}
