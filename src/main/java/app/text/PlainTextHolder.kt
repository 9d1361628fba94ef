/*
 * Replaces text, size and typeface together, then marks the model dirty once after all three are
 * set.
 */
package app.text

import android.graphics.Typeface

interface PlainTextHolder {
    val textModel: PlainTextAlt

    fun updateText(string: String, size: Float, typeface: Typeface?) {
        textModel.text = string
        textModel.size = size
        textModel.typeface = typeface
        textModel.markDirty()
    }
}
