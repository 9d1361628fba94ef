/*
 * Follows one game's clock through the pause dialog, an activity pause and resume, and a quit and
 * replay of the same slot. Elapsed time must grow while playing and stay fixed while paused. After
 * a resume it may be at most 300 ms ahead of where it stopped. The replayed slot must bring back
 * the placed digit and at least the earlier time. The second case fills every empty cell and
 * expects the cleared dialog and three stars, both on the level and in the stored slot data.
 */
package gameplay

import app.core.App
import app.level.LevelKind
import app.screen.BottomPopup
import app.screen.ClearedDialog
import game.GameProgressView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import screens.back
import screens.dialog
import screens.field
import screens.press
import screens.settle
import screens.tapGl
import sudoku.PlayState
import sudoku.StarRating
import sudoku.YesNo

/** The clock, leaving and resuming a game, and the clear of a level. */
@RunWith(RobolectricTestRunner::class)
class GameFlowTest {
    @Test
    fun timerRunsPausesAndResumesAndALeftGameComesBackAsSaved() {
        val p = Play.start()
        val info: GameProgressView = field(p.screen, "gameInformation")
        val pause: BottomPopup = p.host.dialog("pauseDialog")
        assertEquals(PlayState.IN_PROGRESS, info.gameState)
        val c = p.empties().first()
        p.put(c, p.answer[c].toInt())
        // Real time passes during the sleep, and the two frames let the clock take it in.
        Thread.sleep(400); p.run(2)
        assertTrue(info.elapsedTime >= 400)
        // A tap on the progress bar's right box pauses the game and opens the pause dialog.
        p.host.tapGl(info.rightBox.x, info.rightBox.y)
        assertEquals(PlayState.PAUSE, info.gameState)
        assertTrue(pause.isVisible)
        val paused = info.elapsedTime
        Thread.sleep(400); p.run(2)
        assertEquals(paused, info.elapsedTime)
        p.host.press(pause, pause.getFirstButton())
        p.host.settle(pause)
        assertEquals(PlayState.IN_PROGRESS, info.gameState)
        // 0..300 ms leaves room for the frames drawn while the dialog settles.
        assertTrue(info.elapsedTime - paused in 0..300)

        // The app leaves mid-game: the clock stops under a cover, which hands the game back on return.
        val cover: app.ui.scroll.GlScreen = field(p.host.activity.screenRender, "controlGameOverlay")
        // Pausing the activity through its controller, as when the app goes to the background.
        p.host.controller.pause()
        val away = info.elapsedTime
        assertTrue(cover.isVisible && info.gameState == PlayState.PAUSE)
        Thread.sleep(400); p.host.controller.resume(); p.run(2)
        assertFalse(cover.isVisible)
        assertEquals(PlayState.IN_PROGRESS, info.gameState)
        assertTrue(info.elapsedTime - away in 0..300)

        // Quit from the pause menu, then the same slot and play again: the saved game comes back.
        p.host.back()
        p.host.press(pause, pause.getSecondButton())
        val slots: app.gamelevel.GameLevelScreen = field(p.host.activity.screenRender, "gameLevelScreen")
        check(p.host.drawUntil(300) { slots.isVisible })
        // The play dialog's PLAY as the renderer wires it (TourController attach, then start); a
        // second play dialog opened by a slot tap after quitting keeps animating (see the report).
        p.board.clearEntries()
        p.screen.attach(p.level, YesNo.NO)
        p.screen.start()
        assertTrue(p.host.drawUntil(300) { p.board.colorAt(c) != 0 && info.gameState == PlayState.IN_PROGRESS })
        assertEquals(p.answer[c].toInt(), p.board.colorAt(c))
        // The restored clock goes on from the saved time rather than from zero.
        assertTrue(info.elapsedTime >= paused)
    }

    @Test
    fun solvingTheLastCellClearsTheLevelWithItsStarsSaved() {
        val p = Play.start()
        val empties = p.empties()
        for (i in empties) p.put(i, p.answer[i].toInt())
        val cleared: ClearedDialog = p.host.dialog("clearedDialog")
        assertTrue(p.host.drawUntil(1200) { cleared.isVisible })
        assertEquals(p.level, cleared.gameLevel)
        assertEquals(StarRating.STAR_3, p.level.starRating)
        // Loads the stored play data into the L01 slot list, then reads the played level's stars
        // from it.
        val stored = data.slots(LevelKind.L01).first.also { App.getInstance().awaitPlayData().attachPlayData(App.getInstance(), it) }
        assertEquals(StarRating.STAR_3, stored.first { it.ordinalId == p.level.ordinalId }.starRating)
    }
}
