/*
 * Toggles the number lock between OFF and ON by stepping its code and wrapping back to OFF after
 * ON.
 */
package sudoku

import app.analytics.Logging
import com.talderix.easysudokuclassic.BuildConfig
import com.talderix.MyFatalException

enum class NumLock(val code: Int) {
    OFF(0),
    ON(1);

	fun getNext(): NumLock {
		var i = code
		i = if (i < ON.code) i + 1 else OFF.code
		// Codes 0 and 1 always match an entry; the fallback only reports and returns OFF.
		return fromCode(i) ?: run {
			val e = MyFatalException("NumLock invalid getNext")
			Logging.reportException(e)
			if (BuildConfig.DEBUG) throw e
			OFF
		}
	}
	
    companion object {
        fun fromCode(code: Int): NumLock? = NumLock.values().find { it.code == code }
    }
}
