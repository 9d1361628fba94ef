// Stand-in for SQLCipher for Android's net.sqlcipher.DefaultDatabaseErrorHandler: on corruption
// it closes the database and deletes its file, as the library's default handler does.
package net.sqlcipher

import net.sqlcipher.database.SQLiteDatabase
import java.io.File

class DefaultDatabaseErrorHandler : DatabaseErrorHandler {
    override fun onCorruption(dbObj: SQLiteDatabase) {
        val path = dbObj.path
        try {
            dbObj.close()
        } catch (e: Exception) {
            // the file is deleted below either way
        }
        if (path != null && path != ":memory:") {
            File(path).delete()
        }
    }
}
