/*
 * Open concrete PlainTextModel that adds nothing to the base class.
 */
package app.text

import android.graphics.Typeface

open class PlainText(string: String, size: Float, typeface: Typeface?) : PlainTextModel(string, size, typeface)
