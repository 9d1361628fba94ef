// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteOpenHelper: opens or creates
// the named database under the app's database directory, calling onCreate / onUpgrade /
// onDowngrade in a transaction as the version requires. The password is taken and ignored.
package net.sqlcipher.database

import android.content.Context

abstract class SQLiteOpenHelper(
    private val context: Context,
    private val name: String?,
    private val factory: SQLiteDatabase.CursorFactory?,
    private val version: Int
) {
    private var database: SQLiteDatabase? = null

    abstract fun onCreate(db: SQLiteDatabase)

    abstract fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int)

    open fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        throw SQLiteException("Can't downgrade database from version $oldVersion to $newVersion")
    }

    open fun onOpen(db: SQLiteDatabase) {}

    val databaseName: String?
        get() = name

    @Synchronized
    fun getWritableDatabase(password: String?): SQLiteDatabase = open(password)

    /**
     * This opens the database read-write, just as getWritableDatabase does, with no read-only
     * fallback, unlike SQLCipher, which retries read-only when a writable open fails.
     */
    @Synchronized
    fun getReadableDatabase(password: String?): SQLiteDatabase = open(password)

    @Synchronized
    fun close() {
        database?.close()
        database = null
    }

    private fun open(password: String?): SQLiteDatabase {
        database?.let { if (it.isOpen) return it }
        val path = if (name == null) ":memory:" else {
            val file = context.getDatabasePath(name)
            file.parentFile?.mkdirs()
            file.absolutePath
        }
        val db = SQLiteDatabase.openOrCreateDatabase(path, password, factory)
        val current = db.version
        // A version below 1 passes through unchecked, unlike SQLCipher, whose helper constructor
        // throws IllegalArgumentException for it.
        if (current != version) {
            db.beginTransaction()
            try {
                when {
                    current == 0 -> onCreate(db)
                    current < version -> onUpgrade(db, current, version)
                    else -> onDowngrade(db, current, version)
                }
                db.version = version
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
        onOpen(db)
        database = db
        return db
    }
}
