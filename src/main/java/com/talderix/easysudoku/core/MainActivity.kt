/*
 * Builds the GL view and its renderer in onCreate, then wires the renderer's dialog screen to game
 * services, billing, ads, feedback and web text through listener objects that post their work to
 * the UI thread. Later lifecycle calls fan out to the same parts, with super called last on pause,
 * stop and destroy. Most callbacks reach screenRender and its dialogScreen, so both must exist
 * before any listener fires.
 */
package com.talderix.easysudoku.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import ads.AdCountRegistry
import ads.AdsController
import app.analytics.Logging
import app.billing2.BillingController
import app.compensation.Compensation
import app.config.AppConfig
import app.config2.PropertyApplier
import app.config2.PropertySettings
import app.core.App
import app.core.AppInfo
import app.core.HttpTextScreen
import app.core.RewardJewelCallback
import app.core.ScreenActions
import app.core.ScreenRender
import app.core.ThemeColor
import app.debuginfo.FeedbackView
import app.deviceinfo.AppUtils
import app.property.Sku
import app.property.SkuListener
import app.screen.ErrorPopup
import app.screen.PurchasePopup
import app.sound.SoundEffect
import app.text2.LocaleContextWrapper
import app.toast.Toasts
import com.google.ads.consent.ConsentInformation
import com.talderix.easysudokuclassic.R
import game.render.GlView
import language.Language
import sudoku.DigitColor
import telsalia.GameServices
import telsalia.SyncChoice

/**
 * The game's one activity: a GlView whose renderer draws every screen, with the feedback form and
 * the web text overlay above it. It hands the lifecycle to the view, game services, billing and ads.
 */
class MainActivity : Activity() {
    /**
     * Public and late-initialised: it is set in onCreate and read by the listeners below, so
     * reading it before onCreate throws.
     */
    lateinit var screenRender: ScreenRender
    private lateinit var glView: GlView
    private lateinit var gameServices: GameServices
    private lateinit var billing: BillingController
    /**
     * Built when the activity's fields are initialised, before onCreate; it receives every
     * activity result from onActivityResult.
     */
    private val feedbackView = FeedbackView(this)
    /**
     * Looked up on each read, so every member reached through app comes from the current App
     * instance.
     */
    private val app: App
        get() = App.getInstance()

    // The activity's resources follow the chosen language (the saved choice, else the app locale).
    override fun attachBaseContext(newBase: Context) {
        // Runs before onCreate, so every string and resource read in onCreate already uses the
        // chosen locale.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase, Language.getLocale(newBase)))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Already done when the splash started this activity; cheap then.
        app.preLaunchMainActivitySharedPrefAwait.invoke()
        app.preLaunchMainActivityAppConfigAwait.invoke()
        // The app's remote config (12-hour cache), fetched on create as the ad configs are. When it
        // asks for a newer version than this one, the update request opens.
        AppConfig.getInstance(this).refreshRemoteConfig(this) {
            // The callback may run off the UI thread, so the dialog is posted with runOnUiThread.
            if (AppConfig.getInstance(this).getInt(AppConfig.requestUpdateVersionKey) > AppInfo.version())
                runOnUiThread { screenRender.dialogScreen!!.showMessage(getString(R.string.request_update_message)) }
        }
        // The splash releases the data latch only on wide screens.
        app.dbCountDownLatchCountDown()
        // Made before any listener reaches it through app.adsController; its own onCreate waits
        // for the consent request at the end.
        app.adsController = AdsController(this, app.adsCfg)
        // The networks count shown and watched ads into the property data.
        AdCountRegistry.setListener(app.awaitPropertyData())
        SoundEffect.preload(this)
        screenRender = ScreenRender(this)
        ThemeColor.load(this, screenRender)
        DigitColor.loadFromPrefs(this)
        // The renderer exists before the view that uses it, and the view is added to gl_container
        // only after setContentView has inflated the layout holding that container.
        glView = GlView.Builder(this).withRenderer(screenRender).build()
        setContentView(R.layout.activity_main)
        findViewById<FrameLayout>(R.id.gl_container)!!.addView(glView)

        // Game services need screenRender, and screenRender gets them back before any dialog uses
        // them.
        gameServices = app.diContainer.getGameServices(this, screenRender)
        app.diContainer.setLeaderboard(gameServices)
        screenRender.gameServices = gameServices
        billing = BillingController(this, object : BillingController.BillingListener {
            override fun onMessage(message: String) = runOnUiThread { Toasts.showLong(this@MainActivity, message) }
            override fun onSkuUpdated(item: Sku) = runOnUiThread {
                screenRender.dialogScreen!!.dismissRemoveAdsDialog()
                screenRender.dialogScreen!!.grantPurchasedItem(item.product, item.jewelCount)
            }
            // Only logged, so this callback is not posted to the UI thread.
            override fun onLoadingChanged(b: Boolean) = screenRender.logInfo("billing loading:$b")
        })

        // The dialog screen is read once here; the !! throws if the renderer has none.
        val dialogs = screenRender.dialogScreen!!
        dialogs.setGameServices(gameServices)
        dialogs.setFeedbackListener(object : FeedbackView.FeedbackListener {
            override fun onFeedback(feedbackType: FeedbackView.FeedbackType, callerCode: String, adLogDebugInfo: String) =
                runOnUiThread { feedbackView.setUp(this@MainActivity, feedbackType, callerCode, adLogDebugInfo) }
        })
        dialogs.setMyTextViewListener(object : HttpTextScreen.TextCallback {
            override fun onResult(url: String, title: String, text: String) {
                runOnUiThread { HttpTextScreen(this@MainActivity, title, url, text) }
            }
        })
        dialogs.setOnBoughtIABItemListener(object : SkuListener {
            override fun onSku(sku: Sku) = billing.buyItem(this@MainActivity, sku)
        })
        dialogs.setOnSyncCloudUserListener(object : PropertyApplier {
            override fun apply(syncChoice: SyncChoice, settings: PropertySettings) =
                gameServices.syncCloudUserSelect2(syncChoice, settings, ScreenRender.PurchaseResultListener(screenRender))
        })
        dialogs.setOnAdsListener(object : ScreenActions {
            override fun showAdsInterstitial() = runOnUiThread {
                // afterAd serves as both callbacks, so whichever one loadAd calls, the break
                // screen hides and the cleared dialog shows.
                val afterAd = { screenRender.adsBreakScreen.isVisible = false; dialogs.showClearedDialogAfterInterstitialAds() }
                app.adsController.loadAd(this@MainActivity, { afterAd() }, afterAd)
            }

            override fun showRewardedAdForLife() = runOnUiThread {
                // On reward a heart is added to the property data and the purchase dialog reports
                // one LIFE; failures go to the renderer's handler, and network errors go to the
                // ads error dialog with the network and message joined by a bar.
                app.adsController.showAd(this@MainActivity, {
                    app.awaitPropertyData().gainHeart()
                    dialogs.grantPurchasedItem(PurchasePopup.PurchaseItem.LIFE, 1)
                }, screenRender.PurchaseFailureHandler(this@MainActivity), { network, message ->
                    dialogs.showError(ErrorPopup.ErrorContents.ADS_ERROR, "$network | $message")
                }, null)
            }

            override fun showRewardedAdForJewel() = runOnUiThread {
                // The daily bonus's ad (the offer dialog's title): a rewarded interstitial when one is due, else a rewarded ad.
                app.adsController.showAdWithFallback(this@MainActivity, {
                    RewardJewelCallback(this@MainActivity, screenRender).invoke(2)
                }, screenRender.PurchaseFailureHandler(this@MainActivity), { network, message ->
                    dialogs.showError(ErrorPopup.ErrorContents.ADS_ERROR, "$network | $message")
                }, null)
            }
        })

        // A crash compensation meant for this device is shown once the app config says so.
        Compensation.check(this) { dialogs.showCompensation(it) }

        // Ads start once the consent status is known.
        val consentInformation = ConsentInformation.getInstance(this)
        consentInformation.requestConsentInfoUpdate(arrayOf(getString(R.string.admob_publisher_id)),
            screenRender.ConsentUpdateListener(consentInformation, false, Runnable { app.adsController.onCreate(this) }, this))
    }

    override fun onResume() {
        super.onResume()
        // The view resumes before the renderer, the services, billing and ads; full screen is set
        // again on every resume.
        glView.onResume()
        screenRender.onResume()
        gameServices.onResume2()
        billing.resumeConnection()
        app.adsController.onResume(this)
        AppUtils.setFullScreen(this)
    }

    override fun onPause() {
        // The renderer is paused as well as the view, and everything is stopped before
        // super.onPause.
        glView.onPause()
        glView.pauseRenderer()
        gameServices.onPause2()
        app.adsController.onPause(this)
        super.onPause()
    }

    override fun onStop() {
        glView.onStop()
        // The stop is reported with its source before the play statistics are sent.
        Logging.reportOnStopWithSource(this, "MainActivity#onStop")
        app.analyticsPlayingStatistics()
        super.onStop()
    }

    override fun onDestroy() {
        glView.onDestroy()
        // The tutorial state is reset and sounds, billing and ads are released before
        // super.onDestroy.
        screenRender.gameScreen.engine.resetTutorial()
        SoundEffect.release()
        billing.disconnect()
        app.adsController.onDestroy(this)
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // super.onBackPressed is never called here, so back does not finish the activity by
        // itself.
        glView.back()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both parts get every result; nothing is filtered here by request code.
        gameServices.onActivityResult2(requestCode, resultCode, data)
        feedbackView.onActivityResult(requestCode, resultCode, data)
    }
}
