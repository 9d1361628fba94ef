/*
 * Base for a ShadedBar sprite made of an icon and a text label. drawLabel turns the bar's label
 * box into an icon size and icon and label positions, then hands them to the subclass's drawText.
 * The icon's y position gets a shift that depends on the language.
 */
package gameview

import android.content.Context
import android.graphics.Color
import language.Language
import app.ui.ShadedBar
import javax.microedition.khronos.opengles.GL10

abstract class LocalizedSprite(
    context: Context,
    lang: Language,
    viewWidth: Int,
    viewHeight: Int,
    centreX: Float,
    centreY: Float,
    drawWidth: Float,
    alignSide: Float,
) : ShadedBar(context, viewWidth, viewHeight, centreX, centreY, drawWidth, alignSide) {
    /** Colour of the label text (ARGB, the theme's text colour); the brightness still scales it. */
    var textColor: Int = Color.WHITE

    // Extra vertical shift of the icon; none for these languages.
    private val langOffset = when (lang) {
        Language.ru,
        Language.de,
        Language.hu,
        Language.tr,
        -> 0f
        else -> 0.05f
    }

    /**
     * Gives labelWidth*0.22 as the icon size. It puts the icon at
     * viewHeight-0.18*labelHeight+langOffset*labelHeight and the label at
     * viewHeight+0.18*labelHeight. For example, labelHeight 100 in a shifted language gives icon y
     * viewHeight-13 and label y viewHeight+18.
     */
    @Synchronized
    override fun drawLabel(gl: GL10, positionY: Float, viewHeight: Float, labelWidth: Float, labelHeight: Float, maxWidth: Float, opacity: Float) {
        val dimValue = 0.18f * labelHeight
        drawText(
            gl,
            positionY,
            viewHeight,
            labelWidth,
            labelHeight,
            labelWidth * 0.22f,
            viewHeight - dimValue + langOffset * labelHeight,
            viewHeight + dimValue,
            opacity,
        )
    }

    /**
     * Arguments are positional, so subclasses that rename the parameters still receive them in
     * this order; tint receives drawLabel's opacity.
     */
    protected abstract fun drawText(
        gl: GL10,
        centerX: Float,
        centerY: Float,
        width: Float,
        height: Float,
        iconSize: Float,
        iconY: Float,
        labelY: Float,
        tint: Float,
    )
}
