package app.core

import android.app.Activity
import android.content.Context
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

internal class ScreenRender(private val activity: Activity) {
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
			volumeButton.setVolumeSetting(if (ApplicationController.companion.instance.adsController.isMuted()) VolumeSetting.ZERO else VolumeSetting.HIGH)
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
			val inEa: Boolean = consentInformation.i()
			val header: String =
				"requestConsentInfoUpdate onConsentInfoUpdated() [inEea:" + inEa + " consentStatus:" + consentStatus + "]"

			// Sound is enabled from the same flag that picks the consent branch below.
			dialogScreen!!.setSoundEnabled(inEa)
			if (inEa) {
				if (forceTheFormToBeDisplayed) {
					// When consent is already given, nothing here runs, including
					// mInitCompleteCallback.
					if (!isConsentGiven) {
						consentForm = createConsentForm(mInitCompleteCallback)
						if (consentForm != null) {
							logInfo(
								header + " forceTheFormToBeDisplayed:" + forceTheFormToBeDisplayed + " -> consentForm.load()"
							)
							consentForm!!.n()
						} else {
							//consentForm is null
							logInfo(
								header + " forceTheFormToBeDisplayed:" + forceTheFormToBeDisplayed + " -> consentForm is null -> run task"
							)
							// With no form to show, consent is recorded as UNKNOWN and init
							// continues at once, so startup never waits on a form.
							ApplicationController.companion.instance.adsController.setConsentStatus(
								activity,
								true,
								ConsentStatus.UNKNOWN
							)
							mInitCompleteCallback.run()
						}
					} //isConsentGiven
				} else {
					when (consentStatus) {
						ConsentStatus.PERSONALIZED, ConsentStatus.NON_PERSONALIZED -> {
							logInfo(header + " -> adsController.setConsentStatus(" + consentStatus + ")")
							ApplicationController.companion.instance.adsController.setConsentStatus(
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
									consentForm!!.n()
								} else {
									//consentForm is null
									logInfo(header + " -> consentForm is null -> run task")
									ApplicationController.companion.instance.adsController.setConsentStatus(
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
				ApplicationController.companion.instance.adsController.setConsentStatus(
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
			ApplicationController.companion.instance.adsController.setConsentStatus(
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
			ApplicationController.companion.instance.setSessionStartMillis(0)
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
			screen.dialogScreen!!.closeLevelSelectIfOpen()
		}

		override fun onClose() {
			screen.dialogScreen!!.closeLevelSelectIfOpen()
			screen.cloudLoadLock = false
		}

		override fun onReset() {
			screen.dialogScreen!!.closeLevelSelectIfOpen()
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
		dialogScreen!!.showTestAd(level, true)
	}

	private suspend fun adsBreakJob(
		level: GameLevel?,
		timerScreen: TimerOverlay?,
		ads: FadingTextSprite?, bucket: BoxSprite?
	) {
		var delaySec: Float = 7.5f
		// A three-star level waits 8.7 sec and any other rating waits 6.5 sec. With no level, 7.5
		// sec is kept.
		if (level != null) delaySec = if (level.getStarRating() == StarRating.STAR_3) 8.7f else 6.5f
		logInfo(
			"adsBreakJob start. clearLevel:" + level?.getStarRating() + " => delay:" + delaySec + " sec"
		)
		// The delay is in milliseconds, so 8.7 sec waits 8700 ms and the 7.5 sec default waits
		// 7500 ms.
		delay((1000 * delaySec).toLong())

		val s: Int = ScaleSettings.access.state.valueFor(60)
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
			levelScreen!!.setLevelMeter(levelProperty)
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
			shopScreen!!.refresh()
			navigateScreen!!.refresh()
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
			gameLevelScreen!!.setGameLevel(gameLevel)
		} catch (t: Throwable) {
			Logging.reportException(t)
			if (BuildConfig.DEBUG) {
				throw MyFatalException("gameLevelScreenSetupGameLevelWait", t)
			}
		}
		if (deferredResetScreenLock) {
			gameLevelScreen!!.onLayout()
			shopScreen!!.refresh()
			navigateScreen!!.refresh()
		}
		callback?.run()
	}
}
