/*
 * Loads the slots of one level from a per-level SQLite database that ships zipped in the app's
 * assets, and links them into a chain. setUpGameLevels derives the file names from the zero-padded
 * level number and opens the database through AssetDatabaseHelper. It appends one tutorial or
 * numeric slot per row, in GlDA order, to the caller's list. Release builds then force the list to
 * exactly pLevel.starCount entries, while debug builds throw on a mismatch. Finally it sets each
 * slot's next link, hands the list to the app's play data and returns that result.
 */
package app.gamelevel

import app.analytics.Logging
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Typeface
import com.talderix.MyFatalException
import com.talderix.easysudokuclassic.BuildConfig
import app.core.App
import app.core.ThemeColors
import app.database.AssetDatabaseHelper
import app.font.FontFamily
import java.io.File
import java.util.Locale
import app.level.LevelKind
import app.log.LogPriority

class GameLevelData {

    companion object {
        private const val DATA_BLOCK_SIZE = 2056
        /**
         * Directory prefix for the zipped database asset, for example "sqlite/" where the
         * separator is a slash.
         */
        private val zipDirectoryPrefix = "sqlite" + File.separator
    }

    private fun logMessage(msg: String) {
        Logging.logMessage(LogPriority.INFO, "GameLevelData", msg)
    }

    suspend fun setUpGameLevels(
        p_context: Context,
        p_typeface: Typeface,
        p_numericType: FontFamily,
        pLevel: LevelKind,
        gameLevelList: MutableList<GameLevel>,
        tryingGameLevesCount: Int,
        p_size: Float
    ): GameLevel? {

        val isTutorial = pLevel == LevelKind.TUTORIAL
        var db: SQLiteDatabase? = null
        var cursor: Cursor? = null
        var countGameLevesFromDB = 0
        try {
            // Locale.US keeps the digits ASCII, so level 7 gives "007", "level007.db" and
            // "sqlite/level007.zip".
            val paddedLevel = java.lang.String.format(
                Locale.US,
                "%03d", pLevel.levelNo
            )
            val dbName = "level$paddedLevel.db"
            val dirPath = zipDirectoryPrefix + "level$paddedLevel.zip"
            val helper = AssetDatabaseHelper(p_context, dbName, DATA_BLOCK_SIZE, dirPath)
            db = helper.readableDatabase
            logMessage("DB path:" + db.path + " version:" + db.version)

            // Columns are read back by position, so GlDA, GlDB and GlDC must stay in this order to
            // land in row, column and index.
            val sql = java.lang.String.format(
                "SELECT %s FROM %s ORDER BY %s ASC",
                "GlDA , GlDB , GlDC",
                "game_level_data_table",
                "GlDA"
            )

            cursor = db.rawQuery(sql, null)

            var row: Int
            var column: Int
            var index: Int
            var myGameLevel: GameLevel
            while (cursor.moveToNext()) {
                row = cursor.getInt(0)
                column = cursor.getInt(1)
                index = cursor.getInt(2)
                // The current ThemeColors.style is read again for each row and handed to the slot
                // as its limit.
                val limit = ThemeColors.style
                if (isTutorial) {
                    // Tutorial slots get the plain typeface and receive row in two argument
                    // positions; numeric slots get the numeric font and the running count as their
                    // position.
                    myGameLevel = TutorialGameLevel(
                        p_context, p_typeface, pLevel,
                        row, row, column, tryingGameLevesCount, p_size, index, limit
                    )
                } else {
                    myGameLevel = NumericGameLevel(
                        p_context, p_numericType, pLevel,
                        row, column, tryingGameLevesCount, p_size, countGameLevesFromDB, index, limit
                    )
                }
                gameLevelList.add(myGameLevel)
                // countGameLevesFromDB doubles as an index into gameLevelList, so the list is
                // expected to start empty.
                countGameLevesFromDB++
                if (pLevel.starCount < countGameLevesFromDB) {
                    // With starCount 30 and a 31-row table, the 31st row is added, the count
                    // reaches 31, and it is logged, removed and the loop stops at 30.
                    val e = MyFatalException("GameLevelDB has more then the number of questions the level was expected. :$paddedLevel")
                    Logging.logThrowable(e)
                    if (BuildConfig.DEBUG) {
                        throw e
                    }
                    // The row past the level's count was already added: it is taken off again.
                    gameLevelList.removeAt(--countGameLevesFromDB)
                    break
                }
            }

            // Release builds reach here only with too few rows, since the overflow branch already
            // brought the count back to starCount.
            if (pLevel.starCount != countGameLevesFromDB) {
                val e = MyFatalException("GameLevelDB has less then the number of questions the level was expected. :$paddedLevel")
                Logging.logThrowable(e)
                if (BuildConfig.DEBUG) {
                    throw e
                }
                // Pad the missing levels with placeholders that follow the last one
                while (countGameLevesFromDB < pLevel.starCount) {
                    val lastGameLevel = gameLevelList[countGameLevesFromDB - 1]
                    // If the last slot is at row 4, column 2, the placeholders take row 5 column
                    // 3, then row 6 column 4, and so on.
                    row = lastGameLevel.rowNumber + 1
                    column = lastGameLevel.columnNumber + 1
                    val limit = ThemeColors.style
                    myGameLevel = NumericGameLevel(
                        p_context, p_numericType, pLevel,
                        row, column,
                        tryingGameLevesCount, p_size, countGameLevesFromDB,
                        480000,
                        limit
                    )
                    gameLevelList.add(myGameLevel)
                    ++countGameLevesFromDB
                }
            }
            // Three slots link as 0 to 1 and 1 to 2; the final slot gets null just below.
            for (i in 0 until gameLevelList.size - 1) {
                gameLevelList[i].next = gameLevelList[i + 1]
            }
            gameLevelList[gameLevelList.size - 1].next = null
            // Suspends until the app's play data is ready, then attaches it to the finished list;
            // GameLevelScreen logs the result as the trying game level.
            return App.getInstance().awaitPlayData()
                .attachPlayData(p_context, gameLevelList)
        } finally {
            // Also runs when a debug build throws, so the cursor and database are released on
            // every exit.
            cursor?.close()
            db?.close()
        }
    }
}
