/*
 * Reports the on-disk size of one app database as a STORAGE_Statistics event, with the exact byte
 * count and a coarse size bucket. An exception on the way is logged at ERROR level together with
 * the database name, not thrown to the caller.
 */
package app.core

import android.content.Context
import app.analytics.Logging
import app.log.LogPriority
import com.talderix.util.toUpperCamelCase
import java.io.File

object DatabaseSizeReporter {
    fun reportSize(context: Context, DB_NAME: String) {
        try {
            // Drops everything from the first dot on, then applies toUpperCamelCase; the result
            // prefixes both parameter keys, so each database reports under its own pair of keys,
            // and a name without a dot is used whole.
            val key = DB_NAME.replace(Regex("\\..*"), "").toUpperCamelCase()
            val fileSize = File(context.getDatabasePath(DB_NAME).absolutePath)
            // A missing file sends nothing at all, rather than a zero size.
            if (fileSize.exists()) {
                val value = fileSize.length()
                // Buckets use decimal megabytes and name their upper bound: 2,500,000 bytes fails
                // the 2,000,000 test and passes the 3,000,000 one, giving "3". Steps are 1 MB up
                // to 10, then 5 MB up to 25, and 25,000,000 bytes or more gives "25~".
                val label = when {
                    value < (1_000 * 1_000)     -> "1"
                    value < (1_000 * 2_000)     -> "2"
                    value < (1_000 * 3_000)     -> "3"
                    value < (1_000 * 4_000)     -> "4"
                    value < (1_000 * 5_000)     -> "5"
                    value < (1_000 * 6_000)     -> "6"
                    value < (1_000 * 7_000)     -> "7"
                    value < (1_000 * 8_000)     -> "8"
                    value < (1_000 * 9_000)     -> "9"
                    value < (1_000 * 10_000)    -> "10"
                    value < (1_000 * 15_000)    -> "15"
                    value < (1_000 * 20_000)    -> "20"
                    value < (1_000 * 25_000)    -> "25"
                    else                        -> "25~"
                }
                val params = mapOf(
                    "${key}FileSizeByte" to "$value",
                    "${key}FileSizeMByte" to label
                )
                AnalyticsEvent.STORAGE_Statistics.send(params)
            }
        } catch (e: Exception) {
            Logging.logMessage(LogPriority.ERROR, "AnalyticsStorage", "$DB_NAME $e")
        }
    }
}
