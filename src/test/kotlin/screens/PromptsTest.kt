/*
 * Exercises prompts that a ticked box can turn off, and the title's quit confirmation. Each test
 * checks the preference its box writes and that the prompt stays away afterwards. Each test starts
 * the program with startReady or a Play session and presses dialog buttons where they are drawn.
 * After a dialog closes the test settles, so visibility checks see the end of its slide. The
 * options row that turns first-time prompts back on is checked against the same preference keys.
 */
package screens

import app.core.SettingsStore
import app.screen.AskNextDialog
import app.screen.ChoicePopup
import app.screen.TutorialScene
import app.gamelevel.GameLevelScreen
import app.level.LevelKind
import app.level.LevelScreen
import gameview.MainMenuPanel
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import puzzle.HintFinder

/** Prompts with a "don't ask again" box, and the quit confirmation. */
@RunWith(RobolectricTestRunner::class)
class PromptsTest {
    @Test
    fun titlePlayAsksTheTutorialPromptWhoseTutorialOpensTheTutorialLevelsAndWhoseBoxKeepsItAway() {
        val host = startReady()
        val render = host.activity.screenRender
        val title: MainMenuPanel = field(render, "mainMenuPanel")
        val levels: LevelScreen = field(render, "levelScreen")
        val slots: GameLevelScreen = field(render, "gameLevelScreen")
        val prompt: TutorialScene = host.dialog("tutorialPromptDialog")
        host.press(title.pulseIcon)
        assertTrue(prompt.isVisible)
        host.press(prompt, prompt.tutorialButton)
        host.settle(prompt)
        // The tutorial button leads to a slots screen of tutorial levels, recognised by the first
        // slot's kind, with the title and all dialogs hidden.
        assertTrue(host.drawUntil(600) { slots.isVisible && slots.gameLevels.first().levelKind == LevelKind.TUTORIAL })
        assertFalse(title.isVisible || host.dialogs.isVisible)

        // Back on the title, the unticked box and play without open the level menu, and play no longer asks.
        host.back()
        host.back()
        assertTrue(title.isVisible)
        host.press(title.pulseIcon)
        // skipButton unticks the box and closeButton then plays without the tutorial; the level
        // menu opens and PrK1_M is saved as false.
        host.press(prompt, prompt.skipButton)
        host.press(prompt, prompt.closeButton)
        host.settle(prompt)
        assertTrue(levels.isVisible)
        assertFalse(SettingsStore.obtain(appContext).getBoolean("PrK1_M", true))
        host.back()
        host.press(title.pulseIcon)
        assertFalse(prompt.isVisible)
        assertTrue(levels.isVisible)
    }

    @Test
    fun assistPromptsDontAskAgainIsSavedAndKeepsItAway() {
        val host = startReady()
        val level = host.playFirstSlot()
        val ask: AskNextDialog = host.dialog("interstitialDialog")
        // Which preference holds the choice depends on the level's technique: CRBE levels use
        // PrK1_Q, all others PrK1_P.
        val key = if (level.levelKind.requirement.technique != HintFinder.Technique.CRBE) "PrK1_P" else "PrK1_Q"
        // The game's auto pencil mark button asks its popup listener first.
        assertTrue(host.dialogs.isPurchasable(level))
        assertTrue(ask.isVisible)
        // The yes area toggles the box, and the no area then closes the prompt, with the choice
        // saved as false.
        host.press(ask, ask.yesArea)
        host.press(ask, ask.noArea)
        host.settle(ask)
        assertFalse(ask.isVisible)
        assertFalse(SettingsStore.obtain(appContext).getBoolean(key, true))
        // With the box saved off, isPurchasable no longer opens the prompt and returns false.
        assertFalse(host.dialogs.isPurchasable(level))

        // The options' hint prompt row turns every first-time prompt on again (once the marks are in and the tour is skipped).
        gameplay.Play.attachTo(host).run { run(400); if (tour.isVisible) { tourTap("nextButton"); tourTap("skipButton") } }
        val options = host.openOptions()
        // This row sets the level's key and PrK1_M back to true, after which the prompt asks
        // again.
        host.pressRow(options, options.vibrationButton)
        assertTrue(SettingsStore.obtain(appContext).getBoolean(key, false))
        assertTrue(SettingsStore.obtain(appContext).getBoolean("PrK1_M", false))
        assertTrue(host.dialogs.isPurchasable(level))
    }

    /**
     * A digit placed where a peer holds its pencil mark asks whether marks go with it: yes removes
     * the peer's mark (and turns auto removal on); with its box unticked the next one goes unasked.
     */
    @Test
    fun cellPromptRemovesThePeersMarkAndItsBoxKeepsItAway() {
        val p = gameplay.Play.start()
        val prompt: app.screen.SettingsScreen = p.host.dialog("gameOptionDialog")
        val prefs = SettingsStore.obtain(appContext)
        fun mark(cell: Int, d: Int) { p.press("pencilButton"); p.put(cell, d); p.press("pencilButton") }
        // Finds two empty cells in the same row, since index / 9 is the row. For example, empties
        // 3 and 7 share row 0, while 3 and 12 do not.
        fun rowPair(): Pair<Int, Int> = p.empties().let { e -> e.first { a -> e.any { it != a && it / 9 == a / 9 } } }.let { a -> a to p.empties().first { it != a && it / 9 == a / 9 } }
        val (a, b) = rowPair()
        // d is b's answer digit, so placing it is a correct move, and marking a with d gives a
        // peer mark to clear.
        val d = p.answer[b].toInt()
        mark(a, d)
        p.put(b, d)
        assertTrue(prompt.isVisible)
        // The toggle unticks the box and the second button answers yes. Afterwards a has no mark
        // for d, PrKB is true and PrKD is false.
        p.host.press(prompt, prompt.getToggleButton())
        p.host.press(prompt, prompt.getSecondButton())
        p.host.settle(prompt)
        assertEquals(sudoku.PendingMode.NONE, p.board.pendingModeAt(a, d))
        assertTrue(prefs.getBoolean("PrKB", false))
        assertFalse(prefs.getBoolean("PrKD", true))

        val (c, e) = rowPair()
        val f = p.answer[e].toInt()
        mark(c, f)
        // With PrKD false the second placement opens no prompt, yet the peer mark still goes.
        p.put(e, f); p.run(2)
        assertFalse(prompt.isVisible)
        assertEquals(sudoku.PendingMode.NONE, p.board.pendingModeAt(c, f))
    }

    @Test
    fun backOnTheTitleAsksBeforeQuitting() {
        val host = startReady()
        val quit: ChoicePopup = host.dialog("quitDialog")
        val messages = host.recordMessages()
        // recordMessages captures messages from this point on. The third panel dismisses the
        // prompt without message 7 being sent, while the second panel sends it.
        host.back()
        assertTrue(quit.isVisible)
        host.press(quit, quit.getThirdPanel())
        host.settle(quit)
        assertFalse(quit.isVisible)
        assertFalse(messages.contains(7))

        host.back()
        assertTrue(quit.isVisible)
        host.press(quit, quit.getSecondPanel())
        host.settle(quit)
        assertTrue(messages.contains(7))
    }
}
