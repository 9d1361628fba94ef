/*
 * Breaks lines at any character by delegating to LineBreaker.wrapAtCharacters, which applies its
 * punctuation rules.
 */
package app.text2

import android.text.TextPaint

internal class CjkLineBreaker (code : String, lineMerging : Boolean)
    : LineBreakerBase(code, lineMerging) {
    override fun breakLines(string: String, paint: TextPaint, maxWidth: Float): Array<String> {
        return LineBreaker.wrapAtCharacters(string, paint, maxWidth)
    }
}
