package app.core

import android.app.Activity
import android.content.Context
import android.view.ViewConfiguration
import app.ads.RewardedCountDownDialog
import app.atlas.Textures
import app.graphics.Rect2
import graphics.sprites.GlScene
import javax.microedition.khronos.opengles.GL10
import kotlin.math.abs
import app.config2.PropertySettings
import app.debug.DebugSettingScreen
import app.debug.DebugTestListener
import app.debug.LogBuffer
import app.debug.VersionScreen
import app.log.LogPriority
import game.GameEffect
import game.TourController
import sudoku.PlayState
import app.font.FontFamily
import app.gamelevel.GameLevelScreen
import app.level.LevelKind
import app.level.LevelScreen
import app.menu.MenuScreen as NavigateScreen
import app.menu.TextButton
import app.overlay.OverlayScene
import app.overlay.ControlGameOverlay
import app.screen.Referrer
import app.ui.keypad.KeypadPanel as ShopScreen
import app.ui.scroll.GlScreen
import com.google.ads.consent.ConsentFormListener
import com.talderix.easysudoku.core.MainActivity
import game.GameScreen
import game.render.AbstractScreenRender
import gameview.MainMenuPanel
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import telsalia.CloudData
import telsalia.ErrorListener
import telsalia.GameServicesCloudListener
import telsalia.SyncCallback
import app.ads.FadingTextSprite
import app.animation.ScaleSettings
import app.analytics.Logging
import app.bootstrap.AppBootstrap
import com.talderix.easysudokuclassic.BuildConfig
import com.talderix.easysudokuclassic.R.string as Strings
import app.gamelevel.GameLevel
import app.input.EventDispatcher
import app.input.TouchHandler
import language.Language
import app.level.LevelMeter
import app.menu.VolumeButton
import app.screen.DialogScreen
import app.screen.ErrorPopup
import app.screen.TimerOverlay
import app.sound.SoundEffect
import app.sound.VolumeSetting
import app.toast.Toasts
import com.talderix.MyFatalException
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import telsalia.StateListener
import graphics.sprites.BoxSprite
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay
import sudoku.StarRating

class ScreenRender(activity: Activity) : AbstractScreenRender(activity), ThemeSetter, ErrorListener, GameServicesCloudListener {
	internal var dialogScreen: DialogScreen? = null

	private var cloudLoadLock: Boolean = false

	private var levelScreen: LevelScreen? = null
	private var gameLevelScreen: GameLevelScreen? = null
	private var navigateScreen: NavigateScreen? = null
	private var shopScreen: ShopScreen? = null

	private var consentForm: ConsentForm? = null

	class GraphicsQualityAction(private val volumeButton: VolumeButton) : () -> Unit {
		override fun invoke() {
			// Muted ads map to ZERO and anything else maps to HIGH.
			volumeButton.setVolumeSetting(if (App.getInstance().adsController.isMuted()) VolumeSetting.ZERO else VolumeSetting.HIGH)
		}
	}

	class DefaultQualityAction(private val volumeButton: VolumeButton) : () -> Unit {
		override fun invoke() {
			volumeButton.setVolumeSetting(SoundEffect.volumeSetting)
		}
	}

	/**
	 * Shows the failure as a log line, a toast and an error popup. The screen lock is released
	 * last.
	 */
	inner class PurchaseFailureHandler(private val activity: Activity) : Function1<String, Unit> {
		override fun invoke(network: String) {
			val text: String = activity.getString(Strings.app_user_skip_video)
			logInfo(network + " | " + text)
			Toasts.showLong(activity, text)
			dialogScreen!!.showError(
				ErrorPopup.ErrorContents.PURCHASE_FAILURE,
				network + " | " + text
			)
			screenLock(false, false)
		}
	}

	inner class ConsentUpdateListener(
		private val consentInformation: ConsentInformation,
		private val forceTheFormToBeDisplayed: Boolean,
		private val mInitCompleteCallback: Runnable, private val ctx: Context
	) :
		ConsentInfoUpdateListener {
		override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
			// User's consent status successfully updated.
			val inEa: Boolean = consentInformation.isRequestLocationInEeaOrUnknown()
			val header: String =
				"requestConsentInfoUpdate onConsentInfoUpdated() [inEea:" + inEa + " consentStatus:" + consentStatus + "]"

			// Sound is enabled from the same flag that picks the consent branch below.
			dialogScreen!!.setSoundEnabled(inEa)
			if (inEa) {
				if (forceTheFormToBeDisplayed) {
					// When consent is already given, the known status is recorded and
					// mInitCompleteCallback runs.
					if (!isConsentGiven) {
						consentForm = createConsentForm(mInitCompleteCallback)
						if (consentForm != null) {
							logInfo(
								header + " forceTheFormToBeDisplayed:" + forceTheFormToBeDisplayed + " -> consentForm.load()"
							)
							consentForm!!.load()
						} else {
							//consentForm is null
							logInfo(
								header + " forceTheFormToBeDisplayed:" + forceTheFormToBeDisplayed + " -> consentForm is null -> run task"
							)
							// With no form to show, consent is recorded as UNKNOWN and init
							// continues at once, so startup never waits on a form.
							App.getInstance().adsController.setConsentStatus(
								activity,
								true,
								ConsentStatus.UNKNOWN
							)
							mInitCompleteCallback.run()
						}
					} else {
						logInfo(header + " forceTheFormToBeDisplayed:" + forceTheFormToBeDisplayed + " -> consent already given -> run task")
						App.getInstance().adsController.setConsentStatus(
							activity,
							true,
							consentStatus
						)
						mInitCompleteCallback.run()
					} //isConsentGiven
				} else {
					when (consentStatus) {
						ConsentStatus.PERSONALIZED, ConsentStatus.NON_PERSONALIZED -> {
							logInfo(header + " -> adsController.setConsentStatus(" + consentStatus + ")")
							App.getInstance().adsController.setConsentStatus(
								activity,
								true,
								consentStatus
							)
							mInitCompleteCallback.run()
						}

						ConsentStatus.UNKNOWN -> {
							if (!isConsentGiven) {
								consentForm = createConsentForm(mInitCompleteCallback)
								if (consentForm != null) {
									logInfo(header + " -> consentForm.load()")
									consentForm!!.load()
								} else {
									//consentForm is null
									logInfo(header + " -> consentForm is null -> run task")
									App.getInstance().adsController.setConsentStatus(
										activity,
										true,
										ConsentStatus.UNKNOWN
									)
									mInitCompleteCallback.run()
								}
							} //isConsentGiven
						}

						else -> {}
					}
				}
			} else {
				//not EEA
				val cs: ConsentStatus = ConsentStatus.PERSONALIZED
				logInfo(header + " -> adsController.setConsentStatus(" + cs + ")")
				App.getInstance().adsController.setConsentStatus(
					activity,
					false,
					cs
				)
				Logging.setLoggingAble(ctx, true)
				AppBootstrap.start(activity, true)
				// Outside the EEA, init completes before the forced-form check, so any toast
				// appears after startup continues.
				mInitCompleteCallback.run()

				// a forced form outside the EEA is reported and shown as a toast
				if (forceTheFormToBeDisplayed) {
					if (!isConsentGiven) {
						val throwable = IllegalStateException("NOT in EEA.")
						Logging.logThrowable(throwable)
						val text: String = throwable.toString()
						ToastHelper.showText(activity, text)
					}
				}
			}
		}

		/**
		 * A failed update still records UNKNOWN and runs the init callback, so startup does not
		 * hang on a failed request.
		 */
		override fun onFailedToUpdateConsentInfo(reason: String) {
			// User's consent status failed to update.
			val cs: ConsentStatus = ConsentStatus.UNKNOWN
			logError(
				"onFailedToUpdateConsentInfo :" + reason + " -> adsController.setConsentStatus(" + cs + ")"
			)
			App.getInstance().adsController.setConsentStatus(
				activity, true,
				cs
			)
			mInitCompleteCallback.run()
		}
	}

	class ActivityPartsCallback(private val activity: Activity) : EventDispatcher {
		override fun dispatch(parts: TouchHandler, index: Int) {
			ExternalIntents.openStoreListing(activity)
		}
	}

	class PartsCallback(private val callback: () -> Unit) : EventDispatcher {
		override fun dispatch(parts: TouchHandler, index: Int) {
			// Each dispatch steps the volume down to the previous setting before running the
			// callback.
			SoundEffect.applyVolumeSetting(SoundEffect.volumeSetting.previous())
			callback.invoke()
		}
	}

	class ResetTimerAction : () -> Unit {
		override fun invoke() {
			App.getInstance().sessionStartMillis = 0
		}
	}

	/**
	 * Only onClose and onReset clear cloudLoadLock. onStateChanged leaves it set.
	 */
	class PurchaseResultListener(private val screen: ScreenRender) : StateListener {
		override fun onStateChanged(flag: Boolean) {
			// Local state is synced before the result toast, whether or not anything changed.
			screen.syncCloudToLocal()
			if (flag) ToastHelper.showResource(screen.activity, Strings.sync_succeeded)
			else       ToastHelper.showResource(screen.activity, Strings.sync_unchanged)
			screen.dialogScreen!!.showDialogTask()
		}

		override fun onClose() {
			screen.dialogScreen!!.showDialogTask()
			screen.cloudLoadLock = false
		}

		override fun onReset() {
			screen.dialogScreen!!.showDialogTask()
			ToastHelper.showResource(screen.activity, Strings.sync_unchanged)
			screen.cloudLoadLock = false
		}
	}

	private suspend fun testLogger(d1: Deferred<Boolean>?) {
		// d1 must not be null.
		val result: Boolean = d1!!.await()
		ToastHelper.showAlphaToast(activity, result.toString())
	}

	private suspend fun testAds(level: GameLevel) {
		delay(5000L)
		dialogScreen!!.onProductUpdated(level, true)
	}

	private suspend fun adsBreakJob(
		level: GameLevel?,
		timerScreen: TimerOverlay?,
		ads: FadingTextSprite?, bucket: BoxSprite?
	) {
		var delaySec: Float = 7.5f
		// A three-star level waits 8.7 sec and any other rating waits 6.5 sec. With no level, 7.5
		// sec is kept.
		if (level != null) delaySec = if (level.starRating == StarRating.STAR_3) 8.7f else 6.5f
		logInfo(
			"adsBreakJob start. clearLevel:" + level?.starRating + " => delay:" + delaySec + " sec"
		)
		// The delay is in milliseconds, so 8.7 sec waits 8700 ms and the 7.5 sec default waits
		// 7500 ms.
		delay((1000 * delaySec).toLong())

		val s: Int = ScaleSettings.state.scaleValue(60)
		timerScreen?.setLifecycleFlags(s)
		ads?.setLifecycleState(s)
		// The bucket takes twice the scaled value, so a scaled value of 60 gives 120.
		bucket?.setLifecycleState(2 * s)
	}

	private fun buildDialogScreen(
		activity: Activity,
		systemLanguage: Language, gameWidth: Int, gameHeight: Int, j: Int
	): DialogScreen {
		return DialogScreen(activity, typeface, fontType, systemLanguage, gameWidth, gameHeight, j)
	}

	private suspend fun awaitDialogScreen(dialogScreenDeferred: Deferred<DialogScreen>): DialogScreen {
		return dialogScreenDeferred.await()
	}

	private suspend fun awaitCloudLoadProperty(
		setupPropertyDeferred: Deferred<LevelMeter>,
		deferredResetScreenLock: Boolean, callback: Runnable?
	) {
		try {
			val levelProperty: LevelMeter = setupPropertyDeferred.await()
			loadingScreen!!.setVisible(false)
			levelScreen!!.selectLevel(levelProperty)
		} catch (t: Throwable) {
			Logging.reportException(t)
			if (BuildConfig.DEBUG) {
				throw MyFatalException("levelScreenUpdateLevelPropertyWait", t)
			}
		}
		// Shop and navigate screens are refreshed only when the caller asks for it, even if
		// loading failed.
		if (deferredResetScreenLock) {
			levelScreen!!.onLayout()
			shopScreen!!.applyLayout()
			navigateScreen!!.onLayout()
		}
		callback?.run()
	}

	private suspend fun awaitScreenSetup(
		deferredScreens: Deferred<GameLevel>,
		deferredResetScreenLock: Boolean, callback: Runnable?
	) {
		try {
			val gameLevel: GameLevel = deferredScreens.await()
			loadingScreen!!.setVisible(false)
			gameLevelScreen!!.focusGameLevel(gameLevel)
		} catch (t: Throwable) {
			Logging.reportException(t)
			if (BuildConfig.DEBUG) {
				throw MyFatalException("gameLevelScreenSetupGameLevelWait", t)
			}
		}
		if (deferredResetScreenLock) {
			gameLevelScreen!!.onLayout()
			shopScreen!!.applyLayout()
			navigateScreen!!.onLayout()
		}
		callback?.run()
	}

	// ---- The renderer: screens, their wiring, and the host roles (theme, cloud, errors). ----

	private val lang: Language = Language.getCurrentLanguage(activity)
	private val typeface = SettingsStore.loadTypeface(activity, ThemeColors.fontName)
	private val fontType: FontFamily = if (lang == Language.ar) FontFamily.ARABIC else FontFamily.STANDARD
	private val screenWidth: Int
	private val screenHeight: Int
	private val menuHeight: Int
	private val mainMenuPanel: MainMenuPanel
	val gameScreen: GameScreen
	private val adsVolumeButton: VolumeButton
	private val seVolumeButton: VolumeButton
	private var loadingScreen: OverlayScene? = null

	/** Covers a game paused by the app leaving; when the app comes back it hands the game back (release). */
	private val controlGameOverlay: ControlGameOverlay

	/** The ad break over a cleared game: the spinner while the ad loads, then its label on a dimmed screen. */
	val adsBreakScreen: GlScreen

	/** Sign-in results of the game services go to the dialog screen's Play Games dialog. */
	val dialogResult: SyncCallback
		get() = dialogScreen!!.getLevelSelectDialog()

	/** Set by the activity once the game services are built. */
	lateinit var gameServices: telsalia.GameServices

	fun logInfo(message: String) = Logging.logMessage(LogPriority.INFO, TAG, message)

	private fun logError(message: String) = Logging.logMessage(LogPriority.ERROR, TAG, message)

	/**
	 * Screens are drawn in add order, so the last added lies on top and gets touches and back
	 * presses first: title, level menu, a level's slots, top bar, bottom menu, game (its hint panel
	 * reaches down over the menu), dialogs, loading overlay, then the debug screens.
	 */
	init {
		val size = App.getInstance().levelRange?.takeIf { it.first > 0 && it.second > 0 }
		val metrics = activity.resources.displayMetrics
		screenWidth = size?.first ?: metrics.widthPixels
		screenHeight = size?.second ?: metrics.heightPixels
		menuHeight = (screenHeight * 0.1f).toInt()
		val topBarHeight = (screenHeight * 0.08f).toInt()

		mainMenuPanel = MainMenuPanel(activity, typeface, lang, screenWidth, screenHeight, menuHeight)
		levelScreen = LevelScreen(activity, typeface, screenWidth, screenHeight, menuHeight.toFloat())
		gameLevelScreen = GameLevelScreen(activity, typeface, screenWidth, screenHeight, menuHeight.toFloat())
		gameScreen = GameScreen(activity, typeface, fontType, lang, screenWidth, screenHeight)
		shopScreen = ShopScreen(activity, typeface, fontType, lang, screenWidth, screenHeight, topBarHeight)
		val common = Textures.common
		fun x(i: Int) = screenWidth * (i + 0.5f) / 5f
		val y = menuHeight / 2f
		val back = TextButton(activity, screenWidth, screenHeight, x(0), y, menuHeight, typeface, Strings.nav_back, common.leftIconRegion)
		val share = TextButton(activity, screenWidth, screenHeight, x(1), y, menuHeight, typeface, Strings.nav_share, common.titleIcon())
		adsVolumeButton = VolumeButton(activity, screenWidth, screenHeight, x(2), y, menuHeight, typeface, Strings.nav_ads_volume, VolumeSetting.HIGH)
		seVolumeButton = VolumeButton(activity, screenWidth, screenHeight, x(3), y, menuHeight, typeface, Strings.nav_se_volume, SoundEffect.volumeSetting)
		val setting = TextButton(activity, screenWidth, screenHeight, x(4), y, menuHeight, typeface, Strings.nav_settings, common.iconRegion)
		navigateScreen = NavigateScreen(activity, back, share, adsVolumeButton, seVolumeButton, setting, screenWidth, screenHeight, menuHeight, shopScreen!!)
		dialogScreen = buildDialogScreen(activity, lang, screenWidth, screenHeight, menuHeight)
		loadingScreen = OverlayScene(activity, screenWidth, screenHeight)

		addScreen(mainMenuPanel)
		addScreen(levelScreen!!)
		addScreen(gameLevelScreen!!)
		addScreen(shopScreen!!)
		addScreen(navigateScreen!!)
		addScreen(gameScreen)
		addScreen(dialogScreen!!)
		// The rewarded-interstitial offer: the ads controller asks this countdown before it shows one.
		addScreen(RewardedCountDownDialog(activity, typeface, fontType, lang, screenWidth, screenHeight).also { App.getInstance().adsController.rewardedCountDown = it.countDownCallback })
		adsBreakScreen = GlScreen(activity).also { it.isVisible = false }
		addScreen(adsBreakScreen)
		controlGameOverlay = ControlGameOverlay(activity, screenWidth, screenHeight, object : TourController by gameScreen {
			override fun release() {
				controlGameOverlay.isVisible = false
				gameScreen.release()
			}
		}).also { it.isVisible = false }
		addScreen(controlGameOverlay)
		addScreen(loadingScreen!!)
		if (BuildConfig.DEBUG || LogBuffer.DeviceModel.isCurrentDevice()) {
			val versionScreen = VersionScreen(activity)
			addScreen(versionScreen)
			addScreen(DebugSettingScreen(activity, typeface, screenWidth, screenHeight, DebugTests(), versionScreen))
		}
		levelScreen!!.isVisible = false
		gameLevelScreen!!.isVisible = false

		// Title: the pulse icon opens the level menu (while its box is ticked, the tutorial prompt asks
		// first: its tutorial opens the tutorial's levels), the two labels the shop and the daily bonus.
		mainMenuPanel.pulseIcon.setClickListener(dispatcher {
			if (dialogScreen!!.isTutorialPromptEnabled) dialogScreen!!.showTutorialPrompt(Runnable { showLevelMenu() }, Runnable { openLevelKind(LevelKind.TUTORIAL) })
			else showLevelMenu()
		})
		mainMenuPanel.titleLabel.setClickListener(dispatcher { dialogScreen!!.showRemoveAdsDialog(false) })
		mainMenuPanel.sparkLabel.setClickListener(dispatcher { dialogScreen!!.showLoginBonus(true) })
		// Bottom menu: back, share, ads sound, sound effects, options.
		back.setClickListener(dispatcher { onBack() })
		share.setClickListener(dispatcher { ExternalIntents.shareApp(activity) })
		adsVolumeButton.setClickListener(dispatcher { dialogScreen!!.showSoundDialog() })
		seVolumeButton.setClickListener(PartsCallback(DefaultQualityAction(seVolumeButton)))
		setting.setClickListener(dispatcher {
			dialogScreen!!.showTutorial(gameScreen.isActive(), gameScreen.gameInformation.hintsEnabled, false)
		})
		navigateScreen!!.setBackListener(dispatcher { onBack() })
		// Dialogs: the game and its engine, and the screen messages.
		val dialogs = dialogScreen!!
		dialogs.updateNavigationAdsVolumeButtonIcon = GraphicsQualityAction(adsVolumeButton)
		dialogs.updateNavigationSeVolumeButtonIcon = DefaultQualityAction(seVolumeButton)
		// The play dialog's start also takes the slots, the top bar and the dialog screen away while the game runs.
		val game = object : TourController by gameScreen {
			override fun start() {
				gameLevelScreen!!.isVisible = false
				shopScreen!!.isVisible = false
				// The play dialog is gone: the dialog screen would otherwise take the back key.
				dialogScreen!!.isVisible = false
				gameScreen.start()
			}
		}
		dialogs.setControlListeners(game, gameScreen.engine, gameScreen.engine, gameScreen)
		dialogs.setBackListener(object : EventDispatcher {
			override fun dispatch(handler: TouchHandler, type: Int) = onScreenMessage(type)
		})
		dialogs.isVisible = false
		gameScreen.setPopupListener(dialogs)
		gameScreen.engine.setOnLoadAds(object : ViewFactory {
			override fun createView(mission: GameLevel): GameEffect.EffectMode =
				if (App.getInstance().adsController.isEnabled && !App.getInstance().awaitPropertyData().adsRemoved)
					GameEffect.EffectMode.COMPLETE_CLEARED_ADS.also { showAdsBreak(false, true, mission) } else GameEffect.EffectMode.COMPLETE_CLEARED
		})
	}

	private fun dispatcher(action: () -> Unit) = object : EventDispatcher {
		override fun dispatch(handler: TouchHandler, type: Int) = action()
	}

	/** Messages the dialog screen sends (GlScreen.closeDialog); -1000 is a back press no dialog took. */
	private fun onScreenMessage(id: Int) {
		logInfo("screen message $id")
		when (id) {
			2, 9 -> showGameLevels()
			3 -> showLevelMenu()
			// The options' hide-the-timer row was toggled: the game's bar follows it.
			4 -> gameScreen.gameInformation.toggleHints()
			6 -> reload2(MainActivity::class.java)
			7 -> moveToBack()
			10 -> if (gameScreen.isActive()) gameScreen.stop()
			11 -> dialogScreen!!.showReviewBumper()
			5 -> openLevelKind(LevelKind.TUTORIAL)
			// A back press no dialog took: no dialog is up, so the screen below gets it.
			-1000 -> { dialogScreen!!.isVisible = false; onBack() }
		}
	}

	/** Back from the bottom menu: game → pause, slots → level menu, level menu → title, title → quit dialog. */
	private fun onBack() {
		when {
			gameScreen.isVisible -> {
				gameScreen.engine.onProgress(PlayState.PAUSE, System.currentTimeMillis())
				dialogScreen!!.setLoading(true)
			}
			gameLevelScreen!!.isVisible -> showLevelMenu()
			levelScreen!!.isVisible -> showTitle()
			else -> dialogScreen!!.showLevelFinished()
		}
	}

	private fun showTitle() {
		levelScreen!!.isVisible = false
		gameLevelScreen!!.isVisible = false
		mainMenuPanel.isVisible = true
	}

	private fun showLevelMenu() {
		mainMenuPanel.isVisible = false
		gameLevelScreen!!.isVisible = false
		shopScreen!!.isVisible = true
		levelScreen!!.isVisible = true
		levelScreen!!.onLayout()
	}

	private fun showGameLevels() {
		mainMenuPanel.isVisible = false
		gameScreen.isVisible = false
		shopScreen!!.isVisible = true
		gameLevelScreen!!.isVisible = true
		gameLevelScreen!!.onLayout()
	}

	/** A level kind of the menu: its slots are set up and shown; the house ad opens more games. */
	private fun openLevelKind(kind: LevelKind) {
		if (kind == LevelKind.HOUSE_AD) {
			dialogScreen!!.showSettingDialog(Referrer.LevelScreen)
			return
		}
		loadingScreen!!.isVisible = true
		val slots = gameLevelScreen!!
		val setup = slots.setupGameLevelAsync(kind, typeface, fontType)
		CoroutineScope(Dispatchers.Default).launch {
			awaitScreenSetup(async { setup.await() ?: slots.gameLevels.first() }, true, Runnable {
				// A setup clears the screen's parts, so the slot picker is added again each time.
				slots.addChild(TapPicker(activity) { x, y ->
					val level = slots.gameLevels.firstOrNull { inside(it.bounds, x, y) }
					level?.let { dialogScreen!!.showGameLevel(it, false) } != null
				})
				levelScreen!!.isVisible = false
				showGameLevels()
			})
		}
	}

	/** Loads the level menu's meters (after the data latch) and wires them to their kinds. */
	private fun loadLevelMenu(callback: Runnable?) {
		CoroutineScope(Dispatchers.Default).launch {
			awaitCloudLoadProperty(levelScreen!!.observeLevels(), true, callback)
		}
	}

	override fun onLoadProgress(progress: Float) {
		logInfo("onLoadProgress $progress")
	}

	override fun onTexturesLoaded() {
		logInfo("onTexturesLoaded")
		loadLevelMenu(Runnable {
			val menu = levelScreen!!
			menu.addChild(TapPicker(activity) { x, y ->
				val meter = menu.firstOrNull { it is LevelMeter && it.isVisible && inside(it.getBounds(), x, y) } as LevelMeter?
				meter?.let { openLevelKind(it.level) } != null
			})
			mainMenuPanel.reportDailyStats()
		})
	}

	/** The app leaves: a running game pauses under its cover. */
	override fun dispatchPauseRequest() {
		if (gameScreen.isActive() && gameScreen.onPauseRequested()) controlGameOverlay.isVisible = true else super.dispatchPauseRequest()
	}

	/** The app is back: the shown screens resume (a paused game's cover hands the game back). */
	fun onResume() {
		for (screen in this) if (screen.isShown) screen.onResume()
	}

	/** Every screen is locked (or unlocked); a lock with showLoading also shows the overlay. */
	private fun screenLock(locked: Boolean, showLoading: Boolean) {
		for (screen in this) screen.setEnabled(!locked)
		loadingScreen?.isVisible = showLoading
	}

	/** A cloud save was written to the local data: the level menu reads it again. */
	fun syncCloudToLocal() {
		loadLevelMenu(null)
	}

	/**
	 * An ad that interrupts play (a cleared [level]'s interstitial) gets a break: the spinner turns
	 * while the clear plays, then the label and the dimmed screen show until the ad has closed.
	 */
	fun showAdsBreak(isNewGame: Boolean, isIntercept: Boolean, level: GameLevel? = null) {
		logInfo("showAdsBreak isNewGame:$isNewGame isIntercept:$isIntercept")
		if (isIntercept) {
			val timer = TimerOverlay(activity, screenWidth, screenHeight).also { it.isVisible = true }
			val label = FadingTextSprite(activity, typeface, screenWidth, screenHeight).also { it.isVisible = false }
			val veil = BoxSprite(activity, 0f, screenHeight.toFloat(), screenWidth.toFloat(), 0f, 0f, 0f, 0f, 0.6f).also { it.isVisible = false }
			adsBreakScreen.clearChildren()
			adsBreakScreen.addParts(listOf(veil, timer, label))
			adsBreakScreen.isVisible = true
			CoroutineScope(Dispatchers.Main).launch { adsBreakJob(level, timer, label, veil) }
		}
	}

	private val isConsentGiven: Boolean
		get() = ConsentInformation.getInstance(activity).consentStatus != ConsentStatus.UNKNOWN

	private fun createConsentForm(callback: Runnable): ConsentForm? = try {
		ConsentForm.Builder(activity, URL(getString(Strings.app_privacy_url)))
			.withListener(object : ConsentFormListener() {
				override fun onConsentFormLoaded() {
					consentForm?.show()
				}

				override fun onConsentFormClosed(consentStatus: ConsentStatus, userPrefersAdFree: Boolean) {
					App.getInstance().adsController.setConsentStatus(activity, true, consentStatus)
					Logging.setLoggingAble(activity, true)
					AppBootstrap.start(activity, true)
					callback.run()
				}

				override fun onConsentFormError(reason: String) {
					logError("consent form error: $reason")
					App.getInstance().adsController.setConsentStatus(activity, true, ConsentStatus.UNKNOWN)
					callback.run()
				}
			})
			.withPersonalizedAdsOption().withNonPersonalizedAdsOption().build()
	} catch (e: Exception) {
		Logging.logThrowable(e)
		null
	}

	override fun applyTheme(themeColor: ThemeColor) {
		setClearAlpha(themeColor.color1)
		mainMenuPanel.setTextColor(themeColor.textColor)
		shopScreen?.setHighlightAlpha(themeColor.color2)
		shopScreen?.setAlpha(themeColor.textColor)
		navigateScreen?.setPanelOffset(themeColor.color2)
		dialogScreen?.applyLayoutMode(themeColor.color2)
	}

	override fun onError(tag: String, errorCode: Int, error: Exception?) {
		logError("game services error $tag:$errorCode $error")
		dialogScreen!!.showError(ErrorPopup.ErrorContents.SIGN_IN_ERROR_TRY_LATER, "$tag:$errorCode")
	}

	override fun onSyncFlag(syncFlags: Boolean) {
		logInfo("cloud save uploaded:$syncFlags")
	}

	override fun onResult(cloudToLocal: String, localToCloud: String, newLocalSave: CloudData) {
		dialogScreen!!.syncCloudData(cloudToLocal, localToCloud, newLocalSave as PropertySettings)
	}

	override fun shouldSync(currentValue: Boolean): Boolean {
		if (currentValue) cloudLoadLock = true
		return currentValue
	}

	override fun onReset() {
		dialogScreen!!.showMessage(getString(Strings.cloud_update_required))
	}

	private fun inside(r: Rect2, x: Float, y: Float) = x >= r.left && x <= r.right && y >= r.bottom && y <= r.top

	/**
	 * Picks the item under a tap on a scrolling screen (the level menu's meters and a level's slots
	 * are not touch handlers themselves): a touch that goes up within the touch slop of where it went
	 * down. Everything else is left to the screen's scrolling. As a part of the screen it knows the
	 * view's offset, so the tap is picked at its place in the content.
	 */
	private class TapPicker(context: Context, private val pick: (Float, Float) -> Boolean) : h3.Part(context, Rect2()), TouchHandler {
		private val slop = ViewConfiguration.get(context).scaledTouchSlop
		private var downX = Float.NaN
		private var downY = Float.NaN

		override fun drawScene(gl: GL10) {}

		override fun onTouchDown(x: Float, y: Float): Boolean {
			downX = x
			downY = y
			return false
		}

		override fun onTouchUp(x: Float, y: Float): Boolean {
			val tap = abs(x - downX) <= slop && abs(y - downY) <= slop
			downX = Float.NaN
			return tap && pick(x + viewLeft, y + viewBottom)
		}

		override fun onTouchMove(x: Float, y: Float): Boolean = false
		override fun onFling(velocityX: Float, velocityY: Float): Boolean = false
		override fun onBackPressed(): Boolean = false
		override fun isEnabled(): Boolean = true
	}

	/** The debug panel's test hooks: only the data reset and the log switch do anything here. */
	private inner class DebugTests : DebugTestListener {
		override fun runAdsTest() = logInfo("debug: ads test")
		override fun clearAllData() = reload2(MainActivity::class.java)
		override fun setDebugLogging(enabled: Boolean) = Logging.setLoggingAble(activity, enabled)
		override fun runTest1() {}
		override fun runTest2() {}
		override fun runTest3() {}
		override fun runTest4() {}
		override fun runTest5() {}
		override fun runTest6() {}
		override fun runTest7() {}
		override fun runTest8() {}
		override fun runTest9() {}
		override fun runTest10() {}
		override fun runTest11() {}
		override fun runTest12() {}
		override fun runTest13() {}
		override fun runTest14() {}
	}

	companion object {
		private const val TAG = "ScreenRender"
	}
}
