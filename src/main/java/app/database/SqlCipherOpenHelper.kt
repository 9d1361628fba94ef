/*
 * Opens or prepares an encrypted SQLCipher database so that, once construction finishes, the file
 * exists at the expected version and contains the requested table. All of the work runs from init:
 * it loads the native libraries, then createDBandTable2 asks checkDataBaseExists2 whether the
 * current file can be used. That check may migrate the cipher format, delete the file, or hand it
 * to SqlCipherUpgrader. Depending on the answer, createDBandTable2 either adds the table to the
 * existing file if it is missing, or builds a fresh file, stamps its version and creates the
 * table. The two retry counters are instance state shared by the recursive retries of
 * createDBandTable2.
 */
package app.database

import android.content.Context
import android.database.Cursor
import app.log.LogPriority
import app.deviceinfo.AppUtils
import logging.LibsLog
import net.sqlcipher.DefaultDatabaseErrorHandler
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteDatabaseHook
import net.sqlcipher.database.SQLiteException
import net.sqlcipher.database.SQLiteOpenHelper
import java.io.File

class SqlCipherOpenHelper(
    context: Context,
    private val dbName: String,
    version: Int,
    sqlCipherDBUpgrader: SqlCipherUpgrader,
    password: String,
    sqlCipherNative: SqlCipherNative,
    tableName: String,
    createTableSql: String,
    extraSql: String? = null
) : SQLiteOpenHelper(context, dbName, null, version) {

    /**
     * Left empty because the table is created with explicit SQL in createDBandTable2.
     * getReadableDatabase calls this for a new file, so anything added here would run before that
     * table creation.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // Tables are created in createDBandTable2()
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Upgrades are handled by SqlCipherUpgrader
    }

    private fun errorLog(s: String) {
        LibsLog.log(LogPriority.ERROR, "SQLCipherEngine", "[$dbName] $s")
    }
    private fun infoLog(s: String) {
        LibsLog.log(LogPriority.INFO, "SQLCipherEngine", "[$dbName] $s")
    }

    /**
     * Counts failed reopens in the branch for a usable file. It is never reset, so it limits
     * retries over the whole life of this instance. It is declared above init so that it is
     * initialised before init's recursive calls read it.
     */
    private var retryCountA = 0
    /**
     * The same counter for the fresh-file branch. A nonzero value at success also causes a
     * throwable report.
     */
    private var retryCountB = 0

    init {
        val dbPath = context.getDatabasePath(dbName).absolutePath
        infoLog("init Start $dbPath")

        // The native SQLCipher libraries must be loaded before any SQLiteDatabase call below.
        // loadLibs falls back to the application's loader.
        SqlCipherNative.loadLibs(context, sqlCipherNative)

        createDBandTable2(dbPath, version, sqlCipherDBUpgrader, password, tableName, createTableSql, extraSql)
    }

    /**
     * Returns true only when the file opens with password and either already has version or was
     * upgraded successfully. False tells the caller to build a fresh file. The file may be deleted
     * along the way, and any Throwable is rethrown after the handle is closed.
     */
    private fun checkDataBaseExists2(dbPath: String,
                                     version: Int,
                                     sqlCipherDBUpgrader: SqlCipherUpgrader,
                                     password: String): Boolean {
        // It doesn't make sense to return true for an empty file,
        // so check if the file exists, then check if it can be opened.
        var checkDB: SQLiteDatabase? = null
        var dbExist = false
        try {
            File(dbPath).let {
                dbExist = it.exists()
                infoLog("checkDataBaseExists() file exists:$dbExist")

                // A missing file returns false before any open is attempted, so no file is created
                // here.
                if (!dbExist) {
                    // db file does NOT exist.
                    return dbExist // false
                }
            }

            try {
                // OPEN_READWRITE has no create flag. A wrong password or an older cipher format
                // surfaces here as SQLiteException.
                checkDB = SQLiteDatabase.openDatabase(
                    dbPath,
                    password,
                    null,
                    SQLiteDatabase.OPEN_READWRITE
                )
            } catch (e: SQLiteException) {
                // warning: An exception will occur if "password" does not match the DB file.
                infoLog("checkDataBaseExists() $e")

                try {
                    // sqlcipher3 and sqlcipher4 files are not compatible; the hook migrates the file after keying.
                    infoLog("SQLiteDatabase.openOrCreateDatabase for migrate sqlcipher3 to 4.")

                    val hook = object : SQLiteDatabaseHook {
                        override fun preKey(database: SQLiteDatabase) {}
                        override fun postKey(database: SQLiteDatabase) {
                            try {
                                val start = System.nanoTime()
                                val c = database.query("PRAGMA cipher_migrate", emptyArray<String>())
                                var result = ""
                                if (c != null) {
                                    c.moveToFirst()
                                    result = c.getString(0)
                                    c.close()
                                }
                                // Nanoseconds to milliseconds by integer division, e.g. 2_500_000
                                // ns gives 2 ms.
                                val millis = (System.nanoTime() - start) / 1_000_000
                                infoLog("postKey() 'PRAGMA cipher_migrate' result:$result END:${millis}ms")
                            } catch (e: Exception) {
                                errorLog("checkDataBaseExists() postKey() 'PRAGMA cipher_migrate' $e")
                            }
                        }
                    }

                    checkDB = SQLiteDatabase.openOrCreateDatabase(
                        dbPath,
                        password,
                        null,
                        hook,
                        DefaultDatabaseErrorHandler()
                    )
                } catch (e: Exception) {
                    // Any failure here, including a password that still does not match, is only
                    // logged and leaves checkDB null.
                    infoLog("checkDataBaseExists() $e")
                }
            }

            infoLog("checkDataBaseExists() checkDB instance:$checkDB")

            // Null means neither the plain open nor the migrating open worked. The unreadable file
            // is deleted so that the caller's fresh-file branch can recreate it, and the deletion
            // is reported as a throwable.
            if (checkDB == null) {
                // The DB could not be opened.
                if (File(dbPath).exists()) {
                    // Since it is an inaccessible non-null DB, it cannot be used as a substitute (?),
                    // Delete the file forcibly
                    val deleted = File(dbPath).delete()
                    val message = "checkDataBaseExists() db file exists and delete: $deleted. [$dbPath]"
                    infoLog(message)
                    LibsLog.logThrowable(SQLiteException(message))
                } else {
                    // DB doesn't exist and file doesn't exist
                    infoLog("checkDataBaseExists() db file does NOT exist.")
                }

                return false
            }

            val oldVer = checkDB.version

            infoLog("checkDataBaseExists() check ver:$oldVer")

            // SQLite's user_version starts at 0, and the fresh-file branch always stamps version,
            // so a value below 1 marks an unstamped file. Such a file is deleted and treated as
            // absent.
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

            // Any version other than the target, higher or lower, goes to the upgrader. A false
            // result (an empty step list, which also deletes the file) sends the caller to the
            // fresh-file branch, while a broken step chain throws instead.
            val upgradeSuccess = sqlCipherDBUpgrader.upgrade(checkDB, oldVer, version)

            checkDB.close()
            return upgradeSuccess
        } catch (e: Throwable) {
            checkDB?.close()
            throw e
        }
    }

    /**
     * Brings the file to a usable state with the table present. When a reopen fails, it recurses
     * into itself and so reruns checkDataBaseExists2. Example: starting from a count of 0, twelve
     * consecutive failures in one branch raise the count through 1..11, and the twelfth failure
     * throws, because only a count above 10 stops retrying.
     */
    private fun createDBandTable2(
        dbPath: String,
        version: Int,
        sqlCipherDBUpgrader: SqlCipherUpgrader,
        password: String,
        tableName: String,
        createTableSql: String,
        extraSql: String?
    ) {
        val dbExit = checkDataBaseExists2(dbPath, version, sqlCipherDBUpgrader, password)

        infoLog("createDBandTable() db exists:$dbExit")

        var cursor: Cursor? = null

        try {
            if (dbExit) {
                // db exists and is usable
                var openDB: SQLiteDatabase
                try {
                    openDB = SQLiteDatabase.openDatabase(
                        dbPath,
                        password,
                        null,
                        SQLiteDatabase.OPEN_READWRITE
                    )
                } catch (e: SQLiteException) {
                    if (retryCountA > 10) {
                        throw SQLiteException("dbExit true but thrown SQLiteException. retry:$retryCountA").apply {
                            addSuppressed(e)
                        }
                    }

                    retryCountA++

                    errorLog("createDBandTable() openDatabase A retry:$retryCountA ${AppUtils.stackTraceToString(e)}")

                    return createDBandTable2(dbPath, version, sqlCipherDBUpgrader, password, tableName, createTableSql, extraSql)
                }

                // Counts schema tables named tableName. The name is bound as an argument rather
                // than spliced into the SQL.
                val query = "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name=?"

                cursor = openDB.rawQuery(query, arrayOf(tableName)).apply {
                    moveToFirst()
                }

                // COUNT(*) always yields one row, so "0" means the table is absent and "1" means
                // it is present. The cursor is kept in the outer variable so that finally closes
                // it.
                val tableIsNotExist = cursor?.getString(0) == "0"

                val currentVer = openDB.version

                infoLog("createDBandTable() table exist:${!tableIsNotExist} current ver:$currentVer")

                // Only the table is created here. The version was already matched or upgraded by
                // checkDataBaseExists2, so it is not set again.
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

                // Lets the base helper create the empty encrypted file with password. The returned
                // handle is not used; the file is reopened directly below.
                getReadableDatabase(password)

                val openDB: SQLiteDatabase

                try {
                    openDB = SQLiteDatabase.openDatabase(
                        dbPath,
                        password,
                        null,
                        SQLiteDatabase.OPEN_READWRITE
                    )
                } catch (e: SQLiteException) {
                    // The same bound as the branch for a usable file, counted separately.
                    if (retryCountB > 10) {
                        throw SQLiteException("openDatabase after getReadableDatabase. retry:$retryCountB").apply {
                            addSuppressed(e)
                        }
                    }

                    retryCountB++

                    errorLog("createDBandTable() openDatabase B retry:$retryCountB ${AppUtils.stackTraceToString(e)}")

                    return createDBandTable2(dbPath, version, sqlCipherDBUpgrader, password, tableName, createTableSql, extraSql)
                }

                val successMessage = "createDBandTable() openDatabase success. retry:$retryCountB [$dbPath]"
                infoLog(successMessage)
                // Success after at least one retry is still reported as a throwable, so retries
                // appear in error reporting.
                if (retryCountB > 0) {
                    LibsLog.logThrowable(SQLiteException(successMessage))
                }

                infoLog("createDBandTable() set db ver:$version")

                // Stamping the version here is what lets a later checkDataBaseExists2 accept the
                // file instead of deleting it as unstamped.
                openDB.version = version

                infoLog("createDBandTable() create table execSQL is [$createTableSql]")

                openDB.execSQL(createTableSql)

                if (extraSql != null) {
                    openDB.execSQL(extraSql)
                }

                openDB.close()
            }
        } finally {
            // Only the branch for a usable file assigns the cursor. It is closed here even when
            // execSQL throws.
            cursor?.close()
        }
    }
}
