/*
 * Base for line breakers identified by a language code. locale reads codes longer than two
 * characters as language plus region, so "zh_TW" gives zh and TW.
 */
package app.text2

import android.text.TextPaint
import java.util.Locale

abstract class LineBreakerBase (val code : String, val lineMerging: Boolean) {
    abstract fun breakLines(string: String, paint: TextPaint, maxWidth: Float): Array<String>
    fun matchesCode(code : String?) : Boolean { return code != null && code == this.code}

    val locale : Locale get() {
        if(code.length <= 2) {
            return Locale(code)
        }
        return Locale(code.substring(0, 2), code.substring(3, 5))
    }
    override fun toString(): String {
        return this.code
    }
}
