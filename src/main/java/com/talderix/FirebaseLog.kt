/*
 * Builds exception messages that add a summary to the caller's state: the local date and time, the
 * time-zone ID with a UTC offset in decimal hours, and the device app label. Every constructor
 * calls Summary.describe when the exception is created. The two-string form also adds the message,
 * trimmed and with one leading pipe removed.
 */
package com.talderix

import app.analytics.Logging
import app.deviceinfo.AppUtils
import app.deviceinfo.DeviceUtils
import java.util.TimeZone

open class FirebaseLog : Exception {
    internal constructor(state: String) : super(state + " | " + Summary.describe())

    internal constructor(state: String, message: String) : super(
        StringBuilder().append(state).append(" | ").append(Summary.describe()).append(" | ")
            .append(message.trim().toString().removePrefix("|")).toString()
    )

    internal constructor(state: String, cause: Throwable) : super(
        state + " | " + Summary.describe(),
        cause
    )

    companion object Summary {
        fun describe(): String {
            val context = Logging.getInfoProvider()?.getContext()
            val tz: TimeZone = TimeZone.getDefault()
            val tzOffset: Int = tz.getRawOffset()
            // Minutes past the full hour, as a fraction of an hour
            val tzMinutes: Float = tzOffset / 60000 % 60 / 60f
            val tzHours: Int = tzOffset / 3600000
            var timezone = if (tzOffset >= 0) "/UTC+" else "/UTC"
            // With +5:30 the raw offset 19800000 gives 5 and 0.5, so "/UTC+5.5"; with -3:30 both
            // parts are negative, giving "/UTC-3.5", where the minus comes from the number.
            timezone += if (tzMinutes != 0f) tzHours + tzMinutes else tzHours

            val result: String = AppUtils.currentDateTime(tz) + "(@" + tz.getID() + timezone + ") " +
                    DeviceUtils.getDeviceAppLabel(context)

            return result
        }
    }
}
