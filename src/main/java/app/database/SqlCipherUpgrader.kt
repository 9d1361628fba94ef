/*
 * Moves an encrypted database from one version to another by chaining the supplied steps inside a
 * single transaction. upgrade matches each step's fromVersion against the current version, applies
 * the first matching step that succeeds, stamps its toVersion and repeats until the target is
 * reached. An empty step list deletes the file and returns false so that the caller rebuilds it. A
 * chain with no usable step rolls back and throws.
 */
package app.database

import android.database.sqlite.SQLiteException
import app.log.LogPriority
import logging.LibsLog
import java.io.File
import net.sqlcipher.database.SQLiteDatabase

/**
 * SqlCipherUpgrader
 * Arrange "SqlCipherUpgradeStep"s in the order in which they should be executed.
 */
class SqlCipherUpgrader(vararg dbUpgrades: SqlCipherUpgradeStep) {

    /**
     * A copy of the vararg array in constructor order. That order decides which step runs when
     * several steps share a fromVersion.
     */
    private val steps: Array<out SqlCipherUpgradeStep>

    init {
        steps = arrayOf(*dbUpgrades)
    }

    private fun logInfo(s: String) {
        LibsLog.log(LogPriority.INFO, "SQLCipherDBUpgrader", s)
    }

    /**
     * Returns true when the versions already match or the chain completes, and false only for an
     * empty step list; otherwise it throws. Example: with steps 1→2 and 2→3, oldVersion 1 and
     * newVersion 3, the first pass runs 1→2, the second runs 2→3, and the third sees 3 and stops.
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
            // The file is deleted while db is still open. The caller then closes the handle and,
            // on the false result, takes its fresh-file path.
            val deleted = File(dbPath).delete()
            val logBuilder = StringBuilder(128)
                .append(dbPath).append(" Upgrader isEmpty. DB file will be rebuild.")
                .append(" old file deleted:").append(deleted)
                .append(" ver:").append(oldVersion).append("->").append(newVersion)
            logInfo(logBuilder.toString())
            return false
        }
        // Collects every step outcome so that the thrown exception carries the whole path that was
        // attempted.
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
                // Stays true unless a step with a matching fromVersion returns true in this pass.
                // A step that returns false lets later steps with the same fromVersion be tried.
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

                            // The version is read back. If it did not stick, currentVersion is
                            // forced to toVersion so the loop still advances.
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

                // Thrown without setTransactionSuccessful, so endTransaction rolls back every step
                // and every version write made in this call.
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
            // Runs both on success and on a throw. Only a completed chain reaches
            // setTransactionSuccessful and is committed.
            db.endTransaction()
        }

        return true
    }
}
