/*
 * Turns a default list of ad units into three lists that remote config can override: all zones
 * with their type and name, skippable zones (interstitials) and non-skippable zones (rewards). The
 * last two are each paired with ratio text. init sorts the defaults by AdType, encodes them as the
 * defaults of the ALL_DESC, IS_Skip and IS_NotSkip keys, then parses those keys back. fetch
 * reparses the keys after each fetch callback. The two typed lists take their units from allZones
 * by id, so allZones has to be rebuilt before them.
 */
package ads

import android.content.Context
import app.deviceinfo.AppUtils
import app.log.LogPriority
import appconfig.AppConfig
import appconfig.ConfigKey
import com.talderix.MonetizeException
import logging.LibsLog
import kotlin.collections.contentToString

open class ZoneRatioDelivery(
    context: Context,
    url: String,
    file: String,
    user: String,
    pass: String,
    controllerName: String,
    defaultZones: Array<AdUnit>
): AppConfig(
    context,
    url + file,
    user,
    pass
){
    /**
     * The unfiltered default array, returned by makeAllDescendingZones2 when ALL_DESC yields no
     * zone, so it may also hold RewardedInterstitial units.
     */
    private val zones = defaultZones
    private val tag = "${controllerName}RatioDelivery"

    /**
     * Default zones and ratio text, split by type in init; makeZones2 falls back to these when its
     * key yields nothing.
     */
    private val skippableRatios: Pair<Array<AdUnit>, String>
    private val nonSkippableRatios: Pair<Array<AdUnit>, String>
    private val skipRatioKey: ConfigKey<String>
    private val notSkipRatioKey: ConfigKey<String>

    private val allDescKey: ConfigKey<String>

    var allZones: Array<AdUnit>
        private set
    var skippableZones: Pair<Array<AdUnit>, String>
        private set
    var notSkippableZones: Pair<Array<AdUnit>, String>
        private set

    /**
     * Reads the first entry, so the list must not be empty; an empty array throws.
     */
    val skippableZone: AdUnit
        get() = skippableZones.first[0]

    val notSkippableZone: AdUnit
        get() = notSkippableZones.first[0]

    init {
        val tmpSkippable = ArrayList<AdUnit>()
        val tmpNonSkippable = ArrayList<AdUnit>()
        // Starts at "1" and gains ":1" per zone, so two interstitials give "1:1:1".
        var skipRatios = "1"
        var notSkipRatios = "1"
        defaultZones.forEach{ zone ->
            when(zone.adType){
                AdType.Interstitial->{
                    tmpSkippable.add(zone)
                    skipRatios += ":1"
                }
                AdType.Reward->{
                    tmpNonSkippable.add(zone)
                    notSkipRatios += ":1"
                }
                // Only logged: such zones join neither list, so they are absent from all three
                // default key values.
                AdType.RewardedInterstitial -> {
                    LibsLog.logThrowable(MonetizeException("not embedded yet. " +
                            "$zone <- $zones"))
                }
                else -> {
                }
            }
        }

        skippableRatios = Pair(tmpSkippable.toTypedArray(), skipRatios)
        nonSkippableRatios = Pair(tmpNonSkippable.toTypedArray(), notSkipRatios)

        // Order matters: the data builders read the ratio pairs set above, and makeZones2 below
        // compares its key with skipRatioKey.
        val skipDatum = buildSkipDatum()
        skipRatioKey = ConfigKey("IS_Skip", skipDatum)
        val notSkipDatum = buildNotSkipDatum()
        notSkipRatioKey = ConfigKey("IS_NotSkip", notSkipDatum)
        val allDescDatum = buildAllDescDatum()
        allDescKey = ConfigKey("ALL_DESC", allDescDatum)

        // allZones is built first because makeZones2 looks ids up in it through findZone.
        allZones = makeAllDescendingZones2()
        skippableZones = makeZones2(skipRatioKey)
        notSkippableZones = makeZones2(notSkipRatioKey)

        logInfo("init($file) [DESC:${allZones.size}]" +
                " [IS_Skippable:${skippableZones.first.size}]" +
                " [IS_Not_Skippable:${notSkippableZones.first.size}]")
    }

    /**
     * Writes one "id:sign:name," entry per zone, interstitials first and then rewards, using each
     * type's sign.
     */
    private fun buildAllDescDatum(): String {
        val builder = StringBuilder()
        skippableRatios.first.forEach { zone -> builder.append(zone.id).append(":")
            .append(AdType.Interstitial.sign).append(":")
            .append(zone.name).append(",") }
        nonSkippableRatios.first.forEach { zone -> builder.append(zone.id).append(":")
            .append(AdType.Reward.sign).append(":")
            .append(zone.name).append(",") }
        return builder.toString()
    }

    private fun buildNotSkipDatum(): String {
        val builder = StringBuilder()
        // Every zone gets ratio 1, so the ids a and b give "a:1,b:1,".
        nonSkippableRatios.first.forEach { zone -> builder.append(zone.id).append(":1,") }
        return builder.toString()
    }

    private fun buildSkipDatum(): String {
        val builder = StringBuilder()
        skippableRatios.first.forEach { zone -> builder.append(zone.id).append(":1,") }
        return builder.toString()
    }

    // Parses comma separated "id:adTypeSign[:name]" entries; falls back to the default zones.
    private fun makeAllDescendingZones2(): Array<AdUnit> {
        val dataStr = getString(allDescKey)
        // Edge commas are stripped and empty entries are skipped, so a trailing comma adds no
        // entry.
        val parts = dataStr.trim().removePrefix(",").removeSuffix(",").split(",")

        val tmpAllDescZones = ArrayList<AdUnit>()

        var failureStr = ""

        parts.forEach { datum ->

            if (datum.isNotEmpty()) {
                val datumElem = datum.trim().removePrefix(":").removeSuffix(":").split(":")

                if (datumElem.isNotEmpty()) {

                    val id = datumElem[0]

                    if (datumElem.size > 1) {

                        // An unknown sign drops the entry and records a failure line. A missing
                        // third part leaves the name null, and parts beyond the third are ignored.
                        AdType.fromSign(datumElem[1])?.let { adType ->

                            val name = if (datumElem.size > 2) datumElem[2] else null

                            val adUnit = AdUnit(
                                id = id,
                                adType = adType,
                                name = name
                            )
                            tmpAllDescZones.add(adUnit)
                        } ?: run {
                            val text = "makeAllDescendingZones() invalid AdType: [$datum] <- [$dataStr]"
                            failureStr += text + AppUtils.lineSeparator
                            logWarn(text)
                        }
                    } else {
                        val text = "makeAllDescendingZones() datum does NOT have AdType: [$datum] <- [$dataStr]"
                        failureStr += text + AppUtils.lineSeparator
                        logWarn(text)
                    }
                }
            }
        }

        // All problems are reported once, as a single exception with one line for each.
        if (failureStr.isNotBlank()) LibsLog.logThrowable(MonetizeException(failureStr))

        // If nothing parsed, fall back to the constructor's default zones.
        if(tmpAllDescZones.isEmpty() || tmpAllDescZones.size == 0) {
            LibsLog.logThrowable(MonetizeException("makeAllDescendingZones() zones.size is 0 [$dataStr]"))
            return zones
        } else {
            val array = tmpAllDescZones.toTypedArray()
            logInfo("makeAllDescendingZones() ${array.contentToString()}")
            return array
        }
    }

    // Parses comma separated "id:ratio" entries into zones and a ":" joined ratio text.
    private fun makeZones2(key: ConfigKey<String>): Pair<Array<AdUnit>, String> {
        // The key decides both the type given to unknown ids and which init pair is the fallback.
        val isSkip = key == skipRatioKey
        val dataStr = getString(key)
        val parts = dataStr.trim().removePrefix(",").removeSuffix(",").split(",")

        val tmpZones = ArrayList<AdUnit>()
        val tmpRatioText = StringBuilder()

        var failureStr = ""

        parts.forEach { datum ->
            if (datum.isNotEmpty()) {
                val datumElem = datum.trim().removePrefix(":").removeSuffix(":").split(":")

                val id = datumElem[0]

                // An id missing from allZones is still kept, as a new unit of the key's type with
                // no name, and is recorded as a failure.
                findZone(id)?.let {adUnit ->
                    tmpZones.add(adUnit)
                } ?: run {
                    val text = "makeZones() allDescendingZones does NOT have matched zone: [$id]"
                    logWarn(text)
                    failureStr += text + AppUtils.lineSeparator

                    val adType = if (isSkip) AdType.Interstitial else AdType.Reward

                    val adUnit = AdUnit(
                        id = id,
                        adType = adType,
                        name = null
                    )

                    tmpZones.add(adUnit)
                }

                // Ratio text is copied without parsing, and a missing ratio counts as 1. For
                // example, "a:3,b" gives the zones a and b and the text "3:1:".
                if (datumElem.size > 1) tmpRatioText.append(datumElem[1]).append(":") else {
                    val text = "makeZones() datum does NOT have ratio data: [$datum]"
                    logWarn(text)
                    failureStr += text + AppUtils.lineSeparator
                    tmpRatioText.append(1).append(":")
                }
            }
        }

        if (failureStr.isNotBlank()) LibsLog.logThrowable(MonetizeException(failureStr))

        return if(tmpZones.isEmpty() || tmpZones.size == 0) {
            LibsLog.logThrowable(MonetizeException("makeZones() [${key.key}] zones size is 0 [$dataStr]"))
            // If there were no entries at all, return the pair built in init for this type.
            if(isSkip) skippableRatios else nonSkippableRatios
        } else {
            Pair(tmpZones.toTypedArray(), tmpRatioText.toString())
        }
    }

    private fun logError(text: String) {
        LibsLog.log(LogPriority.ERROR, tag, text)
    }

    private fun logInfo(text: String) {
        LibsLog.log(LogPriority.INFO, tag, text)
    }

    private fun logWarn(text: String) {
        LibsLog.log(LogPriority.WARN, tag, text)
    }

    /**
     * Rebuilds all three lists whenever the inherited fetch calls back, whatever the outcome.
     * allZones comes first so that lookups see the new set, and a false fetched flag is logged as
     * an error.
     */
    fun fetch(context: Context, timeout: Long) {
        fetch(context, timeout) { didFetch, fetched ->
            allZones = makeAllDescendingZones2()
            skippableZones = makeZones2(skipRatioKey)
            notSkippableZones = makeZones2(notSkipRatioKey)
            val didText = "didFetch:$didFetch fetched:$fetched " +
                    "[DESC:${allZones.size}]" +
                    " [IS_Skippable:${skippableZones.first.size}]" +
                    " [IS_Not_Skippable:${notSkippableZones.first.size}]"

            if (fetched) logInfo(didText) else logError(didText)
        }
    }

    /**
     * Scans allZones in order: with duplicate ids the first one wins, and null means no unit has
     * the id.
     */
    fun findZone(id: String): AdUnit? {
        allZones.forEach {
            if (it.id == id) return it
        }
        return null
    }

}
