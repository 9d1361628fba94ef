/*
 * Builds level slots with slots() the way the level screen does and checks them against the level
 * databases. The first test records a clear for L02 and the last-chosen level in settings, then
 * lets observe fill the menu meters and return the selected one. The second plants an empty
 * level001.db to check it is replaced, then checks slot order, the next links, which slot is being
 * tried, and that level000's extra rows are cut at the level's count. readyApp comes first in each
 * test so that the data stores can be awaited.
 */
package data

import android.database.sqlite.SQLiteDatabase
import android.graphics.Typeface
import app.core.SettingsStore
import app.gamelevel.NumericGameLevel
import app.gamelevel.TutorialGameLevel
import app.level.LevelKind
import app.level.LevelKind.*
import app.level.LevelMeter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sudoku.StarRating

/** The level catalogue and the slots each level builds from its level DB. */
@RunWith(RobolectricTestRunner::class)
class LevelsTest {
    @Test
    fun catalogueListsTheEnabledLevelsWhoseMetersShowTheShareCleared() {
        val app = readyApp()
        // The order matters, since meters are indexed by it below: L01 is index 1 and L02 index 2.
        assertEquals(listOf(TUTORIAL, L01, L02, L03, L04, L05, L06), LevelKind.enabledLevels.toList())
        // The level menu's meters: a cleared slot of L02 fills its meter by 1/starCount, and the
        // level last chosen (prefs PrKG) is the one selected.
        val (l02, _) = slots(L02)
        l02[0].puzzleNo = 5
        l02[0].starRating = StarRating.STAR_3
        app.awaitPlayData().updateLevel(l02[0])
        // PrKG is set to L02's levelNo, which observe uses to return L02's meter as the selected
        // one.
        SettingsStore.obtain(app).setInt("PrKG", L02.levelNo)
        val meters = LevelKind.enabledLevels.map { LevelMeter(app, Typeface.DEFAULT, 720f, 10f, it) }
        val selected = runBlocking { app.awaitPlayData().observe(app, meters).await() }
        assertEquals(L02, selected.level)
        // Progress is a percentage: one cleared slot out of a starCount of 10 would give 10.
        assertEquals(100f / L02.starCount, meters[2].progress, 1e-4f)
        // L01 has no clears recorded, so its meter stays at exactly zero.
        assertEquals(0f, meters[1].progress, 0f)
    }

    @Test
    fun slotsAreBuiltFromTheLevelDbReplacingAStaleCopyAndCutAtTheLevelsCount() {
        val app = readyApp()
        // A copy left by another version, with no rows, is replaced by the asset's DB.
        val file = app.getDatabasePath("level001.db").apply { parentFile!!.mkdirs() }
        // The planted file has the table but no rows, at version 1.
        SQLiteDatabase.openOrCreateDatabase(file, null).use {
            it.execSQL("create table game_level_data_table (GlDA integer, GlDB integer, GlDC integer)")
            it.version = 1
        }
        val (list, trying) = slots(L01)
        assertEquals(L01.starCount, list.size)
        val rows = query("level001.db", "SELECT GlDA , GlDB , GlDC FROM game_level_data_table ORDER BY GlDA ASC") { c ->
            listOf(c.getInt(0), c.getInt(1), c.getInt(2))
        }
        // Rows ordered by GlDA line up one for one with the slots, so the list keeps the
        // database's row order.
        assertEquals(rows, list.map { listOf(it.rowNumber, it.columnNumber, it.baseTime) })
        assertTrue(list.all { it is NumericGameLevel && it.levelKind == L01 })
        assertSame(list[1], list[0].next)
        assertNull(list.last().next)
        // With nothing cleared, the first slot is the one being tried.
        assertSame(list[0], trying)
        // Built again with the first slot cleared, the next one is the slot being tried.
        list[0].puzzleNo = 1
        list[0].starRating = StarRating.STAR_1
        app.awaitPlayData().updateLevel(list[0])
        assertEquals(1, slots(L01).second!!.ordinalId)
        // The tutorial level builds tutorial slots from level000; rows past its count are left out.
        assertTrue(slots(TUTORIAL).first.all { it is TutorialGameLevel })
        SQLiteDatabase.openDatabase(app.getDatabasePath("level000.db").path, null, SQLiteDatabase.OPEN_READWRITE).use {
            // A 100th row added to level000, beyond the tutorial's starCount.
            it.execSQL("insert into game_level_data_table (GlDA, GlDB, GlDC) values (99, 0, 1000)")
        }
        assertEquals(TUTORIAL.starCount, slots(TUTORIAL).first.size)
    }
}
