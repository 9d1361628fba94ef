/*
 * Open concrete PlainTextModel; it is the model type PlainTextHolder requires.
 */
package app.text

import android.graphics.Typeface

open class PlainTextAlt(string: String, size: Float, typeface: Typeface?) : PlainTextModel(string, size, typeface)
