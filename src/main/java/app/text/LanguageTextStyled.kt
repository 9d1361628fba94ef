/*
 * Concrete, open subclass of LanguageTextModel that adds nothing and forwards every constructor
 * argument unchanged.
 */
package app.text

import android.graphics.Typeface
import app.text2.LineBreakerBase

open class LanguageTextStyled(
    string: String,
    size: Float,
    typeface: Typeface?,
    language: LineBreakerBase,
    align: HorizontalAlign,
    offsetX: Float,
    offsetY: Float,
) : LanguageTextModel(string, size, typeface, language, align, offsetX, offsetY)
