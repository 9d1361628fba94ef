package app.database

import android.database.sqlite.SQLiteDatabase

/**
 * SQLiteUpgradeStep.
 *
 * SQLite supports DB version upgrade.
 * The following SQLiteUpgradeStep uses logic to upgrade DB.
 * The upgrade process is executed to reach the version specified in the argument in the above class from the currently set version.
 */
abstract class SqliteUpgradeStep {
    /** DB version before conversion target for upgrade */
    open val fromVersion = 0
    /** DB version to be upgraded */
    open val toVersion = 0
    /**
     * Return true on success. The upgrader then writes toVersion as the DB version and moves to
     * the next matching step.
     */
    abstract fun upgrade(db: SQLiteDatabase): Boolean
}
