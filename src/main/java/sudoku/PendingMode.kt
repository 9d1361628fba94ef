/*
 * Steps the pending mode forward by its code up to a limit the caller gives, wrapping back to
 * NONE.
 */
package sudoku

import app.analytics.Logging
import com.talderix.easysudokuclassic.BuildConfig
import com.talderix.MyFatalException

enum class PendingMode(val code: Int) {
    NONE(0),
    PENDING1(1);

	fun getNext(pendingModeValidLimit: PendingMode): PendingMode {
		var i = code
		// With limit NONE, both entries step to NONE. With limit PENDING1, NONE becomes PENDING1
		// and PENDING1 wraps to NONE.
		i = if (i < pendingModeValidLimit.code) i + 1 else NONE.code
		return fromCode(i) ?: run {
			val e = MyFatalException("PendingMode invalid getNext ordinalInt:${code} limit:${pendingModeValidLimit}")
			Logging.reportException(e)
			if (BuildConfig.DEBUG) throw e
			NONE
		}
	}

    companion object {
        fun fromCode(code: Int): PendingMode? = PendingMode.values().find { it.code == code }
    }
}
