/*
 * Drives the whole app under Robolectric to check ads: a local server serves the ads
 * configuration, the host draws frames, and private fields read by reflection expose counters,
 * ratios and consent extras. Each test starts with the served file reset and AdStandIn set to fill
 * and watch to the end. Timed rules are tested by moving the stored timestamps of the ads
 * controller or the reward counter back, rather than by waiting. Answers that come from other
 * threads are polled in real time by await, and those that come from frames by drawUntil.
 */
package ads

import app.ads.RewardedCountDownDialog
import app.ads.RewardedCountDownScene
import app.core.App
import app.core.ScreenActions
import app.screen.ClearedDialog
import app.screen.ErrorPopup
import app.screen.RewardScreen
import com.applovin.sdk.AppLovinPrivacySettings
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.consent.DebugGeography
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.tapjoy.Tapjoy
import game.GameBoard
import host.Host
import host.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import android.provider.Settings
import java.math.BigInteger
import java.security.MessageDigest
import screens.dialog
import screens.dialogs
import screens.field
import screens.openFirstSlot
import screens.playFirstSlot
import screens.press
import screens.startReady
import standin.ads.AdStandIn

/** Ads, through MainActivity's AdsController and the dialog screen's ads listener. */
@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val dir = "/apps/config/easysudokuclassic/"

    @Before
    fun serveAdConfig() {
        // The lines are tab-separated keys and values with one comment line; IS2's double tab, a
        // RisMaxRwd below the app's minimum and the keys left out give the parsing test its cases.
        LocalServer.files[dir + "esc1_adn.txt"] = listOf(
            "# interstitials and rewarded ads from AdMob", "IS1\tadmob:1,", "IS2\t\tadmob:1,",
            "RW1\tadmob:1,", "RW2\tadmob:1,", "RisMaxRwd\t1", "CEX\t720", "RisDayAftIns\t0"
        ).joinToString("\n")
        AdStandIn.fill = true
        AdStandIn.watchToEnd = true
    }

    @After
    fun restoreStandIns() {
        // This runs even when a test fails after turning a flag off, so no later test inherits it.
        AdStandIn.fill = true
        AdStandIn.watchToEnd = true
    }

    /** Draws frames until [done] holds; network answers come on other threads, so this waits in real time. */
    private fun Host.await(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 15_000
        // Frames keep the main-thread side moving while other threads answer; done is tested once
        // more after the loop, so a result that lands at the deadline still counts.
        while (!done() && System.currentTimeMillis() < end) drawFrames(1).also { Thread.sleep(10) }
        return done()
    }

    private fun ads(host: Host): ScreenActions = field(host.dialogs, "_onAdsListener")

    /** Time passes for the ads controller: its last interstitial was shown [minutes] ago. */
    private fun interstitialShown(minutes: Long) = AdsController::class.java.getDeclaredField("interstitialShownAt").run {
        isAccessible = true
        // Sets the last interstitial time to now minus the given minutes, so 60 puts it an hour
        // back.
        setLong(App.getInstance().adsController, System.currentTimeMillis() - minutes * 60_000)
    }

    @Test
    fun adConfigIsFetchedFromTheLocalServerAndParsed() {
        val host = Host.start()
        val config = AdsControllerAppConfig.getInstance(host.activity, App.getInstance().adsCfg)
        // Until the file is parsed the config holds its defaults, so the test waits for a value
        // that the file sets.
        assertTrue(host.await { config.rw2Ratios == "admob:1," })
        assertTrue(LocalServer.requests.any { it.path == dir + "esc1_adn.txt" })
        assertEquals("admob:1,", config.is1Ratios)
        assertEquals("admob:1,", config.is2Ratios) // several tabs are one separator
        assertEquals(720L * 60, config.cexIntervalSeconds) // minutes to seconds
        assertEquals(3, config.risRewardLimitCount) // never below the app's maxRewardCount
        assertEquals(40L, config.risNextItvMinutesTime) // a key the file lacks keeps its default
        assertEquals(0L, config.risDayAfterInstall)
    }

    @Test
    fun interstitialIsShownAfterAClearedLevelAndCounted() {
        val host = startReady()
        val level = host.playFirstSlot()
        host.drawFrames(30) // the board has slid in, the clock runs
        val engine = host.activity.screenRender.gameScreen.engine

        val data = App.getInstance().awaitPropertyData()
        val shown = data.totalAdsShown
        val answer: ByteArray = field(engine, "answer")
        val board: GameBoard = field(engine, "gameBoard")
        // Enters the answer digit in every cell where the board differs; the last correct digit
        // clears the level and starts the ad break.
        for (i in answer.indices) if (board.colorAt(i) != answer[i].toInt()) {
            engine.onNumberPressed(i) // what a tap on the cell calls, then the digit button
            engine.applyNumber(answer[i].toInt())
        }
        // The ad break: the spinner turns during the clear, then its label shows on the dimmed screen until the ad.
        val adsBreak = host.activity.screenRender.adsBreakScreen
        val (veil, spinner, label) = adsBreak.toList()
        // Right after the clear only the spinner shows; the label and the dimming veil come later,
        // and the cleared dialog comes only after the ad.
        assertTrue(adsBreak.isVisible && spinner.isVisible && !label.isVisible && !veil.isVisible)
        val cleared: ClearedDialog = host.dialog("clearedDialog")
        assertTrue(host.drawUntil(1200) { label.isVisible || cleared.isVisible })
        assertTrue(veil.isVisible && !cleared.isVisible)
        assertTrue(host.drawUntil(1200) { cleared.isVisible })
        assertFalse(adsBreak.isVisible || spinner.isVisible)
        // Exactly one ad is counted for the clear.
        assertEquals(shown + 1, data.totalAdsShown)
        assertFalse(App.getInstance().adsController.isMuted()) // unmuted once the ad closed

        // No fill: the cleared dialog still follows, nothing is counted.
        interstitialShown(60)
        cleared.isVisible = false
        AdStandIn.fill = false
        // Reports the level as cleared again.
        host.dialogs.onProductUpdated(level, true)
        assertTrue(host.drawUntil(1200) { cleared.isVisible })
        assertEquals(shown + 1, data.totalAdsShown)
    }

    @Test
    fun interstitialsKeepTheServedIntervalApart() {
        // Appends an interval key to this test's copy of the file; serveAdConfig writes the file
        // afresh before each test.
        LocalServer.files[dir + "esc1_adn.txt"] += "\nITV\t20"
        val host = startReady()
        val config = AdsControllerAppConfig.getInstance(host.activity, App.getInstance().adsCfg)
        assertTrue(host.await { config.itvMinutesTime == 20L })
        val level = host.openFirstSlot()
        val data = App.getInstance().awaitPropertyData()
        val shown = data.totalAdsShown
        val cleared: ClearedDialog = host.dialog("clearedDialog")
        // The expected totals run 1, 1, 2: at 60 and at 21 minutes after the last ad the 20-minute
        // interval has passed, and at 19 minutes it has not.
        for ((minutes, ads) in listOf(60L to 1, 19L to 1, 21L to 2)) { // levels cleared this long after the last interstitial
            interstitialShown(minutes)
            cleared.isVisible = false
            host.dialogs.onProductUpdated(level, true)
            assertTrue(host.drawUntil(1200) { cleared.isVisible })
            assertEquals(shown + ads, data.totalAdsShown)
        }
    }

    @Test
    fun watchedRewardedAdGrantsWhatTheDialogAskedForAndSkippedGrantsNothing() {
        val host = Host.start()
        // Waits for the textures before driving the dialogs.
        host.drawUntil(600) { host.renderer.texturesLoaded }
        val data = App.getInstance().awaitPropertyData()
        val jewels = data.jewels
        val watched = data.totalRewardAdsSeen
        ads(host).showRewardedAdForJewel() // the daily bonus dialog's "watch an ad" slot
        // The slot grants 2 jewels and counts one watched ad.
        assertTrue(host.await { data.jewels == jewels + 2 })
        assertEquals(watched + 1, data.totalRewardAdsSeen)

        // Uses up a heart first, so a granted life shows as the count rising by one.
        data.consumeHeart(System.currentTimeMillis())
        val hearts = data.getLifeState().count
        AdStandIn.watchToEnd = false
        ads(host).showRewardedAdForLife() // the life shop's "watch an ad" button
        assertTrue(host.await { host.dialog<ErrorPopup>("gameItemShopDialog").isVisible }) // "skipped the video"
        assertEquals(hearts, data.getLifeState().count)
        assertEquals(jewels + 2, data.jewels)
        // A skipped video is not counted as seen.
        assertEquals(watched + 1, data.totalRewardAdsSeen)

        AdStandIn.watchToEnd = true
        ads(host).showRewardedAdForLife()
        // This time the video is watched to the end: one heart comes back and the jewels are
        // unchanged.
        assertTrue(host.await { data.getLifeState().count == hearts + 1 })
        assertEquals(jewels + 2, data.jewels)
    }

    @Test
    fun rewardedAdThatNoNetworkFillsShowsTheAdsError() {
        val host = Host.start()
        host.drawUntil(600) { host.renderer.texturesLoaded }
        val jewels = App.getInstance().awaitPropertyData().jewels
        val error: ErrorPopup = host.dialog("gameItemShopDialog")
        AdStandIn.fill = false // no network has an ad: the error path grants nothing
        ads(host).showRewardedAdForJewel()
        assertTrue(host.await { error.isVisible })
        // contents tells the ads error apart from the skipped-video message, since both use the
        // same popup.
        assertEquals(ErrorPopup.ErrorContents.ADS_ERROR, field<ErrorPopup.ErrorContents>(error, "contents")) // not "skipped the video"
        assertEquals(jewels, App.getInstance().awaitPropertyData().jewels)
    }

    @Test
    fun rewardCounterAllowsTenRewardsUntilAnHourPassesWithoutOne() {
        val host = Host.start()
        host.drawUntil(600) { host.renderer.texturesLoaded }
        val counter = RewardCounter.getInstance(host.activity)
        // Time passes for the counter: its last reward moves back.
        fun minutesPass(m: Long) = RewardCounter::class.java.getDeclaredField("lastRewardTime").run {
            isAccessible = true
            // Moves lastRewardTime back instead of waiting, so the counter sees those minutes as
            // passed.
            setLong(counter, getLong(counter) - m * 60_000)
        }
        minutesPass(120) // past any window of an earlier test
        val bonus: RewardScreen = host.dialog("loginBonusDialog")
        host.dialogs.showLoginBonus(true)
        host.drawFrames(2)
        assertTrue(bonus.tryCollect())
        minutesPass(50)
        // This makes ten rewards within 50 minutes of the first.
        repeat(9) { assertTrue(bonus.tryCollect()) }
        assertFalse("the 11th reward in the hour", bonus.tryCollect())
        minutesPass(15) // an hour after the first reward, 15 minutes after the last
        host.drawFrames(3)
        // This is 65 minutes after the first reward but 15 after the last, and the reward is still
        // refused: the hour counts from the last reward.
        assertFalse(bonus.tryCollect())
        minutesPass(45) // an hour after the last
        host.drawFrames(3)
        // 60 minutes after the last reward, the counter allows one again.
        assertTrue(bonus.tryCollect())
    }

    @Test
    fun rewardedInterstitialCountDownLetsThePlayerDecline() {
        val host = startReady() // the loading overlay above it gone
        // The offer the controller makes through [AdsController.rewardedCountDown]: the renderer's countdown dialog.
        val dialog = host.renderer.filterIsInstance<RewardedCountDownDialog>().single()
        val scene: RewardedCountDownScene = field(dialog, "scene")
        // The offer returns a deferred answer that the player's press completes.
        val offer = App.getInstance().adsController.rewardedCountDown!!
        val declined = offer(5)
        // The left button declines, completing with false; the right button accepts, completing
        // with true.
        host.press(scene, scene.leftButton)
        assertTrue(host.await { declined.isCompleted })
        assertFalse(declined.getCompleted())

        val accepted = offer(5)
        host.press(scene, scene.rightButton)
        assertTrue(host.await { accepted.isCompleted })
        assertTrue(accepted.getCompleted())
    }

    @Test
    fun consentIsPassedToTheNetworks() {
        val consent = ConsentInformation.getInstance(RuntimeEnvironment.getApplication())
        consent.setConsentStatus(ConsentStatus.NON_PERSONALIZED)
        consent.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA) // on a registered test device
        // Robolectric may give no Android id; the fallback still yields an id to register.
        val id = Settings.Secure.getString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID) ?: "emulator"
        // The test device id is the MD5 of the Android id written as 32 uppercase hex digits,
        // zero-padded by %032X.
        consent.addTestDevice("%032X".format(BigInteger(1, MessageDigest.getInstance("MD5").digest(id.toByteArray()))))
        try {
            val host = Host.start()
            host.drawFrames(10)
            val networks: Map<String, Any> = field(App.getInstance().adsController, "primeNetworks")
            val request: AdRequest = field(networks.getValue("admob"), "adRequest")
            // An npa of "1" asks AdMob for non-personalized ads, which matches the status set
            // above.
            assertEquals("1", request.getNetworkExtrasBundle(AdMobAdapter::class.java)?.getString("npa"))
            assertFalse(AppLovinPrivacySettings.hasUserConsent(host.activity))
            assertTrue(AppLovinPrivacySettings.isUserConsentSet(host.activity))
            assertEquals(true, Tapjoy.getPrivacyPolicy().subjectToGDPR)
            // Tapjoy is told that GDPR applies and that consent is not given.
            assertEquals("0", Tapjoy.getPrivacyPolicy().userConsent)
        } finally {
            // This is restored even when the test fails, so later tests start with consent unknown
            // and no debug geography.
            consent.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_DISABLED)
            consent.setConsentStatus(ConsentStatus.UNKNOWN)
        }
    }
}
