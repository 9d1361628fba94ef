/*
 * Drives the menu path by taps, the way a player would: the title's play opens the level menu, a
 * visible meter opens a level's slots once loading is done, a slot opens the play dialog, and its
 * play button starts the game. The second test walks the same path backward with the back key, one
 * screen per press. Screens are read from the renderer's private fields through the field helper.
 * Every tap goes through the GL-space helpers, so both tests rely on startReady having loaded the
 * textures first.
 */
package screens

import app.gamelevel.GameLevelScreen
import app.level.LevelMeter
import app.level.LevelScreen
import app.overlay.OverlayScene
import app.screen.PlayDialog
import gameview.MainMenuPanel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The title, the level menu, a level's slots and the play dialog, opened by taps as a player does. */
@RunWith(RobolectricTestRunner::class)
class MenuFlowTest {
    @Test
    fun titleOpensLevelMenuWhoseMeterOpensSlotsWhoseSlotOpensPlayDialogThatStartsTheGame() {
        val host = startReady()
        val render = host.activity.screenRender
        val title: MainMenuPanel = field(render, "mainMenuPanel")
        val levels: LevelScreen = field(render, "levelScreen")
        val slots: GameLevelScreen = field(render, "gameLevelScreen")
        // The loading overlay is kept because the slots screen only counts as reached once it is
        // visible and this overlay has gone.
        val loading: OverlayScene = field(render, "loadingScreen")

        host.openLevelMenu()
        assertTrue(levels.isVisible)
        assertFalse(title.isVisible)

        val meter = levels.first { it is LevelMeter && it.isVisible } as LevelMeter
        val b = meter.getBounds()
        // Meter bounds are in GL space with y up, so the centre is the mean of left and right and
        // of bottom and top; tapGl flips y into view coordinates.
        host.tapGl((b.left + b.right) / 2, (b.bottom + b.top) / 2)
        assertTrue(host.drawUntil(600) { slots.isVisible && !loading.isVisible })
        assertFalse(levels.isVisible)

        val level = slots.gameLevels.first()
        val lb = level.bounds
        host.tapGl((lb.left + lb.right) / 2, (lb.bottom + lb.top) / 2)
        val play: PlayDialog = host.dialog("playDialog")
        assertTrue(host.dialogs.isVisible && play.isVisible)
        // The dialog must carry the very slot that was tapped, not just any level.
        assertEquals(level, play.gameLevel)

        host.press(play, play.playButton)
        assertTrue(host.drawUntil(300) { render.gameScreen.isVisible })
        assertTrue(render.gameScreen.isActive())
        assertFalse(slots.isVisible)
    }

    @Test
    fun backClosesThePlayDialogThenWalksSlotsToLevelMenuToTitle() {
        val host = startReady()
        val render = host.activity.screenRender
        val play: PlayDialog = host.dialog("playDialog")
        host.openFirstSlot()
        assertTrue(play.isVisible)
        // Settling before back lets the dialog finish sliding in, and settling after waits for the
        // slide-out, so isVisible reflects where the dialog ended up.
        host.settle(play)
        host.back()
        host.settle(play)
        assertFalse(play.isVisible)
        assertTrue(field<GameLevelScreen>(render, "gameLevelScreen").isVisible)
        // Each further back climbs one screen: from slots to the level menu, then from the level
        // menu to the title.
        host.back()
        assertTrue(field<LevelScreen>(render, "levelScreen").isVisible)
        host.back()
        assertTrue(field<MainMenuPanel>(render, "mainMenuPanel").isVisible)
        assertFalse(field<LevelScreen>(render, "levelScreen").isVisible)
    }
}
