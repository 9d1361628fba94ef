/*
 * Builds one SimpleLanguageText from its constructor arguments and keeps it as the holder's model
 * for the holder's whole life.
 */
package app.text

import android.graphics.Typeface
import app.text2.LineBreakerBase

class LanguageTextHolderImpl(
    string: String,
    size: Float,
    typeface: Typeface?,
    language: LineBreakerBase,
    align: HorizontalAlign,
    offsetX: Float,
    offsetY: Float,
) : LanguageTextHolder {

    override val textModel = SimpleLanguageText(string, size, typeface, language, align, offsetX, offsetY)
}
