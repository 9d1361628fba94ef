/*
 * Checks the more-games list end to end against the local server. A one-item list and its banner
 * image are served before the Application starts, because the list is fetched then, and the test
 * waits for that fetch before opening options. The row that opens the list is pressed, and the
 * list's panels are read from a private field. The item's store button must start a view intent
 * whose URL carries the app id and a fixed referrer. Two backs must then leave only the quit
 * prompt.
 */
package screens

import android.content.Intent
import app.screen.HouseAdDialog
import app.screen.HouseAdPanel
import com.talderix.easysudokuclassic.R
import host.LocalServer
import housead.HouseAd
import housead.HouseAdItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The more-games list: the list the program fetches at its start, shown from options, an item opening its store listing. */
@RunWith(RobolectricTestRunner::class)
class MoreGamesTest {
    companion object {
        /**
         * This is the path prefix under which the local server answers the program's remote config
         * requests.
         */
        private const val DIR = "/apps/config/easysudokuclassic/"

        /** Served before the Application starts (it fetches the list): one item with a 2x2 banner. */
        @BeforeClass
        @JvmStatic
        fun serveList() {
            LocalServer.files[DIR + "esc1_more_games.json"] =
                """{"items":[{"appId":"com.maker.other","appName":null,"image":"other.bmp","texW":2,"texH":2,"explanation":"Another puzzle game"}]}"""
            // A 2x2 24-bit BMP (all bytes below 0x80, so the text body keeps them).
            val bmp = intArrayOf(66, 77, 70, 0, 0, 0, 0, 0, 0, 0, 54, 0, 0, 0, 40, 0, 0, 0, 2, 0, 0, 0, 2, 0, 0, 0, 1, 0, 24, 0) +
                IntArray(24) + IntArray(16) { if (it % 8 < 6) 64 else 0 }
            LocalServer.files[DIR + "other.bmp"] = String(CharArray(bmp.size) { bmp[it].toChar() })
            // The list and the image are put in first; serveConfigs uses putIfAbsent, so it only
            // fills in the other config files.
            serveConfigs()
            // The server starts once for the whole class, before any test starts the program.
            LocalServer.start()
        }
    }

    @Test
    fun optionsOpensTheFetchedListAndAnItemOpensItsStoreListingWithTheReferrer() {
        // Polls up to 500 times, 20 ms apart, until the fetched list has enabled the feature. The
        // run block sleeps and yields false, so any keeps polling.
        check((1..500).any { HouseAd.getInstance(appContext).isEnabled || run { Thread.sleep(20); false } }) { "list not fetched" }
        val host = startReady()
        val options = host.openOptions()
        host.pressRow(options, options.shareButton)
        val list: HouseAdDialog = host.dialog("settingDialog")
        assertTrue(list.isVisible)
        val items: List<HouseAdPanel> = field(list, "showcases")
        assertEquals(listOf("com.maker.other"), items.map { field<HouseAdItem>(it, "showcaseContents").appId })

        host.press(list, items[0].goStoreButton)
        val store = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity!!
        assertEquals(Intent.ACTION_VIEW, store.action)
        // The referrer's utm parameters form one percent-encoded query value, so = and & appear as
        // %3D and %26.
        assertEquals(appContext.getString(R.string.storeUrlPrefix) + "com.maker.other" +
            "&referrer=utm_source%3Dsetting_dialog%26utm_medium%3Dcom%26utm_campaign%3DEmbeddedHouseAd", store.dataString)

        // Back closes the list and the options it was opened from: the title's back then asks to quit, alone.
        host.back()
        host.settle(list)
        host.back()
        assertEquals(listOf("ChoicePopup"), host.dialogs.filter { it.isVisible }.map { it.javaClass.simpleName })
    }
}
