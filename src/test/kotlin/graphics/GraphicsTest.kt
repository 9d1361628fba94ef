/*
 * Exercises the GL layer through the program's own classes: text labels and sprites drawn into
 * textures, bitmap textures from assets and drawables, the language dialog's slide, taps and
 * scrolling, line breaking, and digit drawing. Every GL call goes through one RecordingGl, and
 * each test judges its result from the recorded glGenTextures, glBindTexture, glDeleteTextures and
 * glTexParameteriv calls. The dialog tests share the lazy dialog, the at() mapping from panel
 * units to GL pixels and the clicks list. That list is only filled once openDialog has installed
 * its dispatcher, so rowAt and tap checks need openDialog first. JUnit builds a new instance per
 * test, so each test starts with an empty recorder and a fresh dialog.
 */
package graphics

import android.graphics.Point
import android.text.Layout
import android.text.TextPaint
import animation.Anchor
import app.animation.ScaleSettings
import app.atlas.Textures
import app.core.SettingsStore
import app.core.ThemeColors
import app.font.FontPresets
import app.graphics.TextRenderer
import app.text.HorizontalAlign
import app.text.TextDirection
import app.text.VerticalPosition
import app.input.EventDispatcher
import app.input.TouchHandler
import app.screen.LanguageDialog
import app.texture.BitmapRes
import graphics.sprites.FramePanel
import graphics.sprites.TextLabel
import graphics.sprites.TextSprite
import language.Language
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The GL layer's jobs, each through the classes the program builds, with its assets and fonts. */
@RunWith(RobolectricTestRunner::class)
class GraphicsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val typeface = SettingsStore.loadTypeface(context, ThemeColors.fontName)
    /**
     * Counts such as generated().size == 1 hold only because nothing else draws through this
     * recorder before the test does.
     */
    private val rec = RecordingGl()

    @Test
    fun textModelIsDrawnToATextureAndRebuiltWhenItsTextChanges() {
        val label = TextLabel(context, 540f, 960f, "Sudoku", 60f, typeface)
        label.render(rec.gl)
        val model = label.textModel
        // charIndex holds the id of the texture the text was drawn into, so it can be matched
        // against the ids the recorder saw generated and bound.
        val first = model.charIndex
        assertEquals(listOf(first), rec.generated())
        assertTrue("drawn with its texture", first in rec.boundTextures())
        val width = model.totalWidth
        assertTrue(width > 60 && model.totalHeight > 20)
        // The texture is the power-of-two square around the bitmap.
        val side = Math.round(model.totalWidth / model.frameWidth)
        assertTrue(side >= width && Integer.bitCount(side) == 1 && side < 2 * width)
        label.render(rec.gl)
        assertEquals("an unchanged text is not built again", 1, rec.generated().size)

        label.setText("Sudoku Puzzle", 60f, typeface)
        label.render(rec.gl)
        // Zero ids are dropped, so the rebuild must delete exactly the old texture; model is the
        // same object as before, updated in place with the new id and width.
        assertEquals(listOf(first), rec.deleted().filter { it != 0 })
        assertNotEquals(first, model.charIndex)
        assertTrue(model.totalWidth > width && model.charIndex in rec.boundTextures())

        // An empty text builds no texture and draws nothing.
        val drawsBefore = rec.boundTextures().size
        label.setText("", 60f, typeface)
        label.render(rec.gl)
        assertEquals(0, model.charIndex)
        assertEquals(drawsBefore, rec.boundTextures().size)

        // A wrapped text: its bitmap holds every line, and a new text is laid out again.
        val en = Language.en.settings
        val text = "the quick brown fox jumps"
        // One pixel over the width of "the quick brown" makes that the widest first line, and with
        // 40-pixel text the five words take the two lines checked below.
        val wrap = TextRenderer.measureTextWidth("the quick brown", 40f, typeface) + 1f
        val sprite = TextSprite(context, 100f, 900f, text, 40f, typeface, en, HorizontalAlign.LEFT, wrap, 1.2f,
            TextDirection.START, VerticalPosition.TOP, 0f, 1f, 1f, 1f, 1f)
        sprite.render(rec.gl)
        val line = TextRenderer.measureLineHeight(40f, typeface)
        assertEquals(TextRenderer.measureWrappedTextHeight(text, 40f, typeface, en, wrap, 1.2f).toInt(), sprite.textModel.totalHeight)
        // Two lines at a spacing of 1.2: with a line height of 47, 2 × 47 × 1.2 = 112.8, cut to
        // 112, plus one gives 113.
        assertEquals((2 * line * 1.2f).toInt() + 1, sprite.textModel.totalHeight)
        assertTrue(sprite.textModel.totalWidth <= wrap + 11f && sprite.textModel.charIndex in rec.boundTextures())
        sprite.text = "fox"
        sprite.render(rec.gl)
        // A single line gets no 1.2 spacing: a line height of 47.3 gives 47 + 1 = 48.
        assertEquals(line.toInt() + 1, sprite.textModel.totalHeight)
    }

    @Test
    fun textureIsLoadedFromAnAssetAndFromADrawable() {
        val sheet = BitmapRes(BitmapRes.StreamLoader.assetLoader, BitmapRes.FileType.NORMAL, Textures.particles.fileName)
        assertEquals(Point(512, 512), sheet.getSize(context))
        sheet.load(context, rec.gl)
        val id = sheet.textureId
        assertEquals(listOf(id), rec.generated())
        sheet.load(context, rec.gl)
        assertEquals("a loaded texture is not loaded twice", 1, rec.generated().size)
        sheet.unload(rec.gl)
        assertEquals(listOf(id), rec.deleted().filter { it != 0 })
        assertEquals(0, sheet.textureId)

        val logo = BitmapRes(BitmapRes.StreamLoader.drawableLoader, BitmapRes.FileType.NORMAL, Textures.logo.fileName)
        logo.load(context, rec.gl)
        assertTrue(logo.textureId != 0 && logo.textureId == rec.generated().last())

        val missing = BitmapRes(BitmapRes.StreamLoader.assetLoader, BitmapRes.FileType.NORMAL, "img/missing.png")
        missing.load(context, rec.gl)
        assertEquals(0, missing.textureId)
        // A file that cannot be read leaves textureId at 0 and calls no glGenTextures, so the two
        // ids are the sheet's and the logo's.
        assertEquals(2, rec.generated().size)
    }

    // ---- The language dialog: a FramePanel (ScrollContainer, ButtonPanel) as DialogScreen builds it ----

    private val width = 1080
    private val height = 1920
    private val dialog by lazy {
        LanguageDialog(context, typeface, FramePanel.getTextHeight(typeface, 140f), width, height)
    }
    private val clicks = mutableListOf<TouchHandler>()

    /** Panel units (1280 x 1920 at 0.93 of the screen, y up) to GL pixels. */
    private fun at(px: Float, py: Float): Pair<Float, Float> {
        // The panel is fitted into 93% of the screen: min(1004.4 / 1280, 1785.6 / 1920) =
        // min(0.785, 0.93), so one panel unit is about 0.785 pixels and panel x 1140 lies 894.5
        // pixels right of originX.
        val s = minOf(width * 0.93f / 1280f, height * 0.93f / 1920f)
        return (dialog.originX + px * s) to (dialog.originY + py * s)
    }

    private fun tap(p: Pair<Float, Float>) {
        dialog.onTouchDown(p.first, p.second)
        dialog.onTouchUp(p.first, p.second)
    }

    /** The language of the row a tap at [p] picks (null: none). */
    private fun rowAt(p: Pair<Float, Float>): Language? {
        clicks.clear()
        tap(p)
        return (clicks.singleOrNull() as? LanguageDialog.LanguageButton)?.lang
    }

    private fun openDialog(): Int {
        dialog.setClickListener(object : EventDispatcher {
            override fun dispatch(handler: TouchHandler, type: Int) {
                assertEquals(-1000, type)
                clicks.add(handler)
            }
        })
        dialog.resetLanguage()
        var frames = 0
        // resetLanguage starts the slide-in; rendering until isFrameAnimating turns false brings
        // the dialog to rest, capped at 1000 frames so a slide that never ends fails instead of
        // hanging.
        while (dialog.isFrameAnimating && frames < 1000) {
            dialog.render(rec.gl)
            frames++
        }
        return frames
    }

    @Test
    fun slideInReachesItsCentredEndFrameAndOnlyThenTakesTouches() {
        var framedIn = 0
        dialog.frameListener = object : FramePanel.FrameListener {
            override fun onFrameIn(panel: FramePanel) { framedIn++ }
            override fun onFrameOut(panel: FramePanel) {}
        }
        dialog.resetLanguage()
        assertTrue(dialog.isVisible && dialog.isFrameAnimating)
        val ys = mutableListOf(dialog.originY)
        val ok = at(1140f, 1780f)
        // While the dialog slides, the down is taken (true) but presses no button.
        assertTrue(dialog.onTouchDown(ok.first, ok.second))
        assertFalse("no press while it moves", dialog.langList.isPressed)
        while (dialog.isFrameAnimating && ys.size < 1000) {
            dialog.render(rec.gl)
            ys.add(dialog.originY)
        }
        // ys holds the starting originY plus one entry per frame, so the slide takes scaledFrames
        // + 1 renders.
        assertEquals(ScaleSettings.state.scaledFrames + 1, ys.size - 1)
        assertEquals(1, framedIn)
        // At rest the panel's middle, panel y 960, sits at half the screen height: originY = 960 −
        // 960 × 0.785 ≈ 206.7.
        assertEquals(height / 2f - at(0f, 960f).second + dialog.originY, ys.last(), 0.01f)
        // GL y grows upwards, so a rising panel has non-decreasing originY and starts below the
        // screen's bottom edge.
        assertTrue("rises from below", ys.zipWithNext().all { (a, b) -> b >= a } && ys[1] < 0f)
        dialog.render(rec.gl)
        assertEquals(ys.last(), dialog.originY)

        dialog.hideFrom(Anchor.BOTTOM)
        repeat(ScaleSettings.state.scaledFrames + 1) { dialog.render(rec.gl) }
        assertFalse(dialog.isVisible)
        // After sliding out through the bottom, the panel's top edge, panel y 1920, is at or below
        // GL y 0.
        assertTrue(at(0f, 1920f).second <= 0.01f)
    }

    @Test
    fun tapOnAButtonReachesTheDispatcherAndAPressDraggedOffDoesNotClick() {
        openDialog()
        val ok = at(1140f, 1780f)
        tap(ok)
        // The button at panel (1140, 1780) dispatches dialog.langList itself; at rest the rows at
        // panel y 1100 and 1500 hold Language.en and Language.ar.
        assertEquals(listOf<TouchHandler>(dialog.langList), clicks)
        assertEquals(Language.en, rowAt(at(640f, 1100f)))
        assertEquals(Language.ar, rowAt(at(640f, 1500f)))

        clicks.clear()
        assertTrue(dialog.onTouchDown(ok.first, ok.second))
        assertTrue(dialog.langList.isPressed)
        val off = at(400f, 1780f)
        dialog.onTouchMove(off.first, off.second)
        assertFalse(dialog.langList.isPressed)
        dialog.onTouchUp(off.first, off.second)
        dialog.onTouchUp(ok.first, ok.second)
        assertTrue(clicks.isEmpty())
    }

    @Test
    fun languageListScrollsByADragAndByAFling() {
        openDialog()
        val row = at(640f, 1100f)
        val rowPx = at(0f, 200f).second - at(0f, 0f).second
        assertEquals(Language.en, rowAt(row))

        // A drag up by one row, held still before the finger lifts: the list moves one row.
        val x = row.first
        var y = row.second
        clicks.clear()
        dialog.onTouchDown(x, y)
        y += 20f
        dialog.onTouchMove(x, y)
        y += rowPx
        dialog.onTouchMove(x, y)
        // Repeating the last position and pausing 5 ms before the lift leaves the list nothing to
        // carry on with, unlike the flick below, which lifts right after its moves.
        dialog.onTouchMove(x, y)
        Thread.sleep(5)
        dialog.onTouchUp(x, y)
        assertTrue("the drag pressed nothing", clicks.isEmpty())
        repeat(3) { dialog.render(rec.gl) }
        assertEquals(Language.es, rowAt(row))

        // A quick flick carries on after the finger lifts and slows to a stop inside the list.
        y = row.second
        dialog.onTouchDown(x, y)
        dialog.onTouchMove(x, y + 20f)
        dialog.onTouchMove(x, y + 20f + rowPx)
        dialog.onTouchUp(x, y + 20f + rowPx)
        // Without the fling the list would move one row.
        repeat(100) { dialog.render(rec.gl) }
        val end = rowAt(row)!!
        // The fling lands at least two rows past where the plain drag stopped; ten more frames
        // must then leave the list where it is.
        assertTrue("$end", end.ordinal >= Language.es.ordinal + 2)
        repeat(10) { dialog.render(rec.gl) }
        assertEquals(end, rowAt(row))
    }

    @Test
    fun lineIsBrokenAtSpacesAndJapaneseByTheKinsokuRules() {
        val paint = TextPaint().apply { textSize = 40f; this.typeface = this@GraphicsTest.typeface }
        val text = "the quick brown fox jumps over the lazy dog"
        val max = Layout.getDesiredWidth("the quick brown", paint) + 1f
        val lines = Language.en.settings.breakLines(text, paint, max)
        // Joining with single spaces gives back the text, so breaks fall only at spaces and drop
        // just the space they replace.
        assertEquals(text, lines.joinToString(" "))
        assertTrue(lines.size >= 3 && lines.all { Layout.getDesiredWidth(it, paint) <= max })
        assertEquals("the quick brown", lines[0])
        // A word wider than the limit stays whole on its own line rather than being split.
        assertArrayEquals(arrayOf("unbreakable"), Language.en.settings.breakLines("unbreakable", paint, 10f))
        // The last word counts to its last letter.
        val short = Layout.getDesiredWidth("the quick brown fo", paint) + 0.5f
        // Half a pixel over "the quick brown fo" is still short of "fox", so the limit is checked
        // against the whole last word.
        assertArrayEquals(arrayOf("the quick brown", "fox"), Language.en.settings.breakLines("the quick brown fox", paint, short))

        val ja = Language.ja.settings
        val cjk = TextPaint().apply { textSize = 40f }
        val ten = "あいうえおかきくけこ"
        // Exactly ten kana fit a line; the check below makes sure the default paint gives them
        // real width.
        val fits = Layout.getDesiredWidth(ten, cjk) + 0.5f
        assertTrue(fits > 100f)
        // A plain overflow breaks anywhere.
        assertArrayEquals(arrayOf(ten, "さし"), ja.breakLines(ten + "さし", cjk, fits))
        // A closing mark or small kana never starts a line: it takes the character before it along.
        assertArrayEquals(arrayOf("あいうえおかきくけ", "こっさ"), ja.breakLines(ten + "っさ", cjk, fits))
        assertArrayEquals(arrayOf("あいうえおかきくけ", "こ」さ"), ja.breakLines(ten + "」さ", cjk, fits))
        // An opening mark never ends a line.
        assertArrayEquals(arrayOf("あいうえおかきくけ", "「こさ"), ja.breakLines("あいうえおかきくけ「こさ", cjk, fits))
        // A full stop hangs at the end of the line.
        assertArrayEquals(arrayOf("$ten。", "さし"), ja.breakLines("$ten。さし", cjk, fits))
        // Explicit newlines are kept.
        assertArrayEquals(arrayOf("あい", "うえ"), ja.breakLines("あい\nうえ", cjk, fits))
    }

    @Test
    fun floatWithOneDecimalShowsItsLastDigit() {
        TextRenderer.drawNumericFloat(rec.gl, 100f, 100f, 20f, 20f, FontPresets.notoSansStyle, 0.7f, 1, 0f, false,
            TextRenderer.NumberAlign.LEFT, false, 1f, 1f, 1f, 1f)
        // Right to left: 7, point, 0. Digit n is the 128-texel cell at column n % 4, row n / 4 (crop from its bottom).
        val crops = rec.calls.filter { it.first == "glTexParameteriv" }.map { (it.second[2] as List<*>).take(2) }
        // 7 is cell 7, column 3 and row 1, so x 384 and bottom 256; the point is cell 10, column 2
        // and row 2, giving 256 and 384; 0 is cell 0, at 0 and 128.
        assertEquals(listOf(listOf(384, 256), listOf(256, 384), listOf(0, 128)), crops)
    }

    @Test
    fun wrapOneGlyphWideEndsBesideAClosingOrAnOpeningMark() {
        val cjk = TextPaint().apply { textSize = 40f }
        // With room for only one glyph, 」 must not start a line and 「 must not end one, so each
        // rule wants to pull a neighbour onto a line that cannot take it.
        val one = Layout.getDesiredWidth("あ", cjk) + 0.5f
        var lines: List<String>? = null
        // On its own thread, so a wrap that never ends fails here instead of hanging the run.
        val t = Thread { lines = listOf("あ」い", "「あい").flatMap { Language.ja.settings.breakLines(it, cjk, one).asList() } }
        t.isDaemon = true
        t.start()
        // join gives up after 20 seconds; if the wrap is still running, lines stays null and the
        // check fails, and the daemon thread does not hold the JVM open.
        t.join(20_000)
        assertEquals("あ」い「あい", lines?.joinToString(""))
    }
}
