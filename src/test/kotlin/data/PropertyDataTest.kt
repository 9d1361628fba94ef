/*
 * Checks PropertyData's values in memory against the single row in propertyData.db, which holds
 * hearts in PrDD, jewels in PrDE, stars in PrDF and the four item counts in PrDG to PrDJ. The
 * stores write on their own thread, so database reads go through awaitEquals. Hearts are spent at
 * given times and the refill count and time left are checked, and buying with jewels or stars must
 * refuse a shortfall. The last two tests plant older or malformed files, then build PropertyData
 * again to see how they are upgraded or remade.
 */
package data

import android.database.sqlite.SQLiteDatabase
import app.core.App
import app.property.AssistType
import app.property.PropertyData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Hearts, jewels, stars and items kept in propertyData.db (through the SQLCipher stand-in). */
@RunWith(RobolectricTestRunner::class)
class PropertyDataTest {
    /**
     * Column order: hearts, jewels, stars, then the four item counts, as the list in the second
     * test matches.
     */
    private val row = "SELECT PrDD , PrDE , PrDF , PrDG , PrDH , PrDI , PrDJ FROM property_data_table"

    @Test
    fun heartsAreSpentAndOneComesBackEveryThirtyMinutes() {
        val data = readyApp().awaitPropertyData()
        val now = System.currentTimeMillis()
        // Spent from full hearts 31 minutes ago: one is back, the next in 29 minutes.
        data.consumeHeart(now - 31 * 60_000L)
        var life = data.getLifeState()
        assertEquals(5, life.count)
        assertEquals(29 * 60_000L, life.elapsedMillis)
        // Spent from full now: the clock starts now; a second one keeps that clock.
        data.consumeHeart(now)
        data.consumeHeart(now)
        life = data.getLifeState()
        assertEquals(3, life.count)
        // A range is allowed because real time passes between taking now and reading the state.
        assertTrue(life.elapsedMillis in 29 * 60_000L..30 * 60_000L)
        // Element 0 is PrDD, the heart count.
        assertEquals(3L, awaitEquals(3L) { stored("propertyData.db", row)[0] })
    }

    @Test
    fun jewelsAndStarsBuyItemsAndAreRefusedWhenShort() {
        val data = readyApp().awaitPropertyData()
        // Three markers for 30 jewels take the default 200 down to 170.
        assertTrue(data.buyItemWithJewels(AssistType.MARKER, 30, 3))
        // 171 is more than the 170 left, so the purchase is refused and nothing changes.
        assertFalse(data.buyItemWithJewels(AssistType.MARKER, 171, 1))
        // No stars are held yet, so even a cost of 1 is refused.
        assertFalse(data.buyItemWithStars(AssistType.CHECK_MISTAKE, 1, 1))
        data.addStars(5)
        // Five stars for two checks leave 0 stars, and the checks go from the default 10 to 12,
        // beside the 13 markers.
        assertTrue(data.buyItemWithStars(AssistType.CHECK_MISTAKE, 5, 2))
        assertEquals(listOf(170, 0, 10, 12, 13, 10), listOf(data.jewels, data.stars, data.autoPencilmarks, data.checkMistakes, data.markers, data.techniqueHints))
        // The row leads with 5 hearts, still full.
        assertEquals(listOf(5L, 170L, 0L, 10L, 12L, 13L, 10L), awaitEquals(listOf(5L, 170L, 0L, 10L, 12L, 13L, 10L)) { stored("propertyData.db", row) })
    }

    @Test
    fun olderDatabasesAreUpgradedStepByStepKeepingTheirValues() {
        val app = App.getInstance()
        val file = app.getDatabasePath("propertyData.db").apply { parentFile!!.mkdirs() }
        // Version 1: refill clock, hearts, jewels, stars and items; steps 1→2→3 add PrDK..PrDN, 3→4 rebuilds.
        SQLiteDatabase.openOrCreateDatabase(file, null).use {
            it.execSQL("create table property_data_table (_id integer primary key autoincrement not null, PrDA integer default 0, PrDB integer default 0, PrDC integer default 0, PrDD integer default 5, PrDE integer default 200, PrDF integer default 0, PrDG integer default 10, PrDH integer default 10, PrDI integer default 10, PrDJ integer default 10)")
            // PrDC is set to now, so no refill time has passed and the 3 hearts are read back as
            // 3.
            it.execSQL("insert into property_data_table (PrDC, PrDD, PrDE, PrDF, PrDG, PrDH, PrDI, PrDJ) values (?, 3, 555, 42, 7, 8, 9, 11)", arrayOf(System.currentTimeMillis()))
            it.version = 1
        }
        var data = PropertyData(app)
        assertEquals(listOf(555, 42, 7, 8, 9, 11, 3), listOf(data.jewels, data.stars, data.autoPencilmarks, data.checkMistakes, data.markers, data.techniqueHints, data.getLifeState().count))
        // After the upgrade the file reports user_version 4, and the added PrDK column holds 0.
        assertEquals(listOf(4L, 0L), stored("propertyData.db", "PRAGMA user_version") + stored("propertyData.db", "SELECT PrDK FROM property_data_table"))
        // Version 3 carries the sync and reward times (PrDK, PrDN) through the rebuild.
        file.delete()
        SQLiteDatabase.openOrCreateDatabase(file, null).use {
            it.execSQL("create table property_data_table (_id integer primary key autoincrement not null, PrDA integer default 0, PrDB integer default 0, PrDC integer default 0, PrDD integer default 5, PrDE integer default 200, PrDF integer default 0, PrDG integer default 10, PrDH integer default 10, PrDI integer default 10, PrDJ integer default 10, PrDK integer default 0, PrDL integer default 0, PrDM integer default 0, PrDN integer default 0)")
            it.execSQL("insert into property_data_table (PrDE, PrDK, PrDN) values (321, 1234, 5678)")
            it.version = 3
        }
        data = PropertyData(app)
        assertEquals(listOf(321L, 1234L, 5678L), listOf(data.jewels.toLong(), data.lastSyncTime, data.loadRewardTime()))
    }

    @Test
    fun aFileWithSeveralRowsIsMadeAgainAndWrittenTo() {
        val app = App.getInstance()
        // Makes a fresh file holding one row.
        PropertyData(app)
        SQLiteDatabase.openDatabase(app.getDatabasePath("propertyData.db").path, null, SQLiteDatabase.OPEN_READWRITE).use {
            it.execSQL("update property_data_table set PrDE = 1")
            // Two rows now, with jewels 1 and 999.
            it.execSQL("insert into property_data_table (PrDE) values (999)")
        }
        val data = PropertyData(app)
        // 200 is the default, neither 1 nor 999, so the file has been made again with a single
        // default row.
        assertEquals(200, data.jewels)
        data.addStars(3)
        // COUNT(*) of 1 shows one row, and MAX(PrDF) of 3 shows the stars were written to it.
        assertEquals(listOf(1L, 3L), awaitEquals(listOf(1L, 3L)) { stored("propertyData.db", "SELECT COUNT(*) , MAX(PrDF) FROM property_data_table") })
    }
}
