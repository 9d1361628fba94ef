package app.screen

import android.app.Activity
import android.graphics.Typeface
import com.talderix.easysudokuclassic.BuildConfig as AppFlags
import com.talderix.easysudokuclassic.R
import app.analytics.Logging
import app.compensation.Compensation
import app.config2.PropertyApplier
import app.config2.PropertySettings
import app.core.AnalyticsEvent
import app.core.App
import app.core.ExternalIntents
import app.core.HttpTextScreen
import app.core.ReviewStatus
import app.core.ScreenActions
import app.core.SettingsStore
import app.core.ThemeColor
import app.debuginfo.FeedbackView
import app.deviceinfo.DeviceUtils
import app.deviceinfo.Tuple8
import app.font.FontFamily
import app.gamelevel.GameLevel
import app.input.EventDispatcher
import app.input.TouchHandler
import language.Language
import app.log.LogPriority
import app.property.ProductId
import app.property.Sku
import app.property.SkuListener
import app.sound.ButtonSoundCallback
import app.sound.DialogSoundCallback
import app.text.TextDirection
import app.ui.scroll.GlScreen
import com.talderix.MyException
import com.talderix.MyFatalException
import game.Dismissible
import game.Refreshable
import game.TourController
import game.TourListener
import game.TourPrefs
import telsalia.GameServices
import telsalia.SyncCallback
import graphics.sprites.FramePanel
import graphics.sprites.TextLabel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import sudoku.DigitColor
import sudoku.PlayState
import sudoku.StarRating
import sudoku.YesNo

class DialogScreen(
    activity: Activity,
    typeface: Typeface,
    numericType: FontFamily,
    lang: Language,
    screenWidth: Int,
    screenHeight: Int,
    bottomNavigationHeight: Int
) : GlScreen(activity), PopupListener {

    /**
     * These lateinit listeners must be set through their setters before the matching taps or frame
     * events. Reading one earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var _feedbackListener: FeedbackView.FeedbackListener
    private lateinit var _myTextViewListener: HttpTextScreen.TextCallback
    private lateinit var _onControlGameListener: TourController
    private lateinit var _onControlGameEngineListener: TourListener
    private lateinit var _gameEngineControl: Refreshable
    private lateinit var _onESCAutoPencilmarkConfirmListener: Dismissible
    private lateinit var _onAdsListener: ScreenActions
    private lateinit var _onBoughtIABItemListener: SkuListener
    private lateinit var _gameServices: GameServices
    /**
     * Both lambdas must be assigned before the sound dialog or the sound-effect button is used,
     * for the same reason.
     */
    lateinit var updateNavigationAdsVolumeButtonIcon: () -> Unit
    lateinit var updateNavigationSeVolumeButtonIcon: () -> Unit

    private val gameItemShopDialog: ErrorPopup
    private val quitDialog: ChoicePopup
    private val settingDialog: HouseAdDialog
    /**
     * Blocks the calling thread until the batch is done. If the batch threw, the exception is
     * rethrown here.
     */
    private fun <T> awaitTierOne(job: Deferred<T>): T = runBlocking { job.await() }
    private fun <T> awaitTierTwo(job: Deferred<T>): T = runBlocking { job.await() }
    private fun <T> awaitTierThree(job: Deferred<T>): T = runBlocking { job.await() }
    /**
     * The constructors in this batch run on a background pool thread, at the same time as the
     * other two batches. BottomPopup is sized to the height above the bottom navigation bar.
     */
    private fun tierOneDeferred(activity: Activity, typeface: Typeface, fontSize: Float, lang: Language, screenWidth: Int, screenHeight: Int, numericType: FontFamily, bottomNavigationHeight: Int) =
        Tuple8(
            OptionsScreen(activity, typeface, fontSize, lang, screenWidth, screenHeight),
            LanguageDialog(activity, typeface, fontSize, lang, screenWidth, screenHeight),
            ThemePickerScreen(activity, typeface, fontSize, lang, screenWidth, screenHeight),
            LocalizedDialog(activity, typeface, fontSize, lang, screenWidth, screenHeight),
            TutorialScene(activity, typeface, fontSize, lang, screenWidth, screenHeight),
            PlayDialog(activity, typeface, fontSize, lang, screenWidth, screenHeight, numericType),
            ClearedDialog(activity, typeface, fontSize, lang, screenWidth, screenHeight, numericType),
            BottomPopup(activity, typeface, fontSize, lang, screenWidth, screenHeight - bottomNavigationHeight)
        )
    private fun tierTwoDeferred(activity: Activity, typeface: Typeface, fontSize: Float, lang: Language, screenWidth: Int, screenHeight: Int) =
        Tuple8(
            ConfirmDialog(activity, typeface, fontSize, lang, screenWidth, screenHeight),
            SettingsScreen(activity, typeface, fontSize, lang, screenWidth, screenHeight),
            QuizScreen(activity, typeface, fontSize, lang, screenWidth, screenHeight),
            AskNextDialog(activity, typeface, fontSize, lang, screenWidth, screenHeight),
            ReminderDialog(activity, typeface, fontSize, lang, screenWidth, screenHeight),
            RatingDialog(activity, typeface, fontSize, lang, screenWidth, screenHeight),
            DualButtonScreen(activity, typeface, fontSize, lang, screenWidth, screenHeight),
            FeedbackScreen(activity, typeface, fontSize, lang, screenWidth, screenHeight)
        )
    /**
     * DialogView is given the height above the bottom navigation bar. The other dialogs here get
     * the full screen height.
     */
    private fun tierThreeDeferred(activity: Activity, typeface: Typeface, fontSize: Float, numericType: FontFamily, screenWidth: Int, screenHeight: Int, bottomNavigationHeight: Int, lang: Language) =
        Tuple8(
            DialogView(activity, typeface, fontSize, lang, screenWidth, screenHeight - bottomNavigationHeight),
            ResultScene(activity, typeface, fontSize, numericType, lang, screenWidth, screenHeight),
            ShopScreen(activity, typeface, fontSize, lang, screenWidth, screenHeight),
            RewardScreen(activity, typeface, fontSize, lang, screenWidth, screenHeight),
            CompensationScreen(activity, typeface, fontSize, lang, screenWidth, screenHeight),
            SignInScene(activity, typeface, fontSize, lang, screenWidth, screenHeight),
            SyncChoiceDialog(activity, typeface, fontSize, lang, screenWidth, screenHeight),
            SyncConfirmDialog(activity, typeface, fontSize, lang, screenWidth, screenHeight)
        )

    /**
     * Returns true only if all of these hold: review is enabled in remote config, the level has
     * exactly three stars, the device is online, the stored status is still NOT_YET, the ratio is
     * above 80 (81 passes, 80 does not), the "PrK1_I" setting is at least 3 (missing counts as 0),
     * and more than one week has passed since the last request. A last request time of 0 counts as
     * long ago, so it passes the week check.
     */
    private fun isStarReviewable(level: GameLevel): Boolean {
        // When review is disabled by remote config, every call is logged and reported, and no
        // other condition is checked.
        if (!App.getInstance().remoteConfig.isReviewEnabled()) {
            logInfo("Not call review. $level")
            Logging.report(MyException("Not call review. $level"))
            return false
        }
        return (level.starCount == StarRating.STAR_3.starCount && DeviceUtils.isConnected(
            context
        ) && ReviewStatus.getStatus(context)
            .matches(ReviewStatus.NOT_YET)) && level.ratio > 80 && (SettingsStore.get(
            context
        ).getInt("PrK1_I", 0) >= 3) && (System.currentTimeMillis() - ReviewStatus.getLastRequestTime(
            context
        )) > ONE_WEEK_MILLISECONDS
    }

    /**
     * Tells the cleared dialog the review flow is over, then hides the bumper and whichever review
     * dialog is open.
     */
    private fun resetReviewState() {
        clearedDialog.onReviewFinished()
        reviewBumperDialog.hide()
        if (reviewDialog.isShowing) reviewDialog.hide()
        if (reviewFeedbackDialog.isShowing) reviewFeedbackDialog.hide()
    }

    fun dismissRemoveAdsDialog() {
        removeAdsDialog.hideBottom()
    }

    /**
     * Unlike hideWhenReady, this sends the close message whether or not a game is active.
     */
    private fun closeDialogIfShowing() {
        if (isShown) {
            isVisible = false
            showDialog(8)
        }
    }

    private var _showClearedDialogTask: Runnable? = null
    private val updateDialog: RequestUpdateDialog
    private val purchaseDialog: PurchasePopup
    private val mainDialog: OptionsScreen
    private val menuDialog: LanguageDialog
    private val levelSelectDialog: ThemePickerScreen
    private val soundDialog: LocalizedDialog
    private val tutorialPromptDialog: TutorialScene
    private val playDialog: PlayDialog
    private val clearedDialog: ClearedDialog
    private val pauseDialog: BottomPopup
    private val gameEngineDialog: ConfirmDialog
    private val gameOptionDialog: SettingsScreen
    private val creditsDialog: QuizScreen
    private val interstitialDialog: AskNextDialog
    private val resetDialog: ReminderDialog
    private val reviewBumperDialog: RatingDialog
    private val reviewDialog: DualButtonScreen
    private val reviewFeedbackDialog: FeedbackScreen
    private val starShopDialog: DialogView
    private val itemShopDialog: ResultScene
    private val removeAdsDialog: ShopScreen
    private val loginBonusDialog: RewardScreen
    private val noticeDialog: CompensationScreen
    private val gameServicesDialog: SignInScene
    private val syncDialog: SyncChoiceDialog
    private val cloudDataDialog: SyncConfirmDialog


    private var _onGamePartsFrameOutTask: Runnable? = null
    fun getLevelSelectDialog(): SyncCallback =
        gameServicesDialog

    fun isGameResultShowing(): Boolean =
        tutorialPromptDialog.isWaiting

    private fun logInfo(p1: String): Unit =
        Logging.log(LogPriority.INFO, "DialogScreen", p1)

    // Passes a screen message id on to the screen controller.
    private fun showDialog(p1: Int) =
        GlScreen.closeDialog(this, p1)

    /**
     * When the game controller is active, this screen is only made invisible and no screen message
     * is sent. closeDialogIfShowing below always sends it.
     */
    private fun hideWhenReady() {
        if (isShown) {
            isVisible = false
            if (!_onControlGameListener.isActive) showDialog(8)
        }
    }

    /**
     * Makes the screen visible in every case, but the pause dialog is shown only if the screen is
     * already shown.
     */
    override fun setLoading(loading: Boolean) {
        isVisible = true
        if (isShown) pauseDialog.show(loading)
    }

    /**
     * Shows the dialog only if it allows it. The return value tells the caller whether it was
     * shown. handleResult, onSelect and isPurchasable follow the same rule.
     */
    override fun isShowing(): Boolean {
        if (resetDialog.canShow()) {
            isVisible = true
            resetDialog.show()
            return true
        }
        return false
    }

    /**
     * These four listeners are used by the play, cleared, pause, engine, option, quiz and assist
     * dialogs. Call this before any of them can receive input.
     */
    fun setControlListeners(
        onControlGameListener: TourController,
        onControlGameEngineListener: TourListener,
        gameEngineControl: Refreshable,
        onESCAutoPencilmarkConfirmListener: Dismissible
    ) {
        _onControlGameListener = onControlGameListener
        _onControlGameEngineListener = onControlGameEngineListener
        _gameEngineControl = gameEngineControl
        _onESCAutoPencilmarkConfirmListener = onESCAutoPencilmarkConfirmListener
    }

    fun setOnSyncCloudUserListener(onSyncCloudUserListener: PropertyApplier) {
        syncDialog.setOnSyncCloudUserListener(onSyncCloudUserListener)
        cloudDataDialog.setOnSyncCloudUserListener(onSyncCloudUserListener)
    }

    /**
     * Applies to all 29 dialogs. A new dialog needs to be added here as well as to addChild.
     */
    fun applyLayoutMode(layoutMode: Int) {
        mainDialog.setColor(layoutMode)
        menuDialog.setColor(layoutMode)
        levelSelectDialog.setColor(layoutMode)
        soundDialog.setColor(layoutMode)
        playDialog.setColor(layoutMode)
        clearedDialog.setColor(layoutMode)
        pauseDialog.setColor(layoutMode)
        gameEngineDialog.setColor(layoutMode)
        gameOptionDialog.setColor(layoutMode)
        creditsDialog.setColor(layoutMode)
        interstitialDialog.setColor(layoutMode)
        resetDialog.setColor(layoutMode)
        reviewBumperDialog.setColor(layoutMode)
        reviewDialog.setColor(layoutMode)
        reviewFeedbackDialog.setColor(layoutMode)
        starShopDialog.setColor(layoutMode)
        itemShopDialog.setColor(layoutMode)
        removeAdsDialog.setColor(layoutMode)
        loginBonusDialog.setColor(layoutMode)
        noticeDialog.setColor(layoutMode)
        gameServicesDialog.setColor(layoutMode)
        syncDialog.setColor(layoutMode)
        cloudDataDialog.setColor(layoutMode)
        updateDialog.setColor(layoutMode)
        purchaseDialog.setColor(layoutMode)
        gameItemShopDialog.setColor(layoutMode)
        quitDialog.setColor(layoutMode)
        settingDialog.setColor(layoutMode)
    }

    override fun onProductUpdated(gameLevel: GameLevel, hasUpdate: Boolean) {
        isVisible = true
        // With an update, showing the cleared dialog is deferred. The task is stored here and only
        // runs when showClearedDialogAfterInterstitialAds is called after the interstitial. That
        // path never attaches the review-bumper listener.
        if (hasUpdate) {
            _showClearedDialogTask = Runnable { clearedDialog.show(gameLevel, null, true) }
            logInfo("gameLevel:$gameLevel call showAdsInterstitial()")
            _onAdsListener.showAdsInterstitial()
        } else {
            // The review bumper is chained to the cleared dialog's onShown only when
            // isStarReviewable passes at this moment.
            val onShownListener = if (isStarReviewable(gameLevel)) object : ClearedDialog.OnShownListener {
                override fun onShown() {
                    reviewBumperDialog.show()
                }
            } else null
            clearedDialog.show(gameLevel, onShownListener, false)
        }
    }

    override fun handleResult(
        won: Boolean,
        page: Int,
        puzzleCount: Int,
        mistakeArray: BooleanArray,
        emptyArray: BooleanArray
    ): Boolean {
        if (creditsDialog.canShow()) {
            isVisible = true
            creditsDialog.show(won, page, puzzleCount, mistakeArray, emptyArray)
            return true
        }
        return false
    }

    override fun onSelect(field: Int, population: Int): Boolean {
        if (gameOptionDialog.canShow()) {
            isVisible = true
            gameOptionDialog.show(field, population)
            return true
        }
        return false
    }

    override fun isPurchasable(gameLevel: GameLevel): Boolean {
        // Levels in an "other" category use the OTHER assist type. All other levels use CRBE.
        val itemType = if (gameLevel.puzzleSet.category.isOther) AskNextDialog.AssistType.OTHER else AskNextDialog.AssistType.CRBE
        if (interstitialDialog.canShow(itemType)) {
            isVisible = true
            interstitialDialog.show(itemType)
            return true
        }
        return false
    }

    /**
     * Construction order matters here. The three dialog batches start on Dispatchers.Default, the
     * five dialogs below are built on the calling thread while those batches run, and the
     * constructor then blocks until all three batches finish. Every dialog field is assigned
     * before any addChild or listener call, so no listener can see an unassigned field. If a batch
     * constructor throws, await rethrows it and this constructor fails.
     */
    init {
        // The font size for every dialog comes from FONT_HEIGHT and this typeface.
        val contents = FramePanel.fontHeight(typeface, FONT_HEIGHT)
        // The remaining dialogs are built in three batches on background threads.
        val testJob =
            CoroutineScope(Dispatchers.Default).async {
                tierOneDeferred(
                    activity,
                    typeface,
                    contents,
                    lang,
                    screenWidth,
                    screenHeight,
                    numericType,
                    bottomNavigationHeight
                )
            }
        val testJob1 =
            CoroutineScope(Dispatchers.Default).async {
                tierTwoDeferred(
                    activity,
                    typeface,
                    contents,
                    lang,
                    screenWidth,
                    screenHeight
                )
            }
        val testJob2 =
            CoroutineScope(Dispatchers.Default).async {
                tierThreeDeferred(
                    activity,
                    typeface,
                    contents,
                    numericType,
                    screenWidth,
                    screenHeight,
                    bottomNavigationHeight,
                    lang
                )
            }
        // The five dialogs built on this thread get the shared button and dialog sound callbacks.
        // The batch dialogs are not given them here.
        updateDialog = RequestUpdateDialog(activity, typeface, contents, lang, screenWidth, screenHeight)
        updateDialog.setButtonSoundCallback(ButtonSoundCallback)
        updateDialog.setDialogSoundCallback(DialogSoundCallback)
        // Sized to the height above the bottom navigation bar.
        purchaseDialog = PurchasePopup(
            activity,
            typeface,
            contents,
            lang,
            screenWidth,
            (screenHeight - bottomNavigationHeight)
        )
        purchaseDialog.setButtonSoundCallback(ButtonSoundCallback)
        purchaseDialog.setDialogSoundCallback(DialogSoundCallback)
        gameItemShopDialog = ErrorPopup(activity, typeface, contents, lang, screenWidth, screenHeight)
        gameItemShopDialog.setButtonSoundCallback(ButtonSoundCallback)
        gameItemShopDialog.setDialogSoundCallback(DialogSoundCallback)
        quitDialog = ChoicePopup(activity, typeface, contents, lang, screenWidth, screenHeight)
        quitDialog.setButtonSoundCallback(ButtonSoundCallback)
        quitDialog.setDialogSoundCallback(DialogSoundCallback)
        settingDialog = HouseAdDialog(activity, typeface, contents, lang, screenWidth, screenHeight)
        settingDialog.setButtonSoundCallback(ButtonSoundCallback)
        settingDialog.setDialogSoundCallback(DialogSoundCallback)
        // Destructuring follows Tuple8 order, so it must match the order of the constructors in
        // tierOneDeferred.
        val (optionsScreen, languageDialog, themePickerScreen, localizedDialog, tutorialScene, playScreen, clearedScreen, bottomPopup) =
            awaitTierOne(testJob)
        // The order here must match tierTwoDeferred.
        val (confirmDialog, settingsScreen, quizScreen, askNextDialog, reminderDialog, ratingDialog, dualButtonScreen, feedbackScreen) =
            awaitTierTwo(testJob1)
        // The order here must match tierThreeDeferred.
        val (dialogView, resultScene, shopScreen, rewardScreen, compensationScreen, signInScene, syncChoiceDialog, syncConfirmDialog) =
            awaitTierThree(testJob2)
        mainDialog = optionsScreen
        menuDialog = languageDialog
        levelSelectDialog = themePickerScreen
        soundDialog = localizedDialog
        tutorialPromptDialog = tutorialScene
        playDialog = playScreen
        clearedDialog = clearedScreen
        pauseDialog = bottomPopup
        gameEngineDialog = confirmDialog
        gameOptionDialog = settingsScreen
        creditsDialog = quizScreen
        interstitialDialog = askNextDialog
        resetDialog = reminderDialog
        reviewBumperDialog = ratingDialog
        reviewDialog = dualButtonScreen
        reviewFeedbackDialog = feedbackScreen
        starShopDialog = dialogView
        itemShopDialog = resultScene
        removeAdsDialog = shopScreen
        loginBonusDialog = rewardScreen
        noticeDialog = compensationScreen
        gameServicesDialog = signInScene
        syncDialog = syncChoiceDialog
        cloudDataDialog = syncConfirmDialog
        // The listeners below may reference any dialog, because every field is assigned before
        // this point.
        addChild(mainDialog)
        addChild(menuDialog)
        addChild(levelSelectDialog)
        addChild(soundDialog)
        addChild(tutorialPromptDialog)
        addChild(playDialog)
        addChild(clearedDialog)
        addChild(pauseDialog)
        addChild(gameEngineDialog)
        addChild(gameOptionDialog)
        addChild(creditsDialog)
        addChild(interstitialDialog)
        addChild(resetDialog)
        addChild(reviewBumperDialog)
        addChild(reviewDialog)
        addChild(reviewFeedbackDialog)
        addChild(starShopDialog)
        addChild(itemShopDialog)
        addChild(removeAdsDialog)
        addChild(loginBonusDialog)
        addChild(noticeDialog)
        addChild(gameServicesDialog)
        addChild(syncDialog)
        addChild(cloudDataDialog)
        addChild(updateDialog)
        addChild(purchaseDialog)
        addChild(gameItemShopDialog)
        addChild(quitDialog)
        addChild(settingDialog)
        mainDialog.setClickListener(object : EventDispatcher {
            override fun dispatch(parts: TouchHandler, componentId: Int) {
                if (parts == mainDialog.headerButton) {
                    mainDialog.toggleHeader()
                } else if (parts == mainDialog.soundButton) {
                    _feedbackListener.onFeedback(
                        FeedbackView.FeedbackType.CONTACT,
                        "A",
                        ""
                    )
                } else if (parts == mainDialog.shareButton) {
                    menuDialog.open()
                } else if (parts == mainDialog.aboutButton) {
                    // Resets the shown flags of these six dialogs and clears the stored Shown
                    // flag, so the tour and first-time prompts can appear again.
                    gameOptionDialog.resetShownFlag()
                    creditsDialog.resetShownFlag()
                    cloudDataDialog.resetShownFlag()
                    interstitialDialog.resetShownFlag()
                    resetDialog.resetShownFlag()
                    tutorialPromptDialog.resetShownFlag()
                    mainDialog.onTourReset()
                    TourPrefs.get(context).putBoolean(TourPrefs.Key.Shown.name, false)
                } else if (parts == mainDialog.backButton) {
                    mainDialog.prepareBack()
                    showDialog(4)
                } else if (parts == mainDialog.themeButton) {
                    levelSelectDialog.open()
                } else if (parts == mainDialog.seVolumeButton) {
                    mainDialog.toggleSeVolume()
                    updateNavigationSeVolumeButtonIcon.invoke()
                } else if (parts == mainDialog.adsVolumeButton) {
                    soundDialog.show()
                } else if (parts == mainDialog.gameServicesButton) {
                    gameServicesDialog.show(_gameServices.isSignedIn())
                } else if (parts == mainDialog.houseAdButton) {
                    settingDialog.show(Referrer.SettingDialog)
                } else if (parts == mainDialog.openButton) {
                    showDialog(11)
                } else if (parts == mainDialog.firstLinkButton) {
                    ExternalIntents.openUrl(context, getString(R.string.first_link_url))
                } else if (parts == mainDialog.secondLinkButton) {
                    ExternalIntents.openUrl(context, getString(R.string.second_link_url))
                } else if (parts == mainDialog.licensesButton) {
                    _myTextViewListener.showText(
                        getString(R.string.open_source_licenses),
                        "https://www.app-maker.example/apps/open_source_licenses.txt",
                        "The following sets forth attribution notices"
                    )
                } else if (parts == mainDialog.switchButton) {
                    mainDialog.prepareSwitch()
                    showDialog(5)
                } else if (parts == mainDialog.shopButton) {
                    showDialog(6)
                }
            }
        })
        mainDialog.setFrameListener(object : FramePanel.FrameListener {
            override fun onFrameOut(parts: FramePanel) {
                hideWhenReady()
            }

            override fun onFrameIn(parts: FramePanel) {}
        })
        menuDialog.setClickListener(object : EventDispatcher {
            override fun dispatch(parts: TouchHandler, componentId: Int) {
                if (parts == menuDialog.closeButton) {
                    menuDialog.close()
                } else if (parts is LanguageDialog.LanguageItem) {
                    menuDialog.select(parts)
                }
            }
        })
        menuDialog.setFrameListener(object : FramePanel.FrameListener {
            override fun onFrameOut(parts: FramePanel) {
                // A shop request sends the shop message before the screen is hidden.
                if (menuDialog.isShopRequested) {
                    showDialog(6)
                }
                hideWhenReady()
            }

            override fun onFrameIn(parts: FramePanel) {}
        })
        levelSelectDialog.setClickListener(object : EventDispatcher {
            override fun dispatch(parts: TouchHandler, componentId: Int) {
                if (parts == levelSelectDialog.closeButton) {
                    levelSelectDialog.close()
                } else if (parts is ThemePickerScreen.ThemeItem) {
                    ThemeColor.select(parts.theme)
                } else if (parts is ThemePickerScreen.DigitColorItem) {
                    DigitColor.select(context, parts.color)
                }
            }
        })
        levelSelectDialog.setFrameListener(object : FramePanel.FrameListener {
            override fun onFrameOut(parts: FramePanel) {
                hideWhenReady()
            }

            override fun onFrameIn(parts: FramePanel) {}
        })
        soundDialog.setClickListener(object : EventDispatcher {
            override fun dispatch(parts: TouchHandler, componentId: Int) {
                // Every tap, even one on neither button, refreshes the navigation icon and closes
                // the dialog.
                if (parts == soundDialog.onButton) {
                    App.getInstance().settings.setAdsVolumeOn(true)
                    mainDialog.setAdsVolumeOn(true)
                } else if (parts == soundDialog.offButton) {
                    App.getInstance().settings.setAdsVolumeOn(false)
                    mainDialog.setAdsVolumeOn(false)
                }
                updateNavigationAdsVolumeButtonIcon.invoke()
                soundDialog.close()
            }
        })
        soundDialog.setFrameListener(object : FramePanel.FrameListener {
            override fun onFrameOut(parts: FramePanel) {
                hideWhenReady()
            }

            override fun onFrameIn(parts: FramePanel) {}
        })
        tutorialPromptDialog.setClickListener(object : EventDispatcher {
            override fun dispatch(parts: TouchHandler, componentId: Int) {
                if (parts == tutorialPromptDialog.skipButton) {
                    tutorialPromptDialog.skip()
                } else if (parts == tutorialPromptDialog.closeButton) {
                    tutorialPromptDialog.close()
                } else if (parts == tutorialPromptDialog.tutorialButton) {
                    tutorialPromptDialog.startTutorial()
                } else if (parts == tutorialPromptDialog.laterButton) {
                    tutorialPromptDialog.later()
                }
            }
        })
        tutorialPromptDialog.setFrameListener(object : FramePanel.FrameListener {
            override fun onFrameOut(parts: FramePanel) {
                // The screen is hidden first, and only then does the skip or tutorial task chosen
                // by the user run.
                hideWhenReady()
                tutorialPromptDialog.runSelectedTask()
            }

            override fun onFrameIn(parts: FramePanel) {}
        })
        playDialog.setClickListener(object : EventDispatcher {
            override fun dispatch(parts: TouchHandler, componentId: Int) {
                // Every button needs the dialog's level. If the level is null, the dialog is
                // closed and the tap is reported instead of acted on.
                val gameLevel = playDialog.gameLevel
                if (gameLevel != null) {
                    if (parts == playDialog.closeButton) {
                        playDialog.close()
                    } else if (parts == playDialog.playButton) {
                        _onControlGameListener.startLevel(gameLevel, YesNo.NO)
                        playDialog.onPlay()
                    } else if (parts == playDialog.assistButton) {
                        _onControlGameListener.startLevel(gameLevel, YesNo.YES)
                        playDialog.onAssist()
                    } else if (parts == playDialog.adButton) {
                        // The ad time is recorded before the level starts.
                        App.getInstance().awaitPropertyData().setAdTime(System.currentTimeMillis())
                        _onControlGameListener.startLevel(gameLevel, YesNo.NO)
                        playDialog.onAd()
                    } else if (parts == playDialog.continueButton) {
                        _onControlGameListener.startLevel(gameLevel, YesNo.NO)
                        playDialog.onContinue()
                    } else if (parts is PlayDialog.ItemButton) {
                        // Locked or already used items ignore taps. Others open the item shop
                        // without sending the screen message.
                        if (!parts.isLocked && !parts.isUsed) {
                            onItemChanged(parts.item, false)
                        }
                    }
                } else {
                    playDialog.close()
                    Logging.report(
                        MyFatalException(
                            "PlayDialog.gameLevel is null!! componentId:$componentId -> failsafe to close the dialog."
                        )
                    )
                }
            }
        })
        playDialog.setFrameListener(object : FramePanel.FrameListener {
            override fun onFrameOut(parts: FramePanel) {
                // CLOSE sends a screen message and hides this screen. PLAY starts the game. Any
                // other action does nothing here.
                when (playDialog.nextAction) {
                    PlayDialog.NextAction.CLOSE -> {
                        showDialog(1)
                        isVisible = false
                    }
                    PlayDialog.NextAction.PLAY -> _onControlGameListener.startGame()
                    else -> {}
                }
            }

            override fun onFrameIn(parts: FramePanel) {}
        })
        clearedDialog.setClickListener(object : EventDispatcher {
            override fun dispatch(parts: TouchHandler, componentId: Int) {
                if (parts == clearedDialog.backButton) {
                    // The task is stored before back(), because the dialog's own dismissal later
                    // calls onDismiss, which runs whatever task is stored at that point.
                    _onGamePartsFrameOutTask = Runnable {
                        showDialog(2)
                        isVisible = false
                    }
                    clearedDialog.back()
                } else if (parts == clearedDialog.detailButton) {
                    clearedDialog.toggleDetail()
                } else if (parts == clearedDialog.houseAdButton) {
                    settingDialog.show(Referrer.ClearedDialog)
                } else if (parts == clearedDialog.retryButton) {
                    val clearedGameLevel = clearedDialog.gameLevel
                    if (clearedGameLevel != null) {
                        _onGamePartsFrameOutTask = Runnable { showGameLevel(clearedGameLevel, true) }
                        clearedDialog.retry()
                    } else {
                        Logging.report(MyFatalException("ClearedDialog.gameLevel is null!!. componentId: $componentId"))
                    }
                } else if (parts == clearedDialog.nextButton) {
                    val clearedGameLevel = clearedDialog.gameLevel
                    if (clearedGameLevel != null) {
                        _onGamePartsFrameOutTask = Runnable {
                            // The next level is looked up only when the frame-out task runs. With
                            // no next level, a different screen message is sent and this screen
                            // hides.
                            val nextLevel = clearedGameLevel.nextLevel
                            if (nextLevel != null) {
                                showGameLevel(nextLevel, true)
                            } else {
                                showDialog(3)
                                isVisible = false
                            }
                        }
                        clearedDialog.next()
                    } else {
                        Logging.report(MyFatalException("ClearedDialog.gameLevel is null!!. componentId: $componentId"))
                    }
                }
                // This check runs after every tap on the cleared dialog, whatever the button. A
                // life count below 1 is reported, and it only throws in debug builds.
                if (App.getInstance().awaitPropertyData().life.count < 1) {
                    val exception = MyFatalException("ClearedDialog onClick but Life < 1")
                    Logging.report(exception)
                    if (AppFlags.DEBUG) {
                        throw exception
                    }
                }
            }
        })
        clearedDialog.setFrameListener(object : FramePanel.FrameListener {
            override fun onFrameOut(parts: FramePanel) {
                _onControlGameListener.onDialogClosed()
            }

            override fun onFrameIn(parts: FramePanel) {}
        })
        pauseDialog.setClickListener(object : EventDispatcher {
            override fun dispatch(parts: TouchHandler, componentId: Int) {
                if (parts == pauseDialog.resumeButton || parts == pauseDialog.closeButton) {
                    pauseDialog.close()
                } else if (parts == pauseDialog.engineButton) {
                    gameEngineDialog.show()
                } else if (parts == pauseDialog.quitButton) {
                    // Order matters: the game is marked PAUSING with the current time, then saved,
                    // then stopped. Only after that is the quit animation started.
                    _onControlGameEngineListener.changeState(PlayState.PAUSING, System.currentTimeMillis())
                    _onControlGameEngineListener.save()
                    _onControlGameEngineListener.stop()
                    _onGamePartsFrameOutTask = Runnable {
                        showDialog(2)
                        isVisible = false
                    }
                    pauseDialog.quit()
                }
            }
        })
        pauseDialog.setFrameListener(object : FramePanel.FrameListener {
            override fun onFrameOut(parts: FramePanel) {
                // A resume hands control back to the game controller. Any other way out hides this
                // screen through hideWhenReady.
                if (pauseDialog.isResumeRequested) {
                    _onControlGameListener.onDialogClosed()
                } else {
                    hideWhenReady()
                }
            }

            override fun onFrameIn(parts: FramePanel) {}
        })
        gameEngineDialog.setClickListener(object : EventDispatcher {
            override fun dispatch(parts: TouchHandler, componentId: Int) {
                if (parts == gameEngineDialog.okButton) {
                    _gameEngineControl.refresh()
                    gameEngineDialog.confirm()
                } else if (parts == gameEngineDialog.cancelButton) {
                    gameEngineDialog.cancel()
                }
            }
        })
        gameEngineDialog.setFrameListener(object : FramePanel.FrameListener {
            override fun onFrameOut(parts: FramePanel) {
                // Confirming the engine dialog also closes the pause dialog underneath. The
                // refresh already happened when the OK button was tapped.
                if (gameEngineDialog.isConfirmed) {
                    pauseDialog.close()
                }
            }

            override fun onFrameIn(parts: FramePanel) {}
        })
        gameOptionDialog.setClickListener(object : EventDispatcher {
            override fun dispatch(parts: TouchHandler, componentId: Int) {
                if (parts == gameOptionDialog.firstOptionButton) {
                    gameOptionDialog.toggleFirstOption()
                } else if (parts == gameOptionDialog.thirdOptionButton) {
                    gameOptionDialog.toggleThirdOption()
                } else if (parts == gameOptionDialog.secondOptionButton) {
                    gameOptionDialog.toggleSecondOption()
                }
            }
        })
        gameOptionDialog.setFrameListener(object : FramePanel.FrameListener {
            override fun onFrameOut(parts: FramePanel) {
                // Options are pushed to the game engine every time this dialog closes, whether or
                // not anything was toggled.
                _onControlGameEngineListener.applyFirstOption(gameOptionDialog.firstOption, true)
                _onControlGameEngineListener.applyOtherOptions(
                    gameOptionDialog.secondOption,
                    gameOptionDialog.thirdOption,
                    true
                )
                hideWhenReady()
            }

            override fun onFrameIn(parts: FramePanel) {}
        })
        creditsDialog.setClickListener(object : EventDispatcher {
            override fun dispatch(parts: TouchHandler, componentId: Int) {
                if (parts == creditsDialog.firstButton) {
                    creditsDialog.selectFirst()
                } else if (parts == creditsDialog.secondButton) {
                    creditsDialog.selectSecond()
                } else if (parts == creditsDialog.thirdButton) {
                    creditsDialog.selectThird()
                }
            }
        })
        creditsDialog.setFrameListener(object : FramePanel.FrameListener {
            override fun onFrameOut(parts: FramePanel) {
                // Order matters: the engine is restarted before the mode and level are applied.
                // The screen is hidden directly, with no screen message.
                _onControlGameEngineListener.restart()
                _onControlGameEngineListener.applyMode(creditsDialog.mode, true)
                _onControlGameEngineListener.applyLevel(creditsDialog.level)
                isVisible = false
            }

            override fun onFrameIn(parts: FramePanel) {}
        })
        interstitialDialog.setClickListener(object : EventDispatcher {
            override fun dispatch(parts: TouchHandler, componentId: Int) {
                if (parts == interstitialDialog.firstButton) {
                    interstitialDialog.selectFirst()
                } else if (parts == interstitialDialog.secondButton) {
                    interstitialDialog.selectSecond()
                } else if (parts == interstitialDialog.thirdButton) {
                    interstitialDialog.selectThird()
                }
            }
        })
        interstitialDialog.setFrameListener(object : FramePanel.FrameListener {
            override fun onFrameOut(parts: FramePanel) {
                // The screen stays visible only when the user confirmed and confirm() returned
                // false. A dismissal or a successful confirm hides it.
                val confirmed = interstitialDialog.isConfirmed
                var visible = false
                if (confirmed) {
                    if (!_onESCAutoPencilmarkConfirmListener.confirm()) {
                        visible = true
                    }
                } else {
                    _onESCAutoPencilmarkConfirmListener.dismiss()
                }
                isVisible = visible
            }

            override fun onFrameIn(parts: FramePanel) {}
        })
        resetDialog.setClickListener(object : EventDispatcher {
            override fun dispatch(parts: TouchHandler, componentId: Int) {
                if (parts == resetDialog.okButton) {
                    resetDialog.ok()
                } else if (parts == resetDialog.closeButton) {
                    resetDialog.close()
                }
            }
        })
        resetDialog.setFrameListener(object : FramePanel.FrameListener {
            override fun onFrameOut(parts: FramePanel) {
                hideWhenReady()
            }

            override fun onFrameIn(parts: FramePanel) {}
        })
        reviewBumperDialog.setClickListener(object : EventDispatcher {
            override fun dispatch(parts: TouchHandler, componentId: Int) {
                val stars = reviewBumperDialog.stars
                if (parts == reviewBumperDialog.submitButton) {
                    // Only a full five stars leads to the store review prompt. Any lower rating
                    // opens the feedback form with that star count.
                    if (stars == 5) {
                        reviewDialog.show()
                    } else {
                        reviewFeedbackDialog.show(stars)
                    }
                } else if (parts == reviewBumperDialog.closeButton) {
                    // The first close only records the request time, which starts the one-week
                    // wait in isStarReviewable. A later close, once a time is stored, records
                    // DECLINE, and NOT_YET no longer matches after that.
                    if (ReviewStatus.getLastRequestTime(context) == 0L) {
                        ReviewStatus.setLastRequestTime(context, System.currentTimeMillis())
                    } else {
                        val status = ReviewStatus.DECLINE
                        logInfo("Review ReviewBumperDialog Prefs saved: $status")
                        ReviewStatus.setStatus(context, status)
                    }
                    // The cleared dialog is told the review ended, and all review dialogs are
                    // hidden.
                    resetReviewState()
                } else {
                    reviewBumperDialog.onStarClicked(parts)
                }
                logInfo("Review bumper $stars stars")
                // Analytics fire only for submit and close. Star taps change the rating without
                // sending an event.
                if (parts == reviewBumperDialog.submitButton || parts == reviewBumperDialog.closeButton) {
                    val map: MutableMap<String, String> = LinkedHashMap()
                    map["Star"] = stars.toString()
                    AnalyticsEvent.REQUEST_Review.send(map)
                }
            }
        })
        reviewDialog.setClickListener(object : EventDispatcher {
            override fun dispatch(parts: TouchHandler, componentId: Int) {
                var result: String? = null
                if (parts == reviewDialog.okButton) {
                    // If the store cannot be opened, only the request time is updated and the
                    // dialogs stay open. The status stays NOT_YET, so the prompt can come back
                    // after a week.
                    if (ExternalIntents.openPlayStore(context)) {
                        val status = ReviewStatus.ACCEPT
                        logInfo("Review ReviewDialog Prefs saved: $status")
                        ReviewStatus.setStatus(context, status)
                        resetReviewState()
                        result = "OK"
                    } else {
                        ReviewStatus.setLastRequestTime(context, System.currentTimeMillis())
                        result = "OK but cant go"
                    }
                } else if (parts == reviewDialog.laterButton) {
                    ReviewStatus.setLastRequestTime(context, System.currentTimeMillis())
                    resetReviewState()
                    result = "Later"
                } else if (parts == reviewDialog.declineButton) {
                    val status = ReviewStatus.DECLINE
                    logInfo("Review ReviewDialog Prefs saved: $status")
                    ReviewStatus.setStatus(context, status)
                    resetReviewState()
                    result = "Decline"
                }
                // This is sent for every tap. A tap on any other part leaves result null, and it
                // is sent as the text "null".
                val map: MutableMap<String, String> = LinkedHashMap()
                map["GoPlayStore_5_Star"] = result.toString()
                AnalyticsEvent.REQUEST_Review.send(map)
            }
        })
        reviewFeedbackDialog.setClickListener(object : EventDispatcher {
            override fun dispatch(parts: TouchHandler, componentId: Int) {
                var result: String? = null
                // Sending feedback records ACCEPT, the same status as going to the store, so the
                // prompt will not be shown again.
                if (parts == reviewFeedbackDialog.sendButton) {
                    reviewFeedbackDialog.sendFeedback(_feedbackListener)
                    val status = ReviewStatus.ACCEPT
                    logInfo("Review ReviewFeedbackDialog Prefs saved: $status")
                    ReviewStatus.setStatus(context, status)
                    resetReviewState()
                    result = "OK"
                } else if (parts == reviewFeedbackDialog.declineButton) {
                    val status = ReviewStatus.DECLINE
                    logInfo("Review ReviewFeedbackDialog Prefs saved: $status")
                    ReviewStatus.setStatus(context, status)
                    resetReviewState()
                    result = "Decline"
                }
                val map: MutableMap<String, String> = LinkedHashMap()
                map["FeedBack"] = result.toString()
                AnalyticsEvent.REQUEST_Review.send(map)
            }
        })
        starShopDialog.setClickListener(object : EventDispatcher {
            override fun dispatch(parts: TouchHandler, componentId: Int) {
                if (parts == starShopDialog.closeButton) {
                    starShopDialog.close()
                } else if (parts == starShopDialog.cancelButton) {
                    starShopDialog.cancel()
                } else if (parts == starShopDialog.buyButton) {
                    // If a life can be bought, the result popup for 5 lives is shown. Otherwise
                    // the remove-ads dialog opens.
                    if (App.getInstance().awaitPropertyData().canBuyLife()) {
                        grantPurchasedItem(PurchasePopup.Item.LIFE, 5)
                    } else {
                        showRemoveAdsDialog(true)
                    }
                } else if (parts == starShopDialog.adsButton) {
                    logInfo("SEE_ADS_BUTTON clicked. for life")
                    _onAdsListener.showRewardedAdForLife()
                }
            }
        })
        starShopDialog.setFrameListener(object : FramePanel.FrameListener {
            override fun onFrameOut(parts: FramePanel) {
                // If the shop was opened for a level, closing it reopens the play dialog for that
                // level, with no screen message. Otherwise the screen closes.
                val gameLevel = starShopDialog.gameLevel
                if (gameLevel != null) {
                    showGameLevel(gameLevel, false)
                } else {
                    closeDialogIfShowing()
                }
            }

            override fun onFrameIn(parts: FramePanel) {}
        })
        itemShopDialog.setClickListener(object : EventDispatcher {
            override fun dispatch(parts: TouchHandler, componentId: Int) {
                // The screen message is sent before close(), the same order used in the purchase
                // dialog's frame-out.
                if (parts == itemShopDialog.closeButton) {
                    showDialog(10)
                    itemShopDialog.close()
                } else if (parts is ResultScene.ItemPart) {
                    val sku = parts.sku
                    // A failed jewel purchase leads to the remove-ads dialog. A failed star
                    // purchase shows the lack-of-star error. Any other currency is ignored.
                    when (parts.price.currency) {
                        ResultScene.Price.Currency.JEWEL -> {
                            if (App.getInstance().awaitPropertyData().buyWithJewel(sku, parts.cost, parts.count)) {
                                grantPurchasedItem(sku.purchasedItem, parts.count)
                            } else {
                                showRemoveAdsDialog(true)
                            }
                        }
                        ResultScene.Price.Currency.STAR -> {
                            if (App.getInstance().awaitPropertyData().buyWithStar(sku, parts.cost, parts.count)) {
                                grantPurchasedItem(sku.purchasedItem, parts.count)
                            } else {
                                showError(ErrorPopup.Contents.LACK_OF_STAR, "")
                            }
                        }
                        else -> {}
                    }
                }
            }
        })
        itemShopDialog.setFrameListener(object : FramePanel.FrameListener {
            override fun onFrameOut(parts: FramePanel) {
                hideWhenReady()
            }

            override fun onFrameIn(parts: FramePanel) {}
        })
        removeAdsDialog.setClickListener(object : EventDispatcher {
            override fun dispatch(parts: TouchHandler, componentId: Int) {
                if (parts == removeAdsDialog.closeButton) {
                    removeAdsDialog.close()
                } else if (parts == removeAdsDialog.removeAdsButton) {
                    _onBoughtIABItemListener.onBuy(ProductId.REMOVE_ADS)
                } else if (parts == removeAdsDialog.shopButton) {
                    showDialog(6)
                } else if (parts == removeAdsDialog.loginBonusButton) {
                    showLoginBonus(true)
                } else if (parts is ShopScreen.ProductPart) {
                    _onBoughtIABItemListener.onBuy(parts.product.id)
                }
            }
        })
        removeAdsDialog.setFrameListener(object : FramePanel.FrameListener {
            override fun onFrameOut(parts: FramePanel) {
                hideWhenReady()
            }

            override fun onFrameIn(parts: FramePanel) {}
        })
        loginBonusDialog.setClickListener(object : EventDispatcher {
            override fun dispatch(parts: TouchHandler, componentId: Int) {
                if (parts == loginBonusDialog.closeButton) {
                    loginBonusDialog.close()
                } else if (parts == loginBonusDialog.starButton) {
                    // Offline taps show a server error and claim nothing. When online, a false
                    // from claimStar leaves the stars unchanged.
                    if (DeviceUtils.isConnected(context)) {
                        if (loginBonusDialog.claimStar()) {
                            logInfo("LOGIN_BONUS_STAR clicked. for 5 star")
                            // The 5 stars are added here. grantPurchasedItem only makes this
                            // screen visible and shows the result popup.
                            App.getInstance().awaitPropertyData().addStar(5)
                            grantPurchasedItem(PurchasePopup.Item.STAR, 5)
                        }
                    } else {
                        showError(ErrorPopup.Contents.SERVER_ERROR, "")
                    }
                } else if (parts == loginBonusDialog.adsButton && loginBonusDialog.isAdAvailable) {
                    logInfo("SEE_ADS_BUTTON clicked. for jewel")
                    _onAdsListener.showRewardedAdForJewel()
                }
            }
        })
        loginBonusDialog.setFrameListener(object : FramePanel.FrameListener {
            override fun onFrameOut(parts: FramePanel) {
                hideWhenReady()
            }

            override fun onFrameIn(parts: FramePanel) {}
        })
        noticeDialog.setClickListener(object : EventDispatcher {
            override fun dispatch(parts: TouchHandler, componentId: Int) {
                if (parts == noticeDialog.closeButton) {
                    noticeDialog.close()
                }
            }
        })
        noticeDialog.setFrameListener(object : FramePanel.FrameListener {
            override fun onFrameOut(parts: FramePanel) {
                closeDialogIfShowing()
            }

            override fun onFrameIn(parts: FramePanel) {}
        })
        gameServicesDialog.setClickListener(object : EventDispatcher {
            override fun dispatch(parts: TouchHandler, componentId: Int) {
                if (parts == gameServicesDialog.closeButton) {
                    gameServicesDialog.close()
                } else if (parts == gameServicesDialog.signInButton) {
                    _gameServices.signIn()
                } else if (parts == gameServicesDialog.firstTabButton) {
                    gameServicesDialog.selectFirstTab()
                } else if (parts == gameServicesDialog.secondTabButton) {
                    gameServicesDialog.selectSecondTab()
                } else if (parts == gameServicesDialog.thirdTabButton) {
                    gameServicesDialog.selectThirdTab()
                } else if (parts == gameServicesDialog.openButton) {
                    // The open button shows achievements on the achievements tab. On any other tab
                    // it shows leaderboard 0.
                    if (gameServicesDialog.isAchievementsTab) {
                        _gameServices.showAchievements()
                    } else {
                        _gameServices.showLeaderboard(0)
                    }
                }
            }
        })
        gameServicesDialog.setFrameListener(object : FramePanel.FrameListener {
            override fun onFrameOut(parts: FramePanel) {
                hideWhenReady()
            }

            override fun onFrameIn(parts: FramePanel) {}
        })
        syncDialog.setClickListener(object : EventDispatcher {
            override fun dispatch(parts: TouchHandler, componentId: Int) {
                if (parts == syncDialog.closeButton) {
                    syncDialog.close()
                } else if (parts == syncDialog.cloudButton) {
                    syncDialog.chooseCloud()
                } else if (parts == syncDialog.localButton) {
                    syncDialog.chooseLocal()
                } else if (parts == syncDialog.confirmButton) {
                    // The confirm dialog is opened by the sync dialog itself, and is passed in
                    // here.
                    syncDialog.openConfirm(cloudDataDialog)
                }
            }
        })
        syncDialog.setFrameListener(object : FramePanel.FrameListener {
            override fun onFrameOut(parts: FramePanel) {
                closeDialogIfShowing()
            }

            override fun onFrameIn(parts: FramePanel) {}
        })
        cloudDataDialog.setClickListener(object : EventDispatcher {
            override fun dispatch(parts: TouchHandler, componentId: Int) {
                if (parts == cloudDataDialog.closeButton) {
                    cloudDataDialog.close()
                } else if (parts == cloudDataDialog.cancelButton) {
                    cloudDataDialog.cancel()
                } else if (parts == cloudDataDialog.okButton) {
                    // The confirm dialog is settled first, and then the sync choice dialog is
                    // told.
                    cloudDataDialog.confirm()
                    syncDialog.onConfirmed()
                }
            }
        })
        cloudDataDialog.setFrameListener(object : FramePanel.FrameListener {
            override fun onFrameOut(parts: FramePanel) {
                closeDialogIfShowing()
            }

            override fun onFrameIn(parts: FramePanel) {}
        })
        updateDialog.setClickListener(object : EventDispatcher {
            override fun dispatch(parts: TouchHandler, componentId: Int) {
                // As in the review dialogs, a tap on any other part is sent as the text "null".
                var state: String? = null
                if (parts == updateDialog.closeButton) {
                    updateDialog.close()
                    state = "Close"
                } else if (parts == updateDialog.updateButton) {
                    ExternalIntents.openPlayStore(context)
                    state = "GoPlaystore"
                }
                val map: MutableMap<String, String> = LinkedHashMap()
                map["State"] = state.toString()
                AnalyticsEvent.REQUEST_Update.send(map)
            }
        })
        updateDialog.setFrameListener(object : FramePanel.FrameListener {
            override fun onFrameOut(parts: FramePanel) {
                closeDialogIfShowing()
            }

            override fun onFrameIn(parts: FramePanel) {}
        })
        purchaseDialog.setClickListener(object : EventDispatcher {
            override fun dispatch(parts: TouchHandler, componentId: Int) {
                if (parts == purchaseDialog.closeButton) {
                    purchaseDialog.close()
                }
            }
        })
        purchaseDialog.setFrameListener(object : FramePanel.FrameListener {
            override fun onFrameOut(parts: FramePanel) {
                // While the remove-ads dialog is showing, nothing happens here, so that dialog
                // stays up. Otherwise an open item shop is closed the same way as its close button
                // (message first, then close), or the screen is hidden.
                if (!removeAdsDialog.isShowing) {
                    if (itemShopDialog.isShowing) {
                        showDialog(10)
                        itemShopDialog.close()
                    } else {
                        hideWhenReady()
                    }
                }
            }

            override fun onFrameIn(parts: FramePanel) {}
        })
        gameItemShopDialog.setClickListener(object : EventDispatcher {
            override fun dispatch(parts: TouchHandler, componentId: Int) {
                if (parts == gameItemShopDialog.closeButton) {
                    gameItemShopDialog.close()
                } else if (parts == gameItemShopDialog.okButton) {
                    gameItemShopDialog.close()
                } else if (parts == gameItemShopDialog.feedbackButton) {
                    gameItemShopDialog.sendFeedback(_feedbackListener)
                } else if (parts == gameItemShopDialog.shopButton) {
                    showDialog(6)
                }
            }
        })
        gameItemShopDialog.setFrameListener(object : FramePanel.FrameListener {
            override fun onFrameOut(parts: FramePanel) {
                hideWhenReady()
            }

            override fun onFrameIn(parts: FramePanel) {}
        })
        quitDialog.setClickListener(object : EventDispatcher {
            override fun dispatch(parts: TouchHandler, componentId: Int) {
                if (parts == quitDialog.closeButton || parts == quitDialog.cancelButton) {
                    quitDialog.close()
                } else if (parts == quitDialog.okButton) {
                    quitDialog.confirm()
                } else if (parts == quitDialog.houseAdButton) {
                    settingDialog.show(Referrer.QuitDialog)
                }
            }
        })
        quitDialog.setFrameListener(object : FramePanel.FrameListener {
            override fun onFrameOut(parts: FramePanel) {
                // The quit message goes out only when quit was chosen. The close message is sent
                // in every case.
                if (quitDialog.isQuitSelected) {
                    showDialog(7)
                }
                closeDialogIfShowing()
            }

            override fun onFrameIn(parts: FramePanel) {}
        })
        settingDialog.setClickListener(object : EventDispatcher {
            override fun dispatch(parts: TouchHandler, componentId: Int) {
                if (parts == settingDialog.closeButton) {
                    settingDialog.close()
                } else {
                    settingDialog.onAdClicked(parts)
                }
            }
        })
        settingDialog.setFrameListener(object : FramePanel.FrameListener {
            override fun onFrameOut(parts: FramePanel) {
                closeDialogIfShowing()
            }

            override fun onFrameIn(parts: FramePanel) {}
        })
        // Debug builds add a centred label so it is visible when this screen is shown.
        if (AppFlags.DEBUG) {
            addChild(
                TextLabel(
                    activity, screenWidth / 2f, 100f, "Dialog Screen visible", 30f, null,
                    TextDirection.CENTER, 0f, 0f, 0f, 1f, 1f
                )
            )
        }
    }

    fun showDialogTask() {
        // Skips a dialog that is already closing, so close() is not started twice.
        if (gameServicesDialog.isShowing && !gameServicesDialog.isClosing) gameServicesDialog.close()
    }

    fun setFeedbackListener(feedbackListener: FeedbackView.FeedbackListener) {
        _feedbackListener = feedbackListener
    }

    fun setGameServices(gameServices: GameServices) {
        _gameServices = gameServices
        gameServicesDialog.setGameServices(gameServices)
    }

    fun setSoundEnabled(seedFlag: Boolean) {
        mainDialog.setSoundEnabled(seedFlag)
    }

    fun hideSpecialDialog() {
        // Only clears the flag when it is set.
        if (gameItemShopDialog.isShowing) gameItemShopDialog.isShowing = false
    }

    fun setMyTextViewListener(myTextViewListener: HttpTextScreen.TextCallback) {
        _myTextViewListener = myTextViewListener
    }

    fun setOnAdsListener(onAdsListener: ScreenActions) {
        _onAdsListener = onAdsListener
    }

    fun setOnBoughtIABItemListener(onBoughtIABItemListener: SkuListener) {
        _onBoughtIABItemListener = onBoughtIABItemListener
    }

    fun showSoundDialog() {
        isVisible = true
        soundDialog.show()
    }

    fun showCompensation(compensationContents: Compensation.Contents) {
        isVisible = true
        // This makes the screen visible and hands the contents to the notice dialog. No show call
        // is made here.
        noticeDialog.setCompensation(compensationContents)
    }

    fun syncCloudData(
        cloudToLocalString: String,
        localToCloudString: String,
        cloudGameDataContainer: PropertySettings
    ) {
        isVisible = true
        syncDialog.show(cloudToLocalString, localToCloudString, cloudGameDataContainer)
    }

    fun showSettingDialog(referrer: Referrer) {
        isVisible = true
        settingDialog.show(referrer)
    }

    /**
     * When openScreen is true, the screen message is sent before the level is shown.
     */
    fun showGameLevel(gameLevel: GameLevel, openScreen: Boolean) {
        isVisible = true
        if (openScreen) showDialog(9)
        playDialog.showLevel(gameLevel, openScreen)
    }

    fun showClearedDialogAfterInterstitialAds() {
        // Runs the stored task at most once. The field is cleared even when it was null, so a
        // second call only logs an error.
        val showClearedDialogTask = _showClearedDialogTask
        // A missing task is logged as an error, not thrown.
        if (showClearedDialogTask != null) showClearedDialogTask.run() else Logging.logError(
            MyFatalException("showClearedDialogAfterInterstitialAds() _showClearedDialogTask is null!!")
        )
        _showClearedDialogTask = null
    }

    fun grantPurchasedItem(purchasedItem: PurchasePopup.Item, quantity: Int) {
        isVisible = true
        purchaseDialog.showItem(purchasedItem, quantity)
    }

    fun showLevelFinished() {
        isVisible = true
        quitDialog.show()
    }

    fun showMessage(message: String) {
        isVisible = true
        updateDialog.showText(message)
    }

    override fun showError(contents: ErrorPopup.Contents, message: String?) {
        isVisible = true
        gameItemShopDialog.show(contents, message)
    }

    /**
     * The screen message is sent only when changeVisibility is true. The play dialog's item
     * buttons pass false.
     */
    override fun onItemChanged(item: Sku, changeVisibility: Boolean) {
        isVisible = true
        if (changeVisibility) showDialog(9)
        itemShopDialog.show(item)
    }

    /**
     * Runs the last task set by the cleared or pause dialog. The task is not cleared after it
     * runs. With no task, it falls back to the same screen message and hide that the back and quit
     * buttons use.
     */
    override fun onDismiss() {
        val onGamePartsFrameOutTask = _onGamePartsFrameOutTask
        if (onGamePartsFrameOutTask != null) onGamePartsFrameOutTask.run() else {
            showDialog(2)
            isVisible = false
            logInfo("_onGamePartsFrameOutTask is null. why???? -> BACK_TO_GAME_LEVEL_SCREEN to prevent nullPo.")
            Logging.logError(
                MyFatalException("_onGamePartsFrameOutTask is null. why???? -> BACK_TO_GAME_LEVEL_SCREEN to prevent nullPo.")
            )
        }
    }

    fun showTutorial(playLiveEnabled: Boolean, gameLiveEnabled: Boolean, showClearedOverlay: Boolean) {
        isVisible = true
        mainDialog.applySettings(playLiveEnabled, gameLiveEnabled, showClearedOverlay)
    }

    fun showReviewBumper() {
        isVisible = true
        reviewBumperDialog.show()
    }

    fun showLoginBonus(show: Boolean) {
        isVisible = true
        loginBonusDialog.show(show)
    }

    fun showRemoveAdsDialog(isCurrentScene: Boolean) {
        isVisible = true
        removeAdsDialog.show(isCurrentScene)
    }

    fun showJewelShop(isStoryMode: Boolean, playable: GameLevel?) {
        isVisible = true
        starShopDialog.show(isStoryMode, playable)
    }

    fun showTutorialPrompt(skipTask: Runnable, tutorialTask: Runnable) {
        isVisible = true
        tutorialPromptDialog.show(skipTask, tutorialTask)
    }

    companion object {
        private const val FONT_HEIGHT = 140f
        /**
         * 60 * 60 * 24 * 1000 * 7 = 604,800,000, which fits in an Int before conversion to Long.
         */
        private const val ONE_WEEK_MILLISECONDS = (60 * 60 * 24 * 1000 * 7).toLong()
    }
}
