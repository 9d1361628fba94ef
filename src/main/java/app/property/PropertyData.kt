/*
 * Keeps the player's currencies, assist-item stocks, hearts, purchase tier and per-network ad
 * counters in one row of an encrypted SQLCipher table, mirrored in memory fields. The constructor
 * opens or creates the database so the table holds exactly one row, then loads every column into
 * fields, which become the working copy from then on. Each mutating method changes fields under
 * the object's lock and calls updateData, which copies all columns and queues an UPDATE on a
 * single background thread, so writes land in call order without blocking callers. Hearts
 * regenerate lazily: getLifeState counts how many cooldown periods have passed since refillStart.
 * A release flag read from the app container picks the column names, the upgrade steps and the
 * database version.
 */
package app.property

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import ads.AdCountListener
import app.analytics.Logging
import app.core.AnalyticsEvent
import app.core.App
import app.core.DatabaseSizeReporter
import app.database.BoolIntUtil
import app.database.SqlCipherNative
import app.database.SqlCipherOpenHelper
import app.database.SqlCipherUpgradeStep
import app.database.SqlCipherUpgrader
import app.deviceinfo.AppUtils
import app.deviceinfo.DeviceUtils
import app.gamelevel.GameLevel
import app.log.LogPriority
import com.talderix.MyException
import com.talderix.MyFatalException
import com.talderix.easysudoku.core.Native
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import net.sqlcipher.database.SQLiteDatabase
import sudoku.GameKind
import java.io.File
import java.util.concurrent.Executors
import kotlin.math.min

class PropertyData(context: Context) : AdCountListener {
    /**
     * Held only in memory: updateData writes no column for it, so it is false again after each
     * construction.
     */
    var tutorialDone: Boolean = false
        @Synchronized get
        @Synchronized set
    /**
     * Also memory-only: set by markAdsRemoved and shown by describe, but never stored or loaded.
     */
    var adsRemoved: Boolean = false
        private set
    private var premium: Boolean = false
    /**
     * Epoch millis from which heart regeneration is measured; getLifeState advances it by whole
     * cooldown periods, while consumeHeart, buyFullHearts and startRegen reset it.
     */
    private var refillStart: Long = 0
    /**
     * Private and read through getLifeState, which first adds any regenerated hearts; regeneration
     * and gainHeart never raise it past MAX_HEARTS.
     */
    private var hearts: Int = 0
    var jewels: Int = 0
        @Synchronized get
        private set
    var stars: Int = 0
        @Synchronized get
        private set
    var autoPencilmarks: Int = 0
        @Synchronized get
        private set
    var checkMistakes: Int = 0
        @Synchronized get
        private set
    var markers: Int = 0
        @Synchronized get
        private set
    var techniqueHints: Int = 0
        @Synchronized get
        private set
    var lastSyncTime: Long = 0
        @Synchronized get
        private set
    /**
     * Loaded and written back with the row, but nothing here changes it, so it keeps its stored
     * value.
     */
    private var notificationOn: Boolean = false
    private var extraLongA: Long = 0
    private var extraLongB: Long = 0
    /**
     * Interstitial and rewarded counters for each network, raised by the AdCountListener callbacks
     * and carried by snapshot and restoreState.
     */
    private var otherAdsShown: Int = 0
    private var otherRewardAdsSeen: Int = 0
    private var maioShown: Int = 0
    private var maioRewardAdsSeen: Int = 0
    private var admobShown: Int = 0
    private var admobRewardAdsSeen: Int = 0
    private var unityAdsShown: Int = 0
    private var unityRewardAdsSeen: Int = 0
    /**
     * Only startTrial and addJewelPurchase raise it; loadRow and restoreState can set whatever
     * Tier.fromValue returns.
     */
    var purchaseLevel: Tier = Tier.ZERO
        @Synchronized get
        private set

    private val database: SQLiteDatabase
    private val rowId: String
    /**
     * Single-threaded, so queued row updates run one at a time in the order updateData submitted
     * them.
     */
    private val scope: CoroutineDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private val values = ContentValues()

    init {
        val startNanos = System.nanoTime()
        // The database must be open before loadRow, and openDatabase leaves exactly one row for
        // loadRow to read.
        database = openDatabase(context)
        rowId = loadRow()
        DatabaseSizeReporter.reportSize(context, "propertyData.db")
        // Elapsed nanoseconds divided by 1,000,000 give whole milliseconds, e.g. 12,500,000 ns
        // logs as 12ms.
        logInfo("constructor END:" + (System.nanoTime() - startNanos) / 1000000L + "ms " + AppUtils.memoryInfo())
    }

    /**
     * Moves only from Tier.ZERO to Tier.TRY, so a player who already has any other tier keeps it;
     * the row is written either way.
     */
    @Synchronized
    fun startTrial() {
        if (purchaseLevel == Tier.ZERO) {
            purchaseLevel = Tier.TRY
        }
        updateData()
    }

    /**
     * Reads the single row, using cursor indices that follow the order of the SELECT list, so
     * indices 0 to 22 must stay in step with that list and with updateData. Returns _id as a
     * string for the WHERE clause in updateRow.
     */
    private fun loadRow(): String {
        var cursor: Cursor? = null
        try {
            val query = String.format(
                "SELECT %s FROM %s ",
                "_id , " + flagColumn + " , " + levelColumn
                        + " , PrDC , PrDD , PrDE , PrDF , PrDG , PrDH , PrDI , PrDJ , PrDK , PrDL, PrDM, PrDN, PrDAA, PrDAB, PrDAC, PrDAD, PrDAE, PrDAF, PrDAG, PrDAH",
                PROPERTY_DATA_TABLE
            )
            cursor = database.rawQuery(query, null)
            // moveToFirst has a row to land on because openDatabase inserted one when the table
            // was empty.
            cursor!!.moveToFirst()
            val id = cursor.getInt(0).toString()
            premium = BoolIntUtil.converter.toBoolean(cursor.getInt(1))
            purchaseLevel = Tier.fromValue(cursor.getInt(2))
            refillStart = cursor.getLong(3)
            hearts = cursor.getInt(4)
            jewels = cursor.getInt(5)
            stars = cursor.getInt(6)
            autoPencilmarks = cursor.getInt(7)
            checkMistakes = cursor.getInt(8)
            markers = cursor.getInt(9)
            techniqueHints = cursor.getInt(10)
            lastSyncTime = cursor.getLong(11)
            notificationOn = BoolIntUtil.converter.toBoolean(cursor.getInt(12))
            extraLongA = cursor.getLong(13)
            extraLongB = cursor.getLong(14)
            otherAdsShown = cursor.getInt(15)
            otherRewardAdsSeen = cursor.getInt(16)
            maioShown = cursor.getInt(17)
            maioRewardAdsSeen = cursor.getInt(18)
            admobShown = cursor.getInt(19)
            admobRewardAdsSeen = cursor.getInt(20)
            unityAdsShown = cursor.getInt(21)
            unityRewardAdsSeen = cursor.getInt(22)
            return id
        } finally {
            cursor?.close()
        }
    }

    /**
     * Writes the whole row, not just the changed field, so every caller can share this one path.
     * The buffer is copied before launching because the next call clears and refills it while this
     * write may still be queued.
     */
    private fun updateData() {
        values.clear()
        values.put(flagColumn, BoolIntUtil.converter.toInt(premium))
        values.put(levelColumn, purchaseLevel.value)
        values.put("PrDC", refillStart)
        values.put("PrDD", hearts)
        values.put("PrDE", jewels)
        values.put("PrDF", stars)
        values.put("PrDG", autoPencilmarks)
        values.put("PrDH", checkMistakes)
        values.put("PrDI", markers)
        values.put("PrDJ", techniqueHints)
        values.put("PrDK", lastSyncTime)
        values.put("PrDL", BoolIntUtil.converter.toInt(notificationOn))
        values.put("PrDM", extraLongA)
        values.put("PrDN", extraLongB)
        values.put("PrDAA", otherAdsShown)
        values.put("PrDAB", otherRewardAdsSeen)
        values.put("PrDAC", maioShown)
        values.put("PrDAD", maioRewardAdsSeen)
        values.put("PrDAE", admobShown)
        values.put("PrDAF", admobRewardAdsSeen)
        values.put("PrDAG", unityAdsShown)
        values.put("PrDAH", unityRewardAdsSeen)

        val valuesCopy = ContentValues(values)
        val el = rowId
        // launch returns at once; the caller does not wait for the disk write and gets no result
        // or error from it.
        CoroutineScope(scope).launch {
            updateRow(valuesCopy, el)
        }
    }

    /**
     * Runs on the single-thread dispatcher and finds the row by _id, which is bound as a query
     * parameter.
     */
    private fun updateRow(values: ContentValues, rowId: String) {
        database.update(PROPERTY_DATA_TABLE, values, "_id = ?", arrayOf<String>(rowId))
    }

    /**
     * Sends GAME_UseItem with the kind, the item and a combined label, e.g. GAME with MARKER gives
     * GameKindItem GAME_MARKER.
     */
    private fun logItemUse(gameKind: GameKind, assistType: AssistType) {
        val labels: MutableMap<String, String> = LinkedHashMap<String, String>()
        labels.put("GameKind", gameKind.name)
        labels.put("Item", assistType.name)
        labels.put("GameKindItem", gameKind.name + "_" + assistType.name)

        AnalyticsEvent.GAME_UseItem.send(labels)
    }

    /**
     * Builds every combination label, e.g. Jewel, TECHNIQUE_HINT and 3 give ItemQuantity
     * TECHNIQUE_HINT_3 and CurrencyItemQuantity Jewel_TECHNIQUE_HINT_3.
     */
    private fun logCurrencyUse(currency: String, assistType: AssistType, quantity: Int) {
        val labels: MutableMap<String, String> = LinkedHashMap<String, String>()
        labels.put("Currency", currency)
        labels.put("Item", assistType.name)
        labels.put("ItemQuantity", assistType.name + "_" + quantity)
        labels.put("CurrencyItemQuantity", currency + "_" + assistType.name + "_" + quantity)
        AnalyticsEvent.USE_CURRENCY_ForItem.send(labels)
    }

    /**
     * Column defaults set a new player's starting values: by loadRow's order PrDD holds hearts at
     * 5, PrDE jewels at 200 and PrDG to PrDJ the four item stocks at 10 each, and everything else
     * starts at 0 or false.
     */
    private fun openDatabase(context: Context): SQLiteDatabase {
        val createSql =
            ("create table " + PROPERTY_DATA_TABLE + " ("
                    + "_id integer primary key autoincrement not null, "
                    + flagColumn + " integer default " + BoolIntUtil.converter.toInt(false) + ", "
                    + levelColumn + " integer default " + Tier.ZERO.value + ", "
                    + "PrDC integer default 0, PrDD integer default " + 5 + ", "
                    + "PrDE integer default " + 200 + ", PrDF integer default 0, "
                    + "PrDG integer default " + 10 + ", PrDH integer default " + 10 + ", "
                    + "PrDI integer default " + 10 + ", PrDJ integer default " + 10 + ", "
                    + "PrDK integer default 0, "
                    + "PrDL integer default " + BoolIntUtil.converter.toInt(false) + ", "
                    + "PrDM integer default 0, PrDN integer default 0, "
                    + "PrDAA integer default 0, PrDAB integer default 0, "
                    + "PrDAC integer default 0, PrDAD integer default 0, "
                    + "PrDAE integer default 0, PrDAF integer default 0, "
                    + "PrDAG integer default 0, PrDAH integer default 0"
                    + ")")
        // The value from Native is used both to configure the helper and to open the writable
        // database; nothing else here reads it.
        val key = Native.getInstance(context).b(context)
        // Only the release schema has upgrade steps; the other build stays at version 1 with none.
        val upgrader = if (isRelease) SqlCipherUpgrader(
            *arrayOf<SqlCipherUpgradeStep>(
                Migration1To2(),
                Migration2To3(),
                Migration3To4()
            )
        ) else SqlCipherUpgrader(
            *arrayOf<SqlCipherUpgradeStep>()
        )
        val helper: SqlCipherOpenHelper = SqlCipherOpenHelper(
            context,
            "propertyData.db", dbVersion, upgrader, key, NativeLibraryLoader(context),
            PROPERTY_DATA_TABLE, createSql
        )
        val db = helper.getWritableDatabase(key)
        var count = 0
        var cursor: Cursor? = null
        try {
            val existQuery = String.format(
                "SELECT COUNT(*) FROM %s",
                PROPERTY_DATA_TABLE
            )
            cursor = db.rawQuery(existQuery, null)
            cursor!!.moveToFirst()
            count = cursor.getInt(0)
        } finally {
            if (cursor != null) {
                cursor.close()
            }
        }
        // Exactly one row is the invariant. With no rows, one is inserted and every other column
        // takes its default; with more than one, the file is deleted and the database is rebuilt.
        if (count < 1) {
            val values = ContentValues()
            values.put("PrDD", 5)
            db.insert(PROPERTY_DATA_TABLE, null, values)
        } else if (count > 1) {
            // More than one row: delete the database file and create it again
            val path = context.getDatabasePath("propertyData.db").getAbsolutePath()
            val file = File(path)
            val deleted = file.delete()
            if (!deleted) {
                throw MyFatalException("Error:file cannot be deleted")
            }
            // The database path is reported as an exception for diagnostics before reopening.
            Logging.reportException(MyException(path))
            // The recursive call builds a new file, finds zero rows and inserts one, so it returns
            // with a single fresh row.
            return openDatabase(context)
        }
        return db
    }

    /**
     * Lets the SQLCipher helper load its native libraries through Native.loadNative; each load
     * also sends a report that carries the library name.
     */
    private class NativeLibraryLoader(private val context: Context) : SqlCipherNative {
        override fun loadLibrary(soName: String) {
            Native.loadNative(context, soName)
            Logging.reportException(MyException("SQLCipher call Native.loadLibrary : " + soName))
        }
    }

    /**
     * Adds the column with ALTER TABLE, so existing rows take its default of 0, then returns true.
     */
    private class Migration1To2 : SqlCipherUpgradeStep(1, 2) {
        override fun upgrade(db: SQLiteDatabase): Boolean {
            logInfo("DB upgrade 1 to 2 start")
            db.execSQL(
                "ALTER TABLE " + PROPERTY_DATA_TABLE + " ADD COLUMN "
                        + "PrDK integer default 0 "
            )
            logInfo("DB upgrade 1 to 2 succeeded")
            return true
        }
    }

    /**
     * Issues three separate ALTER TABLE statements, because SQLite adds one column per statement.
     */
    private class Migration2To3 : SqlCipherUpgradeStep(2, 3) {
        override fun upgrade(db: SQLiteDatabase): Boolean {
            logInfo("DB upgrade 2 to 3 start")
            db.execSQL(
                "ALTER TABLE " + PROPERTY_DATA_TABLE + " ADD COLUMN "
                        + "PrDL integer default 0 "
            )
            db.execSQL(
                "ALTER TABLE " + PROPERTY_DATA_TABLE + " ADD COLUMN "
                        + "PrDM integer default 0 "
            )
            db.execSQL(
                "ALTER TABLE " + PROPERTY_DATA_TABLE + " ADD COLUMN "
                        + "PrDN integer default 0 "
            )
            logInfo("DB upgrade 2 to 3 succeeded")
            return true
        }
    }

    /**
     * Rebuilds the table to the full current schema by copying through a backup table. Only the
     * columns in PROPERTY_DATA_COLUMNS_2 are copied, so the flag and level columns and PrDAA to
     * PrDAH take their defaults in the rebuilt row.
     */
    private class Migration3To4 : SqlCipherUpgradeStep(3, 4) {
        override fun upgrade(db: SQLiteDatabase): Boolean {
            logInfo("DB upgrade 3 to 4 start")
            val createSql =
                ("create table " + PROPERTY_DATA_TABLE + " ("
                        + "_id integer primary key autoincrement not null, "
                        + flagColumn + " integer default " + BoolIntUtil.converter.toInt(false) + ", "
                        + levelColumn + " integer default " + Tier.ZERO.value + ", "
                        + "PrDC integer default 0, PrDD integer default " + 5 + ", "
                        + "PrDE integer default " + 200 + ", PrDF integer default 0, "
                        + "PrDG integer default " + 10 + ", PrDH integer default " + 10 + ", "
                        + "PrDI integer default " + 10 + ", PrDJ integer default " + 10 + ", "
                        + "PrDK integer default 0, "
                        + "PrDL integer default " + BoolIntUtil.converter.toInt(false) + ", "
                        + "PrDM integer default 0, PrDN integer default 0, "
                        + "PrDAA integer default 0, PrDAB integer default 0, "
                        + "PrDAC integer default 0, PrDAD integer default 0, "
                        + "PrDAE integer default 0, PrDAF integer default 0, "
                        + "PrDAG integer default 0, PrDAH integer default 0"
                        + ")")

            // backup table
            db.execSQL("create table " + PROPERTY_DATA_BACKUP_TABLE + createSql.substring(("create table " + PROPERTY_DATA_TABLE).length))
            // The backup table was created from createSql with only the table name swapped, taking
            // the text after the original create prefix, so it has the same columns as the rebuilt
            // table.
            db.execSQL(
                ("INSERT INTO " + PROPERTY_DATA_BACKUP_TABLE + " (" + PROPERTY_DATA_COLUMNS_2 + ")"
                        + " SELECT " + PROPERTY_DATA_COLUMNS_2 + " FROM " + PROPERTY_DATA_TABLE)
            )

            // rebuild table
            db.execSQL("DROP TABLE " + PROPERTY_DATA_TABLE)
            // Recreated with createSql, so the rebuilt table has every current column and its
            // defaults, matching what openDatabase creates for a new install.
            db.execSQL(createSql)
            db.execSQL(
                ("INSERT INTO " + PROPERTY_DATA_TABLE + " (" + PROPERTY_DATA_COLUMNS_2 + ")"
                        + " SELECT " + PROPERTY_DATA_COLUMNS_2 + " FROM " + PROPERTY_DATA_BACKUP_TABLE)
            )

            // The backup is dropped only after the copy back, so the data sits in at least one of
            // the two tables throughout the step.
            db.execSQL("DROP TABLE " + PROPERTY_DATA_BACKUP_TABLE)

            logInfo("DB upgrade 3 to 4 succeeded")
            return true
        }
    }

    /**
     * Immutable copy of the values that snapshot returns and restoreState accepts, with the tier
     * stored as its Int value; hearts, refillStart, lastSyncTime and the two extra timestamps are
     * not part of it.
     */
    class Snapshot2(
        val premium: Boolean,
        val purchaseLevel: Int,
        val jewels: Int,
        val stars: Int,
        val autoPencilmarks: Int,
        val checkMistakes: Int,
        val markers: Int,
        val techniqueHints: Int,
        val otherAdsShown: Int,
        val otherRewardAdsSeen: Int,
        val maioShown: Int,
        val maioRewardAdsSeen: Int,
        val admobShown: Int,
        val admobRewardAdsSeen: Int,
        val unityAdsShown: Int,
        val unityRewardAdsSeen: Int
    )

    /**
     * The refill clock starts only when hearts are full (5 or more), so a countdown already
     * running is kept, and refillStart only moves forward. E.g. at 5 hearts with an old
     * refillStart, it becomes now and hearts drop to 4, so the next heart returns one cooldown
     * later.
     */
    @Synchronized
    fun consumeHeart(now: Long) {
        if (hearts >= 5) {
            if (refillStart < now) {
                refillStart = now
            }
        }
        --hearts
        updateData()
    }

    /**
     * Moves one check from the level's counter back to the stored stock; in a tutorial only the
     * level counter drops and nothing is saved. The row write is queued before the level counter
     * changes.
     */
    @Synchronized
    fun spendMistakeCheck(gameLevel: GameLevel) {
        if (gameLevel.gameKind == GameKind.TUTORIAL) {
            --gameLevel.checkMistakes
            return
        }
        ++checkMistakes
        updateData()
        --gameLevel.checkMistakes
    }

    /**
     * Builds a pipe-separated debug line that shows each network's counters as a shown/rewarded
     * pair, e.g. |adM=3/1.
     */
    fun describe(): String {
        return ("|jewel=" + jewels + "|star=" + stars + "|a=" + autoPencilmarks
                + "|c=" + checkMistakes + "|m=" + markers + "|t=" + techniqueHints
                + "|iab=" + purchaseLevel
                + "|adsR=" + adsRemoved
                + "|adO=" + otherAdsShown + "/" + otherRewardAdsSeen
                + "|adM=" + maioShown + "/" + maioRewardAdsSeen
                + "|adG=" + admobShown + "/" + admobRewardAdsSeen
                + "|adU=" + unityAdsShown + "/" + unityRewardAdsSeen)
    }

    /**
     * Takes no lock and writes nothing to the database.
     */
    fun markAdsRemoved() {
        adsRemoved = true
    }

    /**
     * Sum of the four interstitial counters, computed on every read.
     */
    val totalAdsShown: Int
        get() = admobShown + maioShown + otherAdsShown + unityAdsShown

    val totalRewardAdsSeen: Int
        get() = admobRewardAdsSeen + maioRewardAdsSeen + otherRewardAdsSeen + unityRewardAdsSeen

    /**
     * Regenerates lazily on each call. With COOLDOWN_MILLIS at 1,800,000, refillStart at 0 and now
     * at 4,000,000, regens is 2, hearts rise by 2 but stop at 5, refillStart becomes 3,600,000 and
     * nextLife is 1,400,000 ms. Moving refillStart by whole periods keeps the 400,000 ms already
     * earned toward the next heart.
     */
    @Synchronized
    fun getLifeState(): SessionTally {
        val now = System.currentTimeMillis()
        // One heart comes back for each full cooldown period that has passed
        val regens = ((now - refillStart) / COOLDOWN_MILLIS).toInt()
        if (regens > 0) {
            hearts = min(
                (hearts + regens),
                MAX_HEARTS
            )
            refillStart += (regens * COOLDOWN_MILLIS)
            updateData()
        }
        var nextLife = (COOLDOWN_MILLIS - (now - refillStart))
        if (nextLife < 0) {
            nextLife = 0
        }
        // lifeState is one shared companion instance, so every call returns the same object and
        // overwrites what earlier callers received.
        lifeState.count = hearts
        // Millis become seconds, pass through AppUtils.ceilToLong and are scaled back to millis;
        // e.g. 1,400,250 ms is passed in as 1400.25.
        lifeState.elapsedMillis = AppUtils.ceilToLong((nextLife / 1000.0)) * 1000
        return lifeState
    }

    /**
     * Returns the count after the call; at MAX_HEARTS nothing changes and no write is queued.
     */
    @Synchronized
    fun gainHeart(): Int {
        if (hearts < MAX_HEARTS) {
            ++hearts
            updateData()
        }
        return hearts
    }

    /**
     * Adds amount as given and queues a row write.
     */
    @Synchronized
    fun addStars(amount: Int) {
        stars += amount
        updateData()
    }

    /**
     * Overwrites the sixteen fields a Snapshot2 carries and writes the row once; hearts,
     * refillStart, lastSyncTime, notificationOn and the extra timestamps keep their current
     * values.
     */
    @Synchronized
    fun restoreState(
        premium: Boolean,
        purchaseLevel: Int,
        jewels: Int,
        stars: Int,
        autoPencilmarks: Int,
        checkMistakes: Int,
        markers: Int,
        techniqueHints: Int,
        otherAdsShown: Int,
        otherRewardAdsSeen: Int,
        maioShown: Int,
        maioRewardAdsSeen: Int,
        admobShown: Int,
        admobRewardAdsSeen: Int,
        unityAdsShown: Int,
        unityRewardAdsSeen: Int
    ) {
        this.premium = premium
        this.purchaseLevel = Tier.fromValue(purchaseLevel)
        this.jewels = jewels
        this.stars = stars
        this.autoPencilmarks = autoPencilmarks
        this.checkMistakes = checkMistakes
        this.markers = markers
        this.techniqueHints = techniqueHints
        this.otherAdsShown = otherAdsShown
        this.otherRewardAdsSeen = otherRewardAdsSeen
        this.maioShown = maioShown
        this.maioRewardAdsSeen = maioRewardAdsSeen
        this.admobShown = admobShown
        this.admobRewardAdsSeen = admobRewardAdsSeen
        this.unityAdsShown = unityAdsShown
        this.unityRewardAdsSeen = unityRewardAdsSeen
        updateData()
    }

    /**
     * Taken under the lock, so all sixteen values come from one consistent state.
     */
    @Synchronized
    fun snapshot(): Snapshot2 {
        return Snapshot2(
            this.premium, this.purchaseLevel.value, this.jewels, this.stars,
            this.autoPencilmarks, this.checkMistakes, this.markers, this.techniqueHints,
            this.otherAdsShown, this.otherRewardAdsSeen, this.maioShown, this.maioRewardAdsSeen,
            this.admobShown, this.admobRewardAdsSeen, this.unityAdsShown, this.unityRewardAdsSeen
        )
    }

    /**
     * Succeeds only when jewels cover cost: e.g. 200 jewels with a cost of 30 leave 170 and add
     * quantity to the item's stock. Otherwise nothing changes and false is returned. The currency
     * log is sent only after the write is queued.
     */
    @Synchronized
    fun buyItemWithJewels(item: AssistType, cost: Int, quantity: Int): Boolean {
        if (jewels >= cost) {
            jewels -= cost
            this.onItemBought(item, quantity)
            updateData()
            logCurrencyUse("Jewel", item, quantity)
            return true
        }
        return false
    }

    /**
     * Same flow as buyItemWithJewels, but paid in stars and logged under the Star label.
     */
    @Synchronized
    fun buyItemWithStars(item: AssistType, cost: Int, quantity: Int): Boolean {
        if (stars >= cost) {
            stars -= cost
            this.onItemBought(item, quantity)
            updateData()
            logCurrencyUse("Star", item, quantity)
            return true
        }
        return false
    }

    /**
     * Costs 80 jewels. It fills hearts to MAX_HEARTS and restarts the refill clock at the current
     * time, so getLifeState counts no regeneration from before the purchase.
     */
    @Synchronized
    fun buyFullHearts(): Boolean {
        if (jewels >= 80) {
            jewels -= 80
            hearts = MAX_HEARTS
            refillStart = System.currentTimeMillis()
            updateData()
            return true
        }
        return false
    }

    /**
     * Adds quantity to the matching stock; any other AssistType value changes no stock.
     */
    private fun onItemBought(item: AssistType, quantity: Int) {
        when (item) {
            AssistType.AUTO_PENCILMARK -> autoPencilmarks += quantity
            AssistType.CHECK_MISTAKE -> checkMistakes += quantity
            AssistType.MARKER -> markers += quantity
            AssistType.TECHNIQUE_HINT -> techniqueHints += quantity
            else -> {}
        }
    }

    /**
     * Free grants, where isPaid is false, only add jewels. A paid purchase larger than
     * JEWEL_B_PACK's jewel count maps to Tier.LARGE and any other to Tier.SMALL; the tier is
     * replaced only when its value is lower than the new one, so it never falls.
     */
    @Synchronized
    fun addJewelPurchase(isPaid: Boolean, quantity: Int) {
        jewels += quantity
        if (isPaid) {
            var tier = Tier.SMALL
            if (quantity > Sku.JEWEL_B_PACK.jewelCount) {
                tier = Tier.LARGE
            }
            if (purchaseLevel.value < tier.value) {
                purchaseLevel = tier
            }
        }
        updateData()
    }

    /**
     * In a tutorial the level's count rises without touching the stock. Otherwise the first call
     * after construction only sets tutorialDone and returns true without using stock. Later calls
     * spend one stored item if any remain, or return false.
     */
    @Synchronized
    fun tryAutoPencilmark(gameLevel: GameLevel): Boolean {
        val kind = gameLevel.gameKind
        if (kind == GameKind.TUTORIAL) {
            ++gameLevel.autoPencilmarks
            this.logItemUse(kind, AssistType.AUTO_PENCILMARK)
            return true
        }
        if (!tutorialDone) {
            tutorialDone = true
            return true
        }
        if (autoPencilmarks > 0) {
            --autoPencilmarks
            updateData()
            ++gameLevel.autoPencilmarks
            this.logItemUse(GameKind.GAME, AssistType.AUTO_PENCILMARK)
            return true
        } else {
            return false
        }
    }

    /**
     * Same pattern as tryAutoPencilmark without the tutorialDone step: tutorials are free,
     * otherwise one stored check moves to the level, and false means the stock is empty.
     */
    @Synchronized
    fun tryCheckMistake(gameLevel: GameLevel): Boolean {
        val kind = gameLevel.gameKind
        if (kind == GameKind.TUTORIAL) {
            ++gameLevel.checkMistakes
            this.logItemUse(kind, AssistType.CHECK_MISTAKE)
            return true
        }
        if (checkMistakes > 0) {
            --checkMistakes
            updateData()
            ++gameLevel.checkMistakes
            this.logItemUse(GameKind.GAME, AssistType.CHECK_MISTAKE)
            return true
        } else {
            return false
        }
    }

    /**
     * Tutorials are free; otherwise one stored marker moves to the level, or false is returned
     * when none remain.
     */
    @Synchronized
    fun tryMarker(gameLevel: GameLevel): Boolean {
        val kind = gameLevel.gameKind
        if (kind == GameKind.TUTORIAL) {
            ++gameLevel.markers
            this.logItemUse(kind, AssistType.MARKER)
            return true
        }
        if (markers > 0) {
            --markers
            updateData()
            ++gameLevel.markers
            this.logItemUse(GameKind.GAME, AssistType.MARKER)
            return true
        } else {
            return false
        }
    }

    /**
     * Same flow for technique hints: tutorial use is free, otherwise it spends one stored hint or
     * returns false.
     */
    @Synchronized
    fun tryTechniqueHint(gameLevel: GameLevel): Boolean {
        val kind = gameLevel.gameKind
        if (kind == GameKind.TUTORIAL) {
            ++gameLevel.techniqueHints
            this.logItemUse(kind, AssistType.TECHNIQUE_HINT)
            return true
        }
        if (techniqueHints > 0) {
            --techniqueHints
            updateData()
            ++gameLevel.techniqueHints
            this.logItemUse(GameKind.GAME, AssistType.TECHNIQUE_HINT)
            return true
        } else {
            return false
        }
    }

    /**
     * Acts only at zero hearts, giving one heart back and restarting the refill clock at now; any
     * other count leaves the state alone.
     */
    @Synchronized
    fun startRegen(now: Long) {
        if (hearts == 0) {
            refillStart = now
            hearts = 1
            updateData()
        }
    }

    /** Records when the player took the ad offered before a level (kept in the PrDM column). */
    @Synchronized
    fun setAdTime(time: Long) {
        extraLongA = time
        updateData()
    }

    /** Records when the daily bonus was last claimed (kept in the PrDN column). */
    @Synchronized
    fun saveRewardTime(time: Long) {
        extraLongB = time
        updateData()
    }

    /** When the daily bonus was last claimed, 0 if never. */
    @Synchronized
    fun loadRewardTime(): Long = extraLongB

    /** When the player last played a level; kept in memory only. */
    var lastPlayTime: Long = 0
        @Synchronized get
        @Synchronized set

    /** When the player last cleared a level; kept in memory only. */
    var completionTime: Long = 0
        @Synchronized get
        @Synchronized set

    /**
     * Stores the time as given; nothing here compares it with the previous value.
     */
    @Synchronized
    fun updateLastSyncTime(time: Long) {
        lastSyncTime = time
        updateData()
    }

    /**
     * Both "unityads" and "unity" count toward the Unity counters, and any unrecognised network
     * name counts as other. This callback raises the rewarded-ad counters.
     */
    @Synchronized
    override fun countUpRewardSeenCount(adn: String) {
        when (adn) {
            "unityads" -> {
                ++unityRewardAdsSeen
            }

            "maio" -> {
                ++maioRewardAdsSeen
            }

            "admob" -> {
                ++admobRewardAdsSeen
            }

            "unity" -> {
                ++unityRewardAdsSeen
            }

            else -> {
                ++otherRewardAdsSeen
            }
        }
        // Both callbacks persist the whole row after each count, so the counters survive a
        // restart.
        updateData()
    }

    /**
     * Same name mapping as countUpRewardSeenCount, but this callback raises the interstitial counters.
     */
    @Synchronized
    override fun countUpInterstitialSeenCount(adn: String) {
        when (adn) {
            "unityads" -> {
                ++unityAdsShown
            }

            "maio" -> {
                ++maioShown
            }

            "admob" -> {
                ++admobShown
            }

            "unity" -> {
                ++unityAdsShown
            }

            else -> {
                ++otherAdsShown
            }
        }
        updateData()
    }

    /**
     * e.g. grantBundle(3, 50) adds 50 jewels and 3 to each of the four item stocks in a single
     * write.
     */
    @Synchronized
    fun grantBundle(quantityEach: Int, jewels: Int) {
        this.jewels += jewels
        autoPencilmarks += quantityEach
        checkMistakes += quantityEach
        markers += quantityEach
        techniqueHints += quantityEach
        updateData()
    }

    companion object {
        /**
         * Read while the companion is first initialised, so App.getInstance() and its container
         * must exist before PropertyData is first touched.
         */
        private val isRelease: Boolean
            get() = App.getInstance().diContainer.isAdsEnabled
        /**
         * The same column name holds different data in the two builds: the flag is PrD_0 in
         * release and PrDA otherwise, and the level is PrDA in release and PrDB otherwise.
         * loadRow, updateData and both create statements use these fields.
         */
        val flagColumn: String
        val levelColumn: String
        private val dbVersion: Int

        init {
            flagColumn = if (isRelease) "PrD_0" else "PrDA"
            levelColumn = if (isRelease) "PrDA" else "PrDB"
            // Version 4 matches the last release upgrade step, Migration3To4; the non-release
            // database stays at version 1.
            dbVersion = if (isRelease) 4 else 1
        }

        private const val PROPERTY_DATA_TABLE = "property_data_table"
        private const val PROPERTY_DATA_BACKUP_TABLE = "backup_property_data_table"
        /**
         * Every column listed must already exist in the version 3 table, because Migration3To4
         * selects them from it.
         */
        private const val PROPERTY_DATA_COLUMNS_2 =
            "_id , PrDC , PrDD , PrDE , PrDF , PrDG , PrDH , PrDI , PrDJ , PrDK , PrDL, PrDM, PrDN"
        private const val MAX_HEARTS = 5
        /**
         * 1,800,000 ms is 30 minutes for each regenerated heart.
         */
        private const val COOLDOWN_MILLIS = 1800000L

        /**
         * Sits in the companion so the nested migration classes, which are not inner classes, can
         * call it.
         */
        private fun logInfo(message: String) {
            Logging.logMessage(LogPriority.INFO, "PropertyData", message)
        }

        /**
         * One instance shared by all PropertyData objects, which getLifeState fills and returns.
         */
        private val lifeState = SessionTally()
    }
}
