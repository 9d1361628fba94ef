/*
 * These tests drive the game's shop and purchase handling against StandInStore, a store that never
 * takes payment, and check both what the player sees and what the property data grants. Each test
 * resets the store and starts the program through Host, which renders frames so that main-thread
 * and store callbacks run. Private screens, listeners and the billing repository are reached
 * through the reflective field() helper. Purchases are seeded into the store before a query, and
 * the outcome is read from the jewel count, the ads flag, toasts and Crashlytics log lines.
 */
package services

import android.util.Base64
import app.billing.BillingRepository
import app.billing.PurchaseListener
import app.billing2.BillingController
import app.core.App
import app.property.Sku
import app.property.SkuListener
import app.screen.ShopScreen
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.StandInStore
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.talderix.easysudokuclassic.R
import host.Host
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.security.KeyPairGenerator
import java.security.Signature

/** The shop, remove-ads and jewel packs, with the unpaid Play Billing stand-in. */
@RunWith(RobolectricTestRunner::class)
class BillingTest {
    private lateinit var host: Host
    private val props get() = App.getInstance().awaitPropertyData()
    /**
     * Reaches the shop through a private field of the dialog screen, and the !! fails the test at
     * once if the dialog screen is not built yet.
     */
    private val shop: ShopScreen get() = host.activity.screenRender.dialogScreen!!.field("removeAdsDialog")

    @Before
    fun reset() = StandInStore.resetForTest()

    /** Starts the program and waits until the store has listed its products (setup → details). */
    private fun start() {
        host = Host.start()
        // Each poll draws one frame so that the store's setup and product-detail callbacks can
        // run, and the wait ends only once no Sku still shows the "n/a" price and
        // Sku.allPurchased() holds.
        assertTrue("products listed", awaitTrue { host.drawFrames(1); Sku.values().all { it.price != "n/a" } && Sku.allPurchased() })
    }

    /**
     * Builds purchase data in the shape the store returns, with purchaseState 0 and the current
     * time; the order id and token are chosen by each test.
     */
    private fun purchaseJson(orderId: String, sku: String, token: String) =
        JSONObject().put("orderId", orderId).put("productId", sku).put("purchaseToken", token)
            .put("purchaseState", 0).put("purchaseTime", System.currentTimeMillis()).toString()

    /**
     * Counts the Crashlytics log lines that contain the text, so a test can take the count before
     * an action and then wait for it to grow.
     */
    private fun logCount(text: String) = FirebaseCrashlytics.getInstance().loggedMessages.count { text in it }

    @Test
    fun shopListsRemoveAdsAndTheJewelPacksWithTheirPrices() {
        start()
        host.activity.screenRender.dialogScreen!!.showRemoveAdsDialog(false) // the title's shop label
        host.drawFrames(2)
        assertEquals("$0.99", shop.field<app.text.TextModel>("blankLabel").text) // remove-ads price
        val packs = shop.field<Array<ShopScreen.JewelPackButton>>("jewelPacks")
        assertEquals(listOf("120", "620", "1260", "2560"), packs.map { it.quantityLabel.text })
        assertEquals(listOf("$0.99", "$0.99", "$0.99", "$0.99"), packs.map { it.priceLabel.text })
        assertTrue(packs.all { it.touchable })
    }

    @Test
    fun buyingEndsUnpaidTellsThePlayerAndGrantsNothing() {
        start()
        val jewels = props.jewels
        // The listener the dialog screen joins to its buy buttons, so calling onSku here starts
        // the same purchase flow as a press.
        val buy: SkuListener = host.activity.screenRender.dialogScreen!!.field("_onBoughtIABItemListener")
        for (sku in listOf(Sku.JEWEL_B_PACK, Sku.REMOVE_ADS)) { // a pack row, then the remove-ads button
            buy.onSku(sku)
            host.drawFrames(5)
            val told = ShadowToast.getTextOfLatestToast().toString()
            // The toast must begin with the purchase-error text and end with the store's response
            // code, which shows that the flow reached the store and was turned back.
            assertTrue(told, told.startsWith(host.activity.getString(R.string.purchaseError)) && told.endsWith("USER_CANCELED"))
        }
        assertEquals(jewels, props.jewels)
        assertFalse(props.adsRemoved)
    }

    @Test
    fun purchaseWithABadSignatureIsRefusedAndNotGranted() {
        // Both purchases are seeded before start() so that the startup purchase query finds them,
        // and both carry the same signature string, which the purchase check refuses.
        StandInStore.addPurchaseForTest(BillingClient.SkuType.INAPP,
            purchaseJson("GPA.1234-5678-9012-34567", Sku.JEWEL_A_PACK.sku, "tok-jewel"), "bm90IGEgc2lnbmF0dXJl")
        StandInStore.addPurchaseForTest(BillingClient.SkuType.INAPP,
            purchaseJson("GPA.1234-5678-9012-34568", Sku.REMOVE_ADS.sku, "tok-ads"), "bm90IGEgc2lnbmF0dXJl")
        // The count is taken before start, so the wait below ends only on a query that finished
        // after this point.
        val queried = logCount("queryPurchasesAsync END")
        start()
        val jewels = props.jewels
        assertTrue(awaitTrue { host.drawFrames(1); logCount("queryPurchasesAsync END") > queried })
        // The extra frames give any granting step time to run before the test asserts that nothing
        // changed.
        host.drawFrames(5)
        assertEquals(jewels, props.jewels)
        assertFalse(props.adsRemoved)
        // A refused jewel purchase stays held in the store, which means it was not consumed, and
        // the refused remove-ads purchase is never acknowledged.
        assertTrue(StandInStore.holdsPurchaseForTest("tok-jewel")) // not consumed
        assertFalse(StandInStore.isAcknowledgedForTest("tok-ads"))
    }

    @Test
    fun orderIdWithoutTheStorePrefixIsRefused() {
        start()
        // The program's purchase handling, given a store key the test holds, so that only the order id can refuse
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        fun signed(json: String) = Base64.encodeToString(
            Signature.getInstance("SHA1withRSA").apply { initSign(keys.private); update(json.toByteArray()) }.sign(), Base64.NO_WRAP)
        val controller: BillingController = host.activity.field("billing")
        // The program's own purchase listener is reused, so results from the test repository reach
        // the same granting code as real purchases.
        val listener: PurchaseListener = controller.field<BillingRepository>("billingClient").field("billingUpdatesListener")
        val repo = BillingRepository(host.activity, Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP), listener)
        // Unlike the good order id further down, this one lacks the store's order-id prefix.
        val bad = purchaseJson("1234-5678-9012-34567", Sku.JEWEL_A_PACK.sku, "tok-bad")
        StandInStore.addPurchaseForTest(BillingClient.SkuType.INAPP, bad, signed(bad))
        val jewels = props.jewels
        repo.startDataSourceConnections()
        assertTrue(awaitTrue { host.drawFrames(1); repo.field<BillingClient>("playStoreBillingClient").isReady })
        repo.queryPurchasesAsync()
        // A refused order is reported to the player by a toast whose text ends with INVALID_ORDER.
        assertTrue(awaitTrue { host.drawFrames(1); ShadowToast.getTextOfLatestToast()?.toString()?.endsWith("INVALID_ORDER") == true })
        assertEquals(jewels, props.jewels)

        val good = purchaseJson("GPA.1234-5678-9012-34567", Sku.JEWEL_A_PACK.sku, "tok-good")
        StandInStore.addPurchaseForTest(BillingClient.SkuType.INAPP, good, signed(good))
        repo.queryPurchasesAsync()
        // The bad purchase is still held in the store and comes back in this second query, so the
        // exact sum, for example jewels plus JEWEL_A_PACK.jewelCount, also shows that the bad one
        // was refused again and not granted.
        assertTrue(awaitTrue { host.drawFrames(1); props.jewels == jewels + Sku.JEWEL_A_PACK.jewelCount })
    }

    @Test
    fun removeAdsStateIsShownInTheShop() {
        start()
        val dialogs = host.activity.screenRender.dialogScreen!!
        dialogs.showRemoveAdsDialog(false)
        host.drawFrames(2)
        // The same button object is kept across both showRemoveAdsDialog calls, so the second call
        // must update its state in place.
        val watchAd = shop.getWatchAdButton()
        assertTrue(watchAd.pressable)
        props.markAdsRemoved()
        // Passing true re-shows the dialog after the ads flag changes, and the watch-ad button is
        // then no longer pressable.
        dialogs.showRemoveAdsDialog(true)
        host.drawFrames(2)
        assertFalse(watchAd.pressable)
    }
}
