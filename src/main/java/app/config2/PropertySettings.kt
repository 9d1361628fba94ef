/*
 * Holds one settings record that moves between a JSONObject, the key-value store inherited from
 * CloudData and a list of PlayData entries. One constructor parses an incoming JSONObject. The
 * other takes a PropertyData.Snapshot2 plus explicit values, then calls writeFields to push every
 * field into the inherited store. The diContainer's isBannerEnabled flag picks one of two key
 * layouts. On read, the same flag decides whether the flag value and the eight effect counters are
 * parsed leniently or strictly. hasSameData compares two records field by field and hands each
 * list entry to PlayData.isSameAs, while isValid gates records on their version.
 */
package app.config2

import android.util.Base64
import app.core.App
import app.property.PropertyData
import telsalia.CloudData
import org.json.JSONArray
import org.json.JSONObject
import sudoku.NumLock

class PropertySettings : CloudData {
    /**
     * Stored under keyPropertyKey but left out of hasSameData, so two records that differ only
     * here compare as the same.
     */
    val propertyKey: String?
    private val version: Int
    /**
     * Stored under keyMode, whose name changes with the layout; parsing falls back to 0 when it is
     * absent.
     */
    val mode: Int

    /**
     * On the wire these eight sit under PropertyData.flagColumn, PropertyData.levelColumn and PrDE
     * to PrDJ; when built locally they come from the first eight Snapshot2 values used below.
     */
    val enabled: Boolean
    val level: Int
    val delayMs: Int
    val pitch: Int
    val volume: Int
    val bass: Int
    val treble: Int
    val balance: Int

    /**
     * Eight counters under PrDAA to PrDAH; only the isBannerEnabled layout tolerates a missing key
     * here, reading it as 0.
     */
    val effectA: Int
    val effectB: Int
    val effectC: Int
    val effectD: Int
    val effectE: Int
    val effectF: Int
    val effectG: Int
    val effectH: Int

    /**
     * Order is significant: hasSameData compares entries by index, so the same entries in another
     * order count as a difference.
     */
    val playDataList: List<PlayData>

    /**
     * Parsing falls back to NumLock.OFF.code when PrKA is absent.
     */
    val mixMode: Int
    val looping: Boolean // default true
    val muted: Boolean // default false
    val shuffle: Boolean // default true
    val repeat: Boolean // default true
    val autoPlay: Boolean // default true
    /**
     * Read from PrKG with a fallback of 0.
     */
    val retryCount: Int
    /**
     * The tag and the time live under RevA and RevB; a missing RevB reads as 0.
     */
    val revisionTag: String?
    val revisionTime: Long

    /**
     * One entry of playDataList, serialised as a JSON object with keys PlDA to PlDY in constructor
     * order. The seven ByteArray fields travel as Base64 strings and stay null when absent or
     * undecodable.
     */
    class PlayData(
        val trackId: Int,
        val channel: Int,
        val slot: Int,
        val timestamp: Long,
        val velocity: Int,
        val pan: Int,
        val duration: Long,
        val offset: Int,
        val stride: Int,
        val repeatCount: Int,
        val volumeLevel: Int,
        val keyDataBytes: ByteArray?,
        val keyData: ByteArray?,
        val noteData: ByteArray?,
        val gain: Int,
        val frames: Int,
        val modeData: Int,
        val payload: ByteArray?,
        val sampleCount: Int,
        val sampleTime: Long,
        val rate: Int,
        val extraA: ByteArray?,
        val extraB: ByteArray?,
        val extraC: ByteArray?,
        val flags: Int
    ) {

        /**
         * Used by hasSameData because a plain class's equals compares identity. The seven arrays
         * go through contentEquals, which compares bytes and treats two nulls as equal but null
         * against any array as unequal.
         */
        fun isSameAs(playDataContainer: PlayData): Boolean {
            if (trackId != playDataContainer.trackId) return false
            if (channel != playDataContainer.channel) return false
            if (slot != playDataContainer.slot) return false
            if (timestamp != playDataContainer.timestamp) return false
            if (velocity != playDataContainer.velocity) return false
            if (pan != playDataContainer.pan) return false
            if (duration != playDataContainer.duration) return false
            if (offset != playDataContainer.offset) return false
            if (stride != playDataContainer.stride) return false
            if (repeatCount != playDataContainer.repeatCount) return false
            if (volumeLevel != playDataContainer.volumeLevel) return false
            if (!keyDataBytes.contentEquals(playDataContainer.keyDataBytes)) return false
            if (!keyData.contentEquals(playDataContainer.keyData)) return false
            if (!noteData.contentEquals(playDataContainer.noteData)) return false
            if (gain != playDataContainer.gain) return false
            if (frames != playDataContainer.frames) return false
            if (modeData != playDataContainer.modeData) return false
            if (!payload.contentEquals(playDataContainer.payload)) return false
            if (sampleCount != playDataContainer.sampleCount) return false
            if (sampleTime != playDataContainer.sampleTime) return false
            if (rate != playDataContainer.rate) return false
            if (!extraA.contentEquals(playDataContainer.extraA)) return false
            if (!extraB.contentEquals(playDataContainer.extraB)) return false
            if (!extraC.contentEquals(playDataContainer.extraC)) return false
            if (flags != playDataContainer.flags) return false
            return true
        }
    }

    /**
     * Parses a received record. Keys read without a fallback use JSONObject's strict getters,
     * which throw JSONException when the key is missing or of the wrong type, so such input aborts
     * construction.
     */
    constructor(jsonObject: JSONObject) : super(jsonObject) {
        propertyKey = getString(jsonObject, keyPropertyKey, null)
        // With no GaDA the version becomes 1, and isValid then rejects this record because 1 is
        // not above 5.
        version = getInt(jsonObject, "GaDA", 1)
        mode = getInt(jsonObject, keyMode, 0)

        // The isBannerEnabled layout tolerates a missing flag (read as false) and missing PrDAA to
        // PrDAH (read as 0). The level and PrDE to PrDJ are required in both branches.
        if (App.getInstance().diContainer.isBannerEnabled) {
            enabled = getBoolean(jsonObject, PropertyData.flagColumn, false)
            level = jsonObject.getInt(PropertyData.levelColumn)
            delayMs = jsonObject.getInt("PrDE")
            pitch = jsonObject.getInt("PrDF")
            volume = jsonObject.getInt("PrDG")
            bass = jsonObject.getInt("PrDH")
            treble = jsonObject.getInt("PrDI")
            balance = jsonObject.getInt("PrDJ")
            effectA = getInt(jsonObject, "PrDAA", 0)
            effectB = getInt(jsonObject, "PrDAB", 0)
            effectC = getInt(jsonObject, "PrDAC", 0)
            effectD = getInt(jsonObject, "PrDAD", 0)
            effectE = getInt(jsonObject, "PrDAE", 0)
            effectF = getInt(jsonObject, "PrDAF", 0)
            effectG = getInt(jsonObject, "PrDAG", 0)
            effectH = getInt(jsonObject, "PrDAH", 0)
        } else {
            // Strict branch: each of these sixteen keys must be present or construction throws.
            enabled = jsonObject.getBoolean(PropertyData.flagColumn)
            level = jsonObject.getInt(PropertyData.levelColumn)
            delayMs = jsonObject.getInt("PrDE")
            pitch = jsonObject.getInt("PrDF")
            volume = jsonObject.getInt("PrDG")
            bass = jsonObject.getInt("PrDH")
            treble = jsonObject.getInt("PrDI")
            balance = jsonObject.getInt("PrDJ")
            effectA = jsonObject.getInt("PrDAA")
            effectB = jsonObject.getInt("PrDAB")
            effectC = jsonObject.getInt("PrDAC")
            effectD = jsonObject.getInt("PrDAD")
            effectE = jsonObject.getInt("PrDAE")
            effectF = jsonObject.getInt("PrDAF")
            effectG = jsonObject.getInt("PrDAG")
            effectH = jsonObject.getInt("PrDAH")
        }

        // The list key is required, and a missing array throws; an empty array yields an empty
        // playDataList.
        val jsonArray = jsonObject.getJSONArray(keyPlayDataList)
        val arrayLength = jsonArray.length()
        val playDataList0 = ArrayList<PlayData>(arrayLength)
        // Each element must be an object. The scalar keys PlDA to PlDK, PlDP, PlDQ and PlDS to
        // PlDY are required and throw when absent.
        for (i in 0..<arrayLength) {
            val jsonObject1: JSONObject = jsonArray.getJSONObject(i)
            val playDataTrackId0 = jsonObject1.getInt("PlDA")
            val playDataChannelA = jsonObject1.getInt("PlDB")
            val playDataSlotId0 = jsonObject1.getInt("PlDC")
            val playDataTimestampA0 = jsonObject1.getLong("PlDD")
            val playDataVelocity0 = jsonObject1.getInt("PlDE")
            val playDataPanDummy = jsonObject1.getInt("PlDF")
            val playDataDurationA0 = jsonObject1.getLong("PlDG")
            val playDataOffsetDummy = jsonObject1.getInt("PlDH")
            val playDataStrideDummy = jsonObject1.getInt("PlDI")
            val playDataRepeatCountDummy = jsonObject1.getInt("PlDJ")
            val playDataVolumeLevelDummy = jsonObject1.getInt("PlDK")

            var keyDataBytes0: ByteArray? = null
            var keyData0: ByteArray? = null
            var noteData0: ByteArray? = null
            var gain0 = 0
            // These four reads share one try, so any failure nulls all three arrays. That includes
            // a missing PlDO after the arrays decoded, and gain stays 0 because PlDO is read last.
            // Example: PlDL and PlDM decode but PlDN is missing, giving three nulls and gain 0.
            try {
                keyDataBytes0 = Base64.decode(jsonObject1.getString("PlDL"), Base64.DEFAULT)
                keyData0 = Base64.decode(jsonObject1.getString("PlDM"), Base64.DEFAULT)
                noteData0 = Base64.decode(jsonObject1.getString("PlDN"), Base64.DEFAULT)
                gain0 = jsonObject1.getInt("PlDO")
            } catch (e: java.lang.Exception) {
                keyDataBytes0 = null
                keyData0 = null
                noteData0 = null
            }

            val frames0 = jsonObject1.getInt("PlDP")
            val playDataModeA5 = jsonObject1.getInt("PlDQ")
            // Decoded in its own try, so a bad or missing PlDR leaves every other field untouched.
            val payload0 = try {
                Base64.decode(jsonObject1.getString("PlDR"), Base64.DEFAULT)
            } catch (e: java.lang.Exception) {
                null
            }

            val sampleCount0 = jsonObject1.getInt("PlDS")
            val sampleTime0 = jsonObject1.getLong("PlDT")
            val rate0 = jsonObject1.getInt("PlDU")

            var extraA0: ByteArray? = null
            var extraB0: ByteArray? = null
            var extraC0: ByteArray? = null
            // Same all-or-nothing rule for the extras: one bad or missing string among PlDV to
            // PlDX nulls all three.
            try {
                extraA0 = Base64.decode(jsonObject1.getString("PlDV"), Base64.DEFAULT)
                extraB0 = Base64.decode(jsonObject1.getString("PlDW"), Base64.DEFAULT)
                extraC0 = Base64.decode(jsonObject1.getString("PlDX"), Base64.DEFAULT)
            } catch (e: java.lang.Exception) {
                extraA0 = null
                extraB0 = null
                extraC0 = null
            }

            val flgsA = jsonObject1.getInt("PlDY")

            playDataList0.add(
                PlayData(
                    playDataTrackId0, playDataChannelA, playDataSlotId0,
                    playDataTimestampA0, playDataVelocity0, playDataPanDummy, playDataDurationA0,
                    playDataOffsetDummy, playDataStrideDummy, playDataRepeatCountDummy, playDataVolumeLevelDummy,
                    keyDataBytes0, keyData0, noteData0, gain0,
                    frames0, playDataModeA5, payload0, sampleCount0,
                    sampleTime0, rate0, extraA0, extraB0, extraC0, flgsA
                )
            )
        }
        playDataList = playDataList0

        mixMode = getInt(jsonObject, "PrKA", NumLock.OFF.code)
        looping = getBoolean(jsonObject, "PrKB", true)
        muted = getBoolean(jsonObject, "PrKC", false)
        shuffle = getBoolean(jsonObject, "PrKD", true)
        repeat = getBoolean(jsonObject, "PrKE", true)
        autoPlay = getBoolean(jsonObject, "PrKF", true)
        retryCount = getInt(jsonObject, "PrKG", 0)
        revisionTag = getString(jsonObject, "RevA", null)
        revisionTime = getLong(jsonObject, "RevB", 0)
    }

    /**
     * Builds a record from local state, taking the scalars from the arguments and a
     * PropertyData.Snapshot2. updateTime and updateUUID go only to the CloudData base.
     */
    constructor(
        updateTime: Long,
        updateUUID: String?,

        propertyKey: String?,
        version: Int,
        mode: Int,

        propertyDataCapsule: PropertyData.Snapshot2,

        playDataList: List<PlayData>,

        mixMode: Int,
        looping: Boolean,
        muted: Boolean,
        shuffle: Boolean,
        repeat: Boolean,
        autoPlay: Boolean,
        retryCount: Int,
        revisionTag: String?,
        revisionTime: Long
    ) : super(updateTime, updateUUID) {

        this.propertyKey = propertyKey
        this.version = version
        this.mode = mode

        // The snapshot's fields are renamed here: premium becomes enabled, purchaseLevel becomes
        // level, and the next six fill delayMs through balance in the order shown.
        this.enabled = propertyDataCapsule.premium
        this.level = propertyDataCapsule.purchaseLevel
        this.delayMs = propertyDataCapsule.jewels
        this.pitch = propertyDataCapsule.stars
        this.volume = propertyDataCapsule.autoPencilmarks
        this.bass = propertyDataCapsule.checkMistakes
        this.treble = propertyDataCapsule.markers
        this.balance = propertyDataCapsule.techniqueHints

        // effectA to effectH take eight snapshot counters in this fixed order; writeFields and
        // hasSameData depend on keeping that pairing.
        this.effectA = propertyDataCapsule.otherAdsShown
        this.effectB = propertyDataCapsule.otherRewardAdsSeen
        this.effectC = propertyDataCapsule.maioShown
        this.effectD = propertyDataCapsule.maioRewardAdsSeen
        this.effectE = propertyDataCapsule.admobShown
        this.effectF = propertyDataCapsule.admobRewardAdsSeen
        this.effectG = propertyDataCapsule.unityAdsShown
        this.effectH = propertyDataCapsule.unityRewardAdsSeen

        // Keeps the very list reference the caller passed, so a caller that later changes a
        // mutable list also changes this record.
        this.playDataList = playDataList

        this.mixMode = mixMode
        this.looping = looping
        this.muted = muted
        this.shuffle = shuffle
        this.repeat = repeat
        this.autoPlay = autoPlay

        this.retryCount = retryCount
        this.revisionTag = revisionTag
        this.revisionTime = revisionTime

        // Must stay last because it reads every property; a val read here before its assignment
        // would yield null, 0 or false instead of the real value.
        writeFields()
    }

    /**
     * Returns false for null. Any other CloudData that is not a PropertySettings fails the cast
     * with ClassCastException. Every field except propertyKey is compared, and the first
     * difference ends the check.
     */
    override fun hasSameData(cloudData: CloudData?): Boolean {
        if (cloudData == null) return false
        val property: PropertySettings = cloudData as PropertySettings

        if (version != property.version) return false
        if (mode != property.mode) return false
        if (enabled != property.enabled) return false
        if (level != property.level) return false
        if (delayMs != property.delayMs) return false
        if (pitch != property.pitch) return false
        if (volume != property.volume) return false
        if (bass != property.bass) return false
        if (treble != property.treble) return false
        if (balance != property.balance) return false

        if (effectA != property.effectA) return false
        if (effectB != property.effectB) return false
        if (effectC != property.effectC) return false
        if (effectD != property.effectD) return false
        if (effectE != property.effectE) return false
        if (effectF != property.effectF) return false
        if (effectG != property.effectG) return false
        if (effectH != property.effectH) return false

        // Sizes are checked before the loop, so a list of 3 against one of 4 returns false without
        // visiting any entry.
        val playDataSize = playDataList.size
        if (playDataSize != property.playDataList.size) return false
        for (i in 0..<playDataSize) {
            val playData: PlayData = playDataList[i]
            val playData2: PlayData = property.playDataList[i]
            if (!playData.isSameAs(playData2)) return false
        }

        if (mixMode != property.mixMode) return false
        if (looping != property.looping) return false
        if (muted != property.muted) return false
        if (shuffle != property.shuffle) return false
        if (repeat != property.repeat) return false
        if (autoPlay != property.autoPlay) return false

        if (retryCount != property.retryCount) return false
        // String != compares contents, and two null tags count as equal.
        if (revisionTag != property.revisionTag) return false
        if (revisionTime != property.revisionTime) return false

        return true
    }

    /**
     * Only records with version 6 or above pass; a parsed record missing GaDA defaults to 1 and
     * fails.
     */
    override fun isValid(): Boolean {
        return version > 5
    }

    /**
     * Writes into the inherited store through the put helpers, using the same keys the JSON
     * constructor reads. In the isBannerEnabled layout it also writes PrDB as 0.
     */
    private fun writeFields() {
        putObject(keyPropertyKey, propertyKey)
        putInt("GaDA", version)
        putInt(keyMode, mode)

        putBoolean(PropertyData.flagColumn, enabled)
        // Only the alternate format carries "PrDB" as 0; the level is written after it, since in
        // builds that are not release "PrDB" is the level column itself.
        if (App.getInstance().diContainer.isBannerEnabled) {
            putInt("PrDB", 0)
        }
        putInt(PropertyData.levelColumn, level)
        putInt("PrDE", delayMs)
        putInt("PrDF", pitch)
        putInt("PrDG", volume)
        putInt("PrDH", bass)
        putInt("PrDI", treble)
        putInt("PrDJ", balance)

        putInt("PrDAA", effectA)
        putInt("PrDAB", effectB)
        putInt("PrDAC", effectC)
        putInt("PrDAD", effectD)
        putInt("PrDAE", effectE)
        putInt("PrDAF", effectF)
        putInt("PrDAG", effectG)
        putInt("PrDAH", effectH)

        // Each entry becomes one JSON object with keys PlDA to PlDY, and the finished array is
        // stored under keyPlayDataList.
        val jsonArray = JSONArray()
        for (playData in playDataList) {
            val jsonObject = JSONObject()
            jsonObject.put("PlDA", playData.trackId)
            jsonObject.put("PlDB", playData.channel)
            jsonObject.put("PlDC", playData.slot)
            jsonObject.put("PlDD", playData.timestamp)
            jsonObject.put("PlDE", playData.velocity)
            jsonObject.put("PlDF", playData.pan)
            jsonObject.put("PlDG", playData.duration)
            jsonObject.put("PlDH", playData.offset)
            jsonObject.put("PlDI", playData.stride)
            jsonObject.put("PlDJ", playData.repeatCount)
            jsonObject.put("PlDK", playData.volumeLevel)

            // Encoding shares one try like decoding, so if any of the three arrays fails to
            // encode, all three strings become null. JSONObject.put with a null value removes the
            // key, so on read getString throws and all three decode to null again.
            var playDataKeyDataA3: String?
            var playDataKeyDataA4: String?
            var playDataNoteDataA4: String?
            try {
                // Base64.DEFAULT output contains line breaks, which Base64.decode with DEFAULT
                // accepts on read.
                playDataKeyDataA3 = Base64.encodeToString(playData.keyDataBytes, Base64.DEFAULT)
                playDataKeyDataA4 = Base64.encodeToString(playData.keyData, Base64.DEFAULT)
                playDataNoteDataA4 = Base64.encodeToString(playData.noteData, Base64.DEFAULT)
            } catch (e2: java.lang.Exception) {
                playDataKeyDataA3 = null
                playDataKeyDataA4 = null
                playDataNoteDataA4 = null
            }
            jsonObject.put("PlDL", playDataKeyDataA3)
            jsonObject.put("PlDM", playDataKeyDataA4)
            jsonObject.put("PlDN", playDataNoteDataA4)
            jsonObject.put("PlDO", playData.gain)
            jsonObject.put("PlDP", playData.frames)
            jsonObject.put("PlDQ", playData.modeData)

            // Encoded separately, so a failure drops only PlDR.
            val payloadA1: String? = try {
                Base64.encodeToString(playData.payload, Base64.DEFAULT)
            } catch (e: java.lang.Exception) {
                null
            }
            jsonObject.put("PlDR", payloadA1)
            jsonObject.put("PlDS", playData.sampleCount)
            jsonObject.put("PlDT", playData.sampleTime)
            jsonObject.put("PlDU", playData.rate)
            // Same all-or-nothing rule for extraA to extraC under PlDV to PlDX.
            var playDataExtraA2: String?
            var playDataExtraB2: String?
            var playDataExtraC2: String?
            try {
                playDataExtraA2 = Base64.encodeToString(playData.extraA, Base64.DEFAULT)
                playDataExtraB2 = Base64.encodeToString(playData.extraB, Base64.DEFAULT)
                playDataExtraC2 = Base64.encodeToString(playData.extraC, Base64.DEFAULT)
            } catch (e3: java.lang.Exception) {
                playDataExtraA2 = null
                playDataExtraB2 = null
                playDataExtraC2 = null
            }
            jsonObject.put("PlDV", playDataExtraA2)
            jsonObject.put("PlDW", playDataExtraB2)
            jsonObject.put("PlDX", playDataExtraC2)
            jsonObject.put("PlDY", playData.flags)
            jsonArray.put(jsonObject)
        }
        putObject(keyPlayDataList, jsonArray)

        putInt("PrKA", mixMode)
        putBoolean("PrKB", looping)
        putBoolean("PrKC", muted)
        putBoolean("PrKD", shuffle)
        putBoolean("PrKE", repeat)
        putBoolean("PrKF", autoPlay)

        putInt("PrKG", retryCount)
        // putObject is used because the tag may be null.
        putObject("RevA", revisionTag)
        putLong("RevB", revisionTime)
    }

    /**
     * Each key is chosen once, when the companion is first initialised, so the isBannerEnabled
     * value at that moment fixes the keys from then on; App.getInstance() must already be usable.
     * GaDB names propertyKey in one layout and mode in the other, so a record written in one
     * layout does not map onto the other.
     */
    companion object {
        // Key names depend on the configured data format
        private val keyPropertyKey =
            if (App.getInstance().diContainer.isBannerEnabled) "upDev" else "GaDB"
        /**
         * The negated test is deliberate: isBannerEnabled true gives the keys upDev, GaDB and PDs,
         * while false gives GaDB, GaDC and GaDD.
         */
        private val keyMode =
            if (!App.getInstance().diContainer.isBannerEnabled) "GaDC" else "GaDB"
        private val keyPlayDataList =
            if (App.getInstance().diContainer.isBannerEnabled) "PDs" else "GaDD"
    }
}
