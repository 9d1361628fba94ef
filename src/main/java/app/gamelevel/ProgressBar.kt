/*
 * Draws a header band whose text and fill are set by showLevel and setProgress, then drawn every
 * frame from the stored values. The band's size and font are fixed at construction from the screen
 * size: the band is 8% of the screen height, and the text is 35% of the band. Anchors are kept as
 * a set, and drawScene draws nothing while the set is empty, so each attachAnchor needs a matching
 * clearAnchor before the header disappears.
 */
package app.gamelevel

import android.content.Context
import android.graphics.Typeface
import animation.Anchor
import app.graphics.TextRenderer
import app.level.LevelKind
import app.text.PlainTextAlt
import app.text.TextDirection
import graphics.sprites.GlScene
import java.util.Locale
import javax.microedition.khronos.opengles.GL10

/**
 * The header of the slot list: a band across the top of the screen with the level's title, a bar
 * filled to the share of slots cleared, and that share as a percentage. It is drawn only while
 * attached to at least one screen edge (attachAnchor), so the screen can pin it while shown.
 */
class ProgressBar(
    context: Context,
    private val screenWidth: Int,
    private val screenHeight: Int,
    private val typeface: Typeface,
    private val size: Float
) : GlScene(context) {

    private val bandHeight = screenHeight * .08f
    /**
     * Measured once. On a 2000 px high screen the band is 160 px and the text is sized to 56 px
     * high.
     */
    private val fontSize = TextRenderer.measureFontSizeForHeight(typeface, bandHeight * .35f)
    private val titleLabel = PlainTextAlt("", fontSize, typeface)
    /**
     * The percentage is drawn at 80% of the title's font size.
     */
    private val percentLabel = PlainTextAlt("", fontSize * .8f, typeface)
    /**
     * Because this is a set, attaching the same anchor twice counts once, and a single clearAnchor
     * removes it.
     */
    private val anchors = HashSet<Anchor>()
    private var progress = 0f

    /** Shows the title of this level. */
    fun showLevel(level: LevelKind) {
        titleLabel.text = level.getTitle(context)
        titleLabel.markDirty()
    }

    /** The share of slots cleared, 0 to 100. */
    fun setProgress(progress: Float) {
        // NaN becomes 0, and other values are clamped: 120 becomes 100 and −5 becomes 0.
        this.progress = if (progress.isNaN()) 0f else progress.coerceIn(0f, 100f)
        // One decimal in the default locale, so 12 shows as "12.0%". Some locales use a comma
        // instead of a point.
        percentLabel.text = String.format(Locale.getDefault(), "%.1f", this.progress) + '%'
        percentLabel.markDirty()
    }

    fun attachAnchor(anchor: Anchor) {
        anchors.add(anchor)
    }

    fun clearAnchor(anchor: Anchor) {
        anchors.remove(anchor)
    }

    /** Draws the header now, outside the screen's own part loop. */
    fun draw(gl: GL10) = render(gl)

    override fun drawScene(gl: GL10) {
        // With no anchor nothing is drawn at all, not even the band.
        if (anchors.isEmpty()) return
        val opacity = getOpacity()
        // In y-up coordinates the screen height is the top edge, and the band hangs down from it.
        val top = screenHeight.toFloat()
        val bottom = top - bandHeight
        val margin = screenWidth * .05f
        gl.glEnable(GL10.GL_BLEND)
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)
        // The band is drawn at 85% of the header's opacity, so it is slightly see-through.
        TextRenderer.drawColorRect(gl, 0f, top, screenWidth.toFloat(), bottom, .1f, .1f, .15f, opacity * .85f)
        // The bar runs along the lower third of the band.
        val barTop = bottom + bandHeight * .3f
        // With a 160 px band, the bar runs from 24 to 48 px above the band's bottom edge.
        val barBottom = bottom + bandHeight * .15f
        val barRight = screenWidth - margin
        TextRenderer.drawColorRect(gl, margin, barTop, barRight, barBottom, .3f, .3f, .3f, opacity)
        // On a 1000 px wide screen: margin 50, barRight 950, and a progress of 40 gives fillRight
        // = 50 + 900 × 0.4 = 410. A progress of 0 draws a fill with no width.
        val fillRight = margin + (barRight - margin) * progress / 100f
        TextRenderer.drawColorRect(gl, margin, barTop, fillRight, barBottom, .95f, .75f, .2f, opacity)
        val textY = bottom + bandHeight * .65f
        // The title is centred on the screen, and the percentage is drawn with TextDirection.END
        // at the bar's right end.
        titleLabel.drawScaled(gl, screenWidth * .5f, textY, 1f, 1f, 0f, TextDirection.CENTER,
            opacity, opacity, opacity, opacity)
        percentLabel.drawScaled(gl, barRight, textY, 1f, 1f, 0f, TextDirection.END,
            opacity, opacity, opacity, opacity)
        gl.glDisable(GL10.GL_BLEND)
    }
}
