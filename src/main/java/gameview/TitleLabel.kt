/*
 * Icon-and-label sprite for the title: draws the title icon and the localized title text tinted by
 * textColor, at the positions LocalizedSprite.drawLabel computes. Unlike SparkLabel, it draws the
 * icon at the plain icon size and position and spawns no particles.
 */
package gameview

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import app.atlas.Textures
import app.graphics.TextRenderer
import language.Language
import app.text.HorizontalAlign
import app.text.SimpleLanguageText
import app.text.TextDirection
import app.text.VerticalPosition
import com.talderix.easysudokuclassic.R.string as Strings
import javax.microedition.khronos.opengles.GL10

class TitleLabel(
    context: Context,
    typeface: Typeface,
    lang: Language,
    viewWidth: Int,
    viewHeight: Int,
    defaultScale: Float,
    mainScale: Float,
    gridScale: Float,
    rowScale: Float,
) : LocalizedSprite(context, lang, viewWidth, viewHeight, defaultScale, mainScale, gridScale, rowScale) {
    /**
     * Text size is a tenth of gridScale, the draw width also passed to LocalizedSprite, and
     * offsetX is 0.8 of it.
     */
    private val label = SimpleLanguageText(
        string = getString2(Strings.titleLabelText),
        size = gridScale * 0.1f,
        typeface = typeface,
        language = lang.settings,
        align = HorizontalAlign.CENTER,
        offsetX = gridScale * 0.8f,
        offsetY = 0.8f,
    )

    @Synchronized
    override fun drawText(
        gl: GL10,
        width: Float,
        height: Float,
        labelHeight: Float,
        alignOffset: Float,
        spacing: Float,
        labelCenterY: Float,
        labelMaxX: Float,
        drawScale: Float,
    ) {
        // Arguments are positional: width is the x, labelCenterY the icon y, spacing the icon size
        // and drawScale the tint on all channels.
        TextRenderer.drawer.drawTextureRegionAt(
            gl,
            width,
            labelCenterY,
            spacing,
            spacing,
            getTexture(0),
            Textures.common.titleIcon(),
            drawScale,
            drawScale,
            drawScale,
            opacity,
        )
        // Channels are scaled to 0..1 and multiplied by the tint; textColor's alpha is not used,
        // and opacity comes from getOpacity().
        label.draw(gl, width, labelMaxX, 1f, 1f, 0f, TextDirection.CENTER, VerticalPosition.CENTER, drawScale * Color.red(textColor) / 255f, drawScale * Color.green(textColor) / 255f, drawScale * Color.blue(textColor) / 255f, getOpacity())
    }
}
