/*
 * Runs a step-by-step tutorial as a dimmed overlay on top of the sudoku game screen. startLevel or
 * startTutorial shows the scene and starts loading the TutorialData step tables, and restart then
 * rewinds to the first page. From there advance and undo move stepIndex, replay or roll back that
 * page's board writes through GameScreen, and call updateState, which sets the page text, the
 * selected cell, the hint, the message box layout and which panels take taps. onReset steps the
 * box animation each frame under the shared lock, and drawScene reads the same per-step tables to
 * paint overlays, hands, a pointer, the box and its text, while isTouchBlocked lets touches
 * through only to areas the current page enables.
 */
package game

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import com.talderix.easysudokuclassic.BuildConfig
import com.talderix.easysudokuclassic.R.string as Strings
import app.analytics.Logging
import animation.Easing
import app.atlas.Textures
import app.core.AnalyticsEvent
import app.core.ThemeColor
import app.gamelevel.GameLevel
import app.gamelevel.LevelStars
import app.graphics.Rect2
import app.graphics.TextRenderer
import app.input.EventDispatcher
import app.input.TouchHandler
import language.Language
import app.animation.ScaleSettings
import app.sprite.SizeAxis
import app.text.HorizontalAlign
import app.text.LanguageTextStyled
import app.text.PlainTextAlt
import app.text.TextDirection
import app.text.VerticalPosition
import app.texture.TextureRegion
import app.ui.IconStrip
import app.ui.PlainIconStrip
import com.talderix.MyFatalException
import graphics.sprites.FrameView
import graphics.sprites.GlScene
import graphics.sprites.ScrollBase
import graphics.sprites.ScrollContainer
import kotlinx.coroutines.Deferred as u0_2
import java.util.LinkedHashMap
import java.util.Locale
import javax.microedition.khronos.opengles.GL10
import sudoku.NumLock
import sudoku.PendingMode

class GamePlayScene : ScrollBase {
    /**
     * Set by startLevel and startTutorial; it is only read to tag the Skip and Complete analytics
     * events.
     */
    private var gameLevel: GameLevel? = null

    private val screen: GameScreen
    private val board: GameBoard
    private val pencilButton: GameButton
    private val numLockButton: GameButton
    private val autoPencilButton: GameButton
    private val checkMistakeButton: GameButton
    private val markerButton: GameButton
    private val techniqueHintButton: GameButton

    /**
     * Board edges are copied once from GameBoard. Y grows upward here, so boardTop lies above
     * boardBottom and cell rows are counted downward from boardTop.
     */
    private val boardLeft: Float
    private val boardTop: Float
    private val boardRight: Float
    private val boardBottom: Float
    /**
     * Size of one cell; a board 900 wide with size 9 gives a cellWidth of 100.
     */
    private val cellWidth: Float
    private val cellHeight: Float
    /**
     * Edges of the control row, taken from the undo, redo and num lock frames. They are used only
     * to cut the dark overlay around the controls; in right-to-left layout the redo button
     * supplies the edge instead of undo.
     */
    private val buttonRowRight: Float
    private val buttonRowTop: Float
    private val pencilLeft: Float
    private val buttonRowBottom: Float
    /**
     * Rectangle spanning number button 1 to number button 9. It is used both for the overlay and
     * as the touch area when a page enables the number keys.
     */
    private val numberPadLeft: Float
    private val numberPadTop: Float
    private val numberPadRight: Float
    private val numberPadBottom: Float

    /**
     * True from startLevel or startTutorial until restart; while it is set, drawScene draws
     * nothing and every touch is swallowed.
     */
    private var locked = false
    /**
     * Created on first use, so release can skip closing data that was never loaded.
     */
    private val boardLazy = lazy { TutorialData(context) }
    private val levelData: TutorialData
        get() = boardLazy.value
    /**
     * Set while undo or advance writes to the board, so any advance call made from those writes
     * returns without moving to another page.
     */
    private var applyingStep = false

    /**
     * Index of the current page in every per-step table of levelData; restart sets it to -1 just
     * before advancing to page 0.
     */
    private var stepIndex = 0
    /**
     * Box rectangle of the current page and a copy of the previous one; onReset interpolates
     * between the two to move the message box.
     */
    private var lastSnapshot: Rect2? = null
    private val previousSnapshot = Rect2()

    private val statusLabel: PlainTextAlt
    private val infoLabel: LanguageTextStyled
    private val skipLabel: PlainTextAlt
    private val undoLabel: PlainTextAlt
    private val resultLabel: PlainTextAlt

    private val progressBar: PlainIconStrip
    private val skipPanel: IconStrip
    private val tutorialPanel: IconStrip
    private val hintPanel: IconStrip
    private val numberPanel: IconStrip
    private val resultPanel: IconStrip

    /**
     * Cell the tutorial last pointed at, taken from the page's checked cell or from the cell the
     * player tapped, and passed to layoutButton.
     */
    private var lastValue = 0
    /**
     * Current animated edges of the message box. onReset writes them, and drawScene and
     * updateState read them.
     */
    private var animLeft = 0f
    private var animBottom = 0f
    private var animRight = 0f
    private var animTop = 0f

    /**
     * Box animation state: fadeFrame counts up past fadeDuration while fadingIn is true, and it is
     * read and reset under lock.
     */
    private var fadeFrame = 0
    private var fadeDuration = 0
    private var fadingIn = false
    /**
     * Set by tapping progressBar; for 300 frames drawScene fades the box, hands and labels down so
     * the board behind them shows.
     */
    private var flashing = false
    private var flashFrame = 0
    /**
     * Per-frame counter behind the bobbing hands and pointer; restart sets it to 0.
     */
    private var tick = 0

    companion object {
        /**
         * Shared monitor held by restartFade, restart, onReset and the text part of drawScene, so
         * the fade fields are never seen half-updated.
         */
        private val lock = Any()
    }
    constructor(
        context: Context,
        typeface: Typeface,
        lang: Language,
        width: Int,
        height: Int,
        _gameScreen: GameScreen,
        _gameBoard: GameBoard,
        buttonNum1: GameButton,
        buttonNum9: GameButton,
        buttonUndo: GameButton,
        buttonRedo: GameButton,
        _buttonPencil: GameButton,
        _buttonNumLock: GameButton,
        _buttonAutoPencilmark: GameButton,
        _buttonCheckMistake: GameButton,
        _buttonMarker: GameButton,
        _buttonTechniqueHint: GameButton
    ) : super(context, width, height, ScrollContainer.Orientation.VERTICAL, arrayOf(Textures.common)) {
        screen = _gameScreen
        board = _gameBoard
        pencilButton = _buttonPencil
        numLockButton = _buttonNumLock
        autoPencilButton = _buttonAutoPencilmark
        checkMistakeButton = _buttonCheckMistake
        markerButton = _buttonMarker
        techniqueHintButton = _buttonTechniqueHint

        boardLeft = board.boardLeft
        boardTop = board.boardTop
        boardRight = board.boardRight
        boardBottom = board.boardBottom
        // Positive because boardTop is above boardBottom.
        cellWidth = (boardRight - boardLeft) / board.size
        cellHeight = (boardTop - boardBottom) / board.size
        val rtl = GlScene
        buttonRowRight = if (rtl.isDefaultEnabled()) buttonRedo.getFrameScaleY() else buttonUndo.getFrameScaleY()
        buttonRowTop = buttonUndo.frameTop
        pencilLeft = numLockButton.frameLeft
        buttonRowBottom = numLockButton.frameX
        numberPadLeft = buttonNum1.frameScaleY
        numberPadTop = buttonNum1.frameTop
        numberPadRight = buttonNum9.frameLeft
        numberPadBottom = buttonNum9.frameX

        board.setGameTutorial(this)

        // Label fonts are sized to 70% of a ninth of the board height; a board 900 high gives a
        // height of 70.
        val cellHeight = (board.boardTop - board.boardBottom) / 9
        val fontSize = cellHeight * 0.7f
        val textRenderer = TextRenderer
        val measuredFontSize = textRenderer.measureFontSizeForHeight(typeface, fontSize)
        val language = if (rtl.isDefaultEnabled()) HorizontalAlign.RIGHT else HorizontalAlign.LEFT
        statusLabel = PlainTextAlt("", measuredFontSize, typeface)
        infoLabel = LanguageTextStyled("", measuredFontSize, typeface, lang.settings, language,0f,1.1f )
        val tileRegion = Textures.common.peekIcon
        // Icon placed at a corner of the message box; tapping it starts the flash.
        progressBar = PlainIconStrip(0f, 0f, cellHeight, tileRegion)
        progressBar.setSizeScale(0.6f)
        // Arrow and finish icons are swapped for mirrored versions in right-to-left layouts.
        val leftPanelTexture = if (rtl.isDefaultEnabled()) Textures.common.prevArrowRtl else Textures.common.prevArrowLtr
        val rightPanelTexture = if (rtl.isDefaultEnabled()) Textures.common.nextArrowRtl else Textures.common.nextArrowLtr
        val hintTexture = if (rtl.isDefaultEnabled()) Textures.common.finishIconRtl else Textures.common.finishIconLtr

        hintPanel = IconStrip(0f, 0f, SizeAxis.HEIGHT, cellHeight * 1.2f, arrayOf(leftPanelTexture))
        // Holds the next arrow and the finish icon. drawScene passes mode 2 on the last page and
        // mode 1 elsewhere.
        numberPanel = IconStrip(0f, 0f, SizeAxis.HEIGHT, cellHeight * 1.2f, arrayOf(rightPanelTexture, hintTexture))
        // Skip and Return panels fill the strip above the board. With height 1000 and boardTop 800
        // the strip is 200, so the panel is 140 high and 420 wide, its center y is 1000 - 200 /
        // 2.1 (about 904.8), and Skip's center x is width - 252.
        val smallPanelHeight = (height - boardTop) * 0.7f
        val smallPanelWidth = smallPanelHeight * 3f
        skipPanel = IconStrip(
            width - (smallPanelWidth / 2f + smallPanelWidth * 0.1f),
            height - (height - boardTop) / 2.1f,
            smallPanelWidth,
            smallPanelHeight,
            emptyArray()
        )
        // Both strip labels use a font fitted to 70% of the panel height.
        val textSize2 = textRenderer.measureFontSizeForHeight(typeface, smallPanelHeight * 0.7f)
        skipLabel = PlainTextAlt(getString2(Strings.skipTutorial), textSize2, typeface)
        // Return-to-game panel used in tutorial mode; it sits in the same strip, centered and 90%
        // of the screen width.
        tutorialPanel = IconStrip(
            width / 2f,
            height - (height - boardTop) / 2.1f,
            width * 0.9f,
            smallPanelHeight,
            emptyArray()
        )
        undoLabel = PlainTextAlt(getString2(Strings.returnToGame), textSize2, typeface)
        val progressFontSize = textRenderer.measureFontSizeForHeight(typeface, fontSize)
        // Width starts at 0 and is set from the box width in updateState and drawScene whenever
        // the panel is shown.
        resultPanel = IconStrip(0f, 0f, 0f, cellHeight * 1.2f, emptyArray())
        resultLabel = PlainTextAlt(getString2(Strings.returnToGame), progressFontSize, typeface)

        // Registered so that taps on these panels reach the click listener below.
        addButton(progressBar)
        addButton(skipPanel)
        addButton(tutorialPanel)
        addButton(hintPanel)
        addButton(numberPanel)
        addButton(resultPanel)

        // Hidden and locked until one of the start methods runs.
        setVisible(false)
        setInteractionLocked(true)
        // Routes panel taps; the score argument is ignored.
        setClickListener(object : EventDispatcher {
            override fun dispatch(component: TouchHandler, score: Int) {
                if (component == progressBar) {
                    flashFrame = 0
                    flashing = true
                } else if (component == skipPanel) {
                    closeLevel()

                    gameLevel?.let {
                        sendLevelEvent(it, "Skip")
                    }

                } else if (component == tutorialPanel) {
                    screen.returnToGame()
                } else if (component == hintPanel) {
                    undo()
                } else if (component == numberPanel) {
                    // Next works only on pages whose nextAble entry is true; other pages move on
                    // through selectCell when the player taps a pointed cell.
                    if (levelData.nextAble[stepIndex]) {
                        advance()
                    }
                } else if (component == resultPanel) {
                    screen.returnToGame()
                }
            }
        })
    }

    /**
     * Linear search over one page's cell table; a null table counts as no match.
     */
    private fun containsByte(data: ByteArray?, value: Byte): Boolean {
        if (data == null) return false
        for (entry in data) {
            if (entry == value) return true
        }
        return false
    }

    /**
     * Restarts the box animation from frame 0 and marks the page text for re-layout; holding the
     * lock keeps onReset and drawScene from seeing a half-reset state.
     */
    private fun restartFade() {
        synchronized(lock) {
            fadeFrame = 0
            fadingIn = true
            infoLabel.markDirty()
        }
    }

    /**
     * Steps back one page and reverses what was written on entering the page being left. The
     * rollback is chosen from that page's tables in this order: undoTimes, auto pencil marks,
     * pencil values, a -1000 number, then plain assigned cells. On page 0 it only refreshes the
     * page.
     */
    private fun undo() {
        val previousIndex = stepIndex
        val nextIndex = if (previousIndex <= 0) 0 else previousIndex - 1
        stepIndex = nextIndex
        if (previousIndex == nextIndex) {
            updateState()
            return
        }
        applyingStep = true
        // undoTimes and assignedPending are read for the page being left, not for the page
        // returned to.
        val undoType = levelData.undoTimes[previousIndex]
        val pendingData = levelData.assignedPending[previousIndex]

        if (undoType == 1) {
            // An undoTimes of 1 rewrites the earlier page's number into that page's cells rather
            // than popping history; stepIndex already points at the earlier page here.
            val value = levelData.assignedNumbers[stepIndex]
            val indexes = levelData.assignIndexes[stepIndex]
            if (indexes != null) {
                for (index in indexes) {
                    screen.restoreBoard(index, value)
                }
            } else {
                val message = "Unexpected. assignIndex is null. undoTimes 1 : $stepIndex -> $previousIndex"
                val error = MyFatalException(message)
                // Debug builds stop here, while release builds log the error and carry on without
                // restoring.
                if (BuildConfig.DEBUG) {
                    throw error
                }
                Logging.logThrowable(error)
            }
        } else if (undoType > 1) {
            screen.skipHints(undoType)
        } else if (levelData.doAutoPencilmark[previousIndex]) {
            screen.undoSteps(1)
        } else if (pendingData != null) {
            var steps = 0
            for (entry in pendingData.indices) {
                if (entry != 0 && PendingMode.fromCode(pendingData[entry].toInt()) != null) {
                    steps++
                }
            }
            val indexes = levelData.assignIndexes[previousIndex]
            if (indexes != null) {
                steps *= indexes.size
            } else {
                val message = "Unexpected. assignIndex is null. $stepIndex -> $previousIndex"
                val error = MyFatalException(message)
                if (BuildConfig.DEBUG) {
                    throw error
                }
                Logging.logThrowable(error)
            }
            screen.undoSteps(steps)
        } else if (levelData.assignedNumbers[previousIndex] == -1000) {
            if (levelData.numKeyAble[previousIndex]) {
                screen.undoUntil(levelData.checkedIndexes[previousIndex])
            } else if (levelData.numKeyAble[stepIndex]) {
                screen.undoUntil(levelData.checkedIndexes[stepIndex])
            } else if (levelData.buttonPencilAble[stepIndex]) {
                screen.setPendingModeValue(PendingMode.NONE)
            }
        } else {
            // Otherwise there is one undo per assigned cell, or a single undo when the page lists
            // no cells.
            screen.undoSteps(levelData.assignIndexes[previousIndex]?.size ?: 1)
        }
        // If the page being left forced a pencil mode and the page returned to forces none or a
        // different one, a mode is set. It is NONE when the left mode was not NONE, PENDING1 when
        // it was NONE and nothing is forced now, and otherwise the returned page's own mode.
        val pendingModeAtIndex = levelData.forcePendingMode[previousIndex]
        if (pendingModeAtIndex != null) {
            var pendingModeAtNext = levelData.forcePendingMode[stepIndex]
            if (pendingModeAtNext == null || pendingModeAtNext != pendingModeAtIndex) {
                if (pendingModeAtIndex != PendingMode.NONE) {
                    pendingModeAtNext = PendingMode.NONE
                } else if (pendingModeAtNext == null) {
                    pendingModeAtNext = PendingMode.PENDING1
                }
                screen.setPendingModeValue(pendingModeAtNext!!)
            }
        }
        // Cleared before updateState so later advance calls work again.
        applyingStep = false
        updateState()
    }

    /**
     * Hides the scene and forgets the box rectangle, so the next run opens the box afresh.
     */
    private fun closeLevel() {
        board.setTutorialEnabled(false)
        setVisible(false)
        lastSnapshot = null
    }

    /**
     * Moves to the next page and replays its board writes, or closes the tutorial and reports
     * Complete when the current page is the last entry of ordinalIdResIds. It does nothing while a
     * step is being applied.
     */
    private fun advance() {
        if (applyingStep) return
        // With 12 pages, stepIndex 11 closes the tutorial; with an empty table, the -1 set by
        // restart closes it at once.
        if (stepIndex >= levelData.ordinalIdResIds.size - 1) {
            closeLevel()
            gameLevel?.let { sendLevelEvent(it, "Complete") }
        } else {
            stepIndex += 1
            // A forced pencil mode is set before the board writes below.
            val pendingModeAtIndex = levelData.forcePendingMode[stepIndex]
            if (pendingModeAtIndex != null) {
                screen.setPendingModeValue(pendingModeAtIndex)
            }
            val undoType = levelData.undoTimes[stepIndex]
            val indexes = levelData.assignIndexes[stepIndex]
            // Only one branch runs: a nonzero undoTimes undoes that many moves, an auto pencil
            // page calls finishAndReset, and only otherwise are the listed cells written.
            if (undoType != 0) {
                screen.undoSteps(undoType)
            } else if (levelData.doAutoPencilmark[stepIndex]) {
                screen.finishAndReset()
            } else if (indexes != null) {
                applyingStep = true
                val value = levelData.assignedNumbers[stepIndex]
                val pendingValues = levelData.assignedPending[stepIndex]
                // A real number goes into every listed cell; -1000 means the page's pencil values
                // are written instead.
                if (value != -1000) {
                    for (index in indexes) {
                        screen.restoreBoard(index, value)
                    }
                } else if (pendingValues != null) {
                    // Each entry index other than 0 whose byte is a valid PendingMode code is
                    // written as a value into every listed cell.
                    for (index in indexes) {
                        for (entry in pendingValues.indices) {
                            if (entry != 0 && PendingMode.fromCode(pendingValues[entry].toInt()) != null) {
                                screen.restoreBoard(index, entry)
                            }
                        }
                    }
                }

                applyingStep = false
            }

            updateState()
        }
    }

    /**
     * Refreshes everything tied to stepIndex: scroll, page count, text, selected cell, hint, box
     * layout and which panels accept taps.
     */
    private fun updateState() {
        setScrollPosition(0f)
        // Shows, for example, 3 / 12 for stepIndex 2 with 12 pages, counted by the size of
        // nextAble.
        statusLabel.setText("${stepIndex + 1} / ${levelData.nextAble.size}")
        statusLabel.markDirty()
        val textResId = levelData.ordinalIdResIds[stepIndex]
        infoLabel.setText(getString2(textResId))
        infoLabel.markDirty()

        // A -1000 entry leaves the board selection and lastValue as they were.
        val selectedCell = levelData.checkedIndexes[stepIndex]
        if (selectedCell != -1000) {
            board.selectedIndex = selectedCell
            lastValue = selectedCell
        }
        val hintValue = levelData.checkedNumbers[stepIndex]
        if (hintValue != -1000) {
            board.hintValue = hintValue
            // Passes whether num lock is on.
            screen.setNumberSelected(screen.numLock == NumLock.ON)
        }

        // copyFrom reports whether an earlier box existed. Without one, the old box becomes a flat
        // line at y 0 with the new left and right edges, so the first box opens from there.
        val hasSnapshot = previousSnapshot.copyFrom(lastSnapshot)
        val nextSnapshot = levelData.layoutButton(stepIndex, width, height, board, lastValue)
        lastSnapshot = nextSnapshot
        if (!hasSnapshot) {
            previousSnapshot.left = nextSnapshot.left
            previousSnapshot.right = nextSnapshot.right
            previousSnapshot.top = 0f
            previousSnapshot.bottom = 0f
        }
        // The box animates only when the layout changes; an unchanged box keeps its place with no
        // new fade.
        if (!nextSnapshot.isSameAs(previousSnapshot)) {
            restartFade()
        }

        numberPanel.setPressable(levelData.nextAble[stepIndex])
        // The result panel shows only in tutorial mode on the last page. It is sized to the box
        // width minus the back arrow and four margins: a box 600 wide, an arrow 80 wide and a
        // numberPanel 80 wide (margin 40) give 360.
        val showResult = tutorialPanel.isTouchable && stepIndex == levelData.lastPage
        if (showResult) {
            val margin = numberPanel.width * 0.5f
            val w = animRight - animLeft - hintPanel.displayedWidth - margin * 4f
            resultPanel.width = w
            resultPanel.reset()
        }
        resultPanel.setTouchable(showResult)
        numberPanel.setTouchable(!showResult)
        // Skip stays available outside tutorial mode on every page except the last.
        skipPanel.touchable = !tutorialPanel.touchable && stepIndex != levelData.lastPage
    }

    /**
     * Returns the highlight color of a cell for the current page, or null if unmarked. The four
     * mark tables are tried in order, so the first that lists the cell wins, and the index is
     * compared as a byte, as the tables store it.
     */
    fun getMarkColor(value: Int): Int? {
        val value = value.toByte()

        val markedCellIndexes1 = levelData.markedCellIndexes1[stepIndex]
        if (containsByte(markedCellIndexes1, value)) {
            return Color.rgb(255, 205, 90)
        }

        val markedCellIndexes2 = levelData.markedCellIndexes2[stepIndex]
        if (containsByte(markedCellIndexes2, value)) {
            return Color.rgb(130, 255, 90)
        }

        val markedCellIndexes3 = levelData.markedCellIndexes3[stepIndex]
        if (containsByte(markedCellIndexes3, value)) {
            return Color.rgb(84, 208, 255)
        }

        val markedCellIndexes4 = levelData.markedCellIndexes4[stepIndex]
        if (containsByte(markedCellIndexes4, value)) {
            return Color.rgb(255, 146, 255)
        }
        return null
    }

    /**
     * Closes the step tables only if they were ever created.
     */
    fun release() {
        if (boardLazy.isInitialized()) {
            levelData.close()
        }
    }

    /**
     * Called with a tapped cell index. It advances only when the page's pointed table lists that
     * cell, so a tap on 40 when the table holds 40 moves on and records 40 as lastValue.
     */
    fun selectCell(index: Int) {
        var isTarget = false
        val pointedIndexes = levelData.pointedCellIndexes[stepIndex]
        if (pointedIndexes != null) {
            for (value in pointedIndexes) {
                if (index == value.toInt()) {
                    isTarget = true
                    break
                }
            }
        } else {
            // A missing table throws in debug builds and is only logged in release, leaving the
            // page unchanged.
            val message = "Unexpected. pointedCellIndexes is null. $stepIndex "
            val error = MyFatalException(message)
            if (BuildConfig.DEBUG) {
                throw error
            } else {
                Logging.logThrowable(error)
            }
        }
        if (isTarget) {
            lastValue = index
            advance()
        }
    }
    /**
     * Begins the skippable in-game tutorial: it shows the scene locked, starts loading the level's
     * step tables, and enables Skip rather than Return. restart reads those tables, so it belongs
     * after the returned load finishes.
     */
    fun startLevel(gameLevel: GameLevel): u0_2<Unit> {

        locked = true
        setVisible(true)
        val loadTutorialDataAsync = levelData.loadTutorialDataAsync(context, gameLevel.tutorialKey,false)
        this.gameLevel = gameLevel

        numberPanel.setTouchable(true)
        skipPanel.setTouchable(true)
        tutorialPanel.setTouchable(false)
        resultPanel.setTouchable(false)
        return loadTutorialDataAsync
    }
    /**
     * Like startLevel, but it loads by the stars key with the flag true and shows Return instead
     * of Skip.
     */
    fun startTutorial(gameLevelTutorial: LevelStars): u0_2<Unit> {

        locked = true
        setVisible(true)
        val loadTutorialDataAsync =
            levelData.loadTutorialDataAsync(context, gameLevelTutorial.stars, true)
        this.gameLevel = gameLevelTutorial

        numberPanel.setTouchable(true)
        skipPanel.setTouchable(false)
        tutorialPanel.setTouchable(true)
        resultPanel.setTouchable(false)
        return loadTutorialDataAsync
    }
    /**
     * Rewinds to page 0 and unlocks the scene. stepIndex -1 followed by advance replays page 0,
     * then the forced num lock mode is applied and the board enters tutorial mode; fadeDuration,
     * the 10-frame value scaled by ScaleSettings, also goes to setLifecycleState.
     */
    fun restart(showStatus: Boolean) {
        synchronized(lock) {
            tick = 0
            setScrollPosition(0f)
            lastValue = 0
            statusLabel.setVisible(showStatus)
            stepIndex = -1
            advance()

            screen.selectPartsMode(levelData.forceNumLockMode)
            board.setTutorialEnabled(true)
            locked = false
            fadeDuration = ScaleSettings.state.scaleValue(10)
            setLifecycleState(fadeDuration)
        }
    }

    fun nextStep() {
        advance()
    }

    /** True from startLevel or startTutorial until the last page or Skip closes the tutorial. */
    val isTutorialActive: Boolean
        get() = isVisible

    /** Shows the current page again with a fresh fade, as after a dialog closed over it. */
    fun showTutorial() {
        if (isVisible) restartFade()
    }

    /**
     * Forgetting the box makes the next updateState open it again instead of moving it from the
     * old spot.
     */
    override fun onResume() {
        lastSnapshot = null
    }

    /**
     * Advances the box animation by one frame. The eased fraction fadeFrame / fadeDuration moves
     * each edge from previousSnapshot toward lastSnapshot; once fadeFrame passes fadeDuration, the
     * fraction is fixed at 1 and fadingIn ends. With fadeDuration 10, frame 5 uses ease(0.5) and
     * frame 11 snaps to the target.
     */
    override fun onReset() {
        super.onReset()

        synchronized(lock) {
            if (fadingIn) {
                var alpha = Easing.IN_QUAD.ease(fadeFrame.toFloat() / fadeDuration)
                if (fadeFrame > fadeDuration) {
                    fadingIn = false
                    alpha = 1f
                }
                val snapshot = lastSnapshot
                if (snapshot != null) {
                    animLeft = previousSnapshot.left + (snapshot.left - previousSnapshot.left) * alpha
                    animBottom = previousSnapshot.top + (snapshot.top - previousSnapshot.top) * alpha
                    animRight = previousSnapshot.right + (snapshot.right - previousSnapshot.right) * alpha
                    animTop = previousSnapshot.bottom + (snapshot.bottom - previousSnapshot.bottom) * alpha
                }
                fadeFrame += 1
            }
        }
    }

    override fun clear() {
        statusLabel.markDirty()
        infoLabel.markDirty()
        skipLabel.markDirty()
        undoLabel.markDirty()
        resultLabel.markDirty()
    }

    /**
     * Draws in this order: dark overlay, cell shading and highlights, hands, control pointer,
     * message box, page text, then panels. Blending uses ONE, ONE_MINUS_SRC_ALPHA (premultiplied
     * alpha) and is switched off at the end.
     */
    override fun drawScene(gl: GL10) {
        if (locked) return
        gl.glEnable(GL10.GL_BLEND)
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)
        val rtl = GlScene
        val atlas = Textures.common
        val atlasTextureId = atlas.textureId
        val textRenderer = TextRenderer
        var alpha = opacity
        // Black at 70% of the scene opacity. The rectangles take left, top, right, bottom and tile
        // the screen around the board, the control row and the number pad, leaving those areas
        // clear.
        textRenderer.drawColorRect(
            gl,
            0.0f,
            boardTop,
            boardLeft,
            boardBottom,
            0.0f,
            0.0f,
            0.0f,
            alpha * 0.7f
        )
        textRenderer.drawColorRect(
            gl,
            0.0f,
            height * 2.0f,
            width.toFloat(),
            boardTop,
            0.0f,
            0.0f,
            0.0f,
            alpha * 0.7f
        )
        textRenderer.drawColorRect(
            gl,
            boardRight,
            boardTop,
            width.toFloat(),
            boardBottom,
            0.0f,
            0.0f,
            0.0f,
            alpha * 0.7f
        )
        textRenderer.drawColorRect(
            gl,
            0.0f,
            boardBottom,
            width.toFloat(),
            buttonRowTop,
            0.0f,
            0.0f,
            0.0f,
            alpha * 0.7f
        )
        textRenderer.drawColorRect(
            gl,
            0.0f,
            buttonRowTop,
            buttonRowRight,
            buttonRowBottom,
            0.0f,
            0.0f,
            0.0f,
            alpha * 0.7f
        )
        textRenderer.drawColorRect(
            gl,
            pencilLeft,
            buttonRowTop,
            width.toFloat(),
            buttonRowBottom,
            0.0f,
            0.0f,
            0.0f,
            alpha * 0.7f
        )
        textRenderer.drawColorRect(
            gl,
            0.0f,
            buttonRowBottom,
            width.toFloat(),
            0.0f,
            0.0f,
            0.0f,
            0.0f,
            alpha * 0.7f
        )
        // Fills the gaps between the number pad and the buttons beside it, down to the tops of the
        // neighboring button frames.
        textRenderer.drawColorRect(
            gl,
            buttonRowRight,
            buttonRowTop,
            numberPadLeft,
            autoPencilButton.frameTop,
            0.0f,
            0.0f,
            0.0f,
            alpha * 0.7f
        )
        textRenderer.drawColorRect(
            gl,
            numberPadRight,
            numberPadTop,
            pencilLeft,
            pencilButton.frameTop,
            0.0f,
            0.0f,
            0.0f,
            alpha * 0.7f
        )
        // Controls the page hides get the same shade, using frame edges in the same left, top,
        // right, bottom order that isTouchBlocked uses.
        if (!levelData.numKeyVisible[stepIndex]) {
            textRenderer.drawColorRect(
                gl,
                numberPadLeft,
                numberPadTop,
                numberPadRight,
                numberPadBottom,
                0.0f,
                0.0f,
                0.0f,
                alpha * 0.7f
            )
        }
        if (!levelData.buttonPencilVisible[stepIndex]) {
            textRenderer.drawColorRect(
                gl,
                pencilButton.frameScaleY,
                pencilButton.frameTop,
                pencilButton.frameLeft,
                pencilButton.frameX,
                0.0f,
                0.0f,
                0.0f,
                alpha * 0.7f
            )
        }
        if (!levelData.buttonNumLockVisible[stepIndex]) {
            textRenderer.drawColorRect(
                gl,
                numLockButton.frameScaleY,
                numLockButton.frameTop,
                numLockButton.frameLeft,
                numLockButton.frameX,
                0.0f,
                0.0f,
                0.0f,
                alpha * 0.7f
            )
        }
        if (!levelData.buttonAutoPencilmarkVisible[stepIndex]) {
            textRenderer.drawColorRect(
                gl,
                autoPencilButton.frameScaleY,
                autoPencilButton.frameTop,
                autoPencilButton.frameLeft,
                autoPencilButton.frameX,
                0.0f,
                0.0f,
                0.0f,
                alpha * 0.7f
            )
        }
        if (!levelData.buttonCheckMistakeVisible[stepIndex]) {
            textRenderer.drawColorRect(
                gl,
                checkMistakeButton.frameScaleY,
                checkMistakeButton.frameTop,
                checkMistakeButton.frameLeft,
                checkMistakeButton.frameX,
                0.0f,
                0.0f,
                0.0f,
                alpha * 0.7f
            )
        }
        if (!levelData.buttonMarkerVisible[stepIndex]) {
            textRenderer.drawColorRect(
                gl,
                markerButton.frameScaleY,
                markerButton.frameTop,
                markerButton.frameLeft,
                markerButton.frameX,
                0.0f,
                0.0f,
                0.0f,
                alpha * 0.7f
            )
        }
        if (!levelData.buttonTechniqueHintVisible[stepIndex]) {
            textRenderer.drawColorRect(
                gl,
                techniqueHintButton.frameScaleY,
                techniqueHintButton.frameTop,
                techniqueHintButton.frameLeft,
                techniqueHintButton.frameX,
                0.0f,
                0.0f,
                0.0f,
                alpha * 0.7f
            )
        }
        // Cells missing from the page's naked table are shaded, and cells in its pointed table get
        // a highlight quad. Index 40 on a 9 board is row 4, column 4, drawn from boardLeft + 4
        // cellWidth and boardTop - 4 cellHeight.
        val cellCount = board.cellCount
        for (cellIndex in 0 until cellCount) {
            val nakedCellIndexes = levelData.nakedCellIndexes[stepIndex]
            val byte = cellIndex.toByte()
            if (!containsByte(nakedCellIndexes, byte)) {
                val row = cellIndex / board.size
                val column = cellIndex % board.size
                textRenderer.drawColorRect(
                    gl,
                    boardLeft + column * cellWidth,
                    boardTop - row * cellHeight,
                    boardLeft + (column + 1) * cellWidth,
                    boardTop - ((row + 1) * cellHeight),
                    0.0f,
                    0.0f,
                    0.0f,
                    alpha * 0.7f
                )
            }
            if (containsByte(levelData.pointedCellIndexes[stepIndex], byte)) {
                val row = cellIndex / board.size
                val column = cellIndex % board.size
                textRenderer.drawTextureQuad(
                    gl,
                    boardLeft + column * cellWidth,
                    boardTop - row * cellHeight,
                    boardLeft + (column + 1) * cellWidth,
                    boardTop - ((row + 1) * cellHeight),
                    atlasTextureId,
                    atlas.cellHighlight(),
                    1.0f,
                    0.0f,
                    0.0f,
                    1.0f
                )
            }
        }
        val handedCellIndexes = levelData.handedCellIndexes

        // The flash ramps t from 0 to 1 over frames 0 to 15, holds it until frame 284, ramps it
        // back down over frames 285 to 299, and ends at 300. At t = 1, alpha drops to 5% of
        // opacity; the overlay is already drawn and keeps its shade.
        if (flashing) {
            var t = 1f
            when {
                flashFrame <= 15 -> t = flashFrame / 15.0f
                flashFrame >= 300 -> {
                    flashing = false
                    t = 0.0f
                }
                flashFrame >= 285 -> {
                    t = 1 - (flashFrame - 285) / 15.0f
                }
            }
            alpha -= t * 0.95f * opacity
            flashFrame += 1
        }

        val cellCount1 = board.cellCount
        for (cellIndex in 0 until cellCount1) {
            if (containsByte(handedCellIndexes[stepIndex], cellIndex.toByte())) {

                val row = cellIndex / board.size
                val column = cellIndex % board.size
                // Hands are drawn for cells in the page's handed table. Each is two cells wide and
                // bobs by tick modulo scaleValue(20) times 0.8% of a cell; with a period of 20
                // frames, the offset climbs from 0 to 0.152 cell widths and then jumps back.
                val handSize = cellWidth * 2.0f
                val r208h = atlas.getAtlasRegion208().ratioHeightWidth * handSize
                val animLeft2 =
                    tick % ScaleSettings.state.scaleValue(20) * (cellWidth * 0.008f)

                var isVertical = true
                var isHorizontal = true
                val right: Float
                val bottom: Float
                val textureRegion: TextureRegion

                // Near the right or bottom edge the hand flips so it stays on the board. On a 9
                // board, columns 7 and 8 draw it leftward from column - 2, and rows 7 and 8, plus
                // row 4 at columns 7 and 8, draw it above the cell; each case has its own texture.
                if (column >= board.size - 2) {
                    isHorizontal = false
                }
                if (row == board.size / 2 && column > board.size - 3 || row >= board.size - 2) {
                    isVertical = false
                }

                if (isHorizontal) {
                    right =
                        boardLeft + (column + 1) * cellWidth - cellWidth * 0.06f + animLeft2
                } else {
                    right =
                        boardLeft + (column - 2) * cellWidth + cellWidth * 0.06f - animLeft2
                }
                if (isVertical) {
                    bottom =
                        boardTop - (row + 1) * cellHeight + cellHeight * 0.06f - animLeft2
                    textureRegion =
                        if (isHorizontal) {
                            atlas.getAtlasRegion213()
                        } else {
                            atlas.getAtlasRegion211()
                        }
                } else {
                    bottom =
                        boardTop - row * cellHeight - cellHeight * 0.06f + r208h + animLeft2
                    textureRegion =
                        if (isHorizontal) {
                            atlas.getAtlasRegion212()
                        } else {
                            atlas.getAtlasRegion210()
                        }
                }
                textRenderer.drawTextureQuad(
                    gl,
                    right,
                    bottom,
                    right + handSize,
                    bottom - r208h,
                    atlasTextureId,
                    textureRegion,
                    1.0f,
                    1.0f,
                    1.0f,
                    alpha
                )
            }
        }

        // Picks one control to point at: pencil, then num lock (side 0), otherwise marker, auto
        // pencil or check mistake (side 1). A visible technique hint button takes the pointer only
        // when nothing else was picked; when both are visible, no pointer is drawn.
        var cursorButton : FrameView? = null
        val pointerSide: Int
        if (levelData.buttonPencilVisible[stepIndex]) {
            cursorButton = pencilButton
            pointerSide = 0
        } else {
            if (levelData.buttonNumLockVisible[stepIndex]) {
                cursorButton = numLockButton
                pointerSide = 0
            } else {
                if (levelData.buttonMarkerVisible[stepIndex]) {
                    cursorButton = markerButton
                } else if (levelData.buttonAutoPencilmarkVisible[stepIndex]) {
                    cursorButton = autoPencilButton
                } else {
                    if (levelData.buttonCheckMistakeVisible[stepIndex]) {
                        cursorButton = checkMistakeButton
                    }
                }
                pointerSide = 1
            }
        }
        if (levelData.buttonTechniqueHintVisible[stepIndex]) {
            cursorButton = if (cursorButton != null) null else techniqueHintButton
        }

        // The pointer bobs only on pages where pencil, num lock or marker accepts taps; otherwise
        // it stays still.
        val cursorEnabled =
            levelData.buttonPencilAble[stepIndex] ||
                    levelData.buttonNumLockAble[stepIndex] ||
                    levelData.buttonMarkerAble[stepIndex]

        if (cursorButton != null) {
            // The pointer is centered vertically on the button and placed one frame border to the
            // right (side 1) or left (side 0) of its horizontal center; its bob moves it in the
            // same direction.
            val left = (cursorButton.frameScaleY + cursorButton.frameLeft) / 2.0f
            val border = cursorButton.frameBorder
            val right = if (pointerSide != 0) {
                left + border
            } else {
                left - border
            }
            val bottom = (cursorButton.frameTop + cursorButton.frameX) / 2.0f
            val cursorRegion = if (pointerSide != 0) {
                atlas.getAtlasRegion208()
            } else {
                atlas.getAtlasRegion209()
            }
            val sizet = cellWidth * 2.0f
            val width = atlas.getAtlasRegion208().ratioHeightWidth * sizet
            val offset = if (cursorEnabled) {
                tick % ScaleSettings.state.scaleValue(20) * (cellWidth * 0.008f)
            } else {
                0.0f
            }
            val topLeft = right - sizet / 2.0f + (if (pointerSide != 0) offset else -offset)
            val topTop = bottom + (width / 2.0f)
            textRenderer.drawTextureQuad(
                gl,
                topLeft,
                topTop,
                topLeft + sizet,
                topTop - width,
                atlasTextureId,
                cursorRegion,
                1.0f,
                1.0f,
                1.0f,
                1.0f
            )
        }

        // tick advances once per drawn frame and drives both bobbing offsets.
        tick += 1
        val animDelta = numberPanel.width * 0.5f
        val currentTheme = ThemeColor.getCurrentTheme()
        val r6 = currentTheme.color6Red
        val g6 = currentTheme.color6Green
        val b6 = currentTheme.color6Blue
        // The box is a nine-slice: corners of side box6 (0.75 of the numberPanel width) with
        // stretched edges and center, filled here with theme color 6.
        val box6 = animDelta * 1.5f
        textRenderer.drawTextureQuad(
            gl,
            animLeft,
            animBottom,
            animLeft + box6,
            animBottom - box6,
            atlasTextureId,
            atlas.getAtlasRegion44(),
            r6,
            g6,
            b6,
            alpha
        )

        textRenderer.drawTextureQuad(
            gl,
            animLeft + box6,
            animBottom,
            animRight - box6,
            animBottom - box6, atlasTextureId,
            atlas.getAtlasRegion45(), r6,
            g6,
            b6,
            alpha
        )
        textRenderer.drawTextureQuad(gl, animRight - box6, animBottom, animRight, animBottom - box6, atlasTextureId, atlas.getAtlasRegion46(), r6, g6, b6, alpha)
        textRenderer.drawTextureQuad(gl, animLeft, animBottom - box6, animLeft + box6, animTop + box6, atlasTextureId, atlas.getAtlasRegion47(), r6, g6, b6, alpha)
        textRenderer.drawTextureQuad(gl, animLeft + box6, animBottom - box6, animRight - box6, animTop + box6, atlasTextureId, atlas.getAtlasRegion48(), r6, g6, b6, alpha)

        textRenderer.drawTextureQuad(
            gl,
            animRight - box6,
            animBottom - box6,
            animRight,
            animTop + box6,
            atlasTextureId,
            atlas.getAtlasRegion49(),
            r6,
            g6,
            b6,
            alpha
        )
        textRenderer.drawTextureQuad(
            gl,
            animLeft,
            animTop + box6,
            animLeft + box6,
            animTop,
            atlasTextureId,
            atlas.getAtlasRegion50(),
            r6,
            g6,
            b6,
            alpha
        )
        textRenderer.drawTextureQuad(
            gl,
            animLeft + box6,
            animTop + box6,
            animRight - box6,
            animTop,
            atlasTextureId,
            atlas.getAtlasRegion51(),
            r6,
            g6,
            b6,
            alpha
        )
        textRenderer.drawTextureQuad(
            gl,
            animRight - box6,
            animTop + box6,
            animRight,
            animTop,
            atlasTextureId,
            atlas.getAtlasRegion52(),
            r6,
            g6,
            b6,
            alpha
        )

        // A white edge layer goes over the tint. The center slice is not redrawn, so the center
        // keeps the theme color.
        textRenderer.drawTextureQuad(gl, animLeft, animBottom, animLeft + box6, animBottom - box6, atlasTextureId, atlas.getAtlasRegion62(), 1.0f, 1.0f, 1.0f, alpha)
        textRenderer.drawTextureQuad(gl, animLeft + box6, animBottom, animRight - box6, animBottom - box6, atlasTextureId, atlas.getAtlasRegion63(), 1.0f, 1.0f, 1.0f, alpha)
        textRenderer.drawTextureQuad(gl, animRight - box6, animBottom, animRight, animBottom - box6, atlasTextureId, atlas.getAtlasRegion64(), 1.0f, 1.0f, 1.0f, alpha)
        textRenderer.drawTextureQuad(gl, animLeft, animBottom - box6, animLeft + box6, animTop + box6, atlasTextureId, atlas.getAtlasRegion65(), 1.0f, 1.0f, 1.0f, alpha)
        textRenderer.drawTextureQuad(
            gl,
            animRight - box6,
            animBottom - box6,
            animRight,
            animTop + box6,
            atlasTextureId,
            atlas.getAtlasRegion67(),
            1.0f,
            1.0f,
            1.0f,
            alpha
        )

        textRenderer.drawTextureQuad(
            gl,
            animLeft,
            animTop + box6,
            animLeft + box6,
            animTop,
            atlasTextureId,
            atlas.getAtlasRegion68(),
            1.0f,
            1.0f,
            1.0f,
            alpha
        )
        textRenderer.drawTextureQuad(
            gl,
            animLeft + box6,
            animTop + box6,
            animRight - box6,
            animTop,
            atlasTextureId,
            atlas.getAtlasRegion69(),
            1.0f,
            1.0f,
            1.0f,
            alpha
        )
        textRenderer.drawTextureQuad(
            gl,
            animRight - box6,
            animTop + box6,
            animRight,
            animTop,
            atlasTextureId,
            atlas.getAtlasRegion70(),
            1.0f, 1.0f, 1.0f,
            alpha
        )

        // Text is drawn only after the box animation ends, so it never shows at an in-between box
        // size. It is inset by 1.25 half-widths of numberPanel and limited to the box width minus
        // 2.5 of them.
        synchronized(lock) {
            if (!fadingIn) {
                val textX =
                    if (rtl.isDefaultEnabled()) {
                        animRight - animDelta * 1.25f
                    } else {
                        animLeft + animDelta * 1.25f
                    }
                val textY = animBottom - animDelta * 1.25f
                val maxWidth = animRight - animLeft - animDelta * 2.5f
                val direction = if (rtl.isDefaultEnabled()) TextDirection.END else TextDirection.START
                infoLabel.offsetX = maxWidth
                if (drawAlbStringAt(
                        gl,
                        infoLabel,
                        textX,
                        textY,
                        direction,
                        VerticalPosition.TOP,
                        0.0f,
                        1.0f,
                        1.0f,
                        1.0f,
                        alpha
                    )
                ) {
                    // When drawAlbStringAt returns true, the scroll range runs from the text's top
                    // down to just above the next button, using the measured text width.
                    val widthForScroll = measureAlbStringWidth( infoLabel)
                    setScrollBounds(
                        textY,
                        numberPanel.y + numberPanel.height * 0.7f,
                        widthForScroll
                    )
                }

                val statusX = if (rtl.isDefaultEnabled()) animLeft + animDelta * 1.05f else animRight - animDelta
                drawSlider(gl, statusX, 5.0f, 1.0f, 1.0f, 1.0f, alpha)
            }
        }

        // progressBar sits on the box's animRight edge, a little inside the animBottom edge.
        progressBar.x = animRight - progressBar.width / 2.0f
        progressBar.setY(animBottom - progressBar.width * 0.25f)
        progressBar.drawIconAtScale(gl, atlasTextureId, alpha)
        val buttonRed = currentTheme.color2Red
        val buttonGreen = currentTheme.color2Green
        val buttonBlue = currentTheme.color2Blue
        skipPanel.drawIconWithText(
            gl,
            atlasTextureId,
            buttonRed,
            buttonGreen,
            buttonBlue,
            alpha,
            skipLabel,
            0f,
            TextDirection.CENTER,
            1.0f,
            1.0f,
            1.0f,
            alpha
        )

        tutorialPanel.drawIconWithText(
            gl,
            atlasTextureId,
            buttonRed,
            buttonGreen,
            buttonBlue,
            alpha,
            undoLabel,
            0f,
            TextDirection.CENTER,
            1.0f,
            1.0f,
            1.0f,
            alpha
        )
        // The navigation row sits half a button plus a margin inside the animTop edge of the box.
        val promptY = animTop + numberPanel.height / 2.0f + animDelta
        val hasPrevious = stepIndex > 0
        if (hasPrevious) {
            if (rtl.isDefaultEnabled()) {
                hintPanel.x = animRight - hintPanel.width / 2.0f - animDelta
            } else {
                hintPanel.x = animLeft + hintPanel.width / 2.0f + animDelta
            }
            hintPanel.setY(promptY)
        }
        // The back arrow is positioned and made touchable only after page 0.
        hintPanel.setTouchable(hasPrevious)
        hintPanel.drawIconAt(
            gl,
            atlasTextureId,
            1,
            alpha
        )
        // numberPanel goes on the side of the box opposite the back arrow, mirrored in
        // right-to-left layouts.
        if (rtl.isDefaultEnabled()) {
            numberPanel.x = animLeft + numberPanel.width / 2.0f + animDelta
        } else {
            numberPanel.x = animRight - numberPanel.width / 2.0f - animDelta
        }
        numberPanel.setY(promptY)
        val iconMode = if (stepIndex == levelData.lastPage) 2 else 1
        numberPanel.drawIconAt(
            gl, atlasTextureId,
            iconMode, alpha
        )

        // Recomputed every frame so the panel follows the box as it animates, and reset while the
        // fade runs.
        if (resultPanel.isTouchable) {
            val textWidth =
                animRight - animLeft - hintPanel.displayedWidth - animDelta * 4f
            val textX = if (rtl.isDefaultEnabled()) {
                animLeft + animDelta + textWidth / 2.0f
            } else {
                animRight - animDelta - textWidth / 2f
            }
            resultPanel.width = textWidth
            if (fadingIn) resultPanel.reset()
            resultPanel.x = textX
            resultPanel.y = numberPanel.y
            resultPanel.drawIconWithText(
                gl,
                atlasTextureId,
                buttonRed,
                buttonGreen,
                buttonBlue,
                alpha,
                resultLabel,
                0f,
                TextDirection.CENTER,
                1.0f, 1.0f, 1.0f,
                alpha
            )
        }

        statusLabel.drawAtDefaultScale(
            gl, (animLeft + animRight) / 2.0f, promptY,
            0f, TextDirection.CENTER, 1.0f, 1.0f, 1.0f, alpha
        )
        gl.glDisable(GL10.GL_BLEND)
    }

    /**
     * Blocks every touch except those inside an area the current page enables: the board, the
     * number pad, or the pencil, num lock or marker button. Y grows upward, so a point is inside
     * when bottom <= y <= top.
     */
    override fun isTouchBlocked(x: Float, y: Float): Boolean {
        return !(
                levelData.boardAble[stepIndex] && isInside(boardLeft, boardTop, boardRight, boardBottom, x, y) ||
                        levelData.numKeyAble[stepIndex] && isInside(numberPadLeft, numberPadTop, numberPadRight, numberPadBottom, x, y) ||
                        levelData.buttonPencilAble[stepIndex] && isInside(pencilButton.frameScaleY, pencilButton.frameTop, pencilButton.frameLeft, pencilButton.frameX, x, y) ||
                        levelData.buttonNumLockAble[stepIndex] && isInside(numLockButton.frameScaleY, numLockButton.frameTop, numLockButton.frameLeft, numLockButton.frameX, x, y) ||
                        levelData.buttonMarkerAble[stepIndex] && isInside(markerButton.frameScaleY, markerButton.frameTop, markerButton.frameLeft, markerButton.frameX, x, y)
                )
    }

    /**
     * While locked, the scene claims the touch without passing it on.
     */
    override fun onTouchDown(x: Float, y: Float): Boolean {
        return if (!locked) super.onTouchDown(x, y) else true
    }

    /**
     * During a flash, a drag before frame 285 jumps to the fade-back, so the box returns within 15
     * frames; drags during that fade are consumed, and only outside a flash do they scroll.
     */
    override fun onTouchMove(x: Float, y: Float): Boolean {
        if (!locked) {
            if (flashing && flashFrame < 285) {
                flashFrame = 285
            } else if (!flashing) {
                return super.onTouchMove(x, y)
            }
        }
        return true
    }

    override fun onTouchUp(x: Float, y: Float): Boolean {
        return if (!locked) super.onTouchUp(x, y) else true
    }

    override fun onFling(x: Float, y: Float): Boolean {
        return if (!locked) super.onFling(x, y) else true
    }

    private fun isInside(left: Float, top: Float, right: Float, bottom: Float, x: Float, y: Float): Boolean {
        return left <= x && x <= right && bottom <= y && y <= top
    }

    /**
     * Sends one GAMETUTORIAL_Result event. Level 7 skipped on page index 3 gives Level 07, State
     * Skip, LevelState 07_Skip, SkipPage p.3 and LevelSkipPage 07_p.3; Locale.US keeps the digits
     * ASCII.
     */
    private fun sendLevelEvent(gameLevel: GameLevel, str:String) {
        val hashMap = LinkedHashMap<String, String>()

        val levelString = String.format(Locale.US, "%02d", gameLevel.levelNumber)
        hashMap["Level"] = levelString
        hashMap["State"] = str
        hashMap["LevelState"] = "${levelString}_$str"

        if (str == "Skip") {
            val skipPage = "p.${stepIndex}"
            hashMap["SkipPage"] = skipPage
            hashMap["LevelSkipPage"] = "${levelString}_$skipPage"
        }

        AnalyticsEvent.GAMETUTORIAL_Result.send(hashMap)
    }
}
