// Stand-in for SQLCipher for Android's net.sqlcipher.DatabaseErrorHandler: told when a database
// file turns out to be corrupt.
package net.sqlcipher

import net.sqlcipher.database.SQLiteDatabase

interface DatabaseErrorHandler {
    fun onCorruption(dbObj: SQLiteDatabase)
}
