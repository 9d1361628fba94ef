package screens

import app.core.SettingsStore
import app.screen.AskNextDialog
import app.screen.ChoicePopup
import app.screen.TutorialScene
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
    fun tutorialPromptHidesRunsTheChosenTaskAndSavesItsBox() {
        val host = startReady()
        val prompt: TutorialScene = host.dialog("tutorialPromptDialog")
        val prefs = SettingsStore.obtain(appContext)
        var skipped = 0
        var tutorials = 0
        host.dialogs.showTutorialPrompt(Runnable { skipped++ }, Runnable { tutorials++ })
        assertTrue(prompt.isVisible)
        host.press(prompt, prompt.skipButton)
        host.press(prompt, prompt.closeButton)
        host.settle(prompt)
        assertFalse(prompt.isVisible)
        assertFalse(host.dialogs.isVisible)
        assertEquals(1 to 0, skipped to tutorials)
        assertFalse(prefs.getBoolean("PrK1_M", true))

        host.dialogs.showTutorialPrompt(Runnable { skipped++ }, Runnable { tutorials++ })
        host.press(prompt, prompt.tutorialButton)
        host.settle(prompt)
        assertFalse(prompt.isVisible)
        assertEquals(1 to 1, skipped to tutorials)
    }

    @Test
    fun assistPromptsDontAskAgainIsSavedAndKeepsItAway() {
        val host = startReady()
        val level = host.playFirstSlot()
        val ask: AskNextDialog = host.dialog("interstitialDialog")
        val key = if (level.levelKind.requirement.technique != HintFinder.Technique.CRBE) "PrK1_P" else "PrK1_Q"
        // The game's auto pencil mark button asks its popup listener first.
        assertTrue(host.dialogs.isPurchasable(level))
        assertTrue(ask.isVisible)
        host.press(ask, ask.yesArea)
        host.press(ask, ask.noArea)
        host.settle(ask)
        assertFalse(ask.isVisible)
        assertFalse(SettingsStore.obtain(appContext).getBoolean(key, true))
        assertFalse(host.dialogs.isPurchasable(level))

        // The options' hint prompt row turns every first-time prompt on again (once the marks are in and the tour is skipped).
        gameplay.Play.attachTo(host).run { run(400); if (tour.isVisible) { tourTap("nextButton"); tourTap("skipButton") } }
        val options = host.openOptions()
        host.pressRow(options, options.vibrationButton)
        assertTrue(SettingsStore.obtain(appContext).getBoolean(key, false))
        assertTrue(SettingsStore.obtain(appContext).getBoolean("PrK1_M", false))
        assertTrue(host.dialogs.isPurchasable(level))
    }

    @Test
    fun backOnTheTitleAsksBeforeQuitting() {
        val host = startReady()
        val quit: ChoicePopup = host.dialog("quitDialog")
        val messages = host.recordMessages()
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
