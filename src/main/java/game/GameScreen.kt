/*
 * Lays out the top bar, the board and three button rows from the screen size in GL coordinates,
 * builds the overlays that point at those pieces, and routes every part's clicks and frame ends
 * back here. Taps arrive in dispatch and onCellClick and become engine calls. A game runs attach,
 * then start, then the board's slide in (render with FRAME_IN). It ends when a cleared or quit
 * game slides out and render with FRAME_OUT hides the screen and calls onDismiss.
 */
package game

import android.content.Context
import android.graphics.Typeface
import animation.FrameState
import app.atlas.Textures
import app.core.App
import app.font.FontFamily
import app.gamelevel.GameLevel
import app.gamelevel.LevelStars
import app.graphics.Rect2
import app.input.EventDispatcher
import app.input.TouchHandler
import app.property.AssistType
import app.property.PropertyData
import app.screen.PopupListener
import app.texture.TextureRegion
import app.ui.scroll.GlScreen
import game.ColoredButton.ButtonColor
import game.GameButtonPict.ItemKind
import graphics.sprites.GlScene
import input.OnCellClickListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import language.Language
import puzzle.GridSolver
import puzzle.HintFinder
import sudoku.GameKind
import sudoku.MarkerMode
import sudoku.NumLock
import sudoku.PendingMode
import sudoku.PlayState
import sudoku.TutorialKind
import sudoku.YesNo

/**
 * The game's screen: the top bar, the board, the tool and number buttons, and over them the hint
 * panel, the mistake popup, the clear effect, the tutorial and the UI tour. Taps on the buttons
 * and cells go to [engine]; the engine, the tutorial and the hint panel call back the members
 * below. Dialogs (pause, options, mistake check, cleared) are shown through the [PopupListener]
 * the renderer hands over with [setPopupListener].
 */
class GameScreen(
    context: Context,
    typeface: Typeface,
    fontFamily: FontFamily,
    lang: Language,
    width: Int,
    height: Int
) : GlScreen(context), TourController, TourRenderer, TourEventSink, Dismissible, OnCellClickListener, EventDispatcher {

    val gameInformation: GameProgressView
    private val gameBoard: GameBoard
    private val numberButtons: Array<ColoredButton>
    private val undoButton: ColoredButton
    private val redoButton: ColoredButton
    private val eraseButton: ColoredButton
    private val pencilButton: ColoredButton
    private val numLockButton: ColoredButton
    private val autoPencilButton: NumericButton
    private val checkMistakeButton: NumericButton
    private val markerButton: MarkerButton
    private val techniqueHintButton: NumericButton
    private val gameTechHint: GameBoardView
    private val mistakePopup: MistakePopup
    private val gameEffect: GameEffect
    private val gameTutorial: GamePlayScene
    private val tourGuide: TourGuide
    private val markerPicts: Map<MarkerMode, GameButtonPict>

    /** The rules, undo and save logic; the dialogs talk to it as TourListener and Refreshable. */
    val engine: GameEngine

    /**
     * Null until setPopupListener; every use goes through ?., so before it is set the dialog calls
     * do nothing and the queries return false.
     */
    private var popupListener: PopupListener? = null
    /**
     * True from attach until the board's slide out ends.
     */
    private var active = false
    /**
     * Set once a slide out starts, so release and onFrameEnd cannot start a second one for the
     * same game.
     */
    private var leaving = false

    val numLock: NumLock
        get() = engine.numLock
    val pendingMode: PendingMode
        get() = engine.pendingMode

    init {
        val w = width.toFloat()
        val h = height.toFloat()
        // GL space: origin at the bottom left, y grows upward.
        val barHeight = h * 0.08f
        gameInformation = GameProgressView(
            context, typeface, h, 0f, h, w, h - barHeight, w * 0.5f, true, barHeight * 0.3f, fontFamily
        )
        // The board stays square within both the width and 55% of the height. With a 1080 x 1920
        // screen, the bar is 153.6 high and the board is min(1036.8, 1056) = 1036.8 wide, 21.6
        // from each side, with its top at 1920 - 153.6 - 38.4 = 1728.
        val boardSize = minOf(w * 0.96f, h * 0.55f)
        val boardLeft = (w - boardSize) / 2f
        val boardTop = h - barHeight - h * 0.02f
        gameBoard = GameBoard(context, boardLeft, boardTop, boardLeft + boardSize, boardTop - boardSize, fontFamily)

        // Buttons take their top-left corner; three rows below the board: tools, assists, digits.
        val cell = w / 9.5f
        // Nine cells and ten equal gaps fill the width: at 1080 wide, cell is 113.68 and gap is
        // 5.68, so x(8) = 5.68 + 8 * 119.37, about 960.6, and the last digit button ends 5.68 from
        // the right edge.
        val gap = (w - 9f * cell) / 10f
        fun x(column: Float) = gap + column * (cell + gap)
        // Each row's top is measured down from the one above: tools sit just under the board,
        // assists 1.1 cells lower, and digits 1.3 cells below the assists.
        val toolTop = gameBoard.boardBottom - h * 0.02f
        val assistTop = toolTop - cell * 1.1f
        val numberTop = assistTop - cell * 1.3f
        val common = Textures.common
        fun pict(kind: ItemKind, region: TextureRegion) = GameButtonPict(kind, kind == ItemKind.NOT_ITEM, common, region)
        // Tool buttons are 1.5 cells wide and one cell high, set 1.8 columns apart.
        fun tool(column: Float, region: TextureRegion) =
            ColoredButton(context, width, height, x(column), toolTop, cell * 1.5f, cell, pict(ItemKind.NOT_ITEM, region))
        // The 146-pixel icon grid of common.png: 177 and its mirror 179 are the undo and redo
        // arrows, the cells after them the tool and assist icons.
        undoButton = tool(0f, common.getAtlasRegion177())
        redoButton = tool(1.8f, common.getAtlasRegion179())
        eraseButton = tool(3.6f, common.getAtlasRegion181())
        pencilButton = tool(5.4f, common.getAtlasRegion182())
        numLockButton = tool(7.2f, common.getAtlasRegion183())
        // Assist buttons have the same size, on their own row at columns 0.5, 2.7 and 4.9, with
        // the marker button at 7.1.
        fun assist(column: Float, kind: ItemKind, region: TextureRegion) =
            NumericButton(context, width, height, x(column), assistTop, cell * 1.5f, cell, pict(kind, region), fontFamily)
        autoPencilButton = assist(0.5f, ItemKind.AUTO_PENCILMARK, common.getAtlasRegion184())
        checkMistakeButton = assist(2.7f, ItemKind.CHECK_MISTAKE, common.getAtlasRegion185())
        techniqueHintButton = assist(4.9f, ItemKind.TECHNIQUE_HINT, common.getAtlasRegion186())
        // One picture per marker mode; setMarkerMode swaps the marker button's picture from this
        // map, and getValue throws for a mode that is missing from it.
        markerPicts = mapOf(
            MarkerMode.NO_MARKER to pict(ItemKind.MARKER_OFF, common.getAtlasRegion187()),
            MarkerMode.MARKER_LEVEL1 to pict(ItemKind.MARKER_LEVEL1, common.getAtlasRegion189()),
            MarkerMode.MARKER_LEVEL2 to pict(ItemKind.MARKER_LEVEL2, common.getAtlasRegion190()),
            MarkerMode.MARKER_PAUSE to pict(ItemKind.MARKER_PAUSE, common.getAtlasRegion188())
        )
        markerButton = MarkerButton(
            context, width, height, x(7.1f), assistTop, cell * 1.5f, cell, markerPicts.getValue(MarkerMode.NO_MARKER), fontFamily
        )
        // Digit n sits at cell n of the 4 x 4 font atlas, as TextRenderer.drawNumericDigit reads it.
        val font = fontFamily.boldStyle
        val glyph = font.cellTexelSize
        // One digit button per board size: button i shows digit i + 1, so digit 6 reads the glyph
        // at column 2, row 1 of the atlas, and cell 0 is never used.
        numberButtons = Array(gameBoard.size) { i ->
            val n = i + 1
            val region = TextureRegion((n % 4) * glyph, (n / 4) * glyph, glyph, glyph, font.atlas.size)
            ColoredButton(
                context, width, height, x(i.toFloat()), numberTop, cell, cell * 1.2f,
                GameButtonPict(ItemKind.NOT_ITEM, true, font.atlas, region)
            )
        }

        // The overlays take the board and the buttons they point at, so they are built after
        // those.
        gameTechHint = GameBoardView(context, typeface, lang, width, height, this, gameBoard)
        mistakePopup = MistakePopup(context, typeface, lang, width, height, gameBoard)
        gameEffect = GameEffect(context, gameBoard)
        gameTutorial = GamePlayScene(
            context, typeface, lang, width, height, this, gameBoard,
            numberButtons[0], numberButtons[gameBoard.size - 1], undoButton, redoButton,
            pencilButton, numLockButton, autoPencilButton, checkMistakeButton, markerButton, techniqueHintButton
        )
        // The tour gets a new Rect2 built from the help box's current edges, so later changes to
        // leftBox do not reach it.
        val help = gameInformation.leftBox
        tourGuide = TourGuide(
            context, typeface, lang, width, height, gameBoard,
            numberButtons[0], numberButtons[gameBoard.size - 1], undoButton, redoButton,
            Rect2(help.left, help.top, help.right, help.bottom),
            eraseButton, pencilButton, numLockButton, autoPencilButton, checkMistakeButton, markerButton, techniqueHintButton
        )
        // Built last because its constructor takes the board, the top bar, the effect, the
        // tutorial and the hint panel.
        engine = GameEngine(this, gameBoard, gameInformation, gameEffect, gameTutorial, gameTechHint)

        // Listeners and dispatchers: every tap comes back to dispatch below.
        gameBoard.setGameTutorial(gameTutorial)
        gameBoard.setCellClickListener(this)
        gameBoard.setFrameIoEndListener(this)
        gameBoard.setMarkerChangeListener(engine)
        gameBoard.setMarkerUpdateListener(markerButton)
        // The marker button steps through both levels and the pause (limit NO_MARKER keeps it off).
        gameBoard.setLimitMarkerMode(MarkerMode.MARKER_LEVEL2)
        gameInformation.setGameStateListener(gameBoard)
        gameInformation.setPartsFrameListener(this)
        gameInformation.setClickListener(this)
        gameEffect.setOnGameEndListener(this)
        gameTechHint.setClickListener(this)
        mistakePopup.setClickListener(this)
        tourGuide.setClickListener(this)
        // The nine tool and assist buttons follow the digit buttons, and the same list drives both
        // the listeners and the child order below.
        val buttons = numberButtons.toList<GameButton>() + listOf(
            undoButton, redoButton, eraseButton, pencilButton, numLockButton,
            autoPencilButton, checkMistakeButton, markerButton, techniqueHintButton
        )
        // A GameButton starts untouchable (looping off); the screen turns its buttons on.
        for (button in buttons) {
            button.setClickListener(this)
            button.setFrameLooping(true)
        }

        // The board takes touches up to a cell above its top (its row index truncates toward 0):
        // the top bar is added after it, so its pause and help icons are asked first.
        addChild(gameBoard)
        addChild(gameInformation)
        for (button in buttons) addChild(button)
        addParts(listOf<GlScene>(gameTechHint, mistakePopup, gameTutorial, tourGuide, gameEffect))
        isVisible = false
        gameEffect.setEffectActive(false)
    }

    fun setPopupListener(listener: PopupListener) {
        popupListener = listener
    }

    /** Taps of the buttons, the top bar, the hint panel and the tour. */
    override fun dispatch(handler: TouchHandler, type: Int) {
        // The level and the time are read once per tap, before any branch runs.
        val level = gameInformation.gameLevel
        val now = System.currentTimeMillis()
        // Branches compare handler by equality in order, so the first match wins; a handler that
        // matches none falls through to the digit search.
        when (handler) {
            undoButton -> engine.undo()
            redoButton -> engine.redo()
            eraseButton -> engine.startErase()
            pencilButton -> engine.togglePendingMode()
            // toggleNumLock returns the new state, and the digit buttons light up only when it is
            // ON.
            numLockButton -> setNumberSelected(engine.toggleNumLock() == NumLock.ON)
            // With no listener, or one that does not return true for the level, the marks are
            // filled at once.
            autoPencilButton -> if (popupListener?.isPurchasable(level) != true) fillPencilMarks()
            // The engine marks mistakes only when useItem returns true; otherwise onItemChanged
            // has already been told.
            checkMistakeButton -> if (useItem(AssistType.CHECK_MISTAKE) { it.tryCheckMistake(level) }) engine.markMistakesFor(level)
            markerButton -> engine.startGame(level, now)
            techniqueHintButton -> if (useItem(AssistType.TECHNIQUE_HINT) { it.tryTechniqueHint(level) }) engine.applyTechniqueHint(level)
            gameInformation.rightBox -> {
                // The pause is recorded with the tap time before the loading state is shown.
                engine.onProgress(PlayState.PAUSE, now)
                popupListener?.setLoading(true)
            }
            gameInformation.leftBox -> tourGuide.start(true)
            gameTechHint.toolbar -> gameTechHint.reportHint()
            gameTechHint.keypad, gameTechHint.titleBar -> gameTechHint.deactivate()
            tourGuide.skipButton -> tourGuide.skip()
            tourGuide.backButton -> tourGuide.previousStep()
            tourGuide.nextButton -> tourGuide.next()
            mistakePopup.topBar, mistakePopup.sideBar -> mistakePopup.isVisible = false
            else -> {
                // indexOf gives -1 for a handler outside numberButtons, so digit is 0 and the tap
                // is ignored; numberButtons[2] gives digit 3.
                val digit = numberButtons.indexOf(handler) + 1
                if (digit > 0) {
                    engine.applyNumber(digit)
                    // After a digit is placed, the highlight is recomputed from the current lock
                    // state.
                    setNumberSelected(engine.numLock == NumLock.ON)
                }
            }
        }
    }

    /** Uses one [item] from the player's stock, or opens the item shop when none is left. */
    private fun useItem(item: AssistType, use: (PropertyData) -> Boolean): Boolean {
        // The lambda's answer decides alone: true returns at once, and false reports the item
        // through onItemChanged with false.
        if (use(App.getInstance().awaitPropertyData())) return true
        popupListener?.onItemChanged(item, false)
        return false
    }

    /** Auto pencil marks: one item is used, input is locked while the marks animate in. */
    private fun fillPencilMarks() {
        if (!useItem(AssistType.AUTO_PENCILMARK) { it.tryAutoPencilmark(gameInformation.gameLevel) }) return
        // The lock starts before the fill; pauseAndClose turns the effect off again when the
        // animation ends.
        gameEffect.start(GameEffect.EffectMode.SCREEN_LOCK, null)
        engine.fillAllPencilMarks()
    }

    // Dismissible: the auto pencil mark explanation dialog, shown first when enabled, closed.

    /** Confirmed: the marks are filled now; true lets the dialog screen hide. */
    override val isDismissed: Boolean
        get() {
            // Each read of this property runs fillPencilMarks again.
            fillPencilMarks()
            return true
        }

    /** Declined: nothing is filled. */
    override fun dismiss() {}

    /**
     * Touches go to the visible parts, newest first. A panel whose interaction is locked still
     * takes taps on its buttons and lets the rest through (ButtonPanel), so visibility, not
     * isEnabled, decides who is asked.
     */
    private inline fun toParts(action: (TouchHandler) -> Boolean): Boolean =
        reversed().any { it.isVisible && it is TouchHandler && action(it) }

    override fun onTouchDown(x: Float, y: Float): Boolean = toParts { it.onTouchDown(x, y) }
    override fun onTouchMove(x: Float, y: Float): Boolean = toParts { it.onTouchMove(x, y) }
    override fun onTouchUp(x: Float, y: Float): Boolean = toParts { it.onTouchUp(x, y) }
    override fun onFling(velocityX: Float, velocityY: Float): Boolean = toParts { it.onFling(velocityX, velocityY) }

    override fun onCellClick(board: GameBoard, index: Int) {
        engine.onNumberPressed(index)
    }

    // TourController: the level dialog's start and play, a dialog closing, the end of a game.

    /** In a game (from attach until the parts have slid out) and shown; GlScreen draws only then. */
    override fun isActive(): Boolean = active && super.isActive()

    /**
     * Loads the level's puzzle: the game in progress when the slot has one (a puzzle number),
     * otherwise a new one. [choice] YES is the level dialog's explain button: the level is played
     * with its tutorial pages over it, as a tutorial level always is.
     */
    override fun attach(level: GameLevel, choice: YesNo) {
        // Both flags are reset here, so the new game can slide out once again.
        active = true
        leaving = false
        gameEffect.setEffectActive(false)
        engine.resetTechHint()
        // The board is cleared and the top bar set to NOT_YET_STARTED right away; the puzzle
        // arrives later from the coroutine.
        engine.clearGame()
        gameInformation.updateGameLevel(level)
        gameInformation.setGameState(PlayState.NOT_YET_STARTED, System.currentTimeMillis())
        // Runs on the Default dispatcher and awaits each step in turn: preferences, then the saved
        // or new puzzle, then the number buttons, then the tutorial when one is asked for.
        CoroutineScope(Dispatchers.Default).launch {
            engine.loadPreferencesAsync(level).await()
            if (level.puzzleNo != 0) engine.loadGameAsync(level).await()
            else engine.generatePuzzleAsync(level, 0).await()
            engine.updateNumberButtons()
            if (choice == YesNo.YES || level.gameKind == GameKind.TUTORIAL) {
                gameTutorial.startLevel(level).await()
                gameTutorial.restart(true)
            }
        }
    }

    /** Shows the screen and slides the game parts in; the clock starts when they are in. */
    override fun start() {
        isVisible = true
        // Only the board's slide takes FRAME_COUNT, and render acts only on the board's FRAME_IN,
        // so the clock starts once the board is in.
        gameBoard.startFrameIn(FRAME_COUNT)
        gameInformation.startFrameIn()
    }

    /** The item shop, opened from an assist button, closed: the game goes on as after any dialog. */
    override fun stop() = release()

    /** A dialog over the game (pause, cleared) closed: a paused game goes on. */
    override fun release() {
        if (gameInformation.gameState == PlayState.PAUSE) engine.onProgress(PlayState.IN_PROGRESS, System.currentTimeMillis())
        // After the cleared dialog the game parts slide out; their end runs the dialog's next step (onDismiss).
        if (gameInformation.gameState == PlayState.END && active && !leaving) { leaving = true; gameBoard.startFrameOut(FRAME_COUNT); gameInformation.startFrameOut() }
        // onShow runs on every release, whether the game resumed, slid out or neither.
        engine.onShow()
    }

    /** Back goes on to the bottom menu below, whose back pauses a game. */
    override fun onBackPressed(): Boolean = false

    /** The app leaves mid-game: the clock stops and the game is saved; true when it was running. */
    override fun onPauseRequested(): Boolean {
        // A game that is not yet started, paused, ended or pausing is left as it is and reported
        // as not running.
        if (gameInformation.gameState != PlayState.IN_PROGRESS) return false
        engine.onProgress(PlayState.PAUSE, System.currentTimeMillis())
        // The pause is recorded before onFinish, so onFinish sees the game already paused.
        engine.onFinish()
        return true
    }

    /** The pause dialog's quit marks the game PAUSING: the game parts then slide out. */
    override fun onFrameEnd() {
        // Any frame end can land here; the guards let only the first one in PAUSING start the
        // slide out.
        if (active && !leaving && gameInformation.gameState == PlayState.PAUSING) {
            leaving = true
            gameBoard.startFrameOut(FRAME_COUNT)
            gameInformation.startFrameOut()
        }
    }

    // TourRenderer: the board's and the top bar's slide in or out ended.

    override fun render(scene: GlScene, state: FrameState) {
        // Only the board's events act, so each step below runs once per slide even when other
        // scenes report here.
        if (scene != gameBoard) return
        if (state == FrameState.FRAME_IN) {
            engine.onCountdownStart()
            // A tutorial level skips the automatic tour.
            if (gameInformation.gameLevel.gameKind != GameKind.TUTORIAL) tourGuide.start(false)
        } else if (state == FrameState.FRAME_OUT) {
            // The screen is hidden and made inactive before onDismiss runs the next step.
            isVisible = false
            active = false
            popupListener?.onDismiss()
        }
    }

    // TourEventSink: the clear effect ended; the cleared dialog follows.

    override fun onEvent(mode: GameEffect.EffectMode) {
        // The flag is true only for COMPLETE_CLEARED_ADS; the level is the one shown in the top
        // bar.
        popupListener?.onProductUpdated(gameInformation.gameLevel, mode == GameEffect.EffectMode.COMPLETE_CLEARED_ADS)
    }

    // Called by the engine.

    fun setPendingMode(mode: PendingMode) {
        pencilButton.pressed = mode != PendingMode.NONE
    }

    fun setNumberSelected(selected: Boolean) {
        numLockButton.pressed = selected
        // For example, when selected with hintValue 4, only numberButtons[3] is pressed; when not
        // selected, every digit button is released.
        for (i in numberButtons.indices) numberButtons[i].pressed = selected && gameBoard.hintValue == i + 1
    }

    fun setNumberColor(number: Int, color: ButtonColor) {
        // number is 1-based: 1 colours numberButtons[0], and 0 or a value above the button count
        // throws.
        numberButtons[number - 1].setColor(color)
    }

    /** The undo button is white while a move can be undone, gray otherwise. */
    fun setGrayColor(undoable: Boolean) {
        undoButton.setColor(if (undoable) ButtonColor.WHITE else ButtonColor.GRAY)
    }

    /** The redo button is white while an undone move can be redone, gray otherwise. */
    fun setWhiteColor(redoable: Boolean) {
        redoButton.setColor(if (redoable) ButtonColor.WHITE else ButtonColor.GRAY)
    }

    fun setMarkerMode(markerMode: MarkerMode) {
        markerButton.setPict(markerPicts.getValue(markerMode))
        gameTechHint.setMarkerMode(markerMode)
    }

    /** Empty cells without marks: the mistake-check dialog takes over when it can show. */
    fun onMistakeCheck(
        hasConflict: Boolean, conflictCount: Int, blankCount: Int, conflicts: BooleanArray, noCandidate: BooleanArray
    ): Boolean = popupListener?.handleResult(hasConflict, conflictCount, blankCount, conflicts, noCandidate) ?: false

    /**
     * A digit placed where peers hold its pencil mark: true when the option dialog shows and will
     * have the engine clear the marks (onLayout) when it closes.
     */
    fun isPencilAllowed(cellIndex: Int, value: Int): Boolean = popupListener?.onSelect(cellIndex, value) ?: false

    fun showMistakes(hasMistakes: Boolean, report: GridSolver.ConflictReport) {
        mistakePopup.showMistakes(report)
        // The popup is always refilled from report; only a report with mistakes makes it shake.
        if (hasMistakes) mistakePopup.startShake()
    }

    fun playCompletion(mode: GameEffect.EffectMode) {
        gameEffect.start(mode, gameInformation.gameLevel)
    }

    /** The auto pencil mark animation ended: the screen lock goes. */
    fun pauseAndClose() {
        gameEffect.setEffectActive(false)
    }

    /** The hint panel asks for the tutorial of the technique it shows. */
    fun startTechniqueHint(technique: HintFinder.Technique) {
        // The panel closes at once; the tutorial is loaded on the Default dispatcher and restarted
        // only after it is ready.
        gameTechHint.deactivate()
        CoroutineScope(Dispatchers.Default).launch {
            // The technique picks the tutorial kind, and the LevelStars is built from that kind's
            // index.
            gameTutorial.startTutorial(LevelStars(TutorialKind.fromTechnique(technique).index)).await()
            gameTutorial.restart(false)
        }
    }

    // Called by the tutorial.

    fun returnToGame() {
        gameTutorial.isVisible = false
        gameBoard.setTutorialEnabled(false)
    }

    fun setPendingModeValue(mode: PendingMode) {
        engine.pendingMode = mode
    }

    /** Writes [value] into cell [index] as a tap of the cell and the digit would. */
    fun restoreBoard(index: Byte, value: Int) {
        gameBoard.selectedIndex = index.toInt()
        engine.applyNumber(value)
        if (engine.numLock == NumLock.ON) engine.onNumberPressed(index.toInt())
    }

    fun undoSteps(count: Int) {
        // A count of zero or less undoes nothing.
        repeat(count) { engine.undo() }
    }

    /** Stepping back over a page that undid moves redoes them. */
    fun skipHints(count: Int) {
        // A count of zero or less redoes nothing.
        repeat(count) { engine.redo() }
    }

    /** Undoes moves until cell [index] is empty again or nothing is left to undo. */
    fun undoUntil(index: Int) {
        // An already empty cell (colorAt 0) undoes nothing; both tests are read again after every
        // undo.
        while (gameBoard.colorAt(index) != 0 && engine.undoBytes.size > engine.getUndoneCount() * 2) engine.undo()
    }

    fun finishAndReset() {
        // Fills the marks without using an item or starting the screen lock, unlike
        // fillPencilMarks.
        engine.fillAllPencilMarks()
    }

    fun selectPartsMode(mode: NumLock) {
        // changeNumLock returns the state it set, and that state decides the highlight, as in
        // dispatch.
        setNumberSelected(engine.changeNumLock(mode) == NumLock.ON)
    }

    companion object {
        private const val FRAME_COUNT = 20
    }
}
