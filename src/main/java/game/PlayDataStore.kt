/*
 * Keeps each puzzle slot's play record and the list of cleared puzzles in a local SQLite database,
 * and moves those records between the database, the in-memory GameLevel objects and the board and
 * engine. Reads go through onDb, which blocks the caller until the work has run on the one
 * database thread. Saves build their ContentValues on the caller's thread and then launch on that
 * same thread without waiting. attachPlayData must run before getTryingOrdinalId and
 * setTryingOrdinalId, which act on the level it recorded. readRecord, toPlayData and toValues all
 * depend on the column order in COLUMNS.
 */
package game

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.analytics.Logging
import app.config2.PropertySettings
import app.core.DatabaseSizeReporter
import app.core.SettingsStore
import app.gamelevel.GameLevel
import app.level.LevelKind
import app.level.LevelMeter
import app.log.LogPriority
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import sudoku.MarkerMode
import sudoku.StarRating
import java.util.concurrent.Executors

/**
 * The play record of every puzzle slot the player has touched, kept in playData.db: one row per
 * slot (level number and ordinal) with its puzzle number, tries, ratings, times, items used and,
 * while a game is in progress, the game itself (entries, pencil marks, undo history, hint cells
 * and the running marker), saved at every move. A second table lists the puzzle numbers already
 * cleared. The row columns use the same keys (PlDA..PlDY) as the cloud save's play entries.
 *
 * Every database access runs on one thread, so a save queued by a move is always written before
 * a later read.
 */
class PlayDataStore(context: Context) {

    /**
     * Both the blocking reads in onDb and the saves launched by write and updateLevel run on this
     * executor's single thread, in the order they were submitted.
     */
    private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * Assigned only in init, through onDb, so the database is opened on the database thread.
     */
    private val database: SQLiteDatabase

    /** The slots of the level last attached, in list order. */
    private var attachedLevels: List<GameLevel> = emptyList()
    /**
     * Stays the tutorial's number until attachPlayData runs for another level, and read by
     * getTryingOrdinalId and setTryingOrdinalId.
     */
    private var attachedLevelNo: Int = LevelKind.TUTORIAL.levelNo

    init {
        // Nanoseconds are divided by 1,000,000 to log milliseconds, for example 25,300,000 ns logs
        // "25ms".
        val startNanos = System.nanoTime()
        // The first open of a new file runs Helper.onCreate before returning.
        database = onDb { Helper(context).writableDatabase }
        DatabaseSizeReporter.reportSize(context, DB_NAME)
        logInfo("constructor END:" + (System.nanoTime() - startNanos) / 1000000L + "ms")
    }

    private class Helper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            // unique (PlDA, PlDB) gives one row per slot, which ensureRow's insert-or-ignore
            // depends on. A new row's best time PlDG starts at Long.MAX_VALUE. PlDU starts at -1,
            // which readRecord turns into Long.MAX_VALUE.
            db.execSQL(
                "create table " + PLAY_DATA_TABLE + " (_id integer primary key autoincrement not null, "
                        + "PlDA integer, PlDB integer, PlDC integer default 0, PlDD integer default 0, "
                        + "PlDE integer default 0, PlDF integer default 0, PlDG integer default " + Long.MAX_VALUE + ", "
                        + "PlDH integer default 0, PlDI integer default 0, PlDJ integer default 0, PlDK integer default 0, "
                        + "PlDL blob, PlDM blob, PlDN blob, PlDO integer default 0, PlDP integer default 0, "
                        + "PlDQ integer default 0, PlDR blob, PlDS integer default 0, PlDT integer default 0, "
                        + "PlDU integer default -1, PlDV blob, PlDW blob, PlDX blob, PlDY integer default 0, "
                        + "unique (PlDA, PlDB))"
            )
            // The unique pair makes updateLevel's conflict-ignoring insert a no-op when the same
            // puzzle of a level is cleared again.
            db.execSQL(
                "create table " + CLEARED_TABLE + " (PlDA integer, PlDC integer, unique (PlDA, PlDC))"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // version 1 is the only schema
        }
    }

    /**
     * The caller's thread waits until the block has run after every save already queued. It must
     * not be called from code already running on dispatcher, because the one thread would then
     * wait on itself.
     */
    private fun <T> onDb(block: () -> T): T = runBlocking(dispatcher) { block() }

    // region counts

    /** Cleared slots of every level, the tutorial included. */
    fun countClearedGamesWithTutorial(): Int =
        onDb { count("SELECT COUNT(*) FROM $PLAY_DATA_TABLE WHERE PlDE > 0", null) }

    /** Cleared slots of the numbered levels only. */
    fun countClearedGamesWithoutTutorial(): Int =
        onDb {
            // A row counts when its best-rating code PlDE is above 0. The tutorial's level number
            // is passed as a bound argument, not spliced into the SQL.
            count("SELECT COUNT(*) FROM $PLAY_DATA_TABLE WHERE PlDE > 0 AND PlDA != ?",
                arrayOf(LevelKind.TUTORIAL.levelNo.toString()))
        }

    /** As countClearedGamesWithTutorial, or null when the database cannot be read. */
    fun countClearedGamesOrNull(): Int? =
        try {
            // Any failure, such as an SQLiteException from a read, is logged and turned into null
            // instead of reaching the caller.
            countClearedGamesWithTutorial()
        } catch (e: Exception) {
            Logging.logThrowable(e)
            null
        }

    /** Cleared slots of one level. */
    fun clearedCount(levelNo: Int): Int =
        onDb {
            count("SELECT COUNT(*) FROM $PLAY_DATA_TABLE WHERE PlDE > 0 AND PlDA = ?", arrayOf(levelNo.toString()))
        }

    /** The progress figure shown with a cloud save: the number of cleared slots. */
    val mode: Int
        get() = countClearedGamesWithTutorial()

    /**
     * COUNT(*) always yields one row. The 0 fallback covers only an empty cursor, and use closes
     * the cursor either way.
     */
    private fun count(sql: String, args: Array<String>?): Int =
        database.rawQuery(sql, args).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 }

    /** Puzzle numbers cleared so far, or null when none. */
    fun clearedPuzzleNumbers(): List<Int>? =
        onDb {
            // Reads every cleared row, whatever its level number.
            val numbers = ArrayList<Int>()
            database.rawQuery("SELECT PlDC FROM $CLEARED_TABLE", null).use { cursor ->
                while (cursor.moveToNext()) numbers.add(cursor.getInt(0))
            }
            // Callers get null, never an empty list, when no puzzle is cleared.
            if (numbers.isEmpty()) null else numbers
        }

    // endregion

    // region level list

    /**
     * Fills each meter with the share of its level's slots cleared, and returns the meter of the
     * level last chosen (prefs "PrKG", the tutorial by default), or the first meter.
     */
    fun observe(context: Context, meters: List<LevelMeter>): Deferred<LevelMeter> =
        CoroutineScope(Dispatchers.IO).async {
            // Runs on an IO thread, and each clearedCount call below blocks that thread until the
            // database thread answers.
            val activeLevelNo = SettingsStore.obtain(context).getInt("PrKG", LevelKind.TUTORIAL.levelNo)
            // An empty meters list makes first() throw, which fails the returned Deferred.
            var selected: LevelMeter = meters.first()
            for (meter in meters) {
                // House-ad meters keep their progress and can never be the selected meter.
                if (meter.level == LevelKind.HOUSE_AD) continue
                val cleared = clearedCount(meter.level.levelNo)
                // Level.starPercent turns the count of cleared slots into the meter's progress
                // value.
                meter.progress = meter.level.starPercent(cleared)
                // If several meters share the active level number, the last one in the list wins.
                if (meter.level.levelNo == activeLevelNo) selected = meter
            }
            selected
        }

    /**
     * Gives every slot of one level its saved record and returns the slot being tried: the one
     * marked as trying, or else the first slot not cleared yet, or else the last slot.
     */
    fun attachPlayData(context: Context, levels: List<GameLevel>): GameLevel? {
        // Returns before touching attachedLevels, so an empty list keeps the previously attached
        // level.
        if (levels.isEmpty()) return null
        // All slots are taken to belong to the first slot's level, and only that level's rows are
        // queried.
        val levelNo = levels[0].levelKind.levelNo
        val byOrdinal = HashMap<Int, GameLevel>(levels.size * 2)
        for (level in levels) byOrdinal[level.ordinalId] = level
        var tryingOrdinal: Int? = null
        onDb {
            database.rawQuery("SELECT $COLUMNS FROM $PLAY_DATA_TABLE WHERE PlDA = ?", arrayOf(levelNo.toString())).use { cursor ->
                while (cursor.moveToNext()) {
                    // Column 1 is the ordinal. Rows whose ordinal has no slot in the list are
                    // skipped, and slots with no row keep their current fields.
                    val level = byOrdinal[cursor.getInt(1)] ?: continue
                    readRecord(cursor, level)
                    // Column 24 is the trying flag PlDY. If several rows carry it, the last one
                    // read wins.
                    if (cursor.getInt(24) == 1) tryingOrdinal = level.ordinalId
                }
            }
        }
        // Locks the same monitor as the @Synchronized methods below, so they never see a new level
        // list paired with an old level number.
        synchronized(this) {
            attachedLevels = levels
            attachedLevelNo = levelNo
        }
        // Example: slots 1, 2, 3 with none flagged, slot 1 rated and slot 2 NOT_YET gives slot 2.
        // If all three are rated, slot 3 is returned.
        val trying = tryingOrdinal?.let { byOrdinal[it] }
            ?: levels.firstOrNull { it.starRating === StarRating.NOT_YET }
            ?: levels.last()
        logInfo("attachPlayData level:$levelNo slots:${levels.size} trying:${trying.ordinalId}")
        return trying
    }

    /** The ordinal of the slot being tried in the level last attached. */
    @Synchronized
    fun getTryingOrdinalId(): Int {
        val levelNo = attachedLevelNo
        val stored = onDb {
            database.rawQuery("SELECT PlDB FROM $PLAY_DATA_TABLE WHERE PlDA = ? AND PlDY = 1", arrayOf(levelNo.toString())).use { cursor ->
                if (cursor.moveToFirst()) cursor.getInt(0) else null
            }
        }
        // Without a flagged row, applies attachPlayData's fallback to the in-memory ratings. It
        // returns 0 when no level has been attached.
        return stored ?: (attachedLevels.firstOrNull { it.starRating === StarRating.NOT_YET } ?: attachedLevels.lastOrNull())?.ordinalId ?: 0
    }

    /** Marks the slot with this ordinal as the one being tried in the level last attached. */
    @Synchronized
    fun setTryingOrdinalId(ordinalId: Int) {
        val levelNo = attachedLevelNo
        onDb {
            // If a step throws, endTransaction runs without setTransactionSuccessful, so the
            // earlier flag stays in place.
            database.beginTransaction()
            try {
                val clear = ContentValues()
                clear.put("PlDY", 0)
                // Clears every flag of the level first, so at most this one slot ends up flagged.
                database.update(PLAY_DATA_TABLE, clear, "PlDA = ?", arrayOf(levelNo.toString()))
                // Creates the row for a slot never played, so the update below has a row to mark.
                ensureRow(levelNo, ordinalId)
                val mark = ContentValues()
                mark.put("PlDY", 1)
                database.update(PLAY_DATA_TABLE, mark, "PlDA = ? AND PlDB = ?", arrayOf(levelNo.toString(), ordinalId.toString()))
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }
    }

    // endregion

    // region one game

    /**
     * Puts the saved game of the slot on the board: entries, pencil marks, undo history, hint
     * cells and the marker. The givens, groups and answer must already be set.
     */
    suspend fun loadPlayData(gameLevel: GameLevel, gameEngine: GameEngine, gameBoard: GameBoard) {
        val levelNo = gameLevel.levelKind.levelNo
        val saved = onDb {
            // Waits behind any save still queued, so it reads the slot's latest state.
            database.rawQuery("SELECT $COLUMNS FROM $PLAY_DATA_TABLE WHERE PlDA = ? AND PlDB = ?",
                arrayOf(levelNo.toString(), gameLevel.ordinalId.toString())).use { cursor ->
                if (cursor.moveToFirst()) toPlayData(cursor) else null
            }
        }
        // A slot with no row starts from an empty board.
        if (saved == null) {
            logInfo("loadPlayData no saved game:$gameLevel")
            clearGameState(gameEngine, gameBoard)
            return
        }
        // By the row layout, keyData is column 12 (pencil marks) and keyDataBytes is column 11
        // (entries).
        gameBoard.setPendingModes(saved.keyData)
        gameBoard.setHighlightMarks(saved.keyDataBytes)
        gameEngine.setUndoBytes(saved.noteData)
        gameEngine.setUndoneCount(saved.gain)
        gameEngine.restoreAllCandidates(saved.extraA, saved.extraB, saved.extraC)
        // An unknown marker code falls back to NO_MARKER.
        val markerMode = MarkerMode.values().firstOrNull { it.code == saved.modeData } ?: MarkerMode.NO_MARKER
        // rate is PlDU. -1 means no stored marker time, so the marker restarts only when both a
        // mode and a time were saved.
        if (markerMode != MarkerMode.NO_MARKER && saved.rate >= 0) {
            gameBoard.startMarker(markerMode, saved.rate.toLong())
        } else {
            gameBoard.clearMarker()
        }
        // sampleTime is PlDT, the elapsed time that saveLevel stored.
        gameLevel.elapsedTime = saved.sampleTime
    }

    /** Empties the board's player state for a new game. */
    fun clearGameState(gameEngine: GameEngine, gameBoard: GameBoard) {
        // Nulls and 0 match what saveGameLevelDataAtGameStart writes, so a fresh start and a
        // missing row look the same.
        gameBoard.setPendingModes(null)
        gameBoard.setHighlightMarks(null)
        gameEngine.setUndoBytes(null)
        gameEngine.setUndoneCount(0)
        gameEngine.restoreAllCandidates(null, null, null)
        gameBoard.clearMarker()
    }

    /** Records a new game on the slot: its puzzle, the try count and an empty board. */
    fun saveGameLevelDataAtGameStart(gameLevel: GameLevel) {
        // Set before recordValues, so the row's PlDD gets this time.
        gameLevel.lastPlayTime = System.currentTimeMillis()
        val values = recordValues(gameLevel)
        // Flags a game in progress and nulls every game-state column, so a previous game on this
        // slot is never loaded into the new one.
        values.put("PlDS", 1)
        values.put("PlDT", 0L)
        values.putNull("PlDL")
        values.putNull("PlDM")
        values.putNull("PlDN")
        values.put("PlDO", 0)
        values.put("PlDQ", MarkerMode.NO_MARKER.code)
        values.put("PlDU", -1)
        values.putNull("PlDV")
        values.putNull("PlDW")
        values.putNull("PlDX")
        // Returns once the save is queued, before the row is written.
        write(gameLevel, values)
    }

    /**
     * Saves the slot and its game in progress. The bytes are read here, on the calling thread,
     * and written on the database thread.
     */
    fun saveLevel(gameLevel: GameLevel, gameEngine: GameEngine, gameBoard: GameBoard) {
        val values = recordValues(gameLevel)
        // The in-progress flag follows the puzzle number: 0 means no game.
        values.put("PlDS", if (gameLevel.puzzleNo != 0) 1 else 0)
        values.put("PlDT", gameLevel.elapsedTime)
        values.put("PlDL", gameBoard.highlightMarkBytes())
        values.put("PlDM", gameBoard.pendingModeBytes())
        values.put("PlDN", gameEngine.undoBytes)
        values.put("PlDO", gameEngine.getUndoneCount())
        val markerMode = gameBoard.currentMarkerMode()
        values.put("PlDQ", markerMode.code)
        val markerElapsed = gameBoard.markerElapsedTime()
        // Example: a marker time of Long.MAX_VALUE, the value updateLevel sets, does not fit an
        // Int and is stored as -1. readRecord maps -1 back to Long.MAX_VALUE.
        values.put("PlDU", if (markerMode == MarkerMode.NO_MARKER || markerElapsed > Int.MAX_VALUE) -1 else markerElapsed.toInt())
        values.put("PlDV", gameEngine.selectedCellBytes)
        values.put("PlDW", gameEngine.conflictCellBytes)
        values.put("PlDX", gameEngine.markedCellBytes)
        // Keeps the in-memory level in step with the row just queued.
        gameLevel.markerMode = markerMode
        gameLevel.markerElapsedTime = markerElapsed
        write(gameLevel, values)
    }

    /**
     * Saves a cleared slot: its ratings, best time and items, adds its puzzle to the cleared
     * puzzles, and ends the game in progress (the slot's puzzle number goes back to 0).
     */
    fun updateLevel(gameLevel: GameLevel) {
        val levelNo = gameLevel.levelKind.levelNo
        // Captured before it is zeroed, because the cleared table needs the real number.
        val puzzleNo = gameLevel.puzzleNo
        gameLevel.puzzleNo = 0
        gameLevel.markerMode = MarkerMode.NO_MARKER
        gameLevel.markerElapsedTime = Long.MAX_VALUE
        // Built after the reset, so PlDC is written as 0 and the game in progress ends.
        val values = recordValues(gameLevel)
        values.put("PlDS", 0)
        values.put("PlDT", 0L)
        values.putNull("PlDL")
        values.putNull("PlDM")
        values.putNull("PlDN")
        values.put("PlDO", 0)
        values.put("PlDU", -1)
        values.putNull("PlDV")
        values.putNull("PlDW")
        values.putNull("PlDX")
        write(gameLevel, values)
        // Only a slot that had a puzzle and now has a rating adds a cleared entry.
        if (puzzleNo != 0 && gameLevel.starRating !== StarRating.NOT_YET) {
            // Launched after write's launch on the same single thread, so the slot row is updated
            // before this insert.
            CoroutineScope(dispatcher).launch {
                val cleared = ContentValues()
                cleared.put("PlDA", levelNo)
                cleared.put("PlDC", puzzleNo)
                database.insertWithOnConflict(CLEARED_TABLE, null, cleared, SQLiteDatabase.CONFLICT_IGNORE)
            }
        }
    }

    /**
     * Holds the slot fields shared by every save. Each caller adds or nulls the game-state columns
     * itself.
     */
    private fun recordValues(gameLevel: GameLevel): ContentValues {
        val values = ContentValues()
        values.put("PlDC", gameLevel.puzzleNo)
        values.put("PlDD", gameLevel.lastPlayTime)
        values.put("PlDE", gameLevel.starRating.code)
        values.put("PlDF", gameLevel.clearRating.code)
        values.put("PlDG", gameLevel.bestTime)
        values.put("PlDH", gameLevel.tryCount)
        values.put("PlDI", gameLevel.autoPencilmarks)
        values.put("PlDJ", gameLevel.checkMistakes)
        values.put("PlDK", gameLevel.markers)
        values.put("PlDP", gameLevel.techniqueHints)
        return values
    }

    /**
     * Level and ordinal are read now, on the caller's thread. The insert-then-update pair later
     * acts as an upsert that leaves columns absent from values unchanged.
     */
    private fun write(gameLevel: GameLevel, values: ContentValues) {
        val levelNo = gameLevel.levelKind.levelNo
        val ordinalId = gameLevel.ordinalId
        CoroutineScope(dispatcher).launch {
            ensureRow(levelNo, ordinalId)
            database.update(PLAY_DATA_TABLE, values, "PlDA = ? AND PlDB = ?", arrayOf(levelNo.toString(), ordinalId.toString()))
        }
    }

    /**
     * Must run on the database thread. The unique slot key makes a second call for the same slot
     * add nothing.
     */
    private fun ensureRow(levelNo: Int, ordinalId: Int) {
        val key = ContentValues()
        key.put("PlDA", levelNo)
        key.put("PlDB", ordinalId)
        database.insertWithOnConflict(PLAY_DATA_TABLE, null, key, SQLiteDatabase.CONFLICT_IGNORE)
    }

    /**
     * Indexes follow COLUMNS. Columns 11-14 and 17 hold game state or are unused and are not
     * copied to the level.
     */
    private fun readRecord(cursor: Cursor, level: GameLevel) {
        level.puzzleNo = cursor.getInt(2)
        level.lastPlayTime = cursor.getLong(3)
        // An unknown rating code reads as NOT_YET rather than failing.
        level.starRating = StarRating.fromCode(cursor.getInt(4)) ?: StarRating.NOT_YET
        level.clearRating = StarRating.fromCode(cursor.getInt(5)) ?: StarRating.NOT_YET
        level.bestTime = cursor.getLong(6)
        level.tryCount = cursor.getInt(7)
        level.autoPencilmarks = cursor.getInt(8)
        level.checkMistakes = cursor.getInt(9)
        level.markers = cursor.getInt(10)
        level.techniqueHints = cursor.getInt(15)
        level.markerMode = MarkerMode.values().firstOrNull { it.code == cursor.getInt(16) } ?: MarkerMode.NO_MARKER
        level.elapsedTime = cursor.getLong(19)
        val markerElapsed = cursor.getInt(20)
        // A negative stored value, such as the default -1, means no marker time and becomes
        // Long.MAX_VALUE.
        level.markerElapsedTime = if (markerElapsed < 0) Long.MAX_VALUE else markerElapsed.toLong()
    }

    // endregion

    // region cloud

    /** Every saved row, as the cloud save's play entries. */
    val playingList: List<PropertySettings.PlayData>
        get() = onDb {
            val list = ArrayList<PropertySettings.PlayData>()
            // Sorted by level, then ordinal, so the same rows always give the same list order.
            database.rawQuery("SELECT $COLUMNS FROM $PLAY_DATA_TABLE ORDER BY PlDA, PlDB", null).use { cursor ->
                while (cursor.moveToNext()) list.add(toPlayData(cursor))
            }
            list
        }

    /**
     * Replaces every saved row by the cloud save's entries, all or nothing. Returns false, keeping
     * the local rows, when the entries cannot be written.
     */
    fun restore(playDataList: List<PropertySettings.PlayData>): Boolean =
        onDb {
            try {
                database.beginTransaction()
                try {
                    // Clears only the slot rows. The cleared-puzzle table keeps its rows.
                    database.delete(PLAY_DATA_TABLE, null, null)
                    for (playData in playDataList) {
                        // insertOrThrow makes a bad entry, such as a duplicate slot key, throw.
                        // The transaction then rolls back and the local rows remain.
                        database.insertOrThrow(PLAY_DATA_TABLE, null, toValues(playData))
                    }
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                logInfo("restore rows:${playDataList.size}")
                true
            } catch (e: Exception) {
                Logging.logThrowable(e)
                false
            }
        }

    /**
     * Arguments are positional in COLUMNS order. Reordering COLUMNS without changing this call
     * would mix up the fields.
     */
    private fun toPlayData(cursor: Cursor): PropertySettings.PlayData =
        PropertySettings.PlayData(
            cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getLong(3),
            cursor.getInt(4), cursor.getInt(5), cursor.getLong(6), cursor.getInt(7),
            cursor.getInt(8), cursor.getInt(9), cursor.getInt(10),
            cursor.getBlob(11), cursor.getBlob(12), cursor.getBlob(13), cursor.getInt(14),
            cursor.getInt(15), cursor.getInt(16), cursor.getBlob(17), cursor.getInt(18),
            cursor.getLong(19), cursor.getInt(20), cursor.getBlob(21), cursor.getBlob(22), cursor.getBlob(23),
            cursor.getInt(24)
        )

    /**
     * The inverse of toPlayData. Each property goes back to the column whose position it had
     * there, whatever its name says.
     */
    private fun toValues(playData: PropertySettings.PlayData): ContentValues {
        val values = ContentValues()
        values.put("PlDA", playData.trackId)
        values.put("PlDB", playData.channel)
        values.put("PlDC", playData.slot)
        values.put("PlDD", playData.timestamp)
        values.put("PlDE", playData.velocity)
        values.put("PlDF", playData.pan)
        values.put("PlDG", playData.duration)
        values.put("PlDH", playData.offset)
        values.put("PlDI", playData.stride)
        values.put("PlDJ", playData.repeatCount)
        values.put("PlDK", playData.volumeLevel)
        values.put("PlDL", playData.keyDataBytes)
        values.put("PlDM", playData.keyData)
        values.put("PlDN", playData.noteData)
        values.put("PlDO", playData.gain)
        values.put("PlDP", playData.frames)
        values.put("PlDQ", playData.modeData)
        // PlDR is written only from cloud entries and read back only by toPlayData.
        values.put("PlDR", playData.payload)
        values.put("PlDS", playData.sampleCount)
        values.put("PlDT", playData.sampleTime)
        values.put("PlDU", playData.rate)
        values.put("PlDV", playData.extraA)
        values.put("PlDW", playData.extraB)
        values.put("PlDX", playData.extraC)
        values.put("PlDY", playData.flags)
        return values
    }

    // endregion

    companion object {
        private const val DB_NAME = "playData.db"
        /**
         * onUpgrade does nothing, so raising this number alone changes no existing schema.
         */
        private const val DB_VERSION = 1
        private const val PLAY_DATA_TABLE = "play_data_table"
        private const val CLEARED_TABLE = "cleared_puzzle_table"

        /**
         * Row layout, by index: 0 level number, 1 ordinal, 2 puzzle number (0: no game in
         * progress), 3 last played, 4 best rating, 5 latest rating, 6 best time, 7 tries, 8 auto
         * pencil marks, 9 mistake checks, 10 markers, 11 entries, 12 pencil marks, 13 undo bytes,
         * 14 undone count, 15 technique hints, 16 marker mode, 17 (unused), 18 game in progress,
         * 19 elapsed time, 20 marker elapsed ms (-1: none), 21-23 selected, conflict and marked
         * hint cells, 24 trying flag.
         */
        private const val COLUMNS =
            "PlDA, PlDB, PlDC, PlDD, PlDE, PlDF, PlDG, PlDH, PlDI, PlDJ, PlDK, PlDL, PlDM, PlDN, PlDO, " +
                    "PlDP, PlDQ, PlDR, PlDS, PlDT, PlDU, PlDV, PlDW, PlDX, PlDY"

        /**
         * Tags every message of this class with "PlayDataStore" at INFO priority.
         */
        private fun logInfo(message: String) {
            Logging.logMessage(LogPriority.INFO, "PlayDataStore", message)
        }
    }
}
