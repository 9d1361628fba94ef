// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabaseHook: called before
// and after the key is applied when a database is opened.
package net.sqlcipher.database

interface SQLiteDatabaseHook {
    fun preKey(database: SQLiteDatabase)
    fun postKey(database: SQLiteDatabase)
}
