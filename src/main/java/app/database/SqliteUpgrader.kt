/*
 * Moves a plain SQLite database between versions by chaining SqliteUpgradeStep objects inside one
 * transaction. Each pass looks for a step whose fromVersion equals the current version, runs the
 * first one that succeeds, and records its toVersion as the new current version. This repeats
 * until newVersion is reached. An empty step list deletes the file and returns false so that the
 * caller rebuilds it. A chain that cannot continue rolls back and throws.
 */
package app.database

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import app.log.LogPriority
import logging.LibsLog
import java.io.File

/**
 * SqliteUpgrader
 * Arrange "SqliteUpgradeStep"s in the order in which they should be executed.
 */
class SqliteUpgrader(vararg dbUpgrades: SqliteUpgradeStep) {

    /**
     * Kept in constructor order. The first matching step in that order is tried first when several
     * steps share a fromVersion.
     */
    private val steps: Array<out SqliteUpgradeStep>

    init {
        steps = arrayOf(*dbUpgrades)
    }

    private fun logInfo(s: String) {
        LibsLog.log(LogPriority.INFO, "SQLiteDBUpgrader", s)
    }

    /**
     * Returns true for equal versions or a completed chain, false only for an empty step list, and
     * throws otherwise. Example: with steps 2→3 and 3→4, oldVersion 2 and newVersion 4, the passes
     * run 2→3, then 3→4, and then stop at 4.
     */
    fun upgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int): Boolean {
        val dbPath = db.path
        if (newVersion == oldVersion) {
            val logBuilder = StringBuilder(64)
                .append(dbPath).append(" ver is the same. return true.")
                .append(" ver:").append(oldVersion).append("->").append(newVersion)
            logInfo(logBuilder.toString())
            return true
        }
        if (steps.isEmpty()) {
            // Deletes the file while db is still open. The caller closes the handle and rebuilds
            // the file after the false result.
            val deleted = File(dbPath).delete()
            val logBuilder = StringBuilder(128)
                .append(dbPath).append(" Upgrader isEmpty. DB file will be rebuild.")
                .append(" old file deleted:").append(deleted)
                .append(" ver:").append(oldVersion).append("->").append(newVersion)
            logInfo(logBuilder.toString())
            return false
        }
        // Accumulates each step's outcome so that the exception message shows the whole attempted
        // path.
        val logBuilder = StringBuilder(dbPath)
            .append(" DB upgrade failed! ver:")
            .append(oldVersion).append("->").append(newVersion)
        try {
            db.beginTransaction()
            var currentVersion = oldVersion
            while (true) {
                if (currentVersion == newVersion) {
                    break
                }
                // Stays true unless a matching step succeeds in this pass. A step that returns
                // false lets later steps with the same fromVersion be tried.
                var isUpgradeFailed = true

                for (upgrade in steps) {
                    if (currentVersion == upgrade.fromVersion) {
                        val upgradeStepSuccess = upgrade.upgrade(db)
                        if (upgradeStepSuccess) {
                            var message: String
                            message = " DB upgrade success. oldVer:$currentVersion"
                            logBuilder.append(" |").append(message)
                            logInfo(dbPath + message)

                            message = " set DB ver:${upgrade.toVersion}"
                            logBuilder.append(" |").append(message)
                            logInfo(dbPath + message)
                            db.version = upgrade.toVersion

                            // The version is read back after the write. If it differs,
                            // currentVersion is forced to toVersion so the search moves on.
                            currentVersion = db.version
                            if (currentVersion != upgrade.toVersion) {
                                message = " db.setVersion fail ver:$currentVersion force change ver:${upgrade.toVersion}"
                                logBuilder.append(" |").append(message)
                                logInfo(dbPath + message)
                                currentVersion = upgrade.toVersion
                            }
                            message =  " next upgrade targetVer:$currentVersion"
                            logBuilder.append(" |").append(message)
                            logInfo(dbPath + message)
                            // Search for the next upgrade (branch the "for" loop)
                            isUpgradeFailed = false
                            break
                        } else {
                            val message = " DB upgrade failure! oldVer:$currentVersion"
                            logBuilder.append(" |").append(message)
                            logInfo(dbPath + message)
                            // Continue searching for upgrade to newVersion
                        }
                    }
                }

                // Throwing skips setTransactionSuccessful, so endTransaction discards every step
                // and version change made in this call.
                if (isUpgradeFailed) {
                    // I could not find an update to newVersion
                    val cause = SQLiteException(logBuilder.append(" | upgrades:").append(steps.contentToString()).toString())
                    LibsLog.logThrowable(cause)
                    throw cause
                }
            }

            db.setTransactionSuccessful()

            logInfo(dbPath + " DB upgrade completed. ver:$oldVersion->${db.version}")
        } finally {
            // Always ends the transaction. It commits only after the loop has reached newVersion.
            db.endTransaction()
        }

        return true
    }
}
