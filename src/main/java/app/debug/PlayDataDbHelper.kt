/*
 * Makes sure the app's database file matches the copy bundled in assets before the helper is used.
 * Construction runs prepareDatabase, which asks isDatabaseCurrent whether a readable file exists
 * with user version DB_VERSION_DEFAULT; an outdated file is deleted there. When the check fails,
 * the helper creates an empty database, closes it, overwrites the file with the asset bytes and
 * stamps the version, so the next construction finds it current. An IOException during these steps
 * is logged and rethrown as MyFatalException.
 */
package app.debug

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import app.analytics.Logging
import app.deviceinfo.AppUtils
import app.log.LogPriority
import com.talderix.MyFatalException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/*==========================================================================
 * Copies the prebuilt database from assets when it is missing or outdated.
 *==========================================================================*/
@Suppress("LocalVariableName")
class PlayDataDbHelper(context: Context) : SQLiteOpenHelper(
    context, DB_NAME, null, DB_VERSION_DEFAULT
) {

    /* private API ************************************************/
    private fun isDatabaseCurrent(pathDB: String): Boolean {
        // A null value after the try means the open failed, which is treated the same as a missing
        // file.
        var checkDB: SQLiteDatabase? = null
        try {
            checkDB = SQLiteDatabase.openDatabase(pathDB, null, SQLiteDatabase.OPEN_READONLY)
        } catch (e: SQLiteException) {
            logDebug("check DB " + AppUtils.stackTraceToString(e))
        }
        if (checkDB == null) {
            logDebug("checkDB==null means  DB does Not exist:$pathDB")
            return false//file does Not exist
        }
        val ver = checkDB.version
        // Only an exact match counts as current. Any other stored version, higher or lower, gets
        // the file deleted so it can be copied again.
        if (ver == DB_VERSION_DEFAULT) {
            logDebug("DB is latest ver $DB_VERSION_DEFAULT")
            checkDB.close()
            return true//file is latest
        }
        logDebug("DB is old ver $ver")
        val file = File(pathDB)
        val ret: Boolean = file.delete()
        logDebug("DB delete succeed $ret")
        return false
    }

    @Throws(IOException::class)
    private fun copyFromAssets(context: Context, pathDB: String) {
        // Streams the asset named DB_NAME over the file at pathDB in 4096-byte chunks: a
        // 10,000-byte asset is written as 4096, 4096 and 1808 bytes before read returns -1.
        val istr: InputStream = context.getAssets().open(DB_NAME)
        val output: OutputStream = FileOutputStream(pathDB)
        val buffer = ByteArray(4096)
        while (true) {
            val size = istr.read(buffer)
            if (size <= 0) {
                break
            }
            logDebug("copyDB from asset. buffer size:$size")
            output.write(buffer, 0, size)
        }
        output.flush()
        output.close()
        istr.close()
    }

    @Throws(IOException::class)
    private fun prepareDatabase(context: Context) {
        val pathDB: String = context.getDatabasePath(DB_NAME).getAbsolutePath()
        val dbExist = isDatabaseCurrent(pathDB)
        val logtxt = "dbExist:$dbExist path:$pathDB"
        logDebug(logtxt)
        /* create Empty DB and overwrite by copyFromAssets() later. */
        if (!dbExist) {
            logDebug("Create empty DB:$pathDB")
            // Reading readableDatabase makes SQLiteOpenHelper create the database file at this
            // path. The helper is closed before the copy so that it holds no open connection to
            // the file being overwritten.
            readableDatabase
            close()

            logDebug("Copy DB file:$pathDB")
            copyFromAssets(context, pathDB)
            val checkDB = SQLiteDatabase.openDatabase(pathDB, null, SQLiteDatabase.OPEN_READWRITE)
            if (checkDB != null) {
                logDebug("Set DB version $DB_VERSION_DEFAULT")
                // The copied file carries whatever version the asset has; setting it here makes
                // the next isDatabaseCurrent call return true.
                checkDB.version = DB_VERSION_DEFAULT
                checkDB.close()
            } else {
                logDebug("checkDB is null.")
            }
        }
    }

    private fun logDebug(message: String) {
        Logging.logMessage(LogPriority.INFO, PLAYDATA_DEBUG_TAG, message)
    }

    /* overriding inherited methods **********************************************/
    override fun onCreate(db: SQLiteDatabase) {
        // The database is copied from assets in prepareDatabase().
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Outdated databases are deleted and copied again in prepareDatabase().
    }

    /* initialization ************************************************/
    init {
        try {
            // Runs during construction, so the file is prepared before any caller can open the
            // database through this helper.
            prepareDatabase(context)
        } catch (e: IOException) {
            Logging.logThrowable(e)
            throw MyFatalException(AppUtils.stackTraceToString(e), e)
        }
    }

    /* static objects **********************************************/
    companion object {
        const val PLAYDATA_DEBUG_TAG = "PlayDataDebug"

        /**
         * Used both as the helper's version and as the value the file must hold. Raising it makes
         * every existing copy be deleted and copied again on the next construction.
         */
        const val DB_VERSION_DEFAULT = 1
        const val DB_NAME = "playData.db"
    }
}
