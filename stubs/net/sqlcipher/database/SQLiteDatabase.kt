// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase: a thin layer over
// android.database.sqlite.SQLiteDatabase. The data stays in plain SQLite; the password is taken
// and ignored (nothing is encrypted), and loadLibs has no native library to load.
package net.sqlcipher.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import net.sqlcipher.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase as PlainDatabase
import android.database.sqlite.SQLiteException as PlainException

class SQLiteDatabase private constructor(private val db: PlainDatabase) {

    /** The library's cursor factory type; the stand-in always uses SQLite's own cursors. */
    interface CursorFactory

    val path: String?
        get() = db.path

    var version: Int
        get() = wrap { db.version }
        set(value) = wrap { db.version = value }

    val isOpen: Boolean
        get() = db.isOpen

    fun rawQuery(sql: String, selectionArgs: Array<out String?>?): Cursor =
        wrap { db.rawQuery(sql, selectionArgs?.let { args -> Array(args.size) { args[it] } }) }

    /** Runs a statement that returns rows; the arguments are bound as strings. */
    fun query(sql: String, args: Array<out Any?>?): Cursor =
        wrap { db.rawQuery(sql, args?.let { a -> Array(a.size) { a[it]?.toString() } }) }

    fun execSQL(sql: String) = wrap { db.execSQL(sql) }

    fun execSQL(sql: String, bindArgs: Array<out Any?>) = wrap { db.execSQL(sql, bindArgs) }

    fun insert(table: String, nullColumnHack: String?, values: ContentValues?): Long =
        wrap { db.insert(table, nullColumnHack, values) }

    fun update(table: String, values: ContentValues, whereClause: String?, whereArgs: Array<out String?>?): Int =
        wrap { db.update(table, values, whereClause, whereArgs?.let { a -> Array(a.size) { a[it] } }) }

    fun delete(table: String, whereClause: String?, whereArgs: Array<out String?>?): Int =
        wrap { db.delete(table, whereClause, whereArgs?.let { a -> Array(a.size) { a[it] } }) }

    fun beginTransaction() = wrap { db.beginTransaction() }

    fun setTransactionSuccessful() = wrap { db.setTransactionSuccessful() }

    fun endTransaction() = wrap { db.endTransaction() }

    fun inTransaction(): Boolean = db.inTransaction()

    fun close() = db.close()

    override fun toString(): String = "SQLiteDatabase[$path]"

    companion object {
        const val OPEN_READWRITE = PlainDatabase.OPEN_READWRITE
        const val OPEN_READONLY = PlainDatabase.OPEN_READONLY
        const val CREATE_IF_NECESSARY = PlainDatabase.CREATE_IF_NECESSARY

        private inline fun <T> wrap(block: () -> T): T =
            try {
                block()
            } catch (e: PlainException) {
                throw SQLiteException(e.message, e)
            }

        /** The real library loads its native code here; plain SQLite needs nothing. */
        @JvmStatic
        fun loadLibs(context: Context) {
        }

        @JvmStatic
        fun openDatabase(path: String, password: String?, factory: CursorFactory?, flags: Int): SQLiteDatabase =
            wrap { SQLiteDatabase(PlainDatabase.openDatabase(path, null, flags)) }

        @JvmStatic
        fun openDatabase(
            path: String, password: String?, factory: CursorFactory?, flags: Int, hook: SQLiteDatabaseHook?
        ): SQLiteDatabase = open(path, flags, hook, null)

        @JvmStatic
        fun openOrCreateDatabase(
            path: String, password: String?, factory: CursorFactory?,
            hook: SQLiteDatabaseHook?, errorHandler: DatabaseErrorHandler?
        ): SQLiteDatabase = open(path, PlainDatabase.OPEN_READWRITE or PlainDatabase.CREATE_IF_NECESSARY, hook, errorHandler)

        @JvmStatic
        fun openOrCreateDatabase(path: String, password: String?, factory: CursorFactory?): SQLiteDatabase =
            open(path, PlainDatabase.OPEN_READWRITE or PlainDatabase.CREATE_IF_NECESSARY, null, null)

        /**
         * The errorHandler argument is never used here, so a corrupt file is left to plain
         * SQLite's default handling, unlike SQLCipher, which hands the given handler to the
         * database it opens.
         */
        private fun open(path: String, flags: Int, hook: SQLiteDatabaseHook?, errorHandler: DatabaseErrorHandler?): SQLiteDatabase {
            // SQLite's own default handler deals with a corrupt file, as the library's default does.
            val plain = wrap { PlainDatabase.openDatabase(path, null, flags) }
            val wrapped = SQLiteDatabase(plain)
            // The hooks run around the keying step, which plain SQLite does not have.
            hook?.preKey(wrapped)
            hook?.postKey(wrapped)
            return wrapped
        }
    }
}
