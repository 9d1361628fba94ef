/*
 * A key with no numeric style that draws a tally icon and then, using the app's session tally, one
 * of two things. Once the count reaches 5 it shows a count-limit message; below 5 it shows the
 * count and the elapsed time. The message text is built once, at construction. Its font size is
 * fitted to a height made from the numeric font's cell width, a per-language factor and the frame
 * height.
 */
package app.ui.keypad

import android.content.Context
import android.graphics.Typeface
import app.font.FontFamily
import app.property.SessionTally
import app.text.PlainTextAlt
import app.text.TextDirection
import app.core.App
import app.atlas.Textures
import language.Language
import com.talderix.easysudokuclassic.R.string as Strings
import app.graphics.TextRenderer
import javax.microedition.khronos.opengles.GL10

class LocalizedNumericKeyPart(context: Context, characterFont: Typeface, numericType: FontFamily,
                              lang: Language,
                              width: Int, height: Int,
                              frameX: Float, frameCenterY: Float, frameWidth: Float, frameHeight: Float)
	: NumericKeyPart(context, numericType, width, height, frameX, frameCenterY, frameWidth, frameHeight, null) {

	private val limitText: PlainTextAlt

	init {
		// text size is scaled down per language
		var textSize = this.numericType.regularStyle.cellWidth * 0.42000002f
		// Languages not listed keep a factor of 1. For example, a cell width of 100 gives 42
		// before any factor, and about 32.3 for ru.
		when (lang) {
			Language.ar,
			Language.en,
			Language.ja -> textSize *= 0.95f
			Language.es,
			Language.fr,
			Language.pt -> textSize *= 0.9f
			Language.it ->
				textSize *= 0.82f
			Language.`in`,
			Language.ms ->
				textSize *= 0.78f
			Language.ru -> textSize *= 0.77f
			else -> {
			}
		}
		// The 5 passed into the formatted message is the same count at which drawValue switches to
		// showing this text.
		limitText = PlainTextAlt(getFormattedString(Strings.countLimitMessage, 5), TextRenderer.measureFontSizeForHeight(characterFont, textSize * frameHeight), characterFont)
	}

	override fun drawValue(gl: GL10, frameX: Float, labelTop: Float, startX: Float, left1: Float, left2: Float,
	                       alpha: Float) {
		val drawer = TextRenderer
		drawer.drawTextureRegionAt(gl, left1, frameX - labelTop * 0.04f, labelTop, labelTop,
				Textures.common.textureId, Textures.common.tallyIcon, alpha, alpha, alpha, getOpacity())

		// The tally is read again on every draw, so the count and timer follow the property data
		// without any explicit refresh.
		val tally: SessionTally = App.getInstance().awaitPropertyData().getLifeState()
		val exerciseCount = tally.count
		val timerMilli = tally.elapsedMillis
		if (exerciseCount >= 5) {
			// The message is centred between a point just right of the icon and left2, taking the
			// place of both numbers.
			limitText.drawAtDefaultScale(gl, (left1 + labelTop * 0.62f + left2) / 2f, frameX, 0f, TextDirection.CENTER, alpha, alpha, alpha, getOpacity())
		} else {
			val numericFont = numericType.regularStyle
			val rightAlign = TextRenderer.NumberAlign.RIGHT
			drawer.drawNumericInt(gl, left1 + labelTop, frameX, startX, startX,
					numericFont, exerciseCount, -0.46f, false, rightAlign, false, alpha, alpha, alpha, getOpacity())
			// The timer is drawn at 70% of the size passed for the count, aligned right like the
			// count.
			val elapsedRatio = 0.7f
			drawer.drawTimerText(gl, left2, frameX - labelTop * 0.05f, startX*elapsedRatio, startX*elapsedRatio,
					numericType.regularStyle, timerMilli, -0.5f, true, rightAlign, alpha, alpha, alpha, getOpacity())
		}
	}
}
