/*
 * Hosts the game's popups as children of one GL screen and connects each popup's clicks and
 * slide-out ends to the game, shop, review, sign-in and sync logic. The constructor builds
 * twenty-four popups on background threads in three batches of eight and five more on its own
 * thread, then attaches all of them and gives each a click listener and a frame listener. Clicks
 * mostly call into the popup itself. The follow-up work runs in that popup's onFrameOut, which
 * hides the screen and passes a numbered message on through showDialog. Two stored Runnables carry
 * a pending step across a popup's exit or an interstitial ad, and the lateinit listeners must be
 * set through their setters before the popups that read them are clicked.
 */
package app.screen

import puzzle.HintFinder
import ads.AdsControllerPrefs
import app.config.AppConfig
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
import app.property.AssistType
import app.property.Sku as ProductId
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

/**
 * Acts both as a GlScreen and as the PopupListener whose overrides below the popups call back
 * into. Most overrides make this screen visible and then open one popup. The Boolean ones return
 * true only when their popup's own check let it open.
 */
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
     * Set through setFeedbackListener. Read by the main menu's feedback button, the review
     * feedback popup and the error popup's mail button. As a lateinit, reading it before the
     * setter has run throws UninitializedPropertyAccessException.
     */
    private lateinit var _feedbackListener: FeedbackView.FeedbackListener
    /**
     * Set through setMyTextViewListener. Its only use is the open-source licenses request from the
     * main menu's about button.
     */
    private lateinit var _myTextViewListener: HttpTextScreen.TextCallback
    /**
     * The four fields from here are set together by setControlListeners. This one receives the
     * chosen level through attach, starts play after the play popup closes, and is released when
     * the cleared or pause popup slides out. Its isActive decides whether hideWhenReady passes on
     * message 8.
     */
    private lateinit var _onControlGameListener: TourController
    /**
     * Told of pause, finish and hide by the pause popup, and given the mark-option and quiz
     * results when those popups slide out.
     */
    private lateinit var _onControlGameEngineListener: TourListener
    /**
     * Refreshed when the confirm popup's primary button is pressed, before the popup confirms.
     */
    private lateinit var _gameEngineControl: Refreshable
    /**
     * Checked with isDismissed, or dismissed, when the ask-next popup slides out; its state
     * decides whether the screen stays visible.
     */
    private lateinit var _onESCAutoPencilmarkConfirmListener: Dismissible
    /**
     * Set through setOnAdsListener. Requests the interstitial before a deferred cleared popup, and
     * the rewarded ads for a life or for jewels.
     */
    private lateinit var _onAdsListener: ScreenActions
    /**
     * Set through setOnBoughtIABItemListener. Receives the SKU of the remove-ads product or of a
     * jewel pack.
     */
    private lateinit var _onBoughtIABItemListener: SkuListener
    /**
     * Set by setGameServices, which also hands the same object to the sign-in scene.
     */
    private lateinit var _gameServices: GameServices
    /**
     * Invoked on every click on the sound popup, matched or not. It must be assigned before that
     * popup can be clicked.
     */
    lateinit var updateNavigationAdsVolumeButtonIcon: () -> Unit
    /**
     * Invoked after the main menu's theme button cycles the theme. It must be assigned before that
     * button is used.
     */
    lateinit var updateNavigationSeVolumeButtonIcon: () -> Unit

    /**
     * One of the five popups built directly on the constructor's thread rather than in a
     * background batch.
     */
    private val gameItemShopDialog: ErrorPopup
    private val quitDialog: ChoicePopup
    private val settingDialog: HouseAdDialog
    /**
     * Blocks the calling thread until the job finishes and returns its value. An exception thrown
     * inside the job is rethrown from await. The three await helpers share this body and differ
     * only in name.
     */
    private fun <T> awaitTierOne(job: Deferred<T>): T = runBlocking { job.await() }
    private fun <T> awaitTierTwo(job: Deferred<T>): T = runBlocking { job.await() }
    private fun <T> awaitTierThree(job: Deferred<T>): T = runBlocking { job.await() }
    /**
     * Builds eight popups in a fixed order into a Tuple8, so each popup's position is the slot a
     * destructuring declaration reads. Here only the BottomPopup gets the screen height less the
     * bottom navigation height, and only the PlayDialog takes numericType.
     */
    private fun tierOneDeferred(activity: Activity, typeface: Typeface, fontSize: Float, lang: Language, screenWidth: Int, screenHeight: Int, numericType: FontFamily, bottomNavigationHeight: Int) =
        Tuple8(
            OptionsScreen(activity, typeface, fontSize, lang, screenWidth, screenHeight),
            LanguageDialog(activity, typeface, fontSize, screenWidth, screenHeight),
            ThemePickerScreen(activity, typeface, fontSize, lang, screenWidth, screenHeight),
            LocalizedDialog(activity, typeface, fontSize, lang, screenWidth, screenHeight),
            TutorialScene(activity, typeface, fontSize, lang, screenWidth, screenHeight),
            PlayDialog(activity, typeface, fontSize, lang, numericType, screenWidth, screenHeight),
            ClearedDialog(activity, typeface, fontSize, lang, screenWidth, screenHeight),
            BottomPopup(activity, typeface, fontSize, screenWidth, screenHeight - bottomNavigationHeight)
        )
    /**
     * The second group of eight follows the same pattern, and every popup in it gets the full
     * screen height.
     */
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
     * In the third group of eight, the DialogView is the one given the height less the bottom
     * navigation. Both the DialogView and the RewardScreen take numericType.
     */
    private fun tierThreeDeferred(activity: Activity, typeface: Typeface, fontSize: Float, numericType: FontFamily, screenWidth: Int, screenHeight: Int, bottomNavigationHeight: Int, lang: Language) =
        Tuple8(
            DialogView(activity, typeface, fontSize, numericType, screenWidth, screenHeight - bottomNavigationHeight),
            ResultScene(activity, typeface, fontSize, screenWidth, screenHeight),
            ShopScreen(activity, typeface, fontSize, lang, screenWidth, screenHeight),
            RewardScreen(activity, typeface, fontSize, lang, numericType, screenWidth, screenHeight),
            CompensationScreen(activity, typeface, fontSize, lang, screenWidth, screenHeight),
            SignInScene(activity, typeface, fontSize, lang, screenWidth, screenHeight),
            SyncChoiceDialog(activity, typeface, fontSize, lang, screenWidth, screenHeight),
            SyncConfirmDialog(activity, typeface, fontSize, lang, screenWidth, screenHeight)
        )

    /**
     * Decides whether a clear should lead on to the review bumper. With review turned off in
     * AppConfig, it logs the call, reports it as an exception and returns false. Otherwise every
     * condition below must hold. The && chain runs left to right, so it stops at the first
     * failure, and the online check runs only for a three-star level.
     */
    private fun isStarReviewable(level: GameLevel): Boolean {
        if (!AppConfig.getInstance(context).isReviewEnabled()) {
            logInfo("Not call review. $level")
            Logging.reportException(MyException("Not call review. $level"))
            return false
        }
        // The conditions are: three stars, online, review status still NOT_YET, ratio above 80 (80
        // fails, 81 passes), and an int stored under PrK1_I of at least 3 (0 when unset). More
        // than ONE_WEEK_MILLISECONDS must also have passed since the last request. With a last
        // request time of 0, the difference is the whole current epoch time, which passes. A
        // request made six days ago (518,400,000 ms) fails.
        return (level.starCount == StarRating.STAR_3.starCount && DeviceUtils.isOnline(
            context
        ) && ReviewStatus.getStatus(context)
            .matches(ReviewStatus.NOT_YET)) && level.ratio > 80 && (SettingsStore.obtain(
            context
        ).getInt("PrK1_I", 0) >= 3) && (System.currentTimeMillis() - ReviewStatus.getLastRequestTime(
            context
        )) > ONE_WEEK_MILLISECONDS
    }

    /**
     * Ends a review round whichever popup it ended in. The cleared popup's buttons are enabled
     * again and the bumper is hidden. The store and feedback popups are closed only when visible,
     * so the method can be called when neither of them is open.
     */
    private fun resetReviewState() {
        clearedDialog.enableButtons()
        reviewBumperDialog.hide()
        if (reviewDialog.isVisible) reviewDialog.hideBottom()
        if (reviewFeedbackDialog.isVisible) reviewFeedbackDialog.resetBottom()
    }

    /**
     * Makes the same alignTop call that a click on the shop's buy button makes.
     */
    fun dismissRemoveAdsDialog() {
        removeAdsDialog.alignTop()

    }

    /**
     * Hides this screen and every FramePanel child, then always passes on message 8. It does
     * nothing when the screen isn't shown. hideWhenReady differs only in skipping message 8 while
     * the game controller is active. The notice, sync, cloud data, update, quit and setting popups
     * use this close, as does the star shop when nothing was chosen.
     */
    private fun closeDialogIfShowing() {
        if (isShown) {
            isVisible = false
            // A dialog that handed over to the one closing goes with the screen.
            for (dialog in this) if (dialog is FramePanel) dialog.isVisible = false
            showDialog(8)
        }
    }

    /**
     * Set only when onProductUpdated is told an update is pending. It holds the cleared popup's
     * show call until showClearedDialogAfterInterstitialAds runs it and sets the field back to
     * null.
     */
    private var _showClearedDialogTask: Runnable? = null
    /**
     * Built directly on the constructor's thread, like the purchase, error, quit and setting
     * popups.
     */
    private val updateDialog: RequestUpdateDialog
    private val purchaseDialog: PurchasePopup
    /**
     * The twenty-four fields from here down to cloudDataDialog are filled from the three
     * background batches, eight from each. All of them are assigned before the constructor
     * returns.
     */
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


    /**
     * Holds the step to take after the cleared or pause popup leaves. Their buttons set it, and
     * onDismiss runs it once. A later button press before that replaces it.
     */
    private var _onGamePartsFrameOutTask: Runnable? = null
    /**
     * Hands out the sign-in scene as its SyncCallback, so a caller can report sync results to it.
     */
    fun getLevelSelectDialog(): SyncCallback =
        gameServicesDialog

    /** The tutorial prompt's box: while it is ticked, the title's play asks first. */
    val isTutorialPromptEnabled: Boolean
        get() = tutorialPromptDialog.isTutorialEnabled

    /**
     * True while the tutorial prompt popup is visible.
     */
    fun isGameResultShowing(): Boolean =
        tutorialPromptDialog.isVisible

    /**
     * Logs at INFO level under the DialogScreen tag. Every review-status change below is logged
     * through it.
     */
    private fun logInfo(p1: String): Unit =
        Logging.logMessage(LogPriority.INFO, "DialogScreen", p1)

    // Passes a screen message id on to the screen controller.
    private fun showDialog(p1: Int) =
        GlScreen.closeDialog(this, p1)

    /**
     * Common end of most popups' slide-out. It hides this screen and every FramePanel child, so a
     * popup opened from another one closes with it. Message 8 is passed on only when the game
     * controller reports it is not active, so a popup closed during play doesn't trigger that
     * message. It does nothing unless the screen is shown.
     */
    private fun hideWhenReady() {
        if (isShown) {
            isVisible = false
            for (dialog in this) if (dialog is FramePanel) dialog.isVisible = false
            // Reads a lateinit listener, so setControlListeners must have run before any popup
            // slides out through here.
            if (!_onControlGameListener.isActive()) showDialog(8)
        }
    }

    /**
     * The screen is made visible even when it isn't yet shown. The pause popup's extra part
     * follows the flag only when isShown is already true, so a call made before the screen appears
     * changes this screen's visibility alone.
     */
    override fun setLoading(loading: Boolean) {
        isVisible = true
        if (isShown) pauseDialog.setExtraVisible(loading)
    }

    /**
     * Returns true only when the reminder popup's check passes and it has been opened through
     * confirmAndDismiss. A false result leaves the screen untouched.
     */
    override fun isShowing(): Boolean {
        if (resetDialog.isReminderEnabled()) {
            isVisible = true
            resetDialog.confirmAndDismiss()
            return true
        }
        return false
    }

    /**
     * Must run before any popup click or exit reaches the game. The play, cleared, pause, confirm,
     * option, quiz and ask-next popups all read these four lateinit fields.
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

    /**
     * Both sync popups report to the same applier, whichever of them makes the final choice.
     */
    fun setOnSyncCloudUserListener(onSyncCloudUserListener: PropertyApplier) {
        syncDialog.setOnSyncCloudUserListener(onSyncCloudUserListener)
        cloudDataDialog.setOnSyncCloudUserListener(onSyncCloudUserListener)
    }

    /**
     * Passes the same mode to all 29 popups built in the constructor. A popup added to the screen
     * also needs a call here, or it keeps the colours it was built with.
     */
    fun applyLayoutMode(layoutMode: Int) {
        mainDialog.setColor(layoutMode)
        menuDialog.setColor(layoutMode)
        levelSelectDialog.setColor(layoutMode)
        soundDialog.setColor(layoutMode)
        tutorialPromptDialog.setColor(layoutMode)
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

    /**
     * With hasUpdate true, the cleared popup is not shown now. Its show call is saved, with the
     * third argument true and no star listener, and an interstitial is requested.
     * showClearedDialogAfterInterstitialAds runs the saved call later. Otherwise the popup shows
     * at once. When isStarReviewable holds, the end of the star animation calls reset on the
     * review bumper, the same call that showReviewBumper uses to open it.
     */
    override fun onProductUpdated(gameLevel: GameLevel, hasUpdate: Boolean) {
        isVisible = true
        if (hasUpdate) {
            _showClearedDialogTask = Runnable { clearedDialog.show4(gameLevel, null, true) }
            logInfo("gameLevel:$gameLevel call showAdsInterstitial()")
            _onAdsListener.showAdsInterstitial()
        } else {
            val onShownListener = if (isStarReviewable(gameLevel)) object : ClearedDialog.StarAnimListener {
                override fun onStarAnimEnd() {
                    reviewBumperDialog.reset()
                }
            } else null
            clearedDialog.show4(gameLevel, onShownListener, false)
        }
    }

    /**
     * Hands a finished quiz's data to the quiz popup only when its isSoundOn check passes. A true
     * result means the popup was opened; false means nothing was shown and the screen's visibility
     * is unchanged.
     */
    override fun handleResult(
        won: Boolean,
        page: Int,
        puzzleCount: Int,
        mistakeArray: BooleanArray,
        emptyArray: BooleanArray
    ): Boolean {
        if (creditsDialog.isSoundOn()) {
            isVisible = true
            creditsDialog.restore(won, page, puzzleCount, mistakeArray, emptyArray)
            return true
        }
        return false
    }

    /**
     * Opens the mark-option popup at the given field and population only when its prompt is
     * enabled. A true result means it was opened.
     */
    override fun onSelect(field: Int, population: Int): Boolean {
        if (gameOptionDialog.isPromptEnabled()) {
            isVisible = true
            gameOptionDialog.setPosition(field, population)
            return true
        }
        return false
    }

    /**
     * Picks the ask-next mode from the technique the level requires. A level requiring CRBE gets
     * AskNextMode.CRBE, and a level requiring any other technique gets AskNextMode.OTHER. If that
     * mode is enabled, the popup opens in it and true is returned; otherwise nothing happens and
     * false is returned.
     */
    override fun isPurchasable(gameLevel: GameLevel): Boolean {
        val itemType = if (gameLevel.levelKind.requirement.technique != HintFinder.Technique.CRBE) AskNextDialog.AskNextMode.OTHER else AskNextDialog.AskNextMode.CRBE
        if (interstitialDialog.isModeEnabled(itemType)) {
            isVisible = true
            interstitialDialog.setAskNextMode(itemType)
            return true
        }
        return false
    }

    /**
     * The text height for FONT_HEIGHT (140) is measured once here. Every popup receives the same
     * value as its font size.
     */
    init {
        val contents = FramePanel.getTextHeight(typeface, FONT_HEIGHT)
        // The remaining dialogs are built in three batches on background threads.
        val testJob =
            CoroutineScope(Dispatchers.Default).async {
                // Starts at once on Dispatchers.Default and runs while the five popups further
                // down are built on the constructor's own thread.
                tierOneScreens(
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
                // The second batch runs in parallel with the first and gets no numericType or
                // navigation height.
                tierTwoScreens(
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
                // The third batch is the only one of the three that is given the bottom navigation
                // height after numericType.
                tierThreeScreens(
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
        // Each of the five directly built popups gets the button sound as its state listener and
        // the dialog sound as its frame callback. These two calls are repeated for each of them
        // below.
        updateDialog = RequestUpdateDialog(activity, typeface, contents, lang, screenWidth, screenHeight)
        updateDialog.setStateListener(ButtonSoundCallback)
        updateDialog.frameCallback = DialogSoundCallback
        // The purchase popup is laid out on the screen height less the bottom navigation height.
        purchaseDialog = PurchasePopup(
            activity,
            typeface,
            contents,
            lang,
            screenWidth,
            (screenHeight - bottomNavigationHeight)
        )
        purchaseDialog.setStateListener(ButtonSoundCallback)
        purchaseDialog.frameCallback = DialogSoundCallback
        gameItemShopDialog = ErrorPopup(activity, typeface, contents, lang, screenWidth, screenHeight)
        gameItemShopDialog.setStateListener(ButtonSoundCallback)
        gameItemShopDialog.frameCallback = DialogSoundCallback
        quitDialog = ChoicePopup(activity, typeface, contents, lang, screenWidth, screenHeight)
        quitDialog.setStateListener(ButtonSoundCallback)
        quitDialog.frameCallback = DialogSoundCallback
        settingDialog = HouseAdDialog(activity, typeface, contents, lang, screenWidth, screenHeight)
        settingDialog.setStateListener(ButtonSoundCallback)
        settingDialog.frameCallback = DialogSoundCallback
        // Destructuring follows Tuple8 order, so it must match the order of the constructors in
        // tierOneScreens.
        val (optionsScreen, languageDialog, themePickerScreen, localizedDialog, tutorialScene, playScreen, clearedScreen, bottomPopup) =
            runBlocking { app.screen.awaitTierOne(testJob) }
        // The order here must match tierTwoScreens.
        val (confirmDialog, settingsScreen, quizScreen, askNextDialog, reminderDialog, ratingDialog, dualButtonScreen, feedbackScreen) =
            runBlocking { app.screen.awaitTierTwo(testJob1) }
        // The order here must match tierThreeScreens.
        val (dialogView, resultScene, shopScreen, rewardScreen, compensationScreen, signInScene, syncChoiceDialog, syncConfirmDialog) =
            runBlocking { app.screen.awaitTierThree(testJob2) }
        // By this point the three awaits above have blocked until every batch finished, so each
        // field below gets a built popup. A batch that failed has already thrown out of the
        // constructor.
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
        // Attaches all 29 popups as children of this screen. These children are what the loops in
        // hideWhenReady and closeDialogIfShowing walk over when they hide each FramePanel.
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
        // Main menu. Each button either changes the menu itself, opens another popup of this
        // screen, passes on a numbered message or opens a link; componentId is not used. A part
        // matching no button does nothing.
        mainDialog.setClickListener(object : EventDispatcher {
            override fun dispatch(parts: TouchHandler, componentId: Int) {
                if (parts == mainDialog.headerButton) {
                    mainDialog.anchorToBottom()
                } else if (parts == mainDialog.feedbackButton) {
                    // Sends contact feedback with the fixed tag A and empty text through the
                    // lateinit feedback listener.
                    _feedbackListener.onFeedback(
                        FeedbackView.FeedbackType.CONTACT,
                        "A",
                        ""
                    )
                } else if (parts == mainDialog.languageButton) {
                    menuDialog.resetLanguage()
                } else if (parts == mainDialog.vibrationButton) {
                    // Calls the enable or save step on the mark-option, quiz, cloud data,
                    // ask-next, reminder and tutorial popups. It then shows the menu's hints and
                    // stores the tour's Shown flag as false.
                    gameOptionDialog.enable()
                    creditsDialog.enableSound()
                    cloudDataDialog.enableDontAskAgain()
                    interstitialDialog.saveModes()
                    resetDialog.enableReminder()
                    tutorialPromptDialog.enableTutorial()
                    mainDialog.showHints()
                    TourPrefs.obtain(context).setBoolean(TourPrefs.TourStatus.Shown.name, false)
                } else if (parts == mainDialog.musicButton) {
                    // Toggles sound first, then passes on message 4.
                    mainDialog.toggleSound()
                    showDialog(4)
                } else if (parts == mainDialog.closeButton) {
                    levelSelectDialog.applyThemeColor()
                } else if (parts == mainDialog.themeButton) {
                    // Cycles the theme, then runs the sound-effect icon callback.
                    mainDialog.cycleTheme()
                    updateNavigationSeVolumeButtonIcon.invoke()
                } else if (parts == mainDialog.notificationToggle) {
                    soundDialog.showBottom()
                } else if (parts == mainDialog.soundButton) {
                    // Resets the sign-in scene to the current connection state. It needs
                    // setGameServices to have run first.
                    gameServicesDialog.resetSignIn(_gameServices.isConnected)
                } else if (parts == mainDialog.shareButton) {
                    settingDialog.showFor(Referrer.SettingDialog)
                } else if (parts == mainDialog.rateButton) {
                    showDialog(11)
                } else if (parts == mainDialog.backButton) {
                    ExternalIntents.openUrl(context, getString(R.string.first_link_url))
                } else if (parts == mainDialog.helpButton) {
                    ExternalIntents.openUrl(context, getString(R.string.second_link_url))
                } else if (parts == mainDialog.aboutButton) {
                    // Asks the text listener to show the licenses text. Its address joins the
                    // app.maker.origin system property (or the built-in default when that property
                    // is unset) with a fixed path, and the string resource title and a fixed text
                    // go along with it.
                    _myTextViewListener.onResult(
                        System.getProperty("app.maker.origin", "https://www.app-maker.example") + "/apps/open_source_licenses.txt",
                        getString(R.string.open_source_licenses),
                        "The following sets forth attribution notices"
                    )
                } else if (parts == mainDialog.tutorialButton) {
                    // Anchors the menu to the bottom before passing on message 5.
                    mainDialog.anchorToBottom()
                    showDialog(5)
                } else if (parts == mainDialog.resetButton) {
                    showDialog(6)
                }
            }
        })
        // Closing the main menu runs the common hide and nothing else.
        mainDialog.setFrameListener(object : FramePanel.FrameListener {
            override fun onFrameOut(parts: FramePanel) {
                hideWhenReady()
            }

            override fun onFrameIn(parts: FramePanel) {}
        })
        menuDialog.setClickListener(object : EventDispatcher {
            override fun dispatch(parts: TouchHandler, componentId: Int) {
                // A tap on the list confirms the choice. A tap on a language button only selects
                // that language.
                if (parts == menuDialog.langList) {
                    menuDialog.confirmLanguage()
                } else if (parts is LanguageDialog.LanguageButton) {
                    menuDialog.selectLanguage(parts)
                }
            }
        })
        // A changed language passes on message 6 before the common hide, so the message goes out
        // while the screen is still shown.
        menuDialog.setFrameListener(object : FramePanel.FrameListener {
            override fun onFrameOut(parts: FramePanel) {
                if (menuDialog.hasChanged()) {
                    showDialog(6)
                }
                hideWhenReady()
            }

            override fun onFrameIn(parts: FramePanel) {}
        })
        levelSelectDialog.setClickListener(object : EventDispatcher {
            override fun dispatch(parts: TouchHandler, componentId: Int) {
                // The back button slides the picker out. A theme cell is applied at once and
                // saved; a digit cell is saved through DigitColor.
                if (parts == levelSelectDialog.getBackButton()) {
                    levelSelectDialog.slideToBottom()
                } else if (parts is ThemePickerScreen.ThemeCell) {
                    // Saved as its ordinal under the key ThemeColor.load reads at the next start.
                    SettingsStore.obtain(context).setInt("PrK1_C", parts.themeColor.ordinal)
                    ThemeColor.setTheme(parts.themeColor)
                } else if (parts is ThemePickerScreen.DigitCell) {
                    // Only saves the digit colour to preferences.
                    DigitColor.saveToPrefs(context, parts.digitColor)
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
                // The left button clears the ads Mute flag and turns menu music on. The right
                // button sets the flag and turns music off.
                if (parts == soundDialog.leftButton) {
                    AdsControllerPrefs.getInstance(context).setBoolean(AdsControllerPrefs.ControllerKey.Mute.name, false)
                    mainDialog.setMusicEnabled(true)
                } else if (parts == soundDialog.rightButton) {
                    AdsControllerPrefs.getInstance(context).setBoolean(AdsControllerPrefs.ControllerKey.Mute.name, true)
                    mainDialog.setMusicEnabled(false)
                }
                // Runs for every click on this popup, matched or not, so the navigation icon is
                // refreshed and the popup hides even after a tap on some other part.
                updateNavigationAdsVolumeButtonIcon.invoke()
                soundDialog.hideBottom()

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
                // Each button only calls into the prompt itself. The skip and tutorial tasks it
                // was opened with stay inside the popup.
                if (parts == tutorialPromptDialog.skipButton) {
                    tutorialPromptDialog.toggleTutorial()
                } else if (parts == tutorialPromptDialog.closeButton) {
                    tutorialPromptDialog.showSkipDialog()
                } else if (parts == tutorialPromptDialog.tutorialButton) {
                    tutorialPromptDialog.showResetDialog()
                } else if (parts == tutorialPromptDialog.startButton) {
                    tutorialPromptDialog.showTutorialDialog()
                }
            }
        })
        tutorialPromptDialog.setFrameListener(object : FramePanel.FrameListener {
            override fun onFrameOut(parts: FramePanel) {
                // The common hide runs before onDialogDisappeared, so the screen is already hidden
                // when the prompt is told it left.
                hideWhenReady()
                tutorialPromptDialog.onDialogDisappeared()
            }

            override fun onFrameIn(parts: FramePanel) {}
        })
        playDialog.setClickListener(object : EventDispatcher {
            override fun dispatch(parts: TouchHandler, componentId: Int) {
                // The level is read once per click. If the popup has none, any click closes it and
                // reports a fatal exception, and play doesn't start.
                val gameLevel = playDialog.gameLevel
                if (gameLevel != null) {
                    if (parts == playDialog.closeButton) {
                        playDialog.onCloseClicked()
                    } else if (parts == playDialog.playButton) {
                        // Each starting button hands the level to the controller before the
                        // popup's own step. Only the left button passes YesNo.YES. The actual
                        // start waits for the PLAY result in onFrameOut.
                        _onControlGameListener.attach(gameLevel, YesNo.NO)
                        playDialog.onPlayClicked()
                    } else if (parts == playDialog.leftButton) {
                        _onControlGameListener.attach(gameLevel, YesNo.YES)
                        playDialog.onExplainClicked()
                    } else if (parts == playDialog.rightButton) {
                        // Besides starting the level, the right button stores the current time as
                        // the ad time.
                        App.getInstance().awaitPropertyData().setAdTime(System.currentTimeMillis())
                        _onControlGameListener.attach(gameLevel, YesNo.NO)
                        playDialog.onWipClicked()
                    } else if (parts == playDialog.centerButton) {
                        _onControlGameListener.attach(gameLevel, YesNo.NO)
                        playDialog.onChangePuzzleClicked()
                    } else if (parts is PlayDialog.ItemButton) {
                        // An item button opens the item shop for its item only when it is active
                        // and not yet hinted. Passing false means no message 9 is passed on.
                        if (parts.active && !parts.hinted) {
                            onItemChanged(parts.item, false)
                        }
                    }
                } else {
                    playDialog.onCloseClicked()
                    Logging.reportException(
                        MyFatalException(
                            "PlayDialog.gameLevel is null!! componentId:$componentId -> failsafe to close the dialog."
                        )
                    )
                }
            }
        })
        playDialog.setFrameListener(object : FramePanel.FrameListener {
            override fun onFrameOut(parts: FramePanel) {
                // CLOSE passes on message 1 and hides the screen. Any result other than CLOSE or
                // PLAY leaves everything as it is.
                when (playDialog.result) {
                    PlayDialog.DialogResult.CLOSE -> {
                        showDialog(1)
                        isVisible = false
                    }
                    // With no heart left the life shop opens for the level; closing it reopens this dialog.
                    PlayDialog.DialogResult.PLAY -> if (App.getInstance().awaitPropertyData().getLifeState().count < 1) showJewelShop(false, playDialog.gameLevel) else _onControlGameListener.start()
                    else -> {}
                }
            }

            override fun onFrameIn(parts: FramePanel) {}
        })
        clearedDialog.setClickListener(object : EventDispatcher {
            override fun dispatch(parts: TouchHandler, componentId: Int) {
                // None of these buttons changes the screen at once. They store the follow-up in
                // _onGamePartsFrameOutTask and start the popup's animation, and onDismiss runs the
                // stored step later.
                if (parts == clearedDialog.getMenuButton()) {
                    // The menu step passes on message 2 and hides the screen.
                    _onGamePartsFrameOutTask = Runnable {
                        showDialog(2)
                        isVisible = false
                    }
                    clearedDialog.slideInFromLeft()
                } else if (parts == clearedDialog.getRatingView()) {
                    clearedDialog.restartPulse()
                } else if (parts == clearedDialog.getBottomButton()) {
                    settingDialog.showFor(Referrer.ClearedDialog)
                } else if (parts == clearedDialog.getRetryButton()) {
                    val clearedGameLevel = clearedDialog.gameLevel
                    if (clearedGameLevel != null) {
                        // Retry reopens the same level with openScreen true, so showGameLevel
                        // passes on message 9 before the play popup shows it.
                        _onGamePartsFrameOutTask = Runnable { showGameLevel(clearedGameLevel, true) }
                        clearedDialog.resetLeft()
                    } else {
                        Logging.reportException(MyFatalException("ClearedDialog.gameLevel is null!!. componentId: $componentId"))
                    }
                } else if (parts == clearedDialog.getNextButton()) {
                    val clearedGameLevel = clearedDialog.gameLevel
                    if (clearedGameLevel != null) {
                        _onGamePartsFrameOutTask = Runnable {
                            // The next level is looked up only when the task runs. For a level
                            // whose next is null, message 3 is passed on and the screen hides
                            // instead of opening another level.
                            val nextLevel = clearedGameLevel.next
                            if (nextLevel != null) {
                                showGameLevel(nextLevel, true)
                            } else {
                                showDialog(3)
                                isVisible = false
                            }
                        }
                        clearedDialog.slideInFromRight()
                    } else {
                        Logging.reportException(MyFatalException("ClearedDialog.gameLevel is null!!. componentId: $componentId"))
                    }
                }
                // Runs after every click on the cleared popup, whichever part was hit. With fewer
                // than 1 heart it reports a fatal exception, and in debug builds it also throws
                // it.
                if (App.getInstance().awaitPropertyData().getLifeState().count < 1) {
                    val exception = MyFatalException("ClearedDialog onClick but Life < 1")
                    Logging.reportException(exception)
                    if (AppFlags.DEBUG) {
                        throw exception
                    }
                }
            }
        })
        clearedDialog.setFrameListener(object : FramePanel.FrameListener {
            override fun onFrameOut(parts: FramePanel) {
                // Sliding out of the cleared popup releases the game controller and leaves the
                // screen's visibility unchanged.
                _onControlGameListener.release()
            }

            override fun onFrameIn(parts: FramePanel) {}
        })
        pauseDialog.setClickListener(object : EventDispatcher {
            override fun dispatch(parts: TouchHandler, componentId: Int) {
                // The first and primary buttons both collapse the menu. The extra panel resets the
                // confirm popup, whose primary button later refreshes the engine.
                if (parts == pauseDialog.getFirstButton() || parts == pauseDialog.getPrimaryButton()) {
                    pauseDialog.collapse()
                } else if (parts == pauseDialog.getExtraPanel()) {
                    gameEngineDialog.reset()
                } else if (parts == pauseDialog.getSecondButton()) {
                    // Leaving for the menu: the engine is told it is pausing at the current time,
                    // then finished and hidden. Only then is the step stored and the menu
                    // expanded.
                    _onControlGameEngineListener.onProgress(PlayState.PAUSING, System.currentTimeMillis())
                    _onControlGameEngineListener.onFinish()
                    _onControlGameEngineListener.onHide()
                    _onGamePartsFrameOutTask = Runnable {
                        showDialog(2)
                        // A pause menu still sliding out would freeze half-way (and hide the next
                        // dialog when it ends later): its own end hides the screen (hideWhenReady).
                        if (!pauseDialog.isFrameAnimating) isVisible = false
                    }
                    pauseDialog.expand()
                }
            }
        })
        pauseDialog.setFrameListener(object : FramePanel.FrameListener {
            override fun onFrameOut(parts: FramePanel) {
                // A collapsed pause popup releases the controller so play goes on. An expanded one
                // runs the common hide.
                if (!pauseDialog.isExpanded()) {
                    _onControlGameListener.release()
                } else {
                    hideWhenReady()
                }
            }

            override fun onFrameIn(parts: FramePanel) {}
        })
        gameEngineDialog.setClickListener(object : EventDispatcher {
            override fun dispatch(parts: TouchHandler, componentId: Int) {
                // Refresh runs before confirm. The confirmed state is what onFrameOut checks
                // before collapsing the pause popup.
                if (parts == gameEngineDialog.primaryButton) {
                    _gameEngineControl.refresh()
                    gameEngineDialog.confirm()
                } else if (parts == gameEngineDialog.secondaryButton) {
                    gameEngineDialog.cancel()
                }
            }
        })
        gameEngineDialog.setFrameListener(object : FramePanel.FrameListener {
            override fun onFrameOut(parts: FramePanel) {
                if (gameEngineDialog.isConfirmed()) {
                    pauseDialog.collapse()
                }
            }

            override fun onFrameIn(parts: FramePanel) {}
        })
        gameOptionDialog.setClickListener(object : EventDispatcher {
            override fun dispatch(parts: TouchHandler, componentId: Int) {
                // Each button only changes the popup's own choice. The choice reaches the engine
                // when the popup slides out.
                if (parts == gameOptionDialog.getToggleButton()) {
                    gameOptionDialog.toggleEnabled()
                } else if (parts == gameOptionDialog.getSecondButton()) {
                    gameOptionDialog.chooseRemoveMarks()
                } else if (parts == gameOptionDialog.getFirstButton()) {
                    gameOptionDialog.chooseKeepMarks()
                }
            }
        })
        gameOptionDialog.setFrameListener(object : FramePanel.FrameListener {
            override fun onFrameOut(parts: FramePanel) {
                // The engine is given the remove-marks choice and then the popup's row and column,
                // both with true, before the common hide runs.
                _onControlGameEngineListener.onVisibilityChanged(gameOptionDialog.isRemoveMarksChosen(), true)
                _onControlGameEngineListener.onLayout(
                    gameOptionDialog.getRow(),
                    gameOptionDialog.getColumn(),
                    true
                )
                hideWhenReady()
            }

            override fun onFrameIn(parts: FramePanel) {}
        })
        creditsDialog.setClickListener(object : EventDispatcher {
            override fun dispatch(parts: TouchHandler, componentId: Int) {
                if (parts == creditsDialog.getFirstButton()) {
                    creditsDialog.toggleSound()
                } else if (parts == creditsDialog.getSecondButton()) {
                    creditsDialog.submitAnswers()
                } else if (parts == creditsDialog.getThirdButton()) {
                    creditsDialog.retry()
                }
            }
        })
        creditsDialog.setFrameListener(object : FramePanel.FrameListener {
            override fun onFrameOut(parts: FramePanel) {
                // The engine is hidden and given the answered flag and the built result. Unlike
                // most popups, this one then hides the screen directly, so no message 8 is passed
                // on and no child is hidden.
                _onControlGameEngineListener.onHide()
                _onControlGameEngineListener.onEnabledChanged(creditsDialog.isAnswered(), true)
                _onControlGameEngineListener.onState(creditsDialog.buildResult())
                isVisible = false
            }

            override fun onFrameIn(parts: FramePanel) {}
        })
        interstitialDialog.setClickListener(object : EventDispatcher {
            override fun dispatch(parts: TouchHandler, componentId: Int) {
                // The yes area toggles the mode, and the no and later areas enable and disable
                // asking. The outcome is acted on only in onFrameOut.
                if (parts == interstitialDialog.yesArea) {
                    interstitialDialog.toggleAskNextMode()
                } else if (parts == interstitialDialog.noArea) {
                    interstitialDialog.enableAskNext()
                } else if (parts == interstitialDialog.laterArea) {
                    interstitialDialog.disableAskNext()
                }
            }
        })
        interstitialDialog.setFrameListener(object : FramePanel.FrameListener {
            override fun onFrameOut(parts: FramePanel) {
                // The screen stays visible only when asking is enabled and the listener is not
                // dismissed yet. When asking is disabled, the listener is dismissed and the screen
                // hides. For example, enabled but already dismissed sets isVisible to false
                // without any further call.
                val confirmed = interstitialDialog.isAskNextEnabled()
                var visible = false
                if (confirmed) {
                    if (!_onESCAutoPencilmarkConfirmListener.isDismissed) {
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
                // The no area saves and dismisses, and the yes area only toggles the reminder, so
                // the popup stays open.
                if (parts == resetDialog.noArea) {
                    resetDialog.saveAndDismiss()
                } else if (parts == resetDialog.yesArea) {
                    resetDialog.toggleReminder()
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
                // The star count is read before the click is handled, so the analytics below
                // report the choice as it was when the click arrived.
                val stars = reviewBumperDialog.selectedIndex
                if (parts == reviewBumperDialog.cancelButton) {
                    // Five stars leads to the store popup. Any other count, such as 4, opens the
                    // feedback popup with that rating.
                    if (stars == 5) {
                        reviewDialog.resumeBottom()
                    } else {
                        reviewFeedbackDialog.setRating(stars)
                    }
                } else if (parts == reviewBumperDialog.submitButton) {
                    // A first submit only stamps the request time, which restarts the week's wait
                    // in isStarReviewable. A later submit saves DECLINE, which then fails the
                    // NOT_YET check there.
                    if (ReviewStatus.getLastRequestTime(context) == 0L) {
                        ReviewStatus.setLastRequestTime(context, System.currentTimeMillis())
                    } else {
                        val status = ReviewStatus.DECLINE
                        logInfo("Review ReviewBumperDialog Prefs saved: $status")
                        ReviewStatus.saveStatus(context, status)
                    }
                    resetReviewState()
                } else {
                    reviewBumperDialog.onChoiceClicked(parts)
                }
                logInfo("Review bumper $stars stars")
                // Only the two closing buttons send the event, with Star set to the count as text,
                // for example Star=4. Star choices send nothing.
                if (parts == reviewBumperDialog.cancelButton || parts == reviewBumperDialog.submitButton) {
                    val map: MutableMap<String, String> = LinkedHashMap()
                    map["Star"] = stars.toString()
                    AnalyticsEvent.REQUEST_Review.send(map)
                }
            }
        })
        reviewDialog.setClickListener(object : EventDispatcher {
            override fun dispatch(parts: TouchHandler, componentId: Int) {
                var result: String? = null
                // The review is marked ACCEPT only when the store listing opened. When it couldn't
                // open, only the request time is stamped and the popups stay open.
                if (parts == reviewDialog.getCenterButton()) {
                    if (ExternalIntents.openStoreListing(context)) {
                        val status = ReviewStatus.ACCEPT
                        logInfo("Review ReviewDialog Prefs saved: $status")
                        ReviewStatus.saveStatus(context, status)
                        resetReviewState()
                        result = "OK"
                    } else {
                        ReviewStatus.setLastRequestTime(context, System.currentTimeMillis())
                        result = "OK but cant go"
                    }
                } else if (parts == reviewDialog.getRightButton()) {
                    ReviewStatus.setLastRequestTime(context, System.currentTimeMillis())
                    resetReviewState()
                    result = "Later"
                } else if (parts == reviewDialog.getLeftButton()) {
                    val status = ReviewStatus.DECLINE
                    logInfo("Review ReviewDialog Prefs saved: $status")
                    ReviewStatus.saveStatus(context, status)
                    resetReviewState()
                    result = "Decline"
                }
                // Sent on every click. A click on none of the three buttons leaves result null,
                // which toString sends as the text null.
                val map: MutableMap<String, String> = LinkedHashMap()
                map["GoPlayStore_5_Star"] = result.toString()
                AnalyticsEvent.REQUEST_Review.send(map)
            }
        })
        reviewFeedbackDialog.setClickListener(object : EventDispatcher {
            override fun dispatch(parts: TouchHandler, componentId: Int) {
                var result: String? = null
                if (parts == reviewFeedbackDialog.getLeftButton()) {
                    // The feedback goes out through the lateinit feedback listener before ACCEPT
                    // is saved and the review round ends.
                    reviewFeedbackDialog.sendFeedback(_feedbackListener)
                    val status = ReviewStatus.ACCEPT
                    logInfo("Review ReviewFeedbackDialog Prefs saved: $status")
                    ReviewStatus.saveStatus(context, status)
                    resetReviewState()
                    result = "OK"
                } else if (parts == reviewFeedbackDialog.getRightButton()) {
                    val status = ReviewStatus.DECLINE
                    logInfo("Review ReviewFeedbackDialog Prefs saved: $status")
                    ReviewStatus.saveStatus(context, status)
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
                // The main button and the cancel button only change the popup. The reward panel
                // and the next-phase part buy or earn a life.
                if (parts == starShopDialog.getMainButton()) {
                    starShopDialog.resetToTop()
                } else if (parts == starShopDialog.getAlreadyPlayedCancel()) {
                    starShopDialog.clearSelection()
                } else if (parts == starShopDialog.getRewardPanel()) {
                    // Full hearts bought with jewels show the purchase popup with 5 lives. If the
                    // buy fails, the shop popup opens through showRemoveAdsDialog instead.
                    if (App.getInstance().awaitPropertyData().buyFullHearts()) {
                        grantPurchasedItem(PurchasePopup.PurchaseItem.LIFE, 5)
                    } else {
                        showRemoveAdsDialog(true)
                    }
                } else if (parts == starShopDialog.getNextPhase()) {
                    logInfo("SEE_ADS_BUTTON clicked. for life")
                    _onAdsListener.showRewardedAdForLife()
                }
            }
        })
        starShopDialog.setFrameListener(object : FramePanel.FrameListener {
            override fun onFrameOut(parts: FramePanel) {
                // A level chosen in the shop reopens the play popup for it without message 9. With
                // none chosen, the screen closes and passes on message 8.
                val gameLevel = starShopDialog.getSelectedOption()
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
                // The hint panel passes on message 10 and resets the list's scroll.
                if (parts == itemShopDialog.hintPanel) {
                    showDialog(10)
                    itemShopDialog.resetScroll()
                } else if (parts is ResultScene.ItemRow) {
                    val sku = parts.item
                    // The pack's decoration picks the currency, jewels or stars, and any other
                    // decoration does nothing. Not enough jewels opens the shop popup. Not enough
                    // stars shows the LACK_OF_STAR error.
                    when (parts.itemPack.decoration) {
                        ResultScene.Rank.Decoration.JEWEL -> {
                            if (App.getInstance().awaitPropertyData().buyItemWithJewels(sku, parts.price, parts.quantity)) {
                                grantPurchasedItem(sku.setting, parts.quantity)
                            } else {
                                showRemoveAdsDialog(true)
                            }
                        }
                        ResultScene.Rank.Decoration.STAR -> {
                            if (App.getInstance().awaitPropertyData().buyItemWithStars(sku, parts.price, parts.quantity)) {
                                grantPurchasedItem(sku.setting, parts.quantity)
                            } else {
                                showError(ErrorPopup.ErrorContents.LACK_OF_STAR, "")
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
                if (parts == removeAdsDialog.getBuyButton()) {
                    removeAdsDialog.alignTop()
                } else if (parts == removeAdsDialog.getWatchAdButton()) {
                    // The watch-ad button and each jewel pack both go to the in-app purchase
                    // listener, the first with REMOVE_ADS and a pack with its own product.
                    _onBoughtIABItemListener.onSku(ProductId.REMOVE_ADS)
                } else if (parts == removeAdsDialog.getRemoveAdsButton()) {
                    showDialog(6)
                } else if (parts == removeAdsDialog.getJewelPanel()) {
                    // The jewel panel opens the login bonus popup on top of the shop.
                    showLoginBonus(true)
                } else if (parts is ShopScreen.JewelPackButton) {
                    _onBoughtIABItemListener.onSku(parts.jewelPack.product)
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
                if (parts == loginBonusDialog.mainSlot) {
                    loginBonusDialog.slideToTop()
                } else if (parts == loginBonusDialog.topSlot) {
                    // Claiming the star bonus needs a connection, and offline the SERVER_ERROR
                    // error is shown. When tryClaimReward succeeds, 5 stars are added before the
                    // purchase popup shows them.
                    if (DeviceUtils.isOnline(context)) {
                        if (loginBonusDialog.tryClaimReward()) {
                            logInfo("LOGIN_BONUS_STAR clicked. for 5 star")
                            App.getInstance().awaitPropertyData().addStars(5)
                            grantPurchasedItem(PurchasePopup.PurchaseItem.STAR, 5)
                        }
                    } else {
                        showError(ErrorPopup.ErrorContents.SERVER_ERROR, "")
                    }
                } else if (parts == loginBonusDialog.bottomSlot && loginBonusDialog.tryCollect()) {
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
                // The action button only reshows the popup at the top. Its exit always closes the
                // screen through closeDialogIfShowing.
                if (parts == noticeDialog.getActionButton()) {
                    noticeDialog.reshowAtTop()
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
                // The title and cancel buttons both hide the bottom bar. The continue and sign-in
                // buttons toggle auto sign-in and cloud save on the popup.
                if (parts == gameServicesDialog.titleButton) {
                    gameServicesDialog.hideBottomBar()
                } else if (parts == gameServicesDialog.closeButton) {
                    // Signed in, it signs out and turns auto sign-in off, so the next start stays
                    // signed out. Signed out, it opens the sign-in.
                    if (gameServicesDialog.lockInput()) {
                        _gameServices.setAutoSignIn(false)
                        _gameServices.signOut2()
                    } else {
                        gameServicesDialog.requestSignIn()
                    }
                } else if (parts == gameServicesDialog.continueButton) {
                    gameServicesDialog.toggleAutoSignIn()
                } else if (parts == gameServicesDialog.signInButton) {
                    gameServicesDialog.toggleCloudSave()
                } else if (parts == gameServicesDialog.cancelButton) {
                    gameServicesDialog.hideBottomBar()
                } else if (parts == gameServicesDialog.backButton) {
                    // Opens either the achievements or the leaderboards, depending on the popup's
                    // current tab.
                    if (gameServicesDialog.isAchievementsTab) {
                        _gameServices.showAchievements()
                    } else {
                        _gameServices.showLeaderboards2()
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
                // The three choice areas only select an option. The close area hands the cloud
                // data popup to the sync popup so it can confirm the choice.
                if (parts == syncDialog.notNowArea) {
                    syncDialog.selectNotNow()
                } else if (parts == syncDialog.cloudToLocalArea) {
                    syncDialog.selectCloudToLocal()
                } else if (parts == syncDialog.localToCloudArea) {
                    syncDialog.selectLocalToCloud()
                } else if (parts == syncDialog.closeArea) {
                    syncDialog.confirmSync(cloudDataDialog)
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
                // The yes area toggles the don't-ask flag and the later area closes this popup
                // alone.
                if (parts == cloudDataDialog.yesArea) {
                    cloudDataDialog.toggleDontAskAgain()
                } else if (parts == cloudDataDialog.laterArea) {
                    cloudDataDialog.dismiss()
                } else if (parts == cloudDataDialog.noArea) {
                    // Confirming also dismisses the sync popup, so both exits reach
                    // closeDialogIfShowing.
                    cloudDataDialog.confirmSync()
                    syncDialog.dismiss()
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
                var state: String? = null
                // The confirm button closes the popup. The cancel button opens the store listing
                // and leaves the popup open.
                if (parts == updateDialog.confirmButton) {
                    updateDialog.close()
                    state = "Close"
                } else if (parts == updateDialog.cancelButton) {
                    ExternalIntents.openStoreListing(context)
                    state = "GoPlaystore"
                }
                // Sent on every click with the State value. When neither button matched, the value
                // is the text null.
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
                if (parts == purchaseDialog.getPanel()) {
                    purchaseDialog.alignTop()
                }
            }
        })
        purchaseDialog.setFrameListener(object : FramePanel.FrameListener {
            override fun onFrameOut(parts: FramePanel) {
                // While the shop popup is still open, nothing happens, so it stays on screen under
                // the finished purchase popup. With the item shop open, message 10 is passed on
                // and its scroll is reset. Otherwise the common hide runs.
                if (!removeAdsDialog.isVisible) {
                    if (itemShopDialog.isVisible) {
                        showDialog(10)
                        itemShopDialog.resetScroll()
                    } else {
                        hideWhenReady()
                    }
                }
            }

            override fun onFrameIn(parts: FramePanel) {}
        })
        gameItemShopDialog.setClickListener(object : EventDispatcher {
            override fun dispatch(parts: TouchHandler, componentId: Int) {
                // The primary and OK buttons act the same. The restart button passes on message 6
                // and leaves the popup as it is.
                if (parts == gameItemShopDialog.getPrimaryButton()) {
                    gameItemShopDialog.showAtTop()
                } else if (parts == gameItemShopDialog.getOkCloseButton()) {
                    gameItemShopDialog.showAtTop()
                } else if (parts == gameItemShopDialog.getSendMailButton()) {
                    gameItemShopDialog.reportToContact(_feedbackListener)
                } else if (parts == gameItemShopDialog.getRestartButton()) {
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
                // The main and third panels hide the popup, and the second panel records a quit.
                // The options panel opens the setting popup with QuitDialog as referrer.
                if (parts == quitDialog.getMainPanel() || parts == quitDialog.getThirdPanel()) {
                    quitDialog.hideBottom()
                } else if (parts == quitDialog.getSecondPanel()) {
                    quitDialog.chooseQuit()
                } else if (parts == quitDialog.getOptionsPanel()) {
                    settingDialog.showFor(Referrer.QuitDialog)
                }
            }
        })
        quitDialog.setFrameListener(object : FramePanel.FrameListener {
            override fun onFrameOut(parts: FramePanel) {
                // A chosen quit passes on message 7 before the close, which then passes on message
                // 8.
                if (quitDialog.isQuitChosen()) {
                    showDialog(7)
                }
                closeDialogIfShowing()
            }

            override fun onFrameIn(parts: FramePanel) {}
        })
        settingDialog.setClickListener(object : EventDispatcher {
            override fun dispatch(parts: TouchHandler, componentId: Int) {
                // Only the back button is handled here. Every other part goes to the popup's own
                // onClick.
                if (parts == settingDialog.backButton) {
                    settingDialog.dismiss()
                } else {
                    settingDialog.onClick(parts)
                }
            }
        })
        settingDialog.setFrameListener(object : FramePanel.FrameListener {
            override fun onFrameOut(parts: FramePanel) {
                closeDialogIfShowing()
            }

            override fun onFrameIn(parts: FramePanel) {}
        })
        // Debug builds add a centred label near the top so the screen's visibility can be seen.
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
        // Hides the sign-in scene's bottom bar only when the scene is visible and not in the
        // middle of a frame animation.
        if (gameServicesDialog.isVisible && !gameServicesDialog.isFrameAnimating) gameServicesDialog.hideBottomBar()
    }

    /**
     * Must be called before the main menu's feedback button, the review feedback popup or the
     * error popup's mail button is used.
     */
    fun setFeedbackListener(feedbackListener: FeedbackView.FeedbackListener) {
        _feedbackListener = feedbackListener
    }

    fun setGameServices(gameServices: GameServices) {
        // Stored for the main menu and the sign-in scene's clicks, and passed to the scene for its
        // own use.
        _gameServices = gameServices
        gameServicesDialog.setGameServices(gameServices)
    }

    fun setSoundEnabled(seedFlag: Boolean) {
        // Passes the flag straight on as the main menu's tutorial setting.
        mainDialog.setTutorialEnabled(seedFlag)
    }

    fun hideSpecialDialog() {
        // Hides only the error popup, directly, with no message and no change to this screen's
        // visibility.
        if (gameItemShopDialog.isVisible) gameItemShopDialog.isVisible = false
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
        // As in the other methods below that open a popup, the screen is made visible before the
        // popup is shown.
        isVisible = true
        soundDialog.showBottom()
    }

    fun showCompensation(compensationContents: Compensation.Contents) {
        isVisible = true
        // The popup's exit closes the screen through closeDialogIfShowing.
        noticeDialog.setCompensation(compensationContents)
    }

    fun syncCloudData(
        cloudToLocalString: String,
        localToCloudString: String,
        cloudGameDataContainer: PropertySettings
    ) {
        isVisible = true
        // Both texts and the cloud data go to the sync popup. Its close area then passes the cloud
        // data popup along for confirmation.
        syncDialog.showChoices(cloudToLocalString, localToCloudString, cloudGameDataContainer)
    }

    fun showSettingDialog(referrer: Referrer) {
        isVisible = true
        // Also used by the main menu, the cleared popup and the quit popup, each with its own
        // referrer.
        settingDialog.showFor(referrer)
    }

    fun showGameLevel(gameLevel: GameLevel, openScreen: Boolean) {
        isVisible = true
        // With openScreen true, message 9 is passed on before the play popup shows the level. The
        // star shop's choice passes false and skips that message.
        if (openScreen) showDialog(9)
        playDialog.showLevel(gameLevel, openScreen)
    }

    fun showClearedDialogAfterInterstitialAds() {
        // Runs the deferred cleared popup at most once: the field is cleared afterwards in both
        // cases. When nothing was deferred, a fatal exception is reported and nothing is shown.
        val showClearedDialogTask = _showClearedDialogTask
        if (showClearedDialogTask != null) showClearedDialogTask.run() else Logging.reportException(
            MyFatalException("showClearedDialogAfterInterstitialAds() _showClearedDialogTask is null!!")
        )
        _showClearedDialogTask = null
    }

    fun grantPurchasedItem(purchasedItem: PurchasePopup.PurchaseItem, quantity: Int) {
        isVisible = true
        // Shared by the shop, star shop and login bonus. The popup's exit decides whether the item
        // shop or the common hide follows.
        purchaseDialog.showItem(purchasedItem, quantity)
    }

    /**
     * Called after the jewel count changed (a rewarded ad): the shop's labels are rebuilt on their
     * next draw.
     */
    fun refresh() {
        removeAdsDialog.clear()
    }

    fun showLevelFinished() {
        isVisible = true
        // Shows the quit popup through its applyLayout.
        quitDialog.applyLayout()
    }

    fun showMessage(message: String) {
        isVisible = true
        // The popup's buttons send the REQUEST_Update event.
        updateDialog.show2(message)
    }

    override fun showError(contents: ErrorPopup.ErrorContents, message: String?) {
        isVisible = true
        // The message may be null.
        gameItemShopDialog.showError(contents, message)
    }

    override fun onItemChanged(item: AssistType, changeVisibility: Boolean) {
        isVisible = true
        // With changeVisibility true, message 9 is passed on before the item shop is set. The play
        // popup's item buttons pass false.
        if (changeVisibility) showDialog(9)
        itemShopDialog.setItem(item)
    }

    /**
     * Runs the last task set by the cleared or pause dialog. The task is cleared when it
     * runs, so a later dismiss does not replay it. With no task, it falls back to the same screen message and hide that the back and quit
     * buttons use.
     */
    override fun onDismiss() {
        val onGamePartsFrameOutTask = _onGamePartsFrameOutTask
        // The field is cleared before the task runs, so a task that stores a new one keeps it for
        // the next dismiss.
        if (onGamePartsFrameOutTask != null) { _onGamePartsFrameOutTask = null; onGamePartsFrameOutTask.run() } else {
            showDialog(2)
            isVisible = false
            logInfo("_onGamePartsFrameOutTask is null. why???? -> BACK_TO_GAME_LEVEL_SCREEN to prevent nullPo.")
            Logging.reportException(
                MyFatalException("_onGamePartsFrameOutTask is null. why???? -> BACK_TO_GAME_LEVEL_SCREEN to prevent nullPo.")
            )
        }
    }

    fun showTutorial(playLiveEnabled: Boolean, gameLiveEnabled: Boolean, showClearedOverlay: Boolean) {
        isVisible = true
        // The three flags go to the main menu's applySettings.
        mainDialog.applySettings(playLiveEnabled, gameLiveEnabled, showClearedOverlay)
    }

    fun showReviewBumper() {
        isVisible = true
        // Calls the same reset that the star listener in onProductUpdated uses.
        reviewBumperDialog.reset()
    }

    fun showLoginBonus(show: Boolean) {
        isVisible = true
        // Also reached from the shop's jewel panel with true.
        loginBonusDialog.present(show)
    }

    fun showRemoveAdsDialog(isCurrentScene: Boolean) {
        isVisible = true
        // Also opened with true after a failed jewel buy in the star or item shop.
        removeAdsDialog.applyPurchaseState(isCurrentScene)
    }

    fun showJewelShop(isStoryMode: Boolean, playable: GameLevel?) {
        isVisible = true
        // The star shop's exit reopens the play popup for the level selected there. The play
        // popup's PLAY exit calls this method with a level when no heart is left.
        starShopDialog.showOption(isStoryMode, playable)
    }

    fun showTutorialPrompt(skipTask: Runnable, tutorialTask: Runnable) {
        isVisible = true
        // Both tasks are handed to the tutorial prompt, which holds them itself.
        tutorialPromptDialog.show5(skipTask, tutorialTask)
    }

    companion object {
        /**
         * Passed to getTextHeight in the constructor to get the font size shared by all popups.
         */
        private const val FONT_HEIGHT = 140f
        /**
         * 60 × 60 × 24 × 1000 × 7 = 604,800,000 ms. It is computed as an Int before toLong and
         * fits, since Int reaches about 2.1 billion.
         */
        private const val ONE_WEEK_MILLISECONDS = (60 * 60 * 24 * 1000 * 7).toLong()
    }
}
