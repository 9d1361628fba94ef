/*
 * Starts the whole program on a host and records the GL calls of single frames through
 * RecordingGl. The first case checks that the loading overlay binds the logo and loading wheel and
 * crops the logo at the screen's aspect within its bitmap. A later frame must show the title and
 * the common atlas instead. Other cases pick French in the language dialog and check that it is
 * stored, read back and restarts the activity, and that an unknown code falls back. Another checks
 * the texture crops of dialog buttons. The last scrolls the level menu by drag and fling, then
 * taps a meter to open its slots.
 */
package graphics

import app.screen.TutorialScene
import screens.dialog
import screens.press
import screens.settle
import screens.openOptions
import screens.startReady
import app.atlas.Textures
import android.os.SystemClock
import android.view.MotionEvent
import app.core.SettingsStore
import app.gamelevel.GameLevelScreen
import app.level.LevelMeter
import app.level.LevelScreen
import app.overlay.OverlayScene
import app.screen.DialogScreen
import app.screen.LanguageDialog
import app.screen.LoadingScreen
import app.screen.OptionsScreen
import com.talderix.easysudoku.core.MainActivity
import gameview.MainMenuPanel
import graphics.sprites.FramePanel
import graphics.sprites.TiledSprite
import host.Host
import language.Language
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The GL layer joined to the running program: Host.start() with the renderer's own screens. */
@RunWith(RobolectricTestRunner::class)
class GraphicsStartTest {
    @Test
    fun startDrawsTheLoadingOverlayWithItsLogoThenTheTitle() {
        val host = Host.start()
        val overlay = host.renderer.filterIsInstance<OverlayScene>().last() // the loading overlay (the game's cover lies below it)
        val logo = overlay.filterIsInstance<TiledSprite>().single()
        assertEquals(1, overlay.filterIsInstance<LoadingScreen>().size)
        val title = host.renderer.filterIsInstance<MainMenuPanel>().single()

        val first = RecordingGl(host.gl)
        host.renderer.onDrawFrame(first.gl)
        val logoId = logo.getBitmapIndex(0)
        // A texture id of 0 would mean it was never uploaded.
        assertTrue(logoId != 0 && Textures.loadingWheel.textureId != 0)
        assertTrue(logoId in first.boundTextures())
        assertTrue(Textures.loadingWheel.textureId in first.boundTextures())
        // The logo is cut from its bitmap at the screen's aspect, inside the bitmap.
        val bind = first.calls.indexOfFirst { it.first == "glBindTexture" && it.second[1] == logoId }
        val crop = first.calls.drop(bind).first { it.first == "glTexParameteriv" }.second[2] as List<*>
        val (x, bottom, w, h) = crop.map { it as Int }
        val size = Textures.logo.getSize(host.activity)
        // The crop's height is negative, so the aspect divides by −h.
        assertEquals(host.width.toFloat() / host.height, w.toFloat() / -h, 0.01f)
        // With h negative, bottom is the crop's upper row and bottom + h its lower one; both must
        // lie within the bitmap.
        assertTrue(x >= 0 && x + w <= size.x && bottom <= size.y && bottom + h >= 0)

        assertTrue(host.drawUntil(900) { host.renderer.texturesLoaded && !overlay.isVisible })
        host.drawFrames(30)
        val later = RecordingGl(host.gl)
        host.renderer.onDrawFrame(later.gl)
        assertTrue(title.isVisible)
        assertFalse("the overlay is gone", logoId in later.boundTextures())
        assertTrue(later.boundTextures().isNotEmpty())
        assertTrue(Textures.common.textureId in later.boundTextures())
    }

    /** Taps a point of a dialog panel (1280 x 1920 units at 0.93 of the screen). */
    private fun Host.tapPanel(panel: FramePanel, px: Float, py: Float) {
        // s is the smaller of the two fits. On 1080 × 1920 that is min(0.785, 0.93) = 0.785. Panel
        // y grows upward, so it is subtracted from height to give a touch y.
        val s = minOf(width * 0.93f / 1280f, height * 0.93f / 1920f)
        tap(panel.originX + px * s, height - (panel.originY + py * s))
    }

    @Test
    fun languageChosenInTheDialogIsSavedUnderPrK1_AAndReadBack() {
        val host = Host.start()
        val overlay = host.renderer.filterIsInstance<OverlayScene>().last() // the loading overlay (the game's cover lies below it)
        assertTrue(host.drawUntil(900) { host.renderer.texturesLoaded && !overlay.isVisible })
        host.drawFrames(30)
        val context = RuntimeEnvironment.getApplication()
        assertEquals(Language.en, Language.getCurrentLanguage(context))
        val dialogs = host.renderer.filterIsInstance<DialogScreen>().single()
        val options = dialogs.filterIsInstance<OptionsScreen>().single()
        val languages = dialogs.filterIsInstance<LanguageDialog>().single()

        // Bottom menu, last button: the options; there, the language row.
        host.tap(host.width * 4.5f / 5f, host.height - (host.height * 0.1f).toInt() / 2f)
        assertTrue(host.drawUntil(200) { options.isVisible && !options.isFrameAnimating })
        host.tapPanel(options, 640f, options.languageButton.y)
        assertTrue(host.drawUntil(200) { languages.isVisible && !languages.isFrameAnimating })
        // French (fifth row), then the OK button.
        host.tapPanel(languages, 640f, 700f)
        host.tapPanel(languages, 1140f, 1780f)

        // The choice is stored under "PrK1_A" as the code "fr".
        assertEquals("fr", SettingsStore.obtain(context).getString("PrK1_A", null))
        assertEquals(Language.fr, Language.getCurrentLanguage(context))
        // A changed language restarts the activity once the dialog has slid out.
        assertTrue(host.drawUntil(200) { !languages.isVisible })
        // Lets the main looper run the restart that follows the dialog's exit.
        Host.idleMain(100)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Drains every intent started, since the restart need not be the only one.
        val started = generateSequence { app.nextStartedActivity }.toList()
        assertTrue(started.any { it.component?.className == MainActivity::class.java.name })

        // A saved code no language has falls back to the app locale.
        SettingsStore.obtain(context).setString("PrK1_A", "xx")
        assertEquals(Language.en, Language.getCurrentLanguage(context))
    }

    /** A dialog's buttons are cut from the button's 64 x 192 columns, its red corner button from the close icon. */
    @Test
    fun dialogButtonsAreCutFromTheButtonColumnsAndTheCornerButtonFromTheCloseIcon() {
        val host = startReady()
        host.settle(host.openOptions())
        val frame = RecordingGl(host.gl)
        host.renderer.onDrawFrame(frame.gl)
        // The crop list is the third argument of each glTexParameteriv call.
        val crops = frame.calls.filter { it.first == "glTexParameteriv" }.map { it.second[2] }
        val close = Textures.common.closeIcon()
        // The close icon's crop starts at its top edge, y + height, with a negative height.
        assertTrue(listOf(close.x, close.y + close.height, close.width, -close.height) in crops)
        assertTrue("the released button's left column", listOf(0, 192, 64, -192) in crops)
    }

    /** A finger dragged on the screen from y0 to y1 (pixels, y down); [hold]: it stops before it lifts. */
    private fun Host.drag(x: Float, y0: Float, y1: Float, hold: Boolean) {
        // Events go straight to the GL view: a down, four moves 16 ms apart, then an up at y1.
        val view = glView()
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0))
        for (i in 1..4) view.dispatchTouchEvent(MotionEvent.obtain(t, t + 16L * i, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 4, 0))
        // The extra move at y1, 84 ms after the last step, stops the finger before it lifts. The
        // menu then keeps the list where it was dragged rather than flinging it.
        if (hold) view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y1, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y1, 0))
        drawFrames(1)
    }

    @Test
    fun levelMenuScrollsByADragAndAFlingAndATapPicksTheMeterShownThere() {
        val host = Host.start()
        val overlay = host.renderer.filterIsInstance<OverlayScene>().last() // the loading overlay (the game's cover lies below it)
        assertTrue(host.drawUntil(900) { host.renderer.texturesLoaded && !overlay.isVisible })
        host.drawFrames(30)
        val menu = host.renderer.filterIsInstance<LevelScreen>().single()
        // The title's pulse icon, in the middle of the screen, opens the level menu (the tutorial prompt's play without).
        host.tap(host.width / 2f, host.height / 2f)
        val prompt: TutorialScene = host.dialog("tutorialPromptDialog")
        host.press(prompt, prompt.closeButton)
        host.settle(prompt)
        assertTrue(host.drawUntil(100) { menu.isVisible })
        val meters = menu.filterIsInstance<LevelMeter>()
        // A top edge above the screen's height proves that the list scrolls.
        val top = meters.maxOf { it.getBounds().top }
        assertTrue("the list is longer than the screen", top > host.height)
        val first = meters.first()
        val y0 = first.getCenterY()

        // Dragged down 200 px and held: the meters follow the finger, the far ones come into view.
        host.drag(host.width / 2f, 1000f, 1200f, hold = true)
        host.drawFrames(20)
        // Centres are in GL space with y up, so a drag 200 px down lowers each meter's centre by
        // 200.
        assertEquals(y0 - 200f, first.getCenterY(), 1f)
        // A tap beside the meters starts its speed afresh, so it leaves the list still.
        host.tap(host.width * 0.05f, 300f)
        host.drawFrames(30)
        assertEquals(y0 - 200f, first.getCenterY(), 1f)
        // Flicked up 100 px: the fling carries the list on, back to its start.
        host.drag(host.width / 2f, 1200f, 1100f, hold = false)
        host.drawFrames(60)
        assertEquals(y0, first.getCenterY(), 1f)

        // Scrolled again, a tap on a meter where it is shown opens that level's slots.
        host.drag(host.width / 2f, 1000f, 1200f, hold = true)
        val meter = meters[1]
        // height − centre turns the meter's GL y into the pixel y a touch uses.
        host.tap(host.width / 2f, host.height - meter.getCenterY())
        val slots = host.renderer.filterIsInstance<GameLevelScreen>().single()
        assertTrue(host.drawUntil(300) { slots.isVisible && slots.gameLevels.isNotEmpty() })
        // The opened slots belong to the tapped meter's level.
        assertEquals(meter.level, slots.gameLevels.first().levelKind)
    }
}
