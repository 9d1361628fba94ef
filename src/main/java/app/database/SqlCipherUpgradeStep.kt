package app.database

import net.sqlcipher.database.SQLiteDatabase

/**
 * SqlCipherUpgradeStep.
 *
 * SQLCipher supports DB version upgrade.
 * The following SqlCipherUpgradeStep uses logic to upgrade DB.
 * The upgrade process is executed to reach the version specified in the argument in the above class from the currently set version.
 */
abstract class SqlCipherUpgradeStep protected constructor(
    /** DB version before conversion target for upgrade */
    val fromVersion: Int,
    /** DB version to be upgraded */
    val toVersion: Int
) {
    /**
     * Return true only on success. The upgrader then writes toVersion as the DB version itself.
     */
    abstract fun upgrade(db: SQLiteDatabase): Boolean
}
