/*
 * Open concrete LanguageTextModel with no additions; it is the model type LanguageTextHolder
 * requires.
 */
package app.text

import android.graphics.Typeface
import app.text2.LineBreakerBase

open class SimpleLanguageText(
    string: String,
    size: Float,
    typeface: Typeface?,
    language: LineBreakerBase,
    align: HorizontalAlign,
    offsetX: Float,
    offsetY: Float,
) : LanguageTextModel(string, size, typeface, language, align, offsetX, offsetY)
