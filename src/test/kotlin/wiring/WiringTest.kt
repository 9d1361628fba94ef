/*
 * These tests check two paths through the whole program: hearts that are spent when a game starts
 * and given back when it is cleared, and the remote config fetched at start. The first test uses
 * the screens package's helpers to start the program, open dialogs and press buttons. It reads the
 * game engine's private answer and board to clear the puzzle directly. The second test serves a
 * config file from LocalServer and draws frames until the logging flag changes.
 */
package wiring

import app.analytics.Logging
import app.core.App
import app.screen.ClearedDialog
import app.screen.DialogView
import app.screen.PlayDialog
import game.GameBoard
import host.Host
import host.LocalServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import screens.dialog
import screens.field
import screens.openFirstSlot
import screens.press
import screens.startReady

/** Parts the program had but never started: hearts spent and given back, the app's remote config fetched. */
@RunWith(RobolectricTestRunner::class)
class WiringTest {
    @Test
    fun aGameSpendsAHeartNoneLeftOpensTheLifeShopAndAClearOnTheLastGivesOneBack() {
        val host = startReady()
        val data = App.getInstance().awaitPropertyData()
        // A fresh start holds five hearts, so five consume calls below leave none.
        assertEquals(5, data.getLifeState().count)
        repeat(5) { data.consumeHeart(System.currentTimeMillis()) } // spent in earlier games
        host.openFirstSlot()
        val play: PlayDialog = host.dialog("playDialog")
        val shop: DialogView = host.dialog("starShopDialog")
        val game = host.activity.screenRender.gameScreen
        host.press(play, play.playButton)
        // With no heart left, pressing play opens the star shop instead of the game, and the game
        // screen stays hidden.
        assertTrue(host.drawUntil(300) { shop.isVisible })
        host.drawFrames(30)
        assertFalse(game.isVisible)
        assertEquals(0, data.getLifeState().count)
        host.press(shop, shop.getMainButton()) // closed: the level's play dialog again
        assertTrue(host.drawUntil(300) { play.isVisible && !shop.isVisible })

        data.gainHeart() // as the life shop's watched ad gives
        host.press(play, play.playButton)
        val engine = game.engine
        val answer: ByteArray = field(engine, "answer")
        // The answer is filled once the game has started, shown by a first entry that is not 0.
        // The starting game also spends the one heart, leaving 0.
        assertTrue(host.drawUntil(300) { game.isVisible && answer[0].toInt() != 0 && data.getLifeState().count == 0 })
        val board: GameBoard = field(engine, "gameBoard")
        // For each cell whose colour differs from the answer, the cell is selected and then the
        // answer's number is applied, in that order.
        for (i in answer.indices) if (board.colorAt(i) != answer[i].toInt()) {
            engine.onNumberPressed(i)
            engine.applyNumber(answer[i].toInt())
        }
        val cleared: ClearedDialog = host.dialog("clearedDialog")
        assertTrue(host.drawUntil(1200) { cleared.isVisible })
        // Clearing the game while holding zero hearts gives one back.
        assertEquals(1, data.getLifeState().count) // the cleared dialog's next/retry have one
    }

    @Test
    fun theAppsRemoteConfigIsFetchedAtStartAndApplied() {
        LocalServer.start()
        LocalServer.files["/apps/config/easysudokuclassic/esc1_config.txt"] = "LogOnStopAllDevice\tfalse\n"
        // The flag is on before any config has been fetched, so the change to false below can only
        // come from the served file.
        assertTrue(Logging.isLoggingOnStop())
        val host = Host.start()
        val end = System.currentTimeMillis() + 15_000
        // Frames are drawn for up to 15 s so that the fetch and its callbacks can run, and the
        // loop stops as soon as the flag turns off.
        while (Logging.isLoggingOnStop() && System.currentTimeMillis() < end) host.drawFrames(1).also { Thread.sleep(10) }
        assertFalse(Logging.isLoggingOnStop())
    }
}
