/*
 * The plain-SQLite counterpart: it makes sure that, once construction ends, the unencrypted
 * database file exists at the expected version and holds the requested table. init calls
 * createDBandTable3, which asks checkDataBaseExists3 whether the current file opens and either
 * matches the target version or can be upgraded to it through SqliteUpgrader. On true, the table
 * is created in place if it is missing. On false, an empty file is made through the base helper,
 * stamped with the version and given the table. There is no password, cipher migration or retry,
 * so a failing open throws straight out of the constructor.
 */
package app.database

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import app.log.LogPriority
import logging.LibsLog
import java.io.File

class SqliteDbHelper(
    context: Context,
    private val dbName: String,
    version: Int,
    sqliteDBUpgrader: SqliteUpgrader,
    tableName: String,
    createTableSql: String,
    extraSql: String?
) : SQLiteOpenHelper(context, dbName, null, version) {

    /**
     * Left empty. getReadableDatabase calls this for a new file, so anything added here would run
     * before createDBandTable3 creates the table.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // Tables are created in createDBandTable3()
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Upgrades are handled by SqliteUpgrader
    }

    private fun errorLog(s: String) {
        LibsLog.log(LogPriority.ERROR, "SQLiteEngine", "[$dbName] $s")
    }
    private fun infoLog(s: String) {
        LibsLog.log(LogPriority.INFO, "SQLiteEngine", "[$dbName] $s")
    }

    init {
        val dbPath = context.getDatabasePath(dbName).absolutePath
        infoLog("init Start $dbPath")

        createDBandTable3(dbPath, version, sqliteDBUpgrader, tableName, createTableSql, extraSql)
    }

    /**
     * Returns true only when the file opens and either already has version or was upgraded
     * successfully. Any Throwable closes the handle and propagates to the constructor.
     */
    private fun checkDataBaseExists3(dbPath: String, version: Int, sqliteDBUpgrader: SqliteUpgrader): Boolean {
        // It doesn't make sense to return true for an empty file,
        // so check if the file exists, then check if it can be opened.
        var checkDB: SQLiteDatabase? = null
        try {
            File(dbPath).let {
                infoLog("checkDataBaseExists() file exists:${it.exists()}")
            }

            try {
                // OPEN_READWRITE has no create flag, so a missing file throws here and is reported
                // as absent rather than created.
                checkDB = SQLiteDatabase.openDatabase(
                    dbPath,
                    null,
                    SQLiteDatabase.OPEN_READWRITE
                )
            } catch (e: SQLiteException) {
                infoLog("checkDataBaseExists() $e")
            }

            infoLog("checkDataBaseExists() checkDB instance:$checkDB")

            // An unopenable file is not deleted here. The fresh-file branch is left to deal with
            // whatever remains at dbPath.
            if (checkDB == null) {
                infoLog("checkDataBaseExists() db does NOT exist.")
                return false
            }

            val oldVer = checkDB.version

            infoLog("checkDataBaseExists() check ver:$oldVer")

            // A user_version of 0 marks a file that the fresh-file branch never stamped. It is
            // deleted and reported, so the caller rebuilds it.
            if (oldVer < 1) {
                val flgExist = File(dbPath).exists()
                val deleted = if (flgExist) File(dbPath).delete() else false

                val message = "checkDataBaseExists() exist:$flgExist ver:$oldVer was deleted:$deleted [$dbPath]"
                errorLog(message)

                LibsLog.logThrowable(SQLiteException(message))

                checkDB.close()
                return false
            } else if (oldVer == version) {
                infoLog("checkDataBaseExists() already has the latest version. ver:$oldVer")
                checkDB.close()
                return true
            }

            infoLog("checkDataBaseExists() db needs to be updated. ver:$oldVer->$version")

            // Higher and lower versions both go to the upgrader. False from an empty step list
            // (the file is already deleted) leads to a rebuild, while a broken chain throws.
            val upgradeSuccess = sqliteDBUpgrader.upgrade(checkDB, oldVer, version)

            checkDB.close()
            return upgradeSuccess
        } catch (e: Throwable) {
            checkDB?.close()
            throw e
        }
    }

    /**
     * Brings the file to a usable state with the table present. There is no retry, so an open
     * failure in either branch propagates.
     */
    private fun createDBandTable3(
        dbPath: String,
        version: Int,
        sqliteDBUpgrader: SqliteUpgrader,
        tableName: String,
        createTableSql: String,
        extraSql: String?
    ) {
        val dbExit = checkDataBaseExists3(dbPath, version, sqliteDBUpgrader)

        infoLog("createDBandTable() db exists:$dbExit")

        var cursor: Cursor? = null

        try {
            if (dbExit) {
                // db exists and is usable
                val openDB = SQLiteDatabase.openDatabase(
                    dbPath,
                    null,
                    SQLiteDatabase.OPEN_READWRITE
                )

                // Counts schema tables named tableName, with the name bound as an argument.
                val query = "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name=?"

                cursor = openDB.rawQuery(query, arrayOf(tableName)).apply {
                    moveToFirst()
                }

                // COUNT(*) always yields one row, so "0" means absent. The cursor is kept outside
                // so that finally closes it.
                val tableIsNotExist = cursor?.getString(0) == "0"

                val currentVer = openDB.version

                infoLog("createDBandTable() table exist:${!tableIsNotExist} current ver:$currentVer")

                // Only the table is created here. The version was already matched or upgraded by
                // the check, so it is left alone.
                if (tableIsNotExist) {
                    infoLog("createDBandTable() create table execSQL is [$createTableSql]")
                    openDB.execSQL(createTableSql)

                    if (extraSql != null) {
                        openDB.execSQL(extraSql)
                    }
                }

                openDB.close()
            } else {
                infoLog("createDBandTable() make an empty db.")

                // The base helper creates the file. Its handle is unused, and the file is reopened
                // directly below.
                getReadableDatabase()

                val openDB = SQLiteDatabase.openDatabase(
                    dbPath,
                    null,
                    SQLiteDatabase.OPEN_READWRITE
                )

                infoLog("createDBandTable() set db ver:$version")

                // Stamping the version keeps a later check from treating the file as version 0 and
                // deleting it.
                openDB.version = version

                infoLog("createDBandTable() create table execSQL is [$createTableSql]")

                openDB.execSQL(createTableSql)

                if (extraSql != null) {
                    openDB.execSQL(extraSql)
                }

                openDB.close()
            }
        } finally {
            // Only the first branch assigns the cursor. It is closed even when execSQL throws.
            cursor?.close()
        }
    }
}
