/*
 * Runs one Sudoku-style game session: it turns cell taps and digit and erase buttons into board
 * entries and pencil marks, keeps a byte-pair undo history, and finishes the game with ratings,
 * saved progress and analytics. Each editing path changes gameBoard, records the change through
 * recordMove, then calls onFinish to save and updateNumberButtons to recolour the digit and
 * history buttons. undo and redo walk the same undoStack from its top, with undoneCount as the
 * number of pairs already taken back, so setUndoBytes and setUndoneCount must be restored
 * together. Mistake checks and bulk pencil filling build GridSolver inputs from the board and play
 * their results back cell by cell through two main-looper Handlers. setAnswer supplies the
 * solution that isBoardSolved and the conflict checks compare against, and setOnLoadAds must run
 * before any game is finished.
 */
package game

import android.os.Handler
import android.os.Looper
import android.os.Message
import app.analytics.Logging
import app.tracking.Tracker
import app.analytics3.Analytics
import app.animation.GlConstants
import app.core.App
import app.core.AnalyticsEvent
import app.core.SettingsStore
import app.core.ViewFactory
import app.deviceinfo.AppUtils
import app.gamelevel.GameLevel
import app.level.LevelKind
import app.log.LogPriority
import com.talderix.MyException
import com.talderix.MyFatalException
import com.talderix.easysudokuclassic.BuildConfig
import game.ColoredButton.ButtonColor
import game.GameEffect.EffectMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import puzzle.GridSolver
import puzzle.GridSolver.ConflictReport
import puzzle.HintFinder
import sudoku.GameKind
import sudoku.MarkerMode
import sudoku.NumLock
import sudoku.PendingMode
import sudoku.PlayState
import sudoku.StarRating
import sudoku.TutorialKind
import java.lang.ref.WeakReference
import kotlin.math.abs

class GameEngine(
    private val gameScreen: GameScreen,
    private val gameBoard: GameBoard,
    private val gameInformation: GameProgressView,
    private val gameEffect: GameEffect,
    private val gameTutorial: GamePlayScene,
    private val gameTechHint: GameBoardView,

    ) : Refreshable, TourListener, GameBoard.OnMarkerChangeListener {
    /**
     * Solution digit per cell, filled by setAnswer; isBoardSolved and buildMistakeIndexes compare
     * colorAt values against it.
     */
    private val answer = ByteArray(gameBoard.cellCount)

    // Moves are stored as byte pairs: a signed (cellIndex + 1) whose sign groups moves made together,
    // followed by value * 10 + pen code (negated when a pencil mark was removed).
    private val undoStack = mutableListOf<Byte>()

    /**
     * Number of move pairs at the top of undoStack that have been undone and can be redone;
     * replaceMove drops those pairs and resets this to 0 when a new move arrives.
     */
    private var undoneCount = 0

    /**
     * Scratch counts reused by countNumbers: index 0 counts empty cells and index d counts cells
     * showing digit d.
     */
    private val numberCounts = IntArray(gameBoard.size + 1)

    var numLock = NumLock.OFF
        private set
    private var eraseMode = false
    /**
     * Current pencil style for digit input; NONE means digits go in as values. Assigning through
     * the property also informs gameScreen, which a direct field write would skip.
     */
    var pendingMode = PendingMode.NONE

        set(mode) {
            field = mode
            gameScreen.setPendingMode(mode)
        }
    /**
     * Upper bound handed to PendingMode.getNext when togglePendingMode cycles styles.
     */
    private var limitPendingMode = PendingMode.PENDING1

    private var autoPencilmark = true
    private var checkMistake = false
    private var gameEnded = false
    private var hintApplied = false
    /**
     * Set when restoreCandidates loaded any non-empty cell set; onCountdownStart then reactivates
     * the technique-hint board.
     */
    private var loadedFromBytes = false

    /**
     * lateinit: onGameCompleted reads it, so setOnLoadAds must be called before any game ends, or
     * Kotlin throws UninitializedPropertyAccessException.
     */
    private lateinit var onLoadAds: ViewFactory

    private fun restoreSelectedCells(bytes: ByteArray?): Boolean = restoreCandidates(bytes, gameTechHint.selectedCells)

    /**
     * Returns at the first cell whose colorAt differs from answer, so the log line only appears
     * when the whole board matches.
     */
    private fun isBoardSolved(): Boolean {
        for (i in 0 until gameBoard.cellCount) if (gameBoard.colorAt(i) != answer[i].toInt()) return false
        logInfo("checkAnswerCorrects true")
        return true
    }

    /**
     * Builds a ConflictReport: filled cells that differ from answer are conflicts, empty cells
     * gather their pencil marks as candidates, and empty cells with no mark are noted. With
     * hintOnly false the screen may take over through onMistakeCheck and null is returned; with
     * hintOnly true the result is never null.
     */
    private fun buildMistakeIndexes(gameLevel: GameLevel, hintOnly: Boolean): ConflictReport? {
        val n = gameBoard.cellCount
        val conflicts = BooleanArray(n)
        val noCandidate = BooleanArray(n)
        val groupIds = IntArray(n)
        val noteIds = IntArray(n)
        val valueIds = IntArray(n)
        val candidate = Array(n) { BooleanArray(gameBoard.size + 1) }
        var hasCandidates = 0
        var hasNoCand = 0
        var hasConflict = false
        for (i in 0 until n) {
            groupIds[i] = gameBoard.groupAt(i)
            noteIds[i] = gameBoard.noteAt(i)
            valueIds[i] = gameBoard.colorAt(i)
            // Only empty cells carry candidates; a cell with no pencil mark of any style lands in
            // noCandidate.
            if (valueIds[i] == 0) {
                var empty = true
                for (d in 1..gameBoard.size) if (gameBoard.pendingModeAt(i, d) != PendingMode.NONE) {
                    candidate[i][d] = true
                    hasCandidates = 1
                    empty = false
                }
                if (empty) {
                    noCandidate[i] = true;hasNoCand = 1
                }
            } else if (valueIds[i] != answer[i].toInt()) {
                conflicts[i] = true;hasConflict = true
            }
        }
        // Tutorial levels use pencil analysis once their ordinal reaches the NAKED_SINGLE
        // tutorial; every other level follows its requirement's advanced flag.
        val pencilAllowed =
            if (gameLevel.levelKind == LevelKind.TUTORIAL) gameLevel.ordinalId >= TutorialKind.NAKED_SINGLE.index else gameLevel.levelKind.requirement.advanced
        var localConflictCnt = 0
        var localBlankCnt = 0
        // The solver runs only when at least one pencil mark exists and pencils are allowed;
        // otherwise the report holds just wrong entries and zero counts.
        if (hasCandidates != 0 && pencilAllowed) {
            val shape = GridSolver(groupIds, noteIds)
            val report = shape.analyze(valueIds, answer, candidate, false)
            localConflictCnt = report.conflictCount
            localBlankCnt = report.unfilledCount
            for (i in report.conflictCells.indices) if (report.conflictCells[i]) {
                conflicts[i] = true;hasConflict = true
            }
            // A true return from onMistakeCheck means the screen handles the mark-less cells
            // itself, so no report is produced.
            if (!hintOnly && hasNoCand != 0 && gameScreen.onMistakeCheck(
                    hasConflict, localConflictCnt, localBlankCnt, conflicts, noCandidate
                )
            ) return null
            // With mistake checking on, each mark-less empty cell also becomes a conflict and adds
            // one to the blank count; e.g. two such cells raise an unfilledCount of 3 to 5.
            if (checkMistake && !hintOnly) {
                for (i in 0 until n) if (noCandidate[i]) {
                    conflicts[i] = true;localBlankCnt++;hasConflict = true
                }
            }
        }
        return ConflictReport(hasConflict, localConflictCnt, localBlankCnt, conflicts)
    }

    /**
     * With no entry (highlightMarkAt 0) it clears every pencil mark, recording all removals as one
     * undo group; otherwise it clears the entry as a new group. A cell with neither records
     * nothing but is still saved.
     */
    private fun eraseCell(cellIndex: Int) {
        gameBoard.setHighlight(cellIndex, false)
        if (gameBoard.highlightMarkAt(cellIndex) == 0) {
            var changed = false
            for (digit in 1..gameBoard.size) {
                val mode = gameBoard.pendingModeAt(cellIndex, digit)
                if (mode != PendingMode.NONE) {
                    gameBoard.setPendingMode(cellIndex, digit, PendingMode.NONE)
                    // The first removal opens a group through replaceMove; later ones append
                    // because recordMove returned true.
                    changed = recordMove(changed, cellIndex, (digit * 10 + mode.code) * -1)
                }
            }
        } else {
            gameBoard.setEntry(cellIndex, 0);recordMove(false, cellIndex, 0)
        }
        onFinish();updateNumberButtons()
    }

    /**
     * Drops highlights that the current board no longer reports as conflicts; hintOnly true keeps
     * buildMistakeIndexes from returning null or calling the screen.
     */
    private fun markCheckedMistakes() {
        gameBoard.highlightedCells()?.let { highlights ->
            buildMistakeIndexes(gameInformation.gameLevel, true)?.let { report ->
                val conflicts = report.conflictCells
                // highlightedCells yields cell indexes as bytes, hence toInt() before indexing.
                for (byteValue in highlights) if (!conflicts[byteValue.toInt()]) gameBoard.setHighlight(byteValue.toInt(), false)
            }
        }
    }

    /**
     * The tutorial advances only when the entered value matches the answer; the cell also leaves
     * the technique-hint selection.
     */
    private fun notifyTutorialCell(cellIndex: Int) {
        if (gameTutorial.isTutorialActive && gameBoard.colorAt(cellIndex) == answer[cellIndex].toInt()) gameTutorial.nextStep()
        if (gameTechHint.selectedCells.isNotEmpty()) gameTechHint.removeSelection(cellIndex)
    }

    /**
     * autoClear is true when reached from completeGame and false when an entry solved the board.
     * It stops play, rates the clear, saves the level and trying-level state, plays the completion
     * effect and sends analytics.
     */
    private fun onGameCompleted(autoClear: Boolean) {
        val now = System.currentTimeMillis()
        gameInformation.setGameState(PlayState.END, now)
        gameBoard.clearMarker()
        val gameLevel = gameInformation.gameLevel

        val prevStarRating = gameLevel.starRating

        if (gameLevel.gameKind == GameKind.TUTORIAL) {
            // An automatic tutorial clear earns one star, a played-through one three.
            gameLevel.setClearRating(if (autoClear) StarRating.STAR_1 else StarRating.STAR_3)
        } else {
            gameLevel.setElapsedTime(gameInformation.elapsedTime)
            gameLevel.setClearRating(StarRating.fromGameLevel(gameLevel))
        }
        val starFx = onLoadAds.createView(gameLevel)
        // The stored rating only goes up: a two-star clear on a three-star level keeps three
        // stars, and setStarDiff below then records 0.
        if (gameLevel.clearRating.starCount > prevStarRating.starCount) gameLevel.setStarRating(
            gameLevel.clearRating
        )

        val thisTimeStar = gameLevel.clearRating
        val forAllStar = gameLevel.starRating

        logInfo("gameCompleted prev:$prevStarRating/thisTime:$thisTimeStar/forAll:$forAllStar")

        // The best time only ever goes down.
        if (gameLevel.elapsedTime < gameLevel.bestTime) gameLevel.setBestTime(gameLevel.elapsedTime)
        gameLevel.setStarDiff(gameLevel.starRating.starCount - prevStarRating.starCount)
        App.getInstance().awaitPropertyData().lastPlayTime = gameLevel.lastPlayTime
        App.getInstance().awaitPropertyData().completionTime = now
        // A clear on the last heart gives one back (the cleared dialog's next/retry need one), refilling from now.
        App.getInstance().awaitPropertyData().startRegen(now)
        val puzzleNo = gameLevel.puzzleNo
        App.getInstance().awaitPlayData().updateLevel(gameLevel)

        logInfo("gameCompleted pre tryingGameLevelOrdinalIdInTheLevel:${App.getInstance().awaitPlayData().getTryingOrdinalId()}/ordinalId:${gameLevel.ordinalId}")
        // When the level now has any rating and is the one marked as being tried, the trying
        // marker moves to the previous level's ordinal if one exists; the flag becomes true even
        // when there is no previous level.
        val updateTryingGameLevelOrdinalIdInTheLevel: Boolean = if (gameLevel.starRating != StarRating.NOT_YET) {
            val previousLevel = gameLevel.getPreviousLevel()
            if (App.getInstance().awaitPlayData().getTryingOrdinalId() == gameLevel.ordinalId) {
                if (previousLevel != null) App.getInstance().awaitPlayData().setTryingOrdinalId(previousLevel.ordinalId)
                true
            } else false
        } else false
        logInfo("gameCompleted post tryingGameLevelOrdinalIdInTheLevel:${App.getInstance().awaitPlayData().getTryingOrdinalId()}/ordinalId:${gameLevel.ordinalId}")

        updateNumberButtons()
        gameTechHint.deactivate()

        if (autoClear) gameScreen.playCompletion(EffectMode.COMPLETE_CLEARED)
        else gameEffect.start(starFx, gameLevel)

        val statsEnabled = App.getInstance().awaitPropertyData().tutorialDone
        var usePencilmark = statsEnabled

        // Odd indexes hold value bytes; entries are value*10 and erases 0, so a nonzero last digit
        // marks a pencil move. Kotlin % keeps the dividend's sign, so -31 % 10 = -1 and removals
        // count too.
        if (!usePencilmark) for (i in 1 until undoStack.size step 2) {
            if (undoStack[i].toInt() % 10 != 0) {
                usePencilmark = true;break
            }
        }

        if (gameLevel.gameKind == GameKind.GAME) {
            val paramGameSetting = mutableMapOf<String, String>()
            paramGameSetting["NumLock"] = numLock.name
            paramGameSetting["ZenMode"] = if (gameInformation.hintsEnabled) "ON" else "OFF"
            AnalyticsEvent.GAME_Setting.send(paramGameSetting)

            val paramGameResult = mutableMapOf<String, String>()
            paramGameResult["Level"] = gameLevel.levelKind.levelNo.toString()
            paramGameResult["GameLevel"] = gameLevel.levelName
            paramGameResult["PuzzleNo"] = puzzleNo.toString()
            paramGameResult["ClearLevel"] = gameLevel.clearRating.starCount.toString()
            paramGameResult["ClearTime"] = AppUtils.formatClockUtc(gameLevel.elapsedTime)
            // One is added when tutorialDone is true.
            paramGameResult["AutoPencilmark(wFree)"] = (gameLevel.autoPencilmarks + (if (statsEnabled) 1 else 0)).toString()
            paramGameResult["CheckMistake"] = gameLevel.checkMistakes.toString()
            paramGameResult["Marker"] = gameLevel.markerMode.toString()
            paramGameResult["TechniqueHint"] = gameLevel.techniqueHints.toString()
            paramGameResult["UsePencilmark"] = usePencilmark.toString()
            AnalyticsEvent.GAME_Result.send(paramGameResult)
        } else if (gameLevel.gameKind == GameKind.TUTORIAL) {
            val paramGameResult = mutableMapOf<String, String>()
            paramGameResult["Level"] = gameLevel.levelKind.levelNo.toString()
            paramGameResult["GameLevel"] = gameLevel.levelName
            // Three stars means the tutorial was played through; the one-star automatic clear is
            // sent as Skip.
            paramGameResult["ClearLevel"] = "TUTORIAL_${if (gameLevel.clearRating.starCount >= 3) "Complete" else "Skip"}"
            AnalyticsEvent.GAME_Result.send(paramGameResult)
        }

        logInfo("gameCompleted tryCount:${gameLevel.tryCount}/updateTryingGameLevelOrdinalIdInTheLevel:${updateTryingGameLevelOrdinalIdInTheLevel}")
        // A non-tutorial level finished on tryCount 1 whose trying marker did not move is reported
        // as a fatal exception, without throwing.
        if (gameLevel.levelKind != LevelKind.TUTORIAL) {
            if (gameLevel.tryCount == 1 && !updateTryingGameLevelOrdinalIdInTheLevel) {
                logInfo("GameCompleted OrdinalId:${gameLevel.ordinalId} -> tryingGameLevelOrdinalId:${App.getInstance().awaitPlayData().getTryingOrdinalId()}")
                Logging.reportException(MyFatalException("Can't happen. tryCount is 1, Not update trying level."))
            }
        }

    }

    companion object {
        /**
         * Shared by every empty result of toByteArray, so writing into one would change them all.
         */
        private val EMPTY_BYTES = ByteArray(0)
    }

    /**
     * The constant puzzle-data arrays GameConfig takes (shape, then color), which PuzzleData gives a
     * basic board: each cell's 3x3 box (1..9), and no colour code.
     */
    object keys {
        /**
         * Box = band*3 + stack + 1 with band = it / 27 and stack = (it % 9) / 3; e.g. cell 40 (row
         * 4, column 4) gives 1*3 + 1 + 1 = 5, and cell 80 gives 2*3 + 2 + 1 = 9.
         */
        fun primaryKey(): ByteArray = ByteArray(81) { ((it / 27) * 3 + (it % 9) / 3 + 1).toByte() }
        fun secondaryKey(): ByteArray = ByteArray(81)
    }

    /**
     * Packs cell indexes in the set's iteration order; each goes through toByte, so an index above
     * 127 would wrap.
     */
    private fun toByteArray(intSet: Set<Int>): ByteArray {
        val size = intSet.size
        if (size == 0) return EMPTY_BYTES
        val byteArray = ByteArray(size)
        var index = 0
        intSet.forEach { byteArray[index++] = it.toByte() }
        return byteArray
    }

    /**
     * Recounts into the shared numberCounts and returns that same array, so its contents change on
     * the next call.
     */
    private fun countNumbers(): IntArray {
        numberCounts.fill(0)
        // Every value 0..size is tested for every cell, and only the matching n increments, giving
        // exactly one count per cell.
        for (i in 0 until gameBoard.cellCount) for (n in 0 until gameBoard.size + 1) if (gameBoard.colorAt(i) == n) numberCounts[n]++
        return numberCounts
    }

    /**
     * Only moves the selection; in a tutorial an empty selected cell also goes to selectCell.
     * Nothing is erased here.
     */
    private fun clearCell(cellIndex: Int) {
        gameBoard.selectedIndex = cellIndex
        if (gameTutorial.isTutorialActive && gameBoard.colorAt(cellIndex) == 0) gameTutorial.selectCell(cellIndex)
    }

    /**
     * Handles one digit for a cell and records at most one undo group. In pencil mode it clears
     * any entry and toggles the mark for value; in value mode it enters the digit, or clears it
     * when that digit is already there.
     */
    private fun inputNumber(cellIndex: Int, value: Int) {
        gameBoard.setHighlight(cellIndex, false)
        var undoChanged = false
        if (pendingMode != PendingMode.NONE) {
            // A cell holding an entry has it cleared as a new group first; the mark change then
            // joins that group.
            if (gameBoard.highlightMarkAt(cellIndex) != 0) {
                gameBoard.setEntry(cellIndex, 0);undoChanged = recordMove(false, cellIndex, 0)
            }
            // Toggle: an existing mark of any style is removed, its negative record keeping the
            // style for undo; otherwise the current pendingMode style is added.
            val mode = gameBoard.pendingModeAt(cellIndex, value)
            if (mode != PendingMode.NONE) {
                gameBoard.setPendingMode(cellIndex, value, PendingMode.NONE);undoChanged = recordMove(undoChanged, cellIndex, (value * 10 + mode.code) * -1)
            } else {
                gameBoard.setPendingMode(cellIndex, value, pendingMode);undoChanged = recordMove(undoChanged, cellIndex, value * 10 + pendingMode.code)
            }
        } else if (gameBoard.highlightMarkAt(cellIndex) != value) {
            gameBoard.setEntry(cellIndex, value)
            // A solving entry is recorded alone and the game finishes; the method returns before
            // onFinish, and onGameCompleted refreshes the buttons itself.
            if (isBoardSolved()) {
                recordMove(false, cellIndex, value * 10)

                logInfo("inputNumber gameEnded (false expected) : $gameEnded -> false will call gameCompleted()")
                // gameEnded guards against finishing twice; a second solve is reported, not rerun.
                if (!gameEnded) {
                    onGameCompleted(false)
                    gameEnded = true
                } else {
                    Logging.reportException(MyFatalException("inputNumber CANNOT call gameCompleted."))
                }

                gameBoard.completeEffect(cellIndex);return
            }
            gameBoard.checkCompletion(cellIndex)
            // Records the entry, together with any peer pencil marks it clears.
            fillPencilCandidates(cellIndex, value)
        } else {
            // The same digit entered again clears the cell, recorded as value byte 0.
            gameBoard.setEntry(cellIndex, 0);recordMove(false, cellIndex, 0)
        }
        onFinish();updateNumberButtons();notifyTutorialCell(cellIndex)
    }

    private fun hasPending(cellIndex: Int, value: Int): Boolean = gameBoard.pendingModeAt(cellIndex, value) != PendingMode.NONE
    /**
     * True when at least one pair has been undone; redo() and setWhiteColor use it.
     */
    private fun canUndo(): Boolean = undoStack.size > 0 && undoneCount > 0
    /**
     * True while some pair is not yet undone, e.g. 6 bytes with undoneCount 2 gives 6 > 4; undo()
     * and setGrayColor use it.
     */
    private fun canRedo(): Boolean = undoStack.size > undoneCount * 2

    /**
     * Reports whether any peer already holds a pencil mark for value. Peers are the cell's row,
     * column and group, plus every cell whose noteAt code shares a nonzero ones or tens digit with
     * this cell's; the cell itself is included.
     */
    private fun isConflicting(cellIndex: Int, value: Int): Boolean {
        val row = gameBoard.rowOf(cellIndex)
        // Cells run row by row, size per row, so row r spans size*r until size*(r+1).
        val rowStart = gameBoard.size * row
        val rowEnd = (row + 1) * gameBoard.size
        for (i in rowStart until rowEnd) if (hasPending(i, value)) return true
        var index = gameBoard.columnOf(cellIndex)
        while (index < gameBoard.cellCount) {
            if (hasPending(index, value)) return true;index += gameBoard.size
        }
        val group = gameBoard.groupAt(cellIndex)
        for (i in 0 until gameBoard.cellCount) if (gameBoard.groupAt(i) == group && hasPending(i, value)) return true
        // Note 12 has ones 2 and tens 1; a cell with note 20 (ones 0, tens 2) matches through 2,
        // while note 0 matches nothing because zero digits are skipped.
        val note1 = gameBoard.noteAt(cellIndex);val n1a = note1 % 10;val n1b = note1 / 10 % 10
        for (i in 0 until gameBoard.cellCount) {
            val note2 = gameBoard.noteAt(i);val n2a = note2 % 10;val n2b = note2 / 10 % 10
            if ((n1a != 0 && (n1a == n2a || n1a == n2b) || n1b != 0 && (n1b == n2a || n1b == n2b)) && hasPending(
                    i, value
                )
            ) return true
        }
        return false
    }

    private fun logInfo(message: String) {
        Logging.logMessage(LogPriority.INFO, "GameEngine", message)
    }

    /**
     * Dumps the solver's values, shapes, colour codes and candidates with the level and its
     * requirement, and sends the dump as an error.
     */
    private fun reportHeuristicError(gameLevel: GameLevel, shape: GridSolver, message: String) {
        try {
            val sb = StringBuilder()
            val size = shape.cellCount
            sb.append("Heuristic Solver Error!!!! ").append(message).append("{")
                .append("gameLevel:").append(gameLevel).append("|")
                .append("puzzleNo:").append(gameLevel.puzzleNo).append("|")
                .append("difficulty:").append(gameLevel.levelKind.requirement).append("|")
                .append("expect:").append(gameLevel.levelKind.requirement.technique).append("}")
                .append("{ cellAll:")
            for (i in 0 until size) sb.append(shape.getValue(i)).append(",")
            sb.append(" cellShape:")
            for (i in 0 until size) sb.append(shape.getShapeIndex(i)).append(",")
            sb.append(" cellColor:")
            for (i in 0 until size) sb.append(shape.getColorCode(i)).append(",")
            sb.append(" pending:")
            for (i in 0 until size) sb.append(shape.candidatesOf(i)).append(",")
            sb.append("} EOF")
            // Thrown straight into the catch below, so the dump reaches the recorders as an
            // exception with this call's stack; a failure while building the string takes the same
            // path.
            throw MyException(sb.toString())
        } catch (t: Exception) {
            // Debug builds crash with it; release builds record it to Tracker and Analytics and
            // carry on.
            if (BuildConfig.DEBUG) throw MyFatalException("sendHeuristicSolverError $t", t)
            else {
                Tracker.recordError(message, t)
                Analytics.logError("", "Heuristic Solver Error!!!!", t)
            }
        }
    }

    /**
     * Only non-empty bytes replace the set's contents and mark the game as loaded with hint cells;
     * null or empty input leaves the set untouched and returns false.
     */
    private fun restoreCandidates(bytes: ByteArray?, indexes: MutableSet<Int>): Boolean {
        if (bytes != null && bytes.isNotEmpty()) {
            indexes.clear();bytes.forEach { indexes.add(it.toInt()) };loadedFromBytes = true;return true
        }
        return false
    }

    /**
     * Always returns true so callers can chain it: pass false to open a new undo group, then the
     * returned true so later moves join it. E.g. onLayout removing two peer marks and entering 7
     * yields three pairs sharing one sign.
     */
    private fun recordMove(undoChanged: Boolean, cellIndex: Int, value: Int): Boolean {
        if (undoChanged) appendMove(cellIndex, value) else replaceMove(cellIndex, value);return true
    }

    /**
     * Copies the sign of the last pair's cell byte to join its group; it reads undoStack[size -
     * 2], so a pair must already exist, which the replaceMove opening the group provides.
     */
    private fun appendMove(cellIndex: Int, undoType: Int) {
        val char = if (undoStack[undoStack.size - 2] > 0) 1 else -1
        undoStack.add((char * (abs(cellIndex) + 1)).toByte());undoStack.add(undoType.toByte())
    }

    /**
     * Opens a new group: drops the undone pairs so their redo is lost, flips the sign against the
     * last pair so groups alternate, and resets undoneCount.
     */
    private fun replaceMove(cellIndex: Int, undoType: Int) {
        // E.g. 10 bytes with 2 pairs undone keeps the first 6 bytes.
        val trunc = undoStack.size - undoneCount * 2
        while (undoStack.size > trunc) undoStack.removeAt(undoStack.size - 1)
        // An empty stack or a last pair with a negative cell byte gives +, a positive one gives -.
        val char = if (undoStack.size < 2 || undoStack[undoStack.size - 2] <= 0) 1 else -1
        // cellIndex + 1 gives cell 0 a sign; after toByte the product must stay within -128..127.
        undoStack.add((char * (abs(cellIndex) + 1)).toByte());undoStack.add(undoType.toByte())
        undoneCount = 0
    }

    /**
     * undoChanged tells PendingHandler whether its first mark joins the group the caller opened.
     */
    private fun runPendingAnimation(pending: Map<Int, List<Int>>, undoChanged: Boolean) {
        PendingHandler(this, pending, undoChanged).start()
    }

    private fun restoreConflictCells(bytes: ByteArray?): Boolean = restoreCandidates(bytes, gameTechHint.conflictCells)
    private fun restoreMarkedCells(bytes: ByteArray?): Boolean = restoreCandidates(bytes, gameTechHint.markedCells)

    /**
     * Called after a non-solving entry. With no peer mark for value, the entry is recorded alone
     * as a new group. Otherwise, in a tutorial or when isPencilAllowed returns false, onLayout
     * clears those marks and records them with the entry; in the remaining case nothing is
     * recorded here.
     */
    private fun fillPencilCandidates(cellIndex: Int, value: Int) {
        if (!isConflicting(cellIndex, value)) {
            recordMove(false, cellIndex, value * 10)
            return
        }
        if (gameTutorial.isTutorialActive || !gameScreen.isPencilAllowed(cellIndex, value))
            onLayout(cellIndex, value, false)
    }

    /**
     * toggleMarker reports whether play started; a tutorial advances one step only then.
     */
    fun startGame(gameLevel: GameLevel, now: Long): Boolean {
        val started = gameBoard.toggleMarker(gameLevel, now)
        if (started && gameTutorial.isTutorialActive) {
            gameTutorial.nextStep()
        }
        return started
    }

    fun markHintApplied() {
        hintApplied = true
    }

    /**
     * Takes back the newest group not yet undone: walks pairs down from the top while their cell
     * bytes keep the group's sign, reversing each, then selects the cell of the newest pair still
     * in effect.
     */
    fun undo() {
        if (!canRedo()) return
        val p = gameBoard
        // Value byte of the newest not-undone pair; with 8 bytes and undoneCount 1 it is 5, its
        // cell byte at 4.
        var idx = undoStack.size - 1 - undoneCount * 2
        val b = undoStack[idx - 1]
        var num = if (b > 0) 1 else 0
        var lastIndex = abs(b.toInt()) - 1
        var l = undoStack[idx]
        var lastValue = abs(l.toInt()) / 10 % 10
        val current = if (b > 0) 1 else 0
        var undoAll = false
        while (num == current) {
            val code = abs(l.toInt()) % 10
            val mode = PendingMode.fromCode(code)
            // Entry or erase: the cell gets the digit of the nearest older entry or erase record
            // for that cell, or 0 if none exists.
            if (mode == PendingMode.NONE) {
                var color = 0
                var k = 2
                // Steps back one pair at a time; e.g. cell 3 entered 5 then erased (value byte 0)
                // gets 5 back when the erase is undone.
                while (k < idx) {
                    val lastUnd = abs(undoStack[idx - 1 - k].toInt()) - 1
                    val p2 = abs(undoStack[idx - k].toInt())
                    val check1 = p2 % 10 == 0
                    if (lastUnd == lastIndex && check1) {
                        color = p2 / 10 % 10;break
                    }
                    k += 2
                }
                p.setEntry(lastIndex, color)
            } else if (l > 0) {
                p.setPendingMode(lastIndex, lastValue, PendingMode.NONE)
            } else if (mode == null) {
                val e = MyFatalException("undo myPen is null !!");Logging.reportException(e)
                if (BuildConfig.DEBUG) throw e
            } else {
                p.setPendingMode(lastIndex, lastValue, mode)
            }
            undoneCount++
            idx = undoStack.size - 1 - undoneCount * 2
            // Value bytes sit at odd indexes, so idx reaches -1 once every pair is undone.
            if (idx <= 0) {
                undoAll = true;break
            }
            val bNext = undoStack[idx - 1]
            num = if (bNext > 0) 1 else 0
            lastIndex = abs(bNext.toInt()) - 1
            l = undoStack[idx]
            lastValue = abs(l.toInt()) / 10 % 10
        }
        // lastIndex and l now describe the newest pair still in effect. The loop scans the older
        // pairs of its group back to an entry record and counts added pencil marks; with two or
        // more, selectedIndex becomes -100 and hintValue 0.
        if (!undoAll) {
            var postIdx = undoneCount + 1
            val checkerSize = undoStack.size - 1 - postIdx * 2
            if (checkerSize > 0) {
                var checkerCount = 0
                var current2 = if (undoStack[checkerSize - 1] > 0) 1 else 0
                var l2 = undoStack[checkerSize]
                val code2 = abs(l2.toInt()) % 10
                var mode2 = PendingMode.fromCode(code2)
                while (current2 == num && mode2 != PendingMode.NONE) {
                    if (l2 > 0) checkerCount++
                    if (checkerCount > 1) break
                    postIdx++
                    val checker = undoStack.size - 1 - postIdx * 2
                    if (checker <= 0) break
                    current2 = if (undoStack[checker - 1] > 0) 1 else 0
                    l2 = undoStack[checker]
                    val code3 = abs(l2.toInt()) % 10
                    mode2 = PendingMode.fromCode(code3)
                }
                if(checkerCount > 1) { l = 0; lastIndex = -100 }
            }
            gameBoard.selectedIndex = lastIndex
            // A removal selects digit 0; e.g. value byte 31 selects 3.
            gameBoard.hintValue = if (l < 0) 0 else l / 10 % 10
        } else {
            // With everything undone no cell is selected; -100 is the no-selection value used
            // throughout.
            gameBoard.selectedIndex = -100
            gameBoard.hintValue = 0
        }
        markCheckedMistakes()
        onFinish();updateNumberButtons()
        gameScreen.setNumberSelected(if (numLock == NumLock.ON) true else false)
    }

    /**
     * A cell tap. With NumLock on, a cell whose valueAt is 0 is selected and receives either an
     * erase or the locked digit in hintValue; with it off, the cell is only selected and hintValue
     * takes the digit shown there.
     */
    @Synchronized
    fun onNumberPressed(cellIndex: Int) {
        if (gameEnded) return
        if (numLock == NumLock.ON) {
            if (gameBoard.valueAt(cellIndex) == 0) {
                clearCell(cellIndex)
                if (eraseMode) eraseCell(cellIndex) else if (gameBoard.hintValue != 0) inputNumber(
                    cellIndex, gameBoard.hintValue
                )
            }
        } else {
            clearCell(cellIndex);gameBoard.hintValue = gameBoard.colorAt(gameBoard.selectedIndex)
        }
    }

    /**
     * Erase button: NumLock on switches to erase mode and drops the locked digit; otherwise the
     * selected cell is erased when its valueAt is 0.
     */
    @Synchronized
    fun startErase() {
        if (gameEnded) return
        if (numLock == NumLock.ON) {
            eraseMode = true;gameBoard.hintValue = 0
        } else if (gameBoard.selectedIndex != -100) {
            if (gameBoard.valueAt(gameBoard.selectedIndex) == 0) eraseCell(gameBoard.selectedIndex)
        }
    }

    /**
     * Digit button: NumLock on locks the digit and leaves erase mode; otherwise the digit goes
     * into the selected cell when its valueAt is 0.
     */
    @Synchronized
    fun applyNumber(number: Int) {
        if (gameEnded) return
        if (numLock == NumLock.ON) {
            gameBoard.hintValue = number;eraseMode = false
        } else if (gameBoard.selectedIndex != -100) {
            if (gameBoard.valueAt(gameBoard.selectedIndex) == 0) {
                gameBoard.hintValue = number;inputNumber(gameBoard.selectedIndex, number)
            }
        }
    }

    /**
     * Opens a session: resets gameEnded, spends a heart, starts the clock, then either applies a
     * pending technique hint while paused or reactivates restored hint cells.
     */
    @Synchronized
    fun onCountdownStart() {
        val gameLevel = gameInformation.gameLevel
        App.getInstance().awaitPuzzleData().updateAtStartOfGame(gameLevel)
        gameEnded = false
        val now = System.currentTimeMillis()
        // Every game started (new or saved) spends a heart; with none left the play dialog opened the life shop instead.
        App.getInstance().awaitPropertyData().consumeHeart(now)
        gameInformation.setGameState(PlayState.IN_PROGRESS, now)
        if (hintApplied) {
            logInfo("countDownStart techniqueHintApply")
            gameInformation.setGameState(PlayState.PAUSE, now + 1);gameEffect.stop();applyTechniqueHint(gameLevel)
        } else if (loadedFromBytes) {
            gameTechHint.activate()
        }

        val sb = StringBuilder(162)
        for (i in 0 until gameBoard.cellCount) {
            sb.append(gameBoard.colorAt(i)).append(",")
        }
        logInfo("countDownStart. cellAll:$sb")

        // A board already solved at start is finished at once and reported; debug builds throw.
        if (isBoardSolved()) {
            onGameCompleted(false)
            gameEnded = true
            val e = MyFatalException("countDownStart Error!!")
            Logging.reportException(e)
            if (BuildConfig.DEBUG) throw e else return
        }
    }

    /**
     * Finishes through the automatic path: one star on tutorials and the COMPLETE_CLEARED effect.
     */
    fun completeGame() {
        onGameCompleted(true)
    }

    /**
     * Copy of the undo history for saving; pair it with getUndoneCount.
     */
    val undoBytes: ByteArray
        get() {
            val size = undoStack.size
            val byteArray = ByteArray(size)
            for (i in 0 until size) byteArray[i] = undoStack[i]
            return byteArray
        }

    fun getUndoneCount(): Int = undoneCount
    /**
     * setUndoBytes leaves undoneCount alone, so a load needs both calls.
     */
    fun setUndoneCount(value: Int) {
        undoneCount = value
    }

    /**
     * The hint cell sets packed by toByteArray; restoreAllCandidates reads them back.
     */
    val conflictCellBytes: ByteArray
        get() = toByteArray(gameTechHint.conflictCells)
    val markedCellBytes: ByteArray
        get() = toByteArray(gameTechHint.markedCells)
    val selectedCellBytes: ByteArray
        get() = toByteArray(gameTechHint.selectedCells)

    fun isTechHintAvailable(): Boolean = gameTechHint.isBoardActive()

    override fun onProgress(state: PlayState, elapsedTime: Long) {
        gameInformation.setGameState(state, elapsedTime)
    }

    /**
     * Switches automatic peer-mark removal; saved under PrKB, the key loadPreferencesAsync reads,
     * only when initialLoad is true.
     */
    override fun onVisibilityChanged(visible: Boolean, initialLoad: Boolean) {
        autoPencilmark = visible
        if (initialLoad) SettingsStore.obtain(gameScreen.context)
            .setBoolean("PrKB", autoPencilmark)
    }

    /**
     * Resets highlights and markers, then starts the cell-by-cell mistake animation for the
     * report.
     */
    override fun onState(mistakeIndexes: ConflictReport) {
        gameBoard.clearHighlights();gameBoard.setMarkIndex(-100);gameBoard.setShowMark(true)
        MistakeCheckHandler(this, mistakeIndexes).start()
    }

    /**
     * Mistake-check setting, saved under PrKC only when initialLoad is true.
     */
    override fun onEnabledChanged(enabled: Boolean, initialLoad: Boolean) {
        checkMistake = enabled
        if (initialLoad) SettingsStore.obtain(gameScreen.context)
            .setBoolean("PrKC", checkMistake)
    }

    /**
     * Reads the settings on Dispatchers.Default: the two booleans default to their current values
     * and NumLock to OFF's code. NumLock is restored only when the level allows it, and an unknown
     * stored code keeps the current one.
     */
    fun loadPreferencesAsync(gameLevel: GameLevel): Deferred<Unit> =
        CoroutineScope(Dispatchers.Default).async {
            numLock = if (gameLevel.isNumLockRestorable) {
                val code = SettingsStore.obtain(gameScreen.context).getInt(
                    "PrKA", NumLock.OFF.code
                )
                NumLock.fromCode(code) ?: numLock
            } else NumLock.OFF
            autoPencilmark = SettingsStore.obtain(gameScreen.context).getBoolean("PrKB", autoPencilmark)
            checkMistake = SettingsStore.obtain(gameScreen.context).getBoolean("PrKC", checkMistake)
            gameScreen.setNumberSelected(if (numLock == NumLock.ON) true else false)
        }

    fun generatePuzzleAsync(gameLevel: GameLevel, libraryIndex: Int): Deferred<Unit> =
        App.getInstance().awaitPuzzleData().searchGameAsync(gameLevel, this, gameBoard, libraryIndex)

    override fun onMarkerChanged(markerMode: MarkerMode) {
        gameScreen.setMarkerMode(markerMode)
    }

    fun loadGameAsync(gameLevel: GameLevel): Deferred<Unit> =
        App.getInstance().awaitPuzzleData().searchWipGameAsync(gameLevel, this, gameBoard)

    override fun onShow() {
        gameTutorial.showTutorial()
    }

    override fun onHide() {
        gameEffect.stop()
    }

    fun resetTutorial() {
        gameTutorial.release()
    }

    /**
     * Re-applies the oldest undone group: replays pairs upward until the sign changes or nothing
     * remains undone, then selects the last pair replayed.
     */
    fun redo() {
        if (!canUndo()) return
        val p = gameBoard
        // Value byte of the oldest undone pair; with 8 bytes and undoneCount 2 it is 5.
        var idx = undoStack.size - 1 - undoneCount * 2 + 2
        val b = undoStack[idx - 1]
        val num = if (b > 0) 1 else 0
        var lastIndex = abs(b.toInt()) - 1
        var l = undoStack[idx]
        var lastValue = abs(l.toInt()) / 10 % 10
        var undoCount = 0
        var redoAll = false
        val current = if (b > 0) 1 else 0
        while (num == current) {
            val code = abs(l.toInt()) % 10
            val mode = PendingMode.fromCode(code)
            // An entry is replayed with its digit and an erase record clears the cell; each resets
            // the count of added pencil marks.
            if (mode == PendingMode.NONE) {
                p.setEntry(lastIndex, lastValue);undoCount = 0
            } else if (l > 0) {
                if (mode == null) {
                    val e = MyFatalException("redo myPen is null !!");Logging.reportException(e)
                    if (BuildConfig.DEBUG) throw e
                } else {
                    p.setPendingMode(lastIndex, lastValue, mode)
                }
                undoCount++
            } else {
                p.setPendingMode(lastIndex, lastValue, PendingMode.NONE)
            }
            undoneCount--
            if (undoneCount <= 0) {
                redoAll = true;break
            }
            idx = undoStack.size - 1 - undoneCount * 2 + 2
            val bNext = undoStack[idx - 1]
            // The group ends where the cell byte's sign changes.
            if (num != if (bNext > 0) 1 else 0) break
            lastIndex = abs(bNext.toInt()) - 1
            l = undoStack[idx]
            lastValue = abs(l.toInt()) / 10 % 10
        }
        if (!redoAll) {
            // Points at the last pair replayed, now the newest in effect.
            idx = undoStack.size - 1 - (undoneCount + 1) * 2 + 2
            lastIndex = abs(undoStack[idx - 1].toInt()) - 1
            l = undoStack[idx]
        }
        // Two or more added pencil marks after the group's last entry leave nothing selected.
        if (undoCount > 1) {
            lastIndex = -100;l = 0
        }
        gameBoard.selectedIndex = lastIndex
        gameBoard.hintValue = if (l < 0) 0 else l / 10 % 10
        markCheckedMistakes();onFinish();updateNumberButtons()
        gameScreen.setNumberSelected(if (numLock == NumLock.ON) true else false)
    }

    /**
     * Empties the board and undo history without saving; refresh adds the save.
     */
    fun clearGame() {
        gameBoard.clearEntries();gameBoard.selectedIndex = -100
        undoStack.clear();undoneCount = 0;updateNumberButtons()
    }

    /**
     * Clears hint state so onCountdownStart neither applies a hint nor reactivates restored cells.
     */
    fun resetTechHint() {
        gameTechHint.deactivate();hintApplied = false;loadedFromBytes = false;gameTechHint.clearSelections()
    }

    override fun refresh() {
        clearGame();gameInformation.resetTimer();onFinish()
    }

    /**
     * The level takes the current elapsed time as session time, and playData stores it with this
     * engine and the board; eraseCell, inputNumber, undo, redo and onLayout with refresh all end
     * here.
     */
    override fun onFinish() {
        val gameLevel = gameInformation.gameLevel
        gameLevel.setSessionTime(gameInformation.elapsedTime)
        App.getInstance().awaitPlayData().saveLevel(gameLevel, this, gameBoard)
    }

    /**
     * Records an entry of value at cellIndex. With automatic pencil marks or a tutorial, it first
     * removes that value's marks from the row, column, group and note-sharing cells in one undo
     * group that ends with the entry; otherwise the entry forms its own group.
     */
    override fun onLayout(cellIndex: Int, value: Int, refresh: Boolean) {
        var undoChanged = false
        if (autoPencilmark || gameTutorial.isTutorialActive) {
            val row = gameBoard.rowOf(cellIndex)
            val rowStart = gameBoard.size * row
            val rowEnd = (row + 1) * gameBoard.size
            for (i in rowStart until rowEnd) {
                // A cell reached again in the column or group pass already reads NONE, so no
                // removal is recorded twice.
                val mode = gameBoard.pendingModeAt(i, value)
                if (mode != PendingMode.NONE) {
                    gameBoard.setPendingMode(i, value, PendingMode.NONE)
                    undoChanged = recordMove(undoChanged, i, (value * 10 + mode.code) * -1)
                }
            }
            var index = gameBoard.columnOf(cellIndex)
            while (index < gameBoard.cellCount) {
                val mode = gameBoard.pendingModeAt(index, value)
                if (mode != PendingMode.NONE) {
                    gameBoard.setPendingMode(index, value, PendingMode.NONE)
                    undoChanged = recordMove(undoChanged, index, (value * 10 + mode.code) * -1)
                }
                index += gameBoard.size
            }
            val group = gameBoard.groupAt(cellIndex)
            for (i in 0 until gameBoard.cellCount) {
                if (gameBoard.groupAt(i) == group) {
                    val mode = gameBoard.pendingModeAt(i, value)
                    if (mode != PendingMode.NONE) {
                        gameBoard.setPendingMode(i, value, PendingMode.NONE)
                        undoChanged = recordMove(undoChanged, i, (value * 10 + mode.code) * -1)
                    }
                }
            }
            val note1 = gameBoard.noteAt(cellIndex);val n1a = note1 % 10;val n1b = note1 / 10 % 10
            for (i in 0 until gameBoard.cellCount) {
                val note2 = gameBoard.noteAt(i);val n2a = note2 % 10;val n2b = note2 / 10 % 10
                if (n1a != 0 && (n1a == n2a || n1a == n2b) || n1b != 0 && (n1b == n2a || n1b == n2b)) {
                    val mode = gameBoard.pendingModeAt(i, value)
                    if (mode != PendingMode.NONE) {
                        gameBoard.setPendingMode(i, value, PendingMode.NONE)
                        undoChanged = recordMove(undoChanged, i, (value * 10 + mode.code) * -1)
                    }
                }
            }
        }
        // The entry pair comes last, so undo takes it back first and then restores the marks.
        recordMove(undoChanged, cellIndex, value * 10)
        markCheckedMistakes()
        if (refresh) {
            onFinish();updateNumberButtons()
        }
    }

    /**
     * With size 9, a digit shown 9 times turns GRAY, 10 or more RED, fewer WHITE; the two history
     * buttons then follow canRedo and canUndo.
     */
    fun updateNumberButtons() {
        val counts = countNumbers();var i = 1
        while (i < counts.size) {
            if (counts[i] > gameBoard.size) gameScreen.setNumberColor(i, ButtonColor.RED)
            else if (counts[i] == gameBoard.size) gameScreen.setNumberColor(i, ButtonColor.GRAY)
            else gameScreen.setNumberColor(i, ButtonColor.WHITE)
            i++
        }
        gameScreen.setGrayColor(canRedo());gameScreen.setWhiteColor(canUndo())
    }

    /**
     * Copies from index 0; an array longer than cellCount throws, a shorter one leaves the
     * remaining cells unchanged.
     */
    fun setAnswer(bytes: ByteArray) {
        val n = bytes.size
        var index = 0
        while (index < n) {
            answer[index] = bytes[index];index++
        }
    }

    /**
     * Replaces the history; null leaves it empty.
     */
    fun setUndoBytes(bytes: ByteArray?) {
        undoStack.clear();if (bytes == null) return
        for (byte in bytes) undoStack.add(byte)
    }

    fun finishErase() {
        eraseMode = false
    }

    /**
     * Cycles NumLock, saves it under PrKA for loadPreferencesAsync and advances a tutorial step.
     */
    fun toggleNumLock(): NumLock {
        numLock = numLock.getNext();SettingsStore.obtain(gameScreen.context)
            .setInt("PrKA", numLock.code)
        val i = gameTutorial
        if (i.isTutorialActive) i.nextStep();return numLock
    }

    /**
     * Sets NumLock without saving it or touching the tutorial.
     */
    fun changeNumLock(numLock: NumLock): NumLock {
        this.numLock = numLock;return numLock
    }

    internal fun setOnLoadAds(onLoadAds: ViewFactory) {
        this.onLoadAds = onLoadAds
    }

    /**
     * Cycles the pencil style up to limitPendingMode; returns true while pencil input is on.
     */
    fun togglePendingMode(): Boolean {
        val n = pendingMode.getNext(limitPendingMode)
        pendingMode = n;if (gameTutorial.isTutorialActive) gameTutorial.nextStep()
        return n != PendingMode.NONE
    }

    /**
     * Refills pencil marks: clears highlights of cells without an entry, removes every mark on
     * cells whose valueAt is 0 as one undo group, then lets PendingHandler add the solver's
     * candidates, continuing that group when any removal happened.
     */
    fun fillAllPencilMarks() {
        for (i in 0 until gameBoard.cellCount) if (gameBoard.highlightMarkAt(i) == 0) gameBoard.setHighlight(i, false)
        val groupIds = IntArray(gameBoard.cellCount)
        val noteIds = IntArray(gameBoard.cellCount)
        val valueIds = IntArray(gameBoard.cellCount)
        for (i in 0 until gameBoard.cellCount) {
            groupIds[i] = gameBoard.groupAt(i)
            noteIds[i] = gameBoard.noteAt(i)
            valueIds[i] = gameBoard.colorAt(i)
        }
        val shape = GridSolver(groupIds, noteIds)
        // Candidates per cell index come from the entered values alone, not from existing marks.
        val pending = shape.buildCandidateMap(valueIds)
        var undoChanged = false
        for (index in 0 until gameBoard.cellCount) {
            if (gameBoard.valueAt(index) == 0) {
                for (d in 1..gameBoard.size) {
                    val mode = gameBoard.pendingModeAt(index, d)
                    if (mode != PendingMode.NONE) {
                        gameBoard.setPendingMode(index, d, PendingMode.NONE)
                        undoChanged = recordMove(undoChanged, index, (d * 10 + mode.code) * -1)
                    }
                }
            }
        }
        runPendingAnimation(pending, undoChanged)
    }

    /**
     * A null report means the screen already handled the check; otherwise the animation starts.
     */
    fun markMistakesFor(gameLevel: GameLevel) {
        buildMistakeIndexes(gameLevel, false)?.let { report -> onState(report) }
    }

    fun setLimitPendingMode(mode: PendingMode) {
        limitPendingMode = mode
    }

    /**
     * If entries or marks conflict, those are shown and nothing else happens. Otherwise the solver
     * gets the board and pencil grid; a pencil-level hint is tried first, and when none comes,
     * missing marks are filled before asking for a technique hint, which is reported if UNEXPECTED
     * or harder than the level expects.
     */
    fun applyTechniqueHint(gameLevel: GameLevel) {
        val puzzleNo = gameLevel.puzzleNo
        logInfo("applyTechniqueHint {gameLevel:$gameLevel|puzzleNo:$puzzleNo}")

        val sb = StringBuilder(162)
        for (i in 0 until gameBoard.cellCount) {
            sb.append(gameBoard.colorAt(i)).append(",")
        }
        logInfo("applyTechniqueHint cellAll:$sb")

        // hintOnly true: never null and never handed to the screen.
        buildMistakeIndexes(gameLevel, true)?.let { report ->
            if (report.hasConflicts) {
                onState(report)
                val mistakenCells = report.conflictCells.contentToString()
                logInfo("applyTechniqueHint hasMistaken $mistakenCells")
                return
            }
        }

        val answerCorrected = BooleanArray(gameBoard.cellCount)

        val shapeIds = IntArray(gameBoard.cellCount) { i -> gameBoard.groupAt(i) }
        val noteIds = IntArray(gameBoard.cellCount) { i -> gameBoard.noteAt(i) }
        val currentValues = IntArray(gameBoard.cellCount) { i -> gameBoard.colorAt(i) }
        val candidateGrid = Array(gameBoard.cellCount) { BooleanArray(gameBoard.size + 1) }
        var hasCandidates = 0
        // Empty cells without marks are flagged in answerCorrected; only they receive computed
        // candidates below.
        var hasCorrected = 0
        for (i in 0 until gameBoard.cellCount) {
            if (currentValues[i] == 0) {
                var empty = true
                for (d in 1..gameBoard.size) if (gameBoard.pendingModeAt(i, d) != PendingMode.NONE) {
                    candidateGrid[i][d] = true;hasCandidates = 1;empty = false
                }
                if (empty) {
                    answerCorrected[i] = true;hasCorrected = 1
                }
            }
        }

        val shape = GridSolver(shapeIds, noteIds)
        try {
            val sb = StringBuilder()
            sb.append("{")
                .append("GameLevel:").append(gameLevel).append("|")
                .append("puzzleNo:").append(gameLevel.puzzleNo)
                .append("}")
                .append("{ shape:")
            for (i in shapeIds.indices) sb.append(shapeIds[i]).append(",")
            sb.append(" color:")
            for (i in noteIds.indices) sb.append(noteIds[i]).append(",")
            sb.append(" all:")
            for (i in currentValues.indices) sb.append(currentValues[i]).append(",")
            sb.append(" pending:")
            // Each cell is written as size+1 letters, o for a candidate and x otherwise, starting
            // with unused digit 0.
            for (i in candidateGrid.indices) {
                val part = candidateGrid[i]
                for (element in part) if (element) sb.append("o") else sb.append("x")
                sb.append(",")
            }
            sb.append("} EOF")
            logInfo(sb.toString())
        } catch (t: Exception) {
            Logging.reportException(t)
        }

        shape.setState(currentValues, candidateGrid)

        var preTech: HintFinder.Technique? = null
        // Pencil-level hints are tried when no marks exist or the level needs at most
        // NAKED_SINGLE.
        if (hasCandidates == 0 || gameLevel.levelKind.requirement.technique.index <= HintFinder.Technique.NAKED_SINGLE.index) {
            preTech = gameTechHint.requestPendingHint(shape, gameLevel)

            logInfo("applyTechniqueHint prePendingTechnique:$preTech")
            // No pencil-level hint on a level that is not advanced is reported as a solver error.
            if (preTech == null) if (!gameLevel.levelKind.requirement.advanced) {
                reportHeuristicError(gameLevel, shape, "HeuristicSolver call unexpected pencil technique")
            }
        }
        if (preTech == null) {
            // With no marks anywhere every empty cell is flagged and the whole grid is filled;
            // otherwise only mark-less empty cells are, and the player's marks stay as they are.
            if (hasCandidates == 0 || hasCorrected != 0) {
                val pending = shape.buildCandidateMap(currentValues)
                var undoChanged = false
                for (cellIndex in 0 until gameBoard.cellCount) {
                    pending[cellIndex]?.forEach { value ->
                        if (answerCorrected[cellIndex]) {
                            val mode = PendingMode.PENDING1
                            gameBoard.setPendingMode(cellIndex, value, mode)
                            gameBoard.setHighlight(cellIndex, false)
                            candidateGrid[cellIndex][value] = true
                            undoChanged = recordMove(undoChanged, cellIndex, value * 10 + mode.code)
                        }
                    }
                }
                // The solver is given the filled grid before the hint request.
                shape.setState(currentValues, candidateGrid);updateNumberButtons()
            }
            val postTech = gameTechHint.requestHint(shape, gameLevel)

            logInfo("applyTechniqueHint postPendingTechnique:$postTech")
            // Reported too: a technique whose index exceeds the level's expected technique.
            if (postTech === HintFinder.Technique.UNEXPECTED) {
                reportHeuristicError(gameLevel, shape, "HeuristicSolver call UNEXPECTED")
            } else if (postTech.index > gameLevel.levelKind.requirement.technique.index) {
                reportHeuristicError(gameLevel, shape, "HeuristicSolver call $postTech")
            }
        }
        // Ends the effect and saves, including any marks added above.
        gameEffect.setEffectActive(false);onFinish()
    }

    /**
     * Non-short-circuit or runs every restore even after an earlier one returned true; true when
     * any set was loaded.
     */
    fun restoreAllCandidates(
        selectedBytes: ByteArray?, conflictBytes: ByteArray?, markedBytes: ByteArray?
    ): Boolean = restoreSelectedCells(selectedBytes) or restoreMarkedCells(markedBytes) or restoreConflictCells(
        conflictBytes
    )

    /**
     * Adds candidate marks one cell per message on the main looper, so the fill appears gradually;
     * the engine is held weakly and the chain stops once it is gone.
     */
    private class PendingHandler(
        gameEngine: GameEngine,
        matchmap: Map<Int, List<Int>>,
        changed: Boolean
    ) : Handler(Looper.getMainLooper()) {
        private val engineRef = WeakReference(gameEngine)
        private val pendingLists = matchmap
        private var undoChanged = changed
        private var started = false
        private var pendingIndex = 0

        fun start() {
            // The first cell is handled inside this call; the rest follow as delayed messages.
            started = true;pendingIndex = 0;handleMessage(Message())
        }

        override fun handleMessage(msg: Message) {
            val engine = engineRef.get() ?: return
            // Removing queued what-0 messages keeps a single step chain alive, even after a second
            // start.
            removeMessages(0)
            if (!started) return
            // After the last cell the chain stops, digit buttons are recoloured and pauseAndClose
            // runs.
            if (pendingIndex >= engine.gameBoard.cellCount) {
                started = false;engine.updateNumberButtons();engine.gameScreen.pauseAndClose()
                return
            }
            var instantCount = 0
            val list = pendingLists[pendingIndex]
            if (list != null) {
                for (value in list) {
                    val mode = PendingMode.PENDING1
                    engine.gameBoard.setPendingMode(pendingIndex, value, mode)
                    // Each added mark joins the running group; if the caller recorded no removals,
                    // the first mark opens a new one.
                    undoChanged = engine.recordMove(undoChanged, pendingIndex, value * 10 + mode.code)
                }
                // Cells that received marks wait 4 frames before the next step, others pass with
                // no delay; e.g. 30 such cells add 120 frames.
                instantCount = 4
            }
            pendingIndex++
            sendMessageDelayed(obtainMessage(0), instantCount * GlConstants.frameDelayMs.toLong())
        }
    }

    /**
     * Walks the report one cell per message: cells whose valueAt is 0 are highlighted as wrong or
     * get the moving mark, and the screen then shows the result.
     */
    private class MistakeCheckHandler(
        gameEngine: GameEngine, private val mistakeIndexes: ConflictReport
    ) : Handler(Looper.getMainLooper()) {
        private val engineRef = WeakReference(gameEngine)
        private var started = false
        private var index = 0
        private var wrongFound = false

        fun start() {
            started = true;index = 0;wrongFound = false;handleMessage(Message())
        }

        override fun handleMessage(msg: Message) {
            val engine = engineRef.get() ?: return
            removeMessages(0)
            if (!started) return
            if (index >= mistakeIndexes.conflictCells.size) {
                started = false;engine.gameBoard.setShowMark(false);engine.gameScreen.showMistakes(
                    mistakeIndexes.hasConflicts, mistakeIndexes
                )
                // wrongFound only sees conflicts on cells with valueAt 0, so it can differ from
                // hasConflicts, e.g. when every conflict sits on a cell with a nonzero valueAt;
                // debug builds throw, release builds record it.
                if (wrongFound != mistakeIndexes.hasConflicts) {
                    val e = IllegalStateException("checkMistake illegalState.")
                    if (BuildConfig.DEBUG) throw MyFatalException("CheckMistakeAnimHandler", e)
                    else Tracker.recordError("checkMistake", e)
                }
                return
            }
            var instantCount = 0
            // Cells with a nonzero valueAt are skipped without delay.
            if (engine.gameBoard.valueAt(index) == 0) {
                if (mistakeIndexes.conflictCells[index]) {
                    engine.gameBoard.setHighlight(index, true);wrongFound = true
                } else engine.gameBoard.setMarkIndex(index)
                instantCount = 4
            }
            index++
            sendMessageDelayed(obtainMessage(0), instantCount * GlConstants.frameDelayMs.toLong())
        }
    }
}
