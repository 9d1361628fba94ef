/*
 * Keeps one PlainTextAlt built from its constructor arguments.
 */
package app.text

import android.graphics.Typeface

class PlainTextHolderImpl(
    string: String,
    size: Float,
    typeface: Typeface?,
) : PlainTextHolder {

    override val textModel = PlainTextAlt(string, size, typeface)
}
