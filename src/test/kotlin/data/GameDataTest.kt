/*
 * Each test drives a real start through Host: the level menu, L01's meter, the first slot and the
 * play button, with playFirstSlotOfL01 waiting on each screen in turn. The chosen puzzle is then
 * checked against pz_table in puzzleData.db and the save against play_data_table in playData.db,
 * waiting for the stores' background writes. pick bypasses the screens and runs the engine's
 * puzzle search on a slot directly. A played game is cleared and loaded back through
 * searchWipGameAsync to compare its marks and undo history. The render, game and board getters
 * look through host afresh on each use, so host must be set first.
 */
package data

import screens.field
import app.core.App
import app.gamelevel.GameLevel
import app.gamelevel.GameLevelScreen
import app.level.LevelKind.L01
import app.level.LevelKind.TUTORIAL
import app.level.LevelMeter
import app.level.LevelScreen
import app.overlay.OverlayScene
import app.screen.PlayDialog
import game.GameBoard
import game.GameScreen
import screens.openLevelMenu
import host.Host
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sudoku.StarRating

/** A game of level 1 started from the level menu: its puzzle from puzzleData, its save in playData. */
@RunWith(RobolectricTestRunner::class)
class GameDataTest {
    private lateinit var host: Host
    /**
     * These getters are not cached, so each read sees the screen objects the renderer holds at
     * that moment.
     */
    private val render get() = host.activity.screenRender
    private val game: GameScreen get() = render.gameScreen
    private val board: GameBoard get() = field(game, "gameBoard")

    @Test
    fun aPuzzleIsPickedWithinTheLevelsRangeAndMarkedStarted() {
        val level = playFirstSlotOfL01()
        val no = level.puzzleNo
        // PzDB holds the puzzle's pattern code and PzDC its difficulty, compared below with the
        // slot's pattern type and L01's requirement range.
        val (pattern, difficulty) = stored("puzzleData.db", "SELECT PzDB , PzDC FROM pz_table WHERE PzDA = $no")
        assertEquals(level.patternType.code.toLong(), pattern)
        assertTrue(difficulty in L01.altRequirement.number..L01.requirement.number)
        // PzDH turns to 1 once the puzzle has started; it is written on the store's own thread,
        // hence the wait.
        assertEquals(1L, awaitEquals(1L) { stored("puzzleData.db", "SELECT PzDH FROM pz_table WHERE PzDA = $no")[0] })
        assertEquals(listOf(no.toLong(), 1L, 1L), awaitEquals(listOf(no.toLong(), 1L, 1L)) {
            stored("playData.db", "SELECT PlDC , PlDH , PlDS FROM play_data_table WHERE PlDA = 1 AND PlDB = 0")
        })
        // The 81-byte PzDD blob is compared cell by cell with board.valueAt for indices 0 to 80.
        val givens = query("puzzleData.db", "SELECT PzDD FROM pz_table WHERE PzDA = $no") { it.getBlob(0) }.single()
        assertArrayEquals(givens, ByteArray(81) { board.valueAt(it).toByte() })
    }

    @Test
    fun clearedPuzzlesAreLeftOutUntilTheLevelHasNoOtherLeft() {
        playFirstSlotOfL01()
        val app = App.getInstance()
        // The ids of every puzzle whose difficulty lies in L01's range, the pool pick can draw
        // from.
        val inRange = query("puzzleData.db", "SELECT PzDA FROM pz_table WHERE PzDC BETWEEN ${L01.altRequirement.number} AND ${L01.requirement.number}") { it.getInt(0) }
        // Clears recorded as the program records them.
        val other = field<GameLevelScreen>(render, "gameLevelScreen").gameLevels[1]
        // Each number is recorded through the same slot with one star, so updateLevel runs once
        // per puzzle.
        fun clear(vararg numbers: Int, slot: GameLevel = other) = numbers.forEach {
            slot.puzzleNo = it
            slot.starRating = StarRating.STAR_1
            app.awaitPlayData().updateLevel(slot)
        }
        // Every puzzle of the range cleared but one; a cleared tutorial puzzle (its own table)
        // hides none of the level's, whatever its number.
        val tutorial = slots(TUTORIAL).first[1]
        val tutorialNo = pick(tutorial)
        clear(tutorialNo, slot = tutorial)
        // If the tutorial's number is also an L01 puzzle, that one is kept uncleared, so a
        // tutorial clear that wrongly hid it would make pick miss it.
        val kept = if (tutorialNo in inRange) tutorialNo else inRange[0]
        clear(*(inRange - kept).toIntArray())
        // Only kept is left uncleared in the range, so it is the only possible pick.
        assertEquals(kept, pick(other))
        // All cleared: a cleared one of the range is played again.
        clear(kept)
        assertTrue(pick(other) in inRange)
    }

    @Test
    fun aSavedGameIsLoadedBackTheSame() {
        val level = playFirstSlotOfL01()
        host.drawFrames(30)
        val engine = game.engine
        // Indices of the cells with no given value, where the entries below can go.
        val empty = (0 until 81).filter { board.valueAt(it) == 0 }
        // An entry, two pencil marks and an undo; each move is saved as the player makes it.
        board.selectedIndex = empty[0]
        engine.applyNumber(5)
        engine.togglePendingMode()
        board.selectedIndex = empty[1]
        engine.applyNumber(3)
        engine.applyNumber(7)
        // The undo takes back the 7, so the saved state has the 5, the pencil mark 3 and one
        // undone move.
        engine.undo()
        // Byte arrays are turned into lists so that equality compares contents, not identity.
        fun state() = listOf(board.highlightMarkBytes(), board.pendingModeBytes(), engine.undoBytes).map { it.toList() } + engine.getUndoneCount()
        val saved = state()
        val time = level.elapsedTime
        engine.clearGame()
        // A new start: the slot reads its record back, and its game is loaded as "continue" does.
        val slot = slots(L01).first[0]
        assertEquals(level.puzzleNo, slot.puzzleNo)
        // -1 is set so that the check of the elapsed time can only pass if the load writes it.
        slot.elapsedTime = -1
        runBlocking { App.getInstance().awaitPuzzleData().searchWipGameAsync(slot, engine, board).await() }
        assertEquals(saved, state())
        assertEquals(time, slot.elapsedTime)
    }

    /** A new puzzle for [slot] as the game engine asks for it, started. */
    private fun pick(slot: GameLevel): Int {
        val puzzles = App.getInstance().awaitPuzzleData()
        // A puzzleNo of 0 makes the search choose a new puzzle, and a non-zero number afterwards
        // is the sign one was picked.
        slot.puzzleNo = 0
        runBlocking { puzzles.searchGameAsync(slot, game.engine, board, 0).await() }
        // updateAtStartOfGame records the puzzle as started, as a real start would.
        puzzles.updateAtStartOfGame(slot)
        return slot.puzzleNo
    }

    private fun playFirstSlotOfL01(): GameLevel {
        host = Host.start()
        val loading: OverlayScene = field(render, "loadingScreen")
        // Each wait allows drawUntil up to 600 and fails the test if the screen never comes up.
        assertTrue(host.drawUntil(600) { render.texturesLoaded && !loading.isVisible })
        host.openLevelMenu()
        val levels: LevelScreen = field(render, "levelScreen")
        host.tapCentre((levels.first { it is LevelMeter && it.level == L01 } as LevelMeter).getBounds())
        val slots: GameLevelScreen = field(render, "gameLevelScreen")
        assertTrue(host.drawUntil(600) { slots.isVisible && !loading.isVisible })
        val level = slots.gameLevels.first()
        host.tapCentre(level.bounds)
        val play: PlayDialog = field(render.dialogScreen!!, "playDialog")
        host.press(play, play.playButton)
        assertTrue(host.drawUntil(600) { game.isVisible && level.puzzleNo != 0 })
        return level
    }
}
