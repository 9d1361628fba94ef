/*
 * Breaks lines at spaces by delegating to LineBreaker.wrapAtSpaces, for languages that separate
 * words.
 */
package app.text2

import android.text.TextPaint

internal class SpaceLineBreaker(code : String, lineMerging: Boolean)
    : LineBreakerBase(code, lineMerging) {
    override fun breakLines(string: String, paint: TextPaint, maxWidth: Float): Array<String> {
        return LineBreaker.wrapAtSpaces(string, paint, maxWidth)
    }
}
