/*
 * Makes sure a current copy of the asset database is on disk before SQLiteOpenHelper opens it. The
 * check and extraction run inside the constructor, so building the helper does the disk work on
 * the calling thread. Because the extracted file is stamped with newVersion, the helper finds a
 * matching version on open and calls neither onCreate nor onUpgrade. A failed extraction removes
 * the partial file and throws from the constructor.
 */
package app.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import app.analytics.Logging
import app.deviceinfo.AppUtils
import app.log.LogPriority
import com.talderix.SQLiteAssetException
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipInputStream

/**
 * Opens a database that ships zipped in the assets. When the database file is missing, cannot be
 * opened, or carries a version other than newVersion, the file is replaced by the database
 * unzipped from compressedFilePath (the zip entry named databaseName, or else its first file
 * entry) and stamped with newVersion. The schema comes from the asset, so onCreate and onUpgrade
 * add nothing.
 */
class AssetDatabaseHelper(
    context: Context,
    private val databaseName: String,
    private val newVersion: Int,
    private val compressedFilePath: String
) : SQLiteOpenHelper(context, databaseName, null, newVersion) {

    init {
        // The base constructor only stores its arguments, so the file is ready before any
        // getReadableDatabase or getWritableDatabase call opens it.
        prepareDatabase(context)
    }

    private fun logInfo(message: String) {
        Logging.logMessage(LogPriority.INFO, "AssetDatabaseHelper", "[$databaseName] $message")
    }

    /**
     * True when the file exists, opens and has exactly newVersion. A file with another version is
     * deleted.
     */
    private fun isDatabaseCurrent(pathDB: String): Boolean {
        // A missing file is reported as not current; there is nothing to delete.
        if (!File(pathDB).exists()) {
            logInfo("no database file")
            return false
        }
        var checkDB: SQLiteDatabase? = null
        try {
            // Opened read-only, so checking never changes the file.
            checkDB = SQLiteDatabase.openDatabase(pathDB, null, SQLiteDatabase.OPEN_READONLY)
            val version = checkDB.version
            if (version == newVersion) {
                // Returning here still runs the finally block, which closes the database.
                return true
            }
            logInfo("database version $version, expected $newVersion")
        } catch (e: SQLiteException) {
            logInfo("check database " + AppUtils.stackTraceToString(e))
        } finally {
            checkDB?.close()
        }
        // Reached on a version mismatch or an open failure. Example: a file at version 3 with
        // newVersion 4 is logged, deleted and then re-extracted.
        logInfo("old database deleted:" + File(pathDB).delete())
        return false
    }

    private fun prepareDatabase(context: Context) {
        val dbFile = context.getDatabasePath(databaseName)
        val pathDB = dbFile.absolutePath
        if (isDatabaseCurrent(pathDB)) {
            return
        }
        try {
            // The databases folder may not exist yet on a fresh install.
            dbFile.parentFile?.mkdirs()
            unzipFromAssets(context, pathDB)
        } catch (e: IOException) {
            // Removes any partial copy before the constructor fails with SQLiteAssetException.
            File(pathDB).delete()
            throw SQLiteAssetException("Unable to extract $compressedFilePath to $pathDB: " + AppUtils.stackTraceToString(e))
        }
        // Stamps the copy so the next start and this helper both see the expected version.
        val db = SQLiteDatabase.openDatabase(pathDB, null, SQLiteDatabase.OPEN_READWRITE)
        try {
            db.version = newVersion
        } finally {
            db.close()
        }
        logInfo("database extracted from $compressedFilePath, version $newVersion")
    }

    @Throws(IOException::class)
    private fun unzipFromAssets(context: Context, pathDB: String) {
        ZipInputStream(context.assets.open(compressedFilePath)).use { zis ->
            var fallback: ByteArray? = null
            var entry = zis.nextEntry
            while (entry != null) {
                if (!entry.isDirectory) {
                    // Only the name after the last slash is compared, so "db/game.db" matches
                    // databaseName "game.db".
                    val entryName = entry.name.substringAfterLast('/')
                    if (entryName == databaseName) {
                        writeFile(pathDB, zis.readBytes())
                        // An exact match wins even if an earlier entry was already kept as
                        // fallback.
                        return
                    }
                    if (fallback == null) {
                        // Only the first non-directory entry is kept, read whole into memory;
                        // later non-matching entries are skipped.
                        fallback = zis.readBytes()
                    }
                }
                zis.closeEntry()
                entry = zis.nextEntry
            }
            // A zip with no file entries fails here, and prepareDatabase then deletes and
            // rethrows.
            val bytes = fallback ?: throw IOException("$compressedFilePath has no database entry")
            writeFile(pathDB, bytes)
        }
    }

    @Throws(IOException::class)
    private fun writeFile(path: String, bytes: ByteArray) {
        // FileOutputStream without append truncates any existing file at the path.
        BufferedOutputStream(FileOutputStream(path)).use { it.write(bytes) }
    }

    override fun onCreate(db: SQLiteDatabase) {
        // The tables come from the unzipped asset.
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // An outdated file is replaced by the asset in prepareDatabase.
    }
}
