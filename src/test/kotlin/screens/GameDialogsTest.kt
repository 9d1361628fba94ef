/*
 * Drives the dialogs over a running game through Host and gameplay.Play: a back press opens the
 * pause menu, whose buttons resume, quit to the level slots or ask before restarting, and an ended
 * game opens the cleared dialog, whose buttons retry, move to the next level or return to the
 * slots. Each check reads the outcome from dialog visibility, the play state held by the game
 * screen's gameInformation view, the board and the messages recorded during the test.
 */
package screens

import app.gamelevel.GameLevel
import app.gamelevel.GameLevelScreen
import app.sprite.SideSprite
import app.screen.BottomPopup
import app.screen.ClearedDialog
import app.screen.ConfirmDialog
import app.screen.PlayDialog
import game.GameProgressView
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sudoku.PlayState

/** The dialogs over a game: the pause menu and the level-cleared dialog. */
@RunWith(RobolectricTestRunner::class)
class GameDialogsTest {
    private fun state(host: Host): PlayState =
        field<GameProgressView>(host.activity.screenRender.gameScreen, "gameInformation").gameState

    @Test
    fun backPausesTheGameAndThePauseMenuResumesOrQuitsToTheSlotsWhoseSlotOpensAgain() {
        val host = startReady()
        val level = host.playFirstSlot()
        // Dialogs are looked up once, and the same objects are checked after each step.
        val pause: BottomPopup = host.dialog("pauseDialog")
        host.back()
        assertTrue(pause.isVisible)
        assertEquals(PlayState.PAUSE, state(host))

        host.press(pause, pause.getFirstButton())
        host.settle(pause)
        assertFalse(pause.isVisible)
        assertEquals(PlayState.IN_PROGRESS, state(host))

        val messages = host.recordMessages()
        host.back()
        host.press(pause, pause.getSecondButton())
        val slots: GameLevelScreen = field(host.activity.screenRender, "gameLevelScreen")
        assertTrue(host.drawUntil(300) { slots.isVisible })
        assertFalse(host.activity.screenRender.gameScreen.isVisible)
        // A message with value 2 must be seen between the start of recording and the quit reaching
        // the slots.
        assertTrue(messages.contains(2))
        // The slot opens its play dialog again, which comes to rest (a pause menu left sliding froze it).
        host.settle(pause)
        host.tapBounds(level.bounds)
        val play: PlayDialog = host.dialog("playDialog")
        host.settle(play)
        assertTrue(play.isVisible)
    }

    @Test
    fun pauseMenusRestartAsksFirstThenCancelKeepsTheGameAndConfirmStartsItAgain() {
        val p = gameplay.Play.start()
        val c = p.empties().first()
        // One empty cell is filled with its answer, so the restart has a digit to clear.
        p.put(c, p.answer[c].toInt())
        val pause: BottomPopup = p.host.dialog("pauseDialog")
        val confirm: ConfirmDialog = p.host.dialog("gameEngineDialog")
        p.host.back()
        p.host.press(pause, pause.getExtraPanel())
        assertTrue(confirm.isVisible)
        // The secondary button cancels: the confirm closes, the pause menu stays and the digit
        // remains.
        p.host.press(confirm, confirm.secondaryButton)
        p.host.settle(confirm)
        assertFalse(confirm.isVisible)
        assertTrue(pause.isVisible)
        assertEquals(p.answer[c].toInt(), p.board.colorAt(c))

        p.host.press(pause, pause.getExtraPanel())
        p.host.press(confirm, confirm.primaryButton)
        assertTrue(p.host.drawUntil(300) { !confirm.isVisible && !pause.isVisible })
        // The primary button restarts: both dialogs close, the cell is empty, play runs again and
        // the elapsed time is back under 1000.
        assertEquals(0, p.board.colorAt(c))
        assertEquals(PlayState.IN_PROGRESS, state(p.host))
        assertTrue(field<GameProgressView>(p.screen, "gameInformation").elapsedTime < 1000)
    }

    /** Plays [level], lets the engine end it as cleared, and presses [button] of the cleared dialog. */
    private fun clearAndPress(host: Host, level: GameLevel, button: (ClearedDialog) -> SideSprite) {
        val play: PlayDialog = host.dialog("playDialog")
        host.press(play, if (play.playButton.touchable) play.playButton else play.centerButton) // a level with a puzzle begun shows its other buttons
        check(host.drawUntil(300) { host.activity.screenRender.gameScreen.isVisible })
        host.drawFrames(60)
        val cleared: ClearedDialog = host.dialog("clearedDialog")
        // The engine's end of a game: state END, then the level goes to the popup listener.
        host.activity.screenRender.gameScreen.engine.onProgress(PlayState.END, System.currentTimeMillis())
        host.dialogs.onProductUpdated(level, false)
        // The cleared dialog must show for exactly the level played.
        assertTrue(cleared.isVisible)
        assertEquals(level, cleared.gameLevel)
        // 400 frames are drawn with the dialog shown before its button is pressed, and 120 after.
        host.drawFrames(400)
        host.press(cleared, button(cleared))
        host.drawFrames(120)
    }

    @Test
    fun clearedDialogRetriesNextsOrGoesBackToTheSlots() {
        val host = startReady()
        val level = host.openFirstSlot()
        val play: PlayDialog = host.dialog("playDialog")
        val game = host.activity.screenRender.gameScreen

        // Retry goes back to the same level's play dialog with the game screen hidden.
        clearAndPress(host, level) { it.getRetryButton() }
        assertTrue(play.isVisible)
        assertEquals(level, play.gameLevel)
        assertFalse(game.isVisible)

        // Next opens the play dialog of level.next.
        clearAndPress(host, level) { it.getNextButton() }
        assertTrue(play.isVisible)
        assertEquals(level.next, play.gameLevel)

        val slots: GameLevelScreen = field(host.activity.screenRender, "gameLevelScreen")
        // level.next!! throws if the first level has no next; its menu button leaves only the
        // slots showing.
        clearAndPress(host, level.next!!) { it.getMenuButton() }
        assertFalse(play.isVisible)
        assertFalse(game.isVisible)
        assertTrue(slots.isVisible)
    }
}
