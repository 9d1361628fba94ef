package app.database

import android.content.Context
import app.log.LogPriority
import app.deviceinfo.AppUtils
import logging.LibsLog
import net.sqlcipher.database.SQLiteDatabase

/**
 * Utility to load the library file for SQLCipher
 *
 * The "SQLCipherNative" interface is implemented on the application side for use.
 */
interface SqlCipherNative {
    /**
     * Called with "sqlcipher" only when SQLiteDatabase.loadLibs throws.
     */
    fun loadLibrary(libraryName: String)

    companion object {
        private fun logError(s: String) {
            LibsLog.log(LogPriority.ERROR, "SQLCipherNative", s)
        }

        private fun logInfo(s: String) {
            LibsLog.log(LogPriority.INFO, "SQLCipherNative", s)
        }

        // Synchronized so that helpers created on several threads do not load the native libraries
        // at the same time.
        @Synchronized
        fun loadLibs(context: Context, sqlCipherNative: SqlCipherNative) {
            // Exceptions and Errors, such as UnsatisfiedLinkError, take the same fallback. A
            // failure in loadLibrary propagates to the caller.
            try {
                SQLiteDatabase.loadLibs(context)
            } catch (e: Exception) {
                // Fall back to loading the native library through the application
                logError("loadLibs catch Exception ${AppUtils.stackTraceToString(e)}")
                logInfo("try sqlCipherNative.loadLibs1...")
                sqlCipherNative.loadLibrary("sqlcipher")
            } catch (e: Error) {
                logError("loadLibs catch Error ${AppUtils.stackTraceToString(e)}")
                logInfo("try sqlCipherNative.loadLibs2...")
                sqlCipherNative.loadLibrary("sqlcipher")
            }
        }
    }
}
