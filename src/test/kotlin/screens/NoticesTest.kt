/*
 * Opens dialogs through the dialog screen's own entry points, the way the game and the renderer
 * call them. It then checks what each dialog changes in the player's stock, the preferences or the
 * started activities. Stock values are written straight into private fields with setInt before a
 * dialog opens, so the dialog sees a chosen state. Two tests place a remote config on the local
 * server before starting and remove it in finally. Later tests therefore start from the plain
 * configs that serveConfigs fills in.
 */
package screens

import app.analytics.TokenPrefs
import app.core.App
import app.screen.CompensationScreen
import app.screen.DialogView
import app.screen.ErrorPopup
import app.screen.PurchasePopup
import app.screen.RequestUpdateDialog
import app.screen.ShopScreen
import com.google.firebase.messaging.FirebaseMessaging
import host.Host
import host.LocalServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The life shop, the update request and the crash compensation, as the dialog screen's callers open them. */
@RunWith(RobolectricTestRunner::class)
class NoticesTest {
    @Test
    fun lifeShopRefillsHeartsForEightyJewelsOrOpensTheJewelShop() {
        val host = startReady()
        val data = App.getInstance().awaitPropertyData()
        val life: DialogView = host.dialog("starShopDialog")
        val jewelShop: ShopScreen = host.dialog("removeAdsDialog")
        val bought: PurchasePopup = host.dialog("purchaseDialog")
        setInt(data, "hearts", 0)
        setInt(data, "jewels", 79)
        // With 79 jewels, one short of the 80 a refill takes, the refill panel sends the player to
        // the jewel shop and adds no heart.
        host.dialogs.showJewelShop(false, null)
        assertTrue(life.isVisible)
        host.press(life, life.getRewardPanel())
        assertTrue(jewelShop.isVisible)
        assertEquals(0, data.getLifeState().count)
        host.press(jewelShop, jewelShop.getBuyButton())
        // The jewel shop is closed before the second attempt, so the life shop opens on its own.
        host.settle(jewelShop)

        setInt(data, "jewels", 80)
        host.dialogs.showJewelShop(false, null)
        host.press(life, life.getRewardPanel())
        assertEquals(0, data.jewels)
        // At exactly 80 jewels the refill spends them all, taking the hearts from 0 to 5.
        assertEquals(5, data.getLifeState().count)
        assertTrue(bought.isVisible)
    }

    @Test
    fun lifeShopsHiddenPanelsTakeNoTap() {
        val host = startReady()
        val data = App.getInstance().awaitPropertyData()
        val life: DialogView = host.dialog("starShopDialog")
        setInt(data, "hearts", 1)
        setInt(data, "jewels", 80)
        host.dialogs.showJewelShop(false, null)
        host.press(life, life.getRewardPanel()) // the refill panel, hidden while a heart is left
        // The jewels stay at 80, so the hidden refill panel took no tap even though its area was
        // pressed.
        assertEquals(80, data.jewels)
        setInt(data, "hearts", 0)
        host.press(life, life.getNextPhase()) // "watch an ad for a heart", over the hidden OK button
        assertTrue(host.drawUntil(60) { host.dialog<ErrorPopup>("gameItemShopDialog").isVisible }) // asked: no network has an ad
        assertTrue(life.isVisible)
    }

    @Test
    fun updateRequestsUpdateButtonOpensTheStoreAndItsCornerCloses() {
        val host = startReady()
        val update: RequestUpdateDialog = host.dialog("updateDialog")
        // The renderer shows it when the cloud save needs a newer version.
        host.dialogs.showMessage("update")
        assertTrue(update.isVisible)
        // In this dialog the cancel button is the one that starts the store listing for the
        // program's own package, and the dialog stays open after it.
        host.press(update, update.cancelButton)
        val store = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertTrue(store!!.dataString!!.endsWith(appContext.packageName))
        assertTrue(update.isVisible)
        // Only the confirm button closes it, and the whole dialog screen closes with it.
        host.press(update, update.confirmButton)
        host.settle(update)
        assertFalse(update.isVisible)
        assertFalse(host.dialogs.isVisible)
    }

    /**
     * This remote config path is shared by the two tests that serve their own config, one
     * tab-separated key and value per line.
     */
    private val config = "/apps/config/easysudokuclassic/esc1_config.txt"

    @Test
    fun updateRequestOpensAtStartWhenTheRemoteConfigAsksForANewerVersion() {
        // Served before startReady so that startup reads it; the finally block removes it so it
        // cannot reach the next test.
        LocalServer.files[config] = "RequestUpdateVersionSinceApi2056\t2057\n"
        try {
            val host = startReady()
            val update: RequestUpdateDialog = host.dialog("updateDialog")
            assertTrue(host.drawUntil(300) { update.isVisible })
        } finally {
            LocalServer.files.remove(config)
        }
    }

    @Test
    fun crashCompensationIsGivenOnItsConfirmAndNotOfferedAgain() {
        // Saves the current messaging token in TokenPrefs under the Token key; the config and the
        // answer path below use the same token.
        val token = FirebaseMessaging.getInstance().token.result
        TokenPrefs.obtain(appContext).setString(TokenPrefs.PrefKey.Token.name, token)
        val answer = "/apps/config/easysudokuclassic/esc1_crash_comp.php?token=$token"
        LocalServer.files[config] = "CrashCompensationAble\ttrue\nCrashCompensationToken\t$token\n"
        // The answer grants an amount of 12, and the test expects 12 jewels plus 3 of each of the
        // four assists.
        LocalServer.files[answer] = """{"amount":12}"""
        try {
            val host = startReady()
            val notice: CompensationScreen = host.dialog("noticeDialog")
            assertTrue(host.drawUntil(300) { notice.isVisible })
            val data = App.getInstance().awaitPropertyData()
            // A snapshot of the five stocks, always in this order, taken before and after the
            // confirm.
            fun stock() = listOf(data.jewels, data.autoPencilmarks, data.checkMistakes, data.markers, data.techniqueHints)
            val before = stock()
            host.press(notice, notice.getActionButton())
            host.settle(notice)
            // The item-by-item differences must be 12 jewels and 3 of each assist.
            assertEquals(listOf(12, 3, 3, 3, 3), stock().zip(before) { a, b -> a - b })
            // The next start gets the same answer: nothing is shown or given.
            host.controller.pause().stop().destroy()
            // Earlier requests for the answer are counted, so the wait below can tell that the new
            // start asked again.
            val asked = LocalServer.requests.count { it.path == answer }
            val again = Host.start()
            assertTrue(again.drawUntil(300) { LocalServer.requests.count { it.path == answer } > asked })
            // A condition that is never true makes this draw all 100 frames, giving a dialog time
            // to appear if one were going to.
            again.drawUntil(100) { false }
            assertFalse(again.dialog<CompensationScreen>("noticeDialog").isVisible)
            // The stocks still equal the first run's result, so nothing was added a second time.
            assertEquals(before.zip(listOf(12, 3, 3, 3, 3)) { a, b -> a + b }, stock())
        } finally {
            LocalServer.files.remove(config)
            LocalServer.files.remove(answer)
        }
    }
}
