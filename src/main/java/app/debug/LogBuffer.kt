/*
 * Keeps the newest 60 log lines in memory, each prefixed with a short time stamp, and renders them
 * as numbered text in lastDebugString for callers to display. Every logged line is also handed to
 * DataReporter so it lands in the file. The enabled flag is only stored here, and log does not
 * check it; setEnabled lets it become true only in debug builds on the listed device codes. All
 * state sits in the companion, so every caller shares one buffer.
 */
package app.debug

import android.content.Context
import android.os.Build
import app.deviceinfo.AppUtils
import com.talderix.easysudokuclassic.BuildConfig
import java.util.TimeZone

class LogBuffer {
    companion object {
        private var enabled = false
        private var lastDebugString = ""
        private val timeZone: TimeZone = TimeZone.getDefault()
        /**
         * Slots fill from index 0 with no gaps, so the first null marks the end; both loops in log
         * rely on this.
         */
        private val logLines = arrayOfNulls<String>(60)
        private val logBuilder = StringBuilder()

        fun isEnabled(): Boolean {
            return enabled
        }

        fun getLastDebugString(): String {
            return lastDebugString
        }

        fun log(context: Context, string: String) {
            // Takes characters 2 to 5 of the formatted time; a result shorter than six characters
            // would throw.
            val s = AppUtils.currentTime(timeZone).substring(2, 6)
            val stringWithDate = "[$s]$string"
            DataReporter.gatherData(context, stringWithDate)

            var lineCount: Int = 0
            for (line in logLines) {
                if (line != null) {
                    lineCount += 1
                } else {
                    break
                }
            }

            // When full, drop the oldest line to make room
            if (lineCount >= logLines.size) {
                // With 60 lines, slots 1..59 shift down to 0..58, lineCount becomes 59, and the
                // new line takes slot 59.
                System.arraycopy(logLines, 1, logLines, 0, logLines.size - 1);
                lineCount -= 1;
            }
            logLines[lineCount] = stringWithDate;
            logBuilder.setLength(0);
            lineCount = 0
            // Numbering restarts from 1 on each call, so a first line "[abcd]x" renders as
            // "1[abcd]x".
            for (line in logLines) {
                if (line != null) {
                    lineCount += 1
                    logBuilder.append(lineCount).append(line).append("\n")
                } else {
                    break
                }
            }
            val debugText =  logBuilder.toString()
            setLastDebugString(debugText)
        }

        fun clear() {
            for (i in logLines.indices) {
                logLines[i] = null
            }
            // The file and logBuilder are left as they are; the text reads " reset" until the next
            // log call.
            setLastDebugString(" reset")
        }

        fun setEnabled(enabled: Boolean) {
            this.enabled = if (BuildConfig.DEBUG && DeviceModel.isCurrentDevice()) {
                enabled
            } else {
                false
            }
        }

        fun setLastDebugString(lastDebugString: String) {
            Companion.lastDebugString = lastDebugString
        }
    }

    enum class DeviceModel(private val model: String) {
        BNP500("BNP-500"),
        TCL5009A("U5A_PLUS_3G"),
        A20("A20"),
        C15_Pro("C15_Pro"),
        A3S("A3S"),
        sense4lite("JeridL"),
        A9("A9");

        companion object {
            fun isCurrentDevice(): Boolean {
                if (!BuildConfig.DEBUG) return false
                for (dm in values()) {
                    // Matches against Build.DEVICE, so the enum strings are device codes, not
                    // marketing model names.
                    if (dm.model == Build.DEVICE) {
                        return true
                    }
                }
                return false
            }
        }
    }
}
