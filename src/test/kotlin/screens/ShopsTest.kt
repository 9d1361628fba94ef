/*
 * Opens the jewel shop from the title, the item shop through the dialog screen's item-changed
 * callback, and the daily bonus from the title. It checks the purchases asked for and the stocks
 * that change. Billing is observed by wrapping the dialog screen's private SKU listener: the
 * wrapper records each SKU and forwards it, so the normal purchase path still runs. Stocks are set
 * with setInt or addStars before pressing, and each result dialog is checked to open.
 */
package screens

import app.core.App
import app.property.AssistType
import app.property.Sku
import app.property.SkuListener
import app.screen.ErrorPopup
import app.screen.PurchasePopup
import app.screen.ResultScene
import app.screen.RewardScreen
import app.screen.ShopScreen
import gameview.MainMenuPanel
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The shops and the daily bonus, opened from the title and the game. */
@RunWith(RobolectricTestRunner::class)
class ShopsTest {
    /**
     * The title panel, read from the renderer's private field; its labels open the jewel shop and
     * the daily bonus.
     */
    private fun title(host: Host): MainMenuPanel = field(host.activity.screenRender, "mainMenuPanel")

    @Test
    fun jewelShopAsksBillingForThePackOrRemoveAdsTappedAndCloses() {
        val host = startReady()
        val asked = mutableListOf<Sku>()
        // The current listener is read before it is replaced, so the wrapper can still forward to
        // it.
        val billing: SkuListener = field(host.dialogs, "_onBoughtIABItemListener")
        host.dialogs.setOnBoughtIABItemListener(object : SkuListener {
            override fun onSku(sku: Sku) { asked += sku; billing.onSku(sku) }
        })
        host.press(title(host).titleLabel)
        val shop: ShopScreen = host.dialog("removeAdsDialog")
        assertTrue(shop.isVisible)
        val packs = shop.filterIsInstance<ShopScreen.JewelPackButton>()
        // There are four jewel packs, and the second one's product must be the only SKU asked for
        // so far.
        assertEquals(4, packs.size)
        host.press(shop, packs[1])
        assertEquals(listOf(packs[1].jewelPack.product), asked)
        host.press(shop, shop.getWatchAdButton()) // the row with the remove-ads price
        assertEquals(listOf(packs[1].jewelPack.product, Sku.REMOVE_ADS), asked)
        host.press(shop, shop.getBuyButton())
        host.settle(shop)
        assertFalse(shop.isVisible)
    }

    @Test
    fun itemShopSellsForStarsOrShowsTheLackOfStarsError() {
        val host = startReady()
        val data = App.getInstance().awaitPropertyData()
        val shop: ResultScene = host.dialog("itemShopDialog")
        val error: ErrorPopup = host.dialog("gameItemShopDialog")
        val bought: PurchasePopup = host.dialog("purchaseDialog")
        // The game opens it when an item runs out.
        host.dialogs.onItemChanged(AssistType.CHECK_MISTAKE, false)
        assertTrue(shop.isVisible)
        // The star-priced row is chosen, and it must sell the item whose change opened the shop.
        val row = shop.filterIsInstance<ResultScene.ItemRow>().first { it.itemPack.decoration == ResultScene.Rank.Decoration.STAR }
        assertEquals(AssistType.CHECK_MISTAKE, row.item)
        setInt(data, "stars", 0)
        host.press(shop, row)
        assertTrue(error.isVisible)
        host.press(error, error.getOkCloseButton())
        host.settle(error)
        assertFalse(error.isVisible)

        // This gives one star more than the price, so exactly 1 star remains after buying; a price
        // of 10 with 11 stars, for example, leaves 1.
        data.addStars(row.price + 1)
        host.dialogs.onItemChanged(AssistType.CHECK_MISTAKE, false)
        host.press(shop, row)
        assertEquals(1, data.stars)
        assertTrue(bought.isVisible)
    }

    @Test
    fun dailyBonusGivesFiveStarsOncePerDay() {
        val host = startReady()
        val data = App.getInstance().awaitPropertyData()
        val bonus: RewardScreen = host.dialog("loginBonusDialog")
        val bought: PurchasePopup = host.dialog("purchaseDialog")
        val before = data.stars
        host.press(title(host).sparkLabel)
        assertTrue(bonus.isVisible)
        host.press(bonus, bonus.topSlot)
        assertEquals(before + 5, data.stars)
        assertTrue(bought.isVisible)
        host.press(bought, bought.getPanel())
        host.settle(bought)
        // A second press on the same day, after the purchase popup has closed, adds nothing, so
        // the total stays at before plus 5.
        host.press(bonus, bonus.topSlot)
        assertEquals(before + 5, data.stars)
    }
}
