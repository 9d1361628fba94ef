/*
 * Draws a FrameView rectangle and then a text label placed from the frame's values. The label's
 * font size is fitted once, at construction, to a box of gapX*textScaleX by gapY*textScaleY. The
 * label colour comes from a fixed ReadOnlyColor through the getColor* getters. The text position
 * uses initialX and initialY as factors on frame values. Label text state lives in
 * PlainTextHolderImpl, which textModel exposes.
 */
package graphics.sprites

import android.content.Context
import android.graphics.Typeface
import app.color.ReadOnlyColor
import app.graphics.TextRenderer
import app.text.PlainTextAlt
import app.text.PlainTextHolder
import app.text.PlainTextHolderImpl
import app.text.TextDirection
import app.texture.GlLifecycle
import app.texture.TextureGroup
import javax.microedition.khronos.opengles.GL10

/**
 * Frame view that also draws a [PlainTextAlt] label on top of the frame.
 *
 * @param context host context
 * @param textScaleX scale applied to [gapX] when fitting the text size
 * @param textScaleY scale applied to [gapY] when fitting the text size
 */
open class LabelView(
    context: Context,
    columns: Int,
    rows: Int,
    cellSize: Float,
    cellHeight: Float,
    gapX: Float,
    gapY: Float,
    initialX: Float,
    initialY: Float,
    string: String,
    initialTypeface: Typeface?,
    textScaleX : Float,
    textScaleY : Float,
    horizonZero: TextDirection,
    initialPadding: Float,
    colorRed: Float,
    colorGreen: Float,
    colorBlue: Float,
    colorAlpha: Float
) : FrameView(context, columns, rows, cellSize, cellHeight, gapX, gapY), GlLifecycle, PlainTextHolder {
    private var scaleX = initialX
    private var scaleY = initialY
    private val textureSet = TextureGroup()
    private val color = ReadOnlyColor(colorRed, colorGreen, colorBlue, colorAlpha)
    /**
     * For example, gapX 200 and textScaleX 0.8 give a 160-wide fitting box; the size is not
     * refitted if the text changes later.
     */
    private val label = PlainTextHolderImpl(
        string,
        TextRenderer.fitFontSizeForBox(string, initialTypeface, gapX * textScaleX, gapY * textScaleY),
        initialTypeface
    )
    private var horizon = horizonZero
    private var offset = initialPadding

    override fun unload(gl: GL10) {
        textureSet.unload(gl)
    }

    override fun drawScene(gl: GL10) {
        super.drawScene(gl)
        gl.glEnable(GL10.GL_BLEND)
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)

        // For example, spacing 10, border 2, scaleX 0.5 and radius 40 give 10 + 2*0.5*40 = 50.
        val drawX = getFrameSpacing() + getFrameBorder() * scaleX * getFrameRadius()
        val drawY = getFrameDepth() + getFrameAlpha() * scaleY * getFrameWidth()
        val scale = getFrameScaleX() * getFrameZoom()

        // The first three colour arguments take the same tension-times-damping factor as the
        // frame; the last one takes the scene opacity.
        textModel.drawScaled(
            gl,
            drawX,
            drawY,
            getFrameRadius(),
            getFrameWidth(),
            offset,
            horizon,
            getColorAlpha() * scale,
            getColorBlue() * scale,
            getColorGreen() * scale,
            getColorRed() * getOpacity()
        )
        gl.glDisable(GL10.GL_BLEND)
    }

    override val textModel: PlainTextAlt
        get() = label.textModel

    /**
     * Each getter reads a different channel than its name: getColorRed returns alpha,
     * getColorGreen blue, getColorBlue green and getColorAlpha red.
     */
    open fun getColorRed(): Float {
        return color.getAlpha()
    }

    open fun getColorGreen(): Float {
        return color.getBlue()
    }

    open fun getColorBlue(): Float {
        return color.getGreen()
    }

    open fun getColorAlpha(): Float {
        return color.getRed()
    }

    /**
     * Marks the text model dirty instead of clearing textureSet, which LabelView creates empty.
     */
    override fun clear() {
        textModel.markDirty()
    }

    override fun load(context: Context, gl: GL10) {
        textureSet.load(context, gl)
    }
}
