/*
 * Picks, loads and records puzzles stored in a bundled SQLite database. The constructor opens the
 * database once. Each public search call first chooses the table from the game kind, then queues
 * work on one background thread, so database reads and updates run one at a time in submission
 * order. A search filters rows by pattern type, star range and the PzDH count, drops cleared
 * puzzles and picks one at random. Loading fills the board and engine from the row's blobs and
 * restores or clears play state. updateAtStartOfGame relies on the puzzle number and PzDH value
 * kept from that last load, and raises the stored count for that row.
 */
package game

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import app.analytics.Logging
import app.core.App
import app.core.ThemeColors
import app.core.ToastHelper
import app.database.AssetDatabaseHelper
import app.deviceinfo.AppUtils
import app.deviceinfo.DeviceUtils
import app.gamelevel.GameLevel
import app.log.LogPriority
import com.talderix.MyFatalException
import com.talderix.easysudokuclassic.R.string as Strings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import sudoku.GameKind
import sudoku.LogicStep
import sudoku.PatternType
import sudoku.TutorialKind
import java.io.File
import java.util.concurrent.Executors

/**
 * This class is an accessor for puzzle data.
 */
class PuzzleData(context: Context) {

    private val database: SQLiteDatabase
    /**
     * Set by selectTable before any query; because it is lateinit, reading it earlier throws.
     */
    private lateinit var table: String

    /**
     * Holds the PzDA puzzle number of the puzzle loaded last, not a count; updateAtStartOfGame
     * uses it as the row key and as the new game's puzzle number.
     */
    private var tryCount: Int
    /**
     * PzDH value read from the puzzle loaded last; it is incremented and written back when a new
     * game starts.
     */
    private var startCount: Int

    /**
     * One worker thread, so queued loads and updates run in order and never at the same time
     * against the database.
     */
    private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * Reused buffer for row updates; updateAtStartOfGame copies it before handing it to the
     * worker, because the next call clears it.
     */
    private val values = ContentValues()

    init {
        val startTime = System.nanoTime()

        var helper: AssetDatabaseHelper

        tryCount = 0
        startCount = 0

        val databaseName = "puzzleData" + ".db"
        val compressedDatabaseName = "sqlite" + File.separator + "puzzleData.zip"

        var db: SQLiteDatabase
        // The helper builds the database from the zipped asset. Any failure shows an error toast,
        // is logged and rethrown, so the object is never built without a database.
        try {
            helper = AssetDatabaseHelper(
                context = context,
                databaseName = databaseName,
                newVersion = 1,
                compressedFilePath = compressedDatabaseName
            )
            db = helper.writableDatabase
        } catch (e: Exception) {
            ToastHelper.showResource(context, Strings.databaseError)
            Logging.logThrowable(e)

            // Fatal.
            throw e
        }
        this.database = db
        val elapsedMs = (System.nanoTime() - startTime) / 1_000_000
        log("constructor END:${elapsedMs}ms ${DeviceUtils.debugInfo()}")
    }

    /**
     * Get puzzle numbers in specified level testing with the star condition.
     */
    private fun queryPuzzleNumbers(imageNumber: Int, patternType: PatternType, maxStarLevel: LogicStep, minStarLevel: LogicStep): MutableList<Int> {
        // Bounds are sorted so callers may pass the two star levels in either order; for example,
        // levels 5 and 3 give the inclusive range 3 to 5.
        val start = maxStarLevel.number.coerceAtMost(minStarLevel.number)
        val end = maxStarLevel.number.coerceAtLeast(minStarLevel.number)
        val puzzleNumbers = mutableListOf<Int>()
        // Returns every PzDA whose PzDH equals imageNumber, whose pattern code matches and whose
        // star level lies in the range; the list is empty when nothing matches.
        database.rawQuery(String.format("SELECT %s FROM %s WHERE %s = %s AND %s = %s AND %s >= %s AND %s <= %s",
            "PzDA", table,
            "PzDH", imageNumber, "PzDB", patternType.code,
            "PzDC", start, "PzDC", end),
            null).use { cursor -> while (cursor.moveToNext()) { puzzleNumbers.add(cursor.getInt(0)) } }
        return puzzleNumbers
    }

    private fun queryMaxStartCount(patternType: PatternType, maxStarLevel: LogicStep, minStarLevel: LogicStep): Int {
        val start = maxStarLevel.number.coerceAtMost(minStarLevel.number)
        val end = maxStarLevel.number.coerceAtLeast(minStarLevel.number)
        // MAX over no rows gives SQL NULL, which becomes -1 so the caller's fallback loop runs
        // zero times.
        database.rawQuery("SELECT MAX(PzDH) FROM $table WHERE PzDB = ? AND PzDC >= ? AND PzDC <= ?",
            arrayOf(patternType.code.toString(), start.toString(), end.toString()))
            .use { cursor -> return if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getInt(0) else -1 }
    }

    private suspend fun loadPuzzle(gameLevel: GameLevel, gameEngine: GameEngine, gameBoard: GameBoard, puzzleNo: Int, isWip: Boolean) {
        // Zigzag style takes its group layout from the row itself; other styles use a constant
        // shape.
        if (ThemeColors.style == PatternType.ZIGZAG) loadPuzzleZigzag(gameLevel, gameEngine, gameBoard, puzzleNo, isWip)
        else loadPuzzleBasic(gameLevel, gameEngine, gameBoard, puzzleNo, isWip)
    }

    private suspend fun loadPuzzleBasic(gameLevel: GameLevel, gameEngine: GameEngine, gameBoard: GameBoard, puzzleNo: Int, isWip: Boolean) {
        database.rawQuery(String.format(
            "SELECT %s FROM %s WHERE %s = %s",
            "PzDD , PzDG , PzDH", table, "PzDA", puzzleNo),
            null).use { cursor -> cursor.moveToFirst()
            // tryCount and startCount are remembered here for updateAtStartOfGame, which writes
            // back to this same row.
            tryCount = puzzleNo
            val pzDD = cursor.getBlob(0)
            gameBoard.setValues(pzDD)
            gameBoard.setGroups(App.getInstance().diContainer.puzzleDataConstArrayShape)
            gameBoard.setNotes(App.getInstance().diContainer.puzzleDataConstArrayColor)
            val pzDG = cursor.getBlob(1)
            gameEngine.setAnswer(pzDG)
            startCount = cursor.getInt(2)
            // A continued game restores saved progress on top of the puzzle, while a new one
            // clears it; number buttons are refreshed only after either state is in place.
            if (isWip) App.getInstance().awaitPlayData().loadPlayData(gameLevel, gameEngine, gameBoard)        // already suspend
            else App.getInstance().awaitPlayData().clearGameState(gameEngine, gameBoard)
            gameEngine.updateNumberButtons()
        }
    }

    private suspend fun loadPuzzleZigzag(gameLevel: GameLevel, gameEngine: GameEngine, gameBoard: GameBoard, puzzleNo: Int, isWip: Boolean) {
        // Same columns as the basic load plus PzDE at index 1, so the answer and PzDH move to
        // indexes 2 and 3.
        database.rawQuery(String.format(
            "SELECT %s FROM %s WHERE %s = %s",
            "PzDD , PzDE , PzDG , PzDH", table, "PzDA", puzzleNo),
            null).use { cursor -> cursor.moveToFirst()
            tryCount = puzzleNo
            val pzDD = cursor.getBlob(0)
            gameBoard.setValues(pzDD)
            val pzDE = cursor.getBlob(1)
            gameBoard.setGroups(pzDE)
            gameBoard.setNotes(App.getInstance().diContainer.puzzleDataConstArrayColor)
            val pzDG = cursor.getBlob(2)
            gameEngine.setAnswer(pzDG)
            startCount = cursor.getInt(3)
            if (isWip) App.getInstance().awaitPlayData().loadPlayData(gameLevel, gameEngine, gameBoard)        // already suspend
            else App.getInstance().awaitPlayData().clearGameState(gameEngine, gameBoard)
            gameEngine.updateNumberButtons()
        }
    }

    private fun log(message: String) {
        Logging.logMessage(LogPriority.INFO, "PuzzleData", message)
    }

    private suspend fun searchAndLoadPuzzleData(gameLevel: GameLevel, gameEngine: GameEngine, gameBoard: GameBoard, preferableUnclearedPuzzleNo: Int) {
        var maxStarLevel = gameLevel.starRange.max
        var minStarLevel = gameLevel.starRange.min
        // A tutorial narrows the star range to the single technique it teaches; a level with no
        // tutorial kind aborts.
        if (gameLevel.gameKind == GameKind.TUTORIAL) {
            val tutorialKindNullable = TutorialKind.fromGameLevel(gameLevel)
            val tutorialKind = tutorialKindNullable ?: throw MyFatalException("searchAndLoadPuzzleData tutorial null. GameLevel:${gameLevel}")
            maxStarLevel = tutorialKind.technique
            minStarLevel = maxStarLevel
        }

        // 0 means nothing was found, which relies on no puzzle having number 0.
        var imageNumber = 0 // fail safe

        val playData = App.getInstance().awaitPlayData()
        val clearedNumberArray = playData.clearedPuzzleNumbers()

        val rand = AppUtils.random
        // The first pass looks only at puzzles whose PzDH is 0, 1 or 2, lowest first, skipping
        // cleared ones and the preferred number. Example: PzDH 0 gives 12, 15 and 20, 15 is
        // cleared and 20 is preferred, so 12 is chosen; had nothing remained, PzDH 1 would be
        // tried next.
        for (i in 0..<3) {
            val numbers = queryPuzzleNumbers(i, gameLevel.patternType, minStarLevel, maxStarLevel)

            // Remove cleared numbers
            clearedNumberArray?.let { numbers.removeAll(it) }

            numbers.remove(preferableUnclearedPuzzleNo)
            if (numbers.isNotEmpty()) {
                imageNumber = numbers[rand.nextInt(numbers.size)]
                break
            }
        }
        if (imageNumber == 0) {
            // Fall back to cleared puzzles too, up to the highest value of the first condition.
            var imageNumberPreferableCleared = -1
            var i = 0
            // -1 when no row matches the range; the loop is then skipped and the search fails.
            val maxStartCount = queryMaxStartCount(gameLevel.patternType, minStarLevel, maxStarLevel)
            // Cleared puzzles are allowed here, and i increases up to the highest stored value.
            while (i <= maxStartCount) {
                val numbers = queryPuzzleNumbers(i, gameLevel.patternType, minStarLevel, maxStarLevel)
                // The given puzzle number is used only when no other candidate exists.
                if (numbers.remove(preferableUnclearedPuzzleNo)) imageNumberPreferableCleared = preferableUnclearedPuzzleNo
                // A preferred number found at a lower PzDH is kept only until a later level yields
                // another candidate, so it wins only when every level up to the maximum has
                // nothing else.
                if (numbers.isNotEmpty()) {
                    imageNumberPreferableCleared = numbers[rand.nextInt(numbers.size)]
                    break
                }
                i++
            }
            if (imageNumberPreferableCleared == -1) throw MyFatalException("searchAndLoadPuzzleData no puzzle. GameLevel:${gameLevel}")
            imageNumber = imageNumberPreferableCleared
        }
        // Delegate to another method:
        loadPuzzle(gameLevel, gameEngine, gameBoard, imageNumber, false)
    }

    /**
     * select table by the game kind in game level.
     */
    private fun selectTable(gameLevel: GameLevel) {
        val kind = gameLevel.gameKind
        // Every query reads this field when it runs, so it has to be set before the work is
        // queued.
        table = when (kind) {
            GameKind.TUTORIAL -> "tu_table"
            GameKind.GAME -> "pz_table"
        }
    }

    /**
     * Update specified row
     */
    private fun updateRow(values: ContentValues, puzzleNo: Int, tableName: String) {
        val puzzleNoString = puzzleNo.toString()
        val whereArgs = arrayOf(puzzleNoString)
        // Matches on PzDA; a number with no row updates nothing.
        database.update(tableName, values, "PzDA = ?", whereArgs)
    }

    /**
     * Load puzzle data into [gameBoard] according to the specified [gameLevel].
     */
    @Synchronized
    fun searchGameAsync(gameLevel: GameLevel, gameEngine: GameEngine, gameBoard: GameBoard, preferableUnclearedPuzzleNo: Int): Deferred<Unit> {
        // The table is chosen on the caller's thread, then the search and load run on the worker.
        // The returned Deferred completes once the board is filled, or fails with the search's
        // exception.
        selectTable(gameLevel)
        val coroutineScope = CoroutineScope(dispatcher)
        return coroutineScope.async { searchAndLoadPuzzleData(gameLevel, gameEngine, gameBoard, preferableUnclearedPuzzleNo) }
    }

    /**
     * Retrieve [PlayData] then fill playing data and notes data into [gameBoard] based on the specified [gameLevel].
     */
    @Synchronized
    fun searchWipGameAsync(gameLevel: GameLevel, gameEngine: GameEngine, gameBoard: GameBoard): Deferred<Unit> {
        selectTable(gameLevel)
        val coroutineScope = CoroutineScope(dispatcher)
        // There is no search here: the puzzle number saved in gameLevel is loaded again with isWip
        // true, so saved progress is restored.
        return coroutineScope.async { loadPuzzle(gameLevel, gameEngine, gameBoard, gameLevel.puzzleNo, true) }
    }

    @Synchronized
    fun updateAtStartOfGame(gameLevel: GameLevel) {
        val tryNumber = gameLevel.tryCount
        val puzzleNo = gameLevel.puzzleNo

        log("updateAtStartOfGame (gameLevel=${gameLevel}|try=${tryNumber}|puzNo=${puzzleNo}) ${DeviceUtils.debugInfo()}")
        // puzzleNo 0 marks a new game; a nonzero number is a continued game and leaves the
        // database and gameLevel untouched.
        if (gameLevel.puzzleNo == 0) {
            values.clear()
            // Example: puzzle 42 was loaded with PzDH 1, so row 42 gets PzDH 2, which moves it to
            // the PzDH 2 group in later first-pass searches.
            startCount++
            values.put("PzDH", startCount)
            val copy = ContentValues(values) // copy the values on the calling thread.
            // Field values are captured now because a later load could change them before the
            // worker runs the update.
            val copyTryCount = tryCount
            val copyTable = table

            val coroutineScope = CoroutineScope(dispatcher)
            coroutineScope.launch { updateRow(copy, copyTryCount, copyTable) }

            // new game
            gameLevel.tryCount = gameLevel.tryCount + 1
            // tryCount holds the loaded puzzle number, so this ties the new game to the row just
            // updated.
            gameLevel.puzzleNo = tryCount
            gameLevel.elapsedTime = 0L
            App.getInstance().awaitPlayData().saveGameLevelDataAtGameStart(gameLevel)
            log("New game started.")
        } else {
            log ("WIP game continued. : PlayData#saveGameLevelDataAtGameStart is NOT called.")
        }
    }

    companion object {
    }
}
