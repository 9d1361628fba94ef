/*
 * Runs a step-by-step onboarding overlay on top of the game screen, drawn with OpenGL. start picks
 * the first step and makes the scene visible. next, previousStep and skip then move through or
 * close a fixed list of eight StepTarget entries, each naming a control to point at and the
 * strings to show. showCurrentStep refreshes the progress dots, the body text and the panel's
 * start rectangle; onReset then moves the panel's grow-in animation one frame at a time, and
 * drawScene dims everything except the board and the current control before drawing an arrow, the
 * panel, its text and the navigation buttons. Animation fields are read and written under the
 * companion lock, and the Shown and Completed flags are stored in TourPrefs when the tour closes.
 */
package game

import android.content.Context
import android.graphics.Typeface
import com.talderix.easysudokuclassic.R
import app.animation.ScaleSettings
import app.atlas.Textures
import app.core.AnalyticsEvent
import app.core.ThemeColor
import app.core.ThemeColors
import app.core.UserProperty
import app.deviceinfo.AppUtils
import animation.Easing
import app.graphics.Rect2
import app.graphics.TextRenderer
import language.Language
import app.sprite.SizeAxis
import app.text.HorizontalAlign
import app.text.LanguageTextStyled
import app.text.PlainTextAlt
import app.text.TextDirection
import app.text.VerticalPosition
import app.atlas.TextureAtlas
import app.texture.TextureRegion
import app.ui.IconStrip
import graphics.sprites.FrameView
import graphics.sprites.GlScene
import graphics.sprites.ScrollBase
import graphics.sprites.ScrollContainer
import javax.microedition.khronos.opengles.GL10
import sudoku.PatternType

/**
 * Scrolls vertically so long step text can move inside the panel, and draws only from the common
 * texture atlas. The seven underscore-prefixed buttons are kept as fields because drawScene reads
 * their frames on every frame. The board and the remaining buttons are read once in init to get
 * fixed edge values.
 */
class TourGuide(
    context: Context,
    typeface: Typeface,
    lang: Language,
    sceneWidth: Int,
    sceneHeight: Int,
    gameBoard: GameBoard,
    buttonNum1: GameButton,
    buttonNum9: GameButton,
    buttonUndo: GameButton,
    buttonRedo: GameButton,
    buttonGameTourGuideCoordinate: Rect2,
    _buttonClear: GameButton,
    _buttonPencil: GameButton,
    _buttonNumLock: GameButton,
    _buttonAutoPencilmark: GameButton,
    _buttonCheckMistake: GameButton,
    _buttonMarker: GameButton,
    _buttonTechniqueHint: GameButton
) : ScrollBase(
    context,
    sceneWidth,
    sceneHeight,
    ScrollContainer.Orientation.VERTICAL,
    arrayOf<TextureAtlas>(Textures.getCommon())
) {
    /**
     * Controls that each get their own dim rectangle in drawScene unless the current step points
     * at them.
     */
    private val buttonClear: GameButton
    private val buttonPencil: GameButton
    private val buttonNumLock: GameButton
    private val buttonAutoPencilmark: GameButton
    private val buttonCheckMistake: GameButton
    private val buttonMarker: GameButton
    private val buttonTechniqueHint: GameButton
    /**
     * Final rectangle of the explanation panel: the full scene width, from the board bottom up to
     * 8.5 cell heights above it. It is the same for every step.
     */
    private val targetRect: Rect2
    /**
     * FrameView built over the tour-guide button's coordinates, so the first step can point at
     * that area and drawScene can read its frame edges.
     */
    private val tourButton: FrameView
    /**
     * Ordered tour: stepIndex indexes into it, and its size drives the progress dots and the
     * last-step checks.
     */
    private val steps: Array<StepTarget>
    /**
     * Board edges, fixed at construction; drawScene leaves the rectangle they span undimmed in
     * every step.
     */
    private val boardLeft: Float
    private val boardTop: Float
    private val boardRight: Float
    private val boardBottom: Float
    /**
     * Width of one board cell; the pointing arrow is three cells wide.
     */
    private val cellSize: Float
    /**
     * Edges of the button area below the board, read once in init from the undo or redo, num-lock
     * and number buttons and used as bounds of the fixed dim strips in drawScene.
     */
    private val undoRedoLeft: Float
    private val undoRedoTop: Float
    private val numLockRight: Float
    private val numLockBottom: Float
    private val num1Left: Float
    private val num1Top: Float
    private val num9Right: Float
    private val num9Bottom: Float
    /**
     * Only ever null or targetRect. showCurrentStep sets it to targetRect and onReset animates
     * toward it; onResume, skip and the last next reset it to null.
     */
    private var previousRect: Rect2? = null
    /**
     * Progress dots drawn between the back and next buttons.
     */
    private val titleText: PlainTextAlt
    /**
     * Body text of the current step; drawScene skips it while the panel animates.
     */
    private val stepText: LanguageTextStyled
    /**
     * Label drawn on skipButton.
     */
    private val footerText: PlainTextAlt
    /**
     * Navigation buttons, public to callers. Skip is placed once in init, while back and next are
     * placed again on every frame in drawScene.
     */
    val skipButton: IconStrip
    val backButton: IconStrip
    val nextButton: IconStrip

    /**
     * True when start found no Shown flag stored, so that closing the tour writes that flag.
     */
    private var markShown = false
    /**
     * While true, drawScene draws nothing; start sets it for the span of the step setup.
     */
    private var suspended = false
    /**
     * Current panel edges. onReset interpolates them, and drawScene uses them for the panel and
     * for everything placed on it.
     */
    private var animLeft = 0f
    private var animTop = 0f
    private var animRight = 0f
    private var animBottom = 0f
    /**
     * Length of the panel animation in frames, set in start from a scaled value of 10.
     */
    private var animDuration = 0
    /**
     * Index into steps, kept between 0 and steps.size - 1 by next, previousStep and start.
     */
    private var stepIndex = 0
    /**
     * Panel rectangle the animation starts from.
     */
    private val startRect = Rect2()
    /**
     * True from resetAnimation until onReset counts past animDuration frames; step text and the
     * scrollbar are not drawn meanwhile.
     */
    private var animating = false
    private var animFrame = 0

    init {
        this.buttonClear = _buttonClear
        this.buttonPencil = _buttonPencil
        this.buttonNumLock = _buttonNumLock
        this.buttonAutoPencilmark = _buttonAutoPencilmark
        this.buttonCheckMistake = _buttonCheckMistake
        this.buttonMarker = _buttonMarker
        this.buttonTechniqueHint = _buttonTechniqueHint
        // Y grows upward here: top minus bottom gives the height, and targetRect's top is placed
        // above its bottom by adding.
        val boardHeight: Float = gameBoard.getBoardTop() - gameBoard.getBoardBottom()
        val cellHeight: Float = boardHeight / gameBoard.size
        val width: Float = sceneWidth.toFloat()
        this.targetRect = Rect2()
        this.targetRect.left = 0f
        this.targetRect.right = width
        // Example: a 9-cell board 900 high with its bottom at 300 gives cellHeight 100 and a panel
        // top of 300 + 850 = 1150.
        this.targetRect.top = gameBoard.getBoardBottom() + 8.5f * cellHeight
        this.targetRect.bottom = gameBoard.getBoardBottom()
        // Centred on the midpoint of the given rectangle and given its width and height; for
        // example, left 20 and right 120 give centre x 70.
        this.tourButton = FrameView(
            context,
            sceneWidth,
            sceneHeight,
            (buttonGameTourGuideCoordinate.left + buttonGameTourGuideCoordinate.right) / 2f,
            (buttonGameTourGuideCoordinate.top + buttonGameTourGuideCoordinate.bottom) / 2f,
            buttonGameTourGuideCoordinate.width,
            buttonGameTourGuideCoordinate.height
        )
        // These string ids are looked up by name, with a different set of names for the DIAGONAL
        // style; a name with no matching resource yields 0.
        val firstLevelStrings: Array<Int>
        if (ThemeColors.style == PatternType.DIAGONAL) {
            firstLevelStrings =
                arrayOf<Int>(getStringResId(context, "app_game_level_ordinal_id1_11"))
        } else {
            firstLevelStrings =
                arrayOf<Int>(getStringResId(context, "app_game_level_ordinal_id1_8"))
        }
        val secondLevelStrings: Array<Int>
        if (ThemeColors.style == PatternType.DIAGONAL) {
            secondLevelStrings = arrayOf<Int>(
                getStringResId(context, "app_game_level_ordinal_id1_12"),
                getStringResId(context, "app_game_level_ordinal_id1_13")
            )
        } else {
            secondLevelStrings = arrayOf<Int>(
                getStringResId(context, "app_game_level_ordinal_id1_9"),
                getStringResId(context, "app_game_level_ordinal_id1_10")
            )
        }
        // Eight steps in display order. The boolean picks which side of the control the arrow sits
        // on and which arrow image is drawn. The first entry is shown only when start runs without
        // forceShow or when previousStep returns to index 0.
        steps = arrayOf<StepTarget>(
            StepTarget(tourButton, arrayOf<Int>(R.string.tour_guide_board), true),
            StepTarget(
                buttonNumLock,
                arrayOf<Int>(R.string.tour_guide_num_lock),
                false
            ),
            StepTarget(
                buttonPencil,
                arrayOf<Int>(R.string.tour_guide_pencil),
                false
            ),
            StepTarget(buttonClear, arrayOf<Int>(R.string.tour_guide_clear), false),
            StepTarget(buttonCheckMistake, firstLevelStrings, true),
            StepTarget(buttonTechniqueHint, secondLevelStrings, true),
            StepTarget(
                buttonAutoPencilmark,
                arrayOf<Int>(R.string.tour_guide_auto_pencilmark),
                true
            ),
            StepTarget(
                buttonMarker,
                arrayOf<Int>(R.string.tour_guide_marker),
                true
            )
        )
        this.boardLeft = gameBoard.boardLeft
        this.boardTop = gameBoard.getBoardTop()
        this.boardRight = gameBoard.boardRight
        this.boardBottom = gameBoard.getBoardBottom()
        this.cellSize = (boardRight - boardLeft) / gameBoard.size
        // isLayoutRtl switches the text alignment, the arrow icons, the sides of the buttons and
        // whether redo or undo supplies the left edge of the button band.
        val isLayoutRtl: Boolean = GlScene.isDefaultEnabled()
        if (isLayoutRtl) {
            this.undoRedoLeft = buttonRedo.getFrameScaleY()
        } else {
            this.undoRedoLeft = buttonUndo.getFrameScaleY()
        }
        this.undoRedoTop = buttonUndo.getFrameTop()
        this.numLockRight = _buttonNumLock.getFrameLeft()
        this.numLockBottom = _buttonNumLock.getFrameX()
        this.num1Left = buttonNum1.getFrameScaleY()
        this.num1Top = buttonNum1.getFrameTop()
        this.num9Right = buttonNum9.getFrameLeft()
        this.num9Bottom = buttonNum9.getFrameX()
        val common = Textures.getCommon()
        // One ninth of the board height: text is fitted to 70% of it and icons are 120% of it.
        // Example: a 900-high board gives 100, so text is fitted to 70 and icons are 120 high.
        val boardBoxHeight: Float = (gameBoard.getBoardTop() - gameBoard.getBoardBottom()) / 9
        val textSize: Float = TextRenderer.measureFontSizeForHeight(typeface, 0.7f * boardBoxHeight)
        val horizontalAlign = if (isLayoutRtl) HorizontalAlign.RIGHT else HorizontalAlign.LEFT
        this.titleText = PlainTextAlt("", textSize, typeface)
        this.stepText = LanguageTextStyled(
            "",
            textSize,
            typeface,
            lang.settings,
            horizontalAlign,
            0f,
            1.1f
        )
        // Arrow icons mirrored for RTL; next also gets a finish icon as its second region, shown
        // on the last step.
        val nextIconA: TextureRegion
        val nextIconB: TextureRegion
        val prevIconA: TextureRegion
        if (isLayoutRtl) {
            prevIconA = common.prevArrowRtl
            nextIconA = common.nextArrowRtl
            nextIconB = common.finishIconRtl
        } else {
            prevIconA = common.prevArrowLtr
            nextIconA = common.nextArrowLtr
            nextIconB = common.finishIconLtr
        }
        val iconHeight: Float = boardBoxHeight * 1.2f
        // Back and next start at 0,0; drawScene positions them on every frame relative to the
        // animated panel.
        this.backButton = IconStrip(
            0f,
            0f,
            SizeAxis.HEIGHT,
            iconHeight,
            arrayOf<TextureRegion>(prevIconA)
        )
        this.nextButton = IconStrip(
            0f,
            0f,
            SizeAxis.HEIGHT,
            iconHeight,
            arrayOf<TextureRegion>(nextIconA, nextIconB)
        )
        // The skip strip is three times tourButton.frameOffsetX wide, placed near the right edge
        // and halfway between boardTop and the scene top. Example: a 1080x1920 scene with
        // frameOffsetX 60 and boardTop 1500 gives width 180, x = 1080 - (90 + 18) = 972 and y =
        // 1920 - 210 = 1710.
        val skipStripWidth: Float = 3f * tourButton.frameOffsetX
        this.skipButton = IconStrip(
            width - (skipStripWidth / 2f + 0.1f * skipStripWidth),
            sceneHeight.toFloat() - (sceneHeight.toFloat() - boardTop) / 2f,
            skipStripWidth,
            tourButton.frameOffsetX,
            arrayOf<TextureRegion>()
        )
        // Skip label fitted to 70% of tourButton.frameOffsetX.
        val smallTextSize: Float = TextRenderer
            .measureFontSizeForHeight(typeface, 0.7f * tourButton.frameOffsetX)
        this.footerText =
            PlainTextAlt(this.getString2(R.string.tour_guide_skip), smallTextSize, typeface)
        addButton(this.skipButton)
        addButton(this.backButton)
        addButton(this.nextButton)
        // Stays hidden until start makes it visible.
        this.setVisible(false)
    }

    /**
     * Looks up a string resource id by name in the app package. Resources.getIdentifier returns 0
     * when no such resource exists, and that 0 is returned unchanged.
     */
    private fun getStringResId(
        context: Context,
        ordinalResourceName: String?
    ): Int {
        var resId: Int = context.getResources().getIdentifier(
            ordinalResourceName,
            "string",
            context.getPackageName()
        )
        return resId
    }

    /**
     * Restarts the panel animation from frame 0. The counter and the flag change together under
     * the shared lock because onReset and drawScene read them under the same lock.
     */
    private fun resetAnimation() {
        synchronized(lock) {
            this.animFrame = 0
            this.animating = true
            this.stepText.markDirty()
        }
    }

    /**
     * Refreshes everything that depends on stepIndex and decides whether the panel animates. Call
     * it after every change to stepIndex, as next, previousStep and start do.
     */
    private fun showCurrentStep() {
        this.setScrollPosition(0f)
        // One dot per step after the first: filled up to the current step, hollow after it
        var header = ""
        // Example with 8 steps and stepIndex 3: i runs 1 to 7, giving three filled dots and four
        // hollow ones. At stepIndex 0 the header stays empty.
        if (this.stepIndex != 0) {
            for (i in steps.indices) {
                if (i != 0) {
                    header += if (this.stepIndex < i) "\u25cb" else "\u25cf"
                }
            }
        }
        this.titleText.setText(header)
        this.titleText.markDirty()
        // Several string ids are joined with the platform line separator, so two-string steps show
        // as two lines.
        val body: String = steps.get(this.stepIndex).stringResIds
            .joinToString(separator = System.lineSeparator()) { getString2(it) }
        this.stepText.setText(body)
        this.stepText.markDirty()
        val isLast = this.stepIndex == (steps.size - 1)
        val canGoBack = this.stepIndex != 0
        // Skip is touchable only on the middle steps, not on the first or the last.
        this.skipButton.setTouchable(!isLast && canGoBack)
        // When copyFrom returns false, startRect becomes a zero-height band at y 0 spanning
        // targetRect's width, so the panel grows up from the scene bottom.
        val isNewRect = startRect.copyFrom(previousRect)
        // From here on previousRect is targetRect, the end point that onReset interpolates toward.
        previousRect = targetRect
        if (!isNewRect) {
            this.startRect.left = this.targetRect.left
            this.startRect.right = this.targetRect.right
            this.startRect.top = 0f
            this.startRect.bottom = 0f
        }
        // An animation starts only if startRect differs from targetRect; when they already match,
        // the panel stays where it is.
        if (!this.targetRect.isSameAs(this.startRect)) {
            resetAnimation()
        }
    }

    /**
     * Sends a GAMETOURGUIDE_Result event with the given state. For "Skip" it also adds the page:
     * skipping at stepIndex 3 adds SkipPage = "p.3".
     */
    private fun trackState(analyticsState: String) {
        val parameters: MutableMap<String, String> = LinkedHashMap<String, String>()
        parameters.put("State", analyticsState)
        if (analyticsState == "Skip") {
            val pageLabel = "p.$stepIndex"
            parameters.put("SkipPage", pageLabel)
        }
        AnalyticsEvent.GAMETOURGUIDE_Result.send(parameters)
    }

    /**
     * Records the outcome as a user property; skip calls it only when no Completed flag is stored
     * yet.
     */
    private fun trackComplete(analyticsState: String) {
        UserProperty.TourGuideComplete.track(analyticsState)
    }

    /**
     * Draws the overlay in layers: dim rectangles, the arrow, the panel fill and border, the step
     * text and scrollbar, the skip button, the back and next buttons and the progress dots.
     * Nothing is drawn while suspended.
     */
    protected override fun drawScene(gl: GL10) {
        val drawer = TextRenderer
        if (!this.suspended) {
            gl.glEnable(GL10.GL_BLEND)
            // Premultiplied-alpha blending: black with alpha a leaves the destination scaled by 1
            // - a. At full opacity dimOpacity is 0.7, so dimmed areas keep 30% of their
            // brightness.
            gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)
            val isLayoutRtl: Boolean = GlScene.isDefaultEnabled()
            val common = Textures.getCommon()
            val textureId: Int = common.getTextureId()
            val dimOpacity: Float = 0.7f * this.opacity
            // drawColorRect takes left, top, right and bottom, as the board-side strips below
            // show. The first four rectangles dim from the scene top down to boardTop, leaving a
            // gap bounded by tourButton's frame values. That gap is dimmed separately below unless
            // tourButton is the current target.
            drawer.drawColorRect(
                gl,
                0f,
                this.height.toFloat(),
                tourButton.frameOffsetY,
                tourButton.frameHeight,
                0f,
                0f,
                0f,
                dimOpacity
            )
            drawer.drawColorRect(
                gl,
                tourButton.frameOffsetY,
                this.height.toFloat(),
                this.width.toFloat(),
                tourButton.frameRotation,
                0f,
                0f,
                0f,
                dimOpacity
            )
            drawer.drawColorRect(
                gl,
                tourButton.frameOffsetZ,
                tourButton.frameRotation,
                this.width.toFloat(),
                tourButton.frameHeight,
                0f,
                0f,
                0f,
                dimOpacity
            )
            drawer.drawColorRect(
                gl,
                0f,
                tourButton.frameHeight,
                this.width.toFloat(),
                this.boardTop,
                0f,
                0f,
                0f,
                dimOpacity
            )
            // Strips to the left and right of the board; the board itself is never dimmed.
            drawer.drawColorRect(
                gl,
                0f,
                this.boardTop,
                this.boardLeft,
                this.boardBottom,
                0f,
                0f,
                0f,
                dimOpacity
            )
            drawer.drawColorRect(
                gl,
                this.boardRight,
                this.boardTop,
                this.width.toFloat(),
                this.boardBottom,
                0f,
                0f,
                0f,
                dimOpacity
            )
            // The band between the board bottom and the top of the undo/redo row, then both sides
            // of the button area, then everything below numLockBottom down to y 0.
            drawer.drawColorRect(
                gl,
                0f,
                this.boardBottom,
                this.width.toFloat(),
                this.undoRedoTop,
                0f,
                0f,
                0f,
                dimOpacity
            )
            drawer.drawColorRect(
                gl,
                0f,
                this.undoRedoTop,
                this.undoRedoLeft,
                this.numLockBottom,
                0f,
                0f,
                0f,
                dimOpacity
            )
            drawer.drawColorRect(
                gl,
                this.numLockRight,
                this.undoRedoTop,
                this.width.toFloat(),
                this.numLockBottom,
                0f,
                0f,
                0f,
                dimOpacity
            )
            drawer.drawColorRect(
                gl,
                0f,
                this.numLockBottom,
                this.width.toFloat(),
                0f,
                0f,
                0f,
                0f,
                dimOpacity
            )
            // The fill between the undo/redo column and the number buttons, then the number
            // buttons' own block; neither is ever left undimmed.
            drawer.drawColorRect(
                gl,
                this.undoRedoLeft,
                this.undoRedoTop,
                this.num1Left,
                this.buttonAutoPencilmark.getFrameTop(),
                0f,
                0f,
                0f,
                dimOpacity
            )
            drawer.drawColorRect(
                gl,
                this.num1Left,
                this.num1Top,
                this.num9Right,
                this.num9Bottom,
                0f,
                0f,
                0f,
                dimOpacity
            )
            // Every listed control except the current target gets its own dim rectangle, so only
            // the target stays bright. Its frame values take the same left, top, right and bottom
            // positions as above.
            val highlightedButton: FrameView =
                steps.get(this.stepIndex).pointedButton
            if (highlightedButton != this.tourButton) {
                drawer.drawColorRect(
                    gl,
                    this.tourButton.getFrameScaleY(),
                    this.tourButton.getFrameTop(),
                    this.tourButton.getFrameLeft(),
                    this.tourButton.getFrameX(),
                    0f,
                    0f,
                    0f,
                    dimOpacity
                )
            }
            if (highlightedButton != this.buttonClear) {
                drawer.drawColorRect(
                    gl,
                    this.buttonClear.getFrameScaleY(),
                    this.buttonClear.getFrameTop(),
                    this.buttonClear.getFrameLeft(),
                    this.buttonClear.getFrameX(),
                    0f,
                    0f,
                    0f,
                    dimOpacity
                )
            }
            if (highlightedButton != this.buttonPencil) {
                drawer.drawColorRect(
                    gl,
                    this.buttonPencil.getFrameScaleY(),
                    this.buttonPencil.getFrameTop(),
                    this.buttonPencil.getFrameLeft(),
                    this.buttonPencil.getFrameX(),
                    0f,
                    0f,
                    0f,
                    dimOpacity
                )
            }
            if (highlightedButton != this.buttonNumLock) {
                drawer.drawColorRect(
                    gl,
                    this.buttonNumLock.getFrameScaleY(),
                    this.buttonNumLock.getFrameTop(),
                    this.buttonNumLock.getFrameLeft(),
                    this.buttonNumLock.getFrameX(),
                    0f,
                    0f,
                    0f,
                    dimOpacity
                )
            }
            if (highlightedButton != this.buttonAutoPencilmark) {
                drawer.drawColorRect(
                    gl,
                    this.buttonAutoPencilmark.getFrameScaleY(),
                    this.buttonAutoPencilmark.getFrameTop(),
                    this.buttonAutoPencilmark.getFrameLeft(),
                    this.buttonAutoPencilmark.getFrameX(),
                    0f,
                    0f,
                    0f,
                    dimOpacity
                )
            }
            if (highlightedButton != this.buttonCheckMistake) {
                drawer.drawColorRect(
                    gl,
                    this.buttonCheckMistake.getFrameScaleY(),
                    this.buttonCheckMistake.getFrameTop(),
                    this.buttonCheckMistake.getFrameLeft(),
                    this.buttonCheckMistake.getFrameX(),
                    0f,
                    0f,
                    0f,
                    dimOpacity
                )
            }
            if (highlightedButton != this.buttonMarker) {
                drawer.drawColorRect(
                    gl,
                    this.buttonMarker.getFrameScaleY(),
                    this.buttonMarker.getFrameTop(),
                    this.buttonMarker.getFrameLeft(),
                    this.buttonMarker.getFrameX(),
                    0f,
                    0f,
                    0f,
                    dimOpacity
                )
            }
            if (highlightedButton != this.buttonTechniqueHint) {
                drawer.drawColorRect(
                    gl,
                    this.buttonTechniqueHint.getFrameScaleY(),
                    this.buttonTechniqueHint.getFrameTop(),
                    this.buttonTechniqueHint.getFrameLeft(),
                    this.buttonTechniqueHint.getFrameX(),
                    0f,
                    0f,
                    0f,
                    dimOpacity
                )
            }
            // The arrow is three cells wide and shifted half its width to one side. With cellSize
            // 100 and a target centred at x 500, true spans 500 to 800 and false spans 200 to 500,
            // so one arrow edge always sits on the target's centre. Its height uses region 208's
            // aspect ratio for both arrows.
            val isPlaceAbove: Boolean = steps.get(this.stepIndex).isPlaceAbove
            val arrowSize: Float = 3f * this.cellSize
            val arrowCenterX: Float =
                (highlightedButton.getFrameScaleY() + highlightedButton.getFrameLeft()) / 2f + (if (isPlaceAbove) arrowSize / 2f else -arrowSize / 2f)
            val arrowCenterY: Float =
                (highlightedButton.getFrameTop() + highlightedButton.getFrameX()) / 2f
            val arrowRegion: TextureRegion =
                if (isPlaceAbove) common.getAtlasRegion208() else common.getAtlasRegion209()
            val arrowHeight: Float = common.getAtlasRegion208().ratioHeightWidth * arrowSize
            val arrowLeft: Float = arrowCenterX - arrowSize / 2f
            val arrowTop: Float = arrowCenterY + arrowHeight / 2f
            drawer.drawTextureQuad(
                gl,
                arrowLeft,
                arrowTop,
                arrowLeft + arrowSize,
                arrowTop - arrowHeight,
                textureId,
                arrowRegion,
                1f,
                1f,
                1f,
                1f
            )
            // The panel's corner unit is half of nextButton's width, and each edge piece is 1.5
            // units. Example: nextButton 80 wide gives cornerSize 40 and frameSize 60, so the
            // middle pieces have positive width only when the panel is wider than 120.
            val cornerSize: Float = 0.5f * nextButton.width
            val theme: ThemeColor = ThemeColor.getCurrentTheme()
            val colorR: Float = theme.color6Red
            val colorG: Float = theme.color6Green
            val colorB: Float = theme.color6Blue
            val frameSize: Float = 1.5f * cornerSize
            // Fill pass: nine pieces in the theme's color6, faded by opacity.
            drawer.drawTextureQuad(
                gl,
                animLeft,
                animTop,
                animLeft + frameSize,
                animTop - frameSize,
                textureId,
                common.panelFillTopLeft(),
                colorR,
                colorG,
                colorB,
                this.opacity
            )
            drawer.drawTextureQuad(
                gl,
                animLeft + frameSize,
                animTop,
                animRight - frameSize,
                animTop - frameSize,
                textureId,
                common.panelFillTop(),
                colorR,
                colorG,
                colorB,
                this.opacity
            )
            drawer.drawTextureQuad(
                gl,
                animRight - frameSize,
                animTop,
                animRight,
                animTop - frameSize,
                textureId,
                common.panelFillTopRight(),
                colorR,
                colorG,
                colorB,
                this.opacity
            )
            drawer.drawTextureQuad(
                gl,
                animLeft,
                animTop - frameSize,
                animLeft + frameSize,
                animBottom + frameSize,
                textureId,
                common.panelFillLeft(),
                colorR,
                colorG,
                colorB,
                this.opacity
            )
            drawer.drawTextureQuad(
                gl,
                animLeft + frameSize,
                animTop - frameSize,
                animRight - frameSize,
                animBottom + frameSize,
                textureId,
                common.panelFillCenter(),
                colorR,
                colorG,
                colorB,
                this.opacity
            )
            drawer.drawTextureQuad(
                gl,
                animRight - frameSize,
                animTop - frameSize,
                animRight,
                animBottom + frameSize,
                textureId,
                common.panelFillRight(),
                colorR,
                colorG,
                colorB,
                this.opacity
            )
            drawer.drawTextureQuad(
                gl,
                animLeft,
                animBottom + frameSize,
                animLeft + frameSize,
                animBottom,
                textureId,
                common.panelFillBottomLeft(),
                colorR,
                colorG,
                colorB,
                this.opacity
            )
            drawer.drawTextureQuad(
                gl,
                animLeft + frameSize,
                animBottom + frameSize,
                animRight - frameSize,
                animBottom,
                textureId,
                common.panelFillBottom(),
                colorR,
                colorG,
                colorB,
                this.opacity
            )
            drawer.drawTextureQuad(
                gl,
                animRight - frameSize,
                animBottom + frameSize,
                animRight,
                animBottom,
                textureId,
                common.panelFillBottomRight(),
                colorR,
                colorG,
                colorB,
                this.opacity
            )
            // Border pass in white: the same eight edge and corner pieces, with no centre piece.
            drawer.drawTextureQuad(
                gl,
                animLeft,
                animTop,
                animLeft + frameSize,
                animTop - frameSize,
                textureId,
                common.panelBorderTopLeft(),
                1f,
                1f,
                1f,
                this.opacity
            )
            drawer.drawTextureQuad(
                gl,
                animLeft + frameSize,
                animTop,
                animRight - frameSize,
                animTop - frameSize,
                textureId,
                common.panelBorderTop(),
                1f,
                1f,
                1f,
                this.opacity
            )
            drawer.drawTextureQuad(
                gl,
                animRight - frameSize,
                animTop,
                animRight,
                animTop - frameSize,
                textureId,
                common.panelBorderTopRight(),
                1f,
                1f,
                1f,
                this.opacity
            )
            drawer.drawTextureQuad(
                gl,
                animLeft,
                animTop - frameSize,
                animLeft + frameSize,
                animBottom + frameSize,
                textureId,
                common.panelBorderLeft(),
                1f,
                1f,
                1f,
                this.opacity
            )
            drawer.drawTextureQuad(
                gl,
                animRight - frameSize,
                animTop - frameSize,
                animRight,
                animBottom + frameSize,
                textureId,
                common.panelBorderRight(),
                1f,
                1f,
                1f,
                this.opacity
            )
            drawer.drawTextureQuad(
                gl,
                animLeft,
                animBottom + frameSize,
                animLeft + frameSize,
                animBottom,
                textureId,
                common.panelBorderBottomLeft(),
                1f,
                1f,
                1f,
                this.opacity
            )
            drawer.drawTextureQuad(
                gl,
                animLeft + frameSize,
                animBottom + frameSize,
                animRight - frameSize,
                animBottom,
                textureId,
                common.panelBorderBottom(),
                1f,
                1f,
                1f,
                this.opacity
            )
            drawer.drawTextureQuad(
                gl,
                animRight - frameSize,
                animBottom + frameSize,
                animRight,
                animBottom,
                textureId,
                common.panelBorderBottomRight(),
                1f,
                1f,
                1f,
                this.opacity
            )
            // Text and scrollbar are drawn only after the animation ends, under the same lock
            // onReset uses, so they are never laid out against a moving panel.
            synchronized(lock) {
                if (!this.animating) {
                    // Text starts 1.25 corner units in from the leading side and from the top, and
                    // gets the panel width minus that inset on both sides. Example: a panel from 0
                    // to 1080 with cornerSize 40 gives frameX 50 in LTR and a width of 980.
                    val frameX: Float =
                        if (isLayoutRtl) animRight - 1.25f * cornerSize else animLeft + 1.25f * cornerSize
                    val frameY: Float = animTop - 1.25f * cornerSize
                    val frameWidth: Float =
                        animRight - animLeft - 2f * (1.25f * cornerSize)
                    val alignment = if (isLayoutRtl) TextDirection.END else TextDirection.START
                    val vertAlign = VerticalPosition.TOP
                    this.stepText.offsetX = frameWidth
                    // When this draw reports true, the measured text extent resets the scroll
                    // bounds. The bounds run from the text top down to 0.7 of nextButton's height
                    // above its y.
                    if (this.drawAlbStringAt(
                            gl,
                            this.stepText,
                            frameX,
                            frameY,
                            alignment,
                            vertAlign,
                            0f,
                            1f,
                            1f,
                            1f,
                            this.opacity
                        )
                    ) {
                        val height: Float = this.measureAlbStringWidth(this.stepText)
                        this.setScrollBounds(
                            frameY,
                            this.nextButton.y + 0.7f * this.nextButton.height,
                            height
                        )
                    }
                    // The scrollbar sits on the trailing side of the panel, inside its border.
                    var sliderX: Float
                    if (isLayoutRtl) {
                        sliderX = animLeft + 1.05f * cornerSize
                    } else {
                        sliderX = animRight - cornerSize
                    }
                    this.drawSlider(gl, sliderX, 5f, 1f, 1f, 1f, this.opacity)
                }
            }
            val buttonColor: ThemeColor = ThemeColor.getCurrentTheme()
            this.skipButton.drawIconWithText(
                gl,
                textureId,
                buttonColor.color2Red,
                buttonColor.color2Green,
                buttonColor.color2Blue,
                this.opacity,
                this.footerText,
                0f,
                TextDirection.CENTER,
                1f,
                1f,
                1f,
                this.opacity
            )
            // The navigation row sits half a button height plus one corner unit above the panel
            // bottom. Back goes on the leading side, and its position is updated only after step
            // 0, when it is touchable.
            val navY: Float = animBottom + nextButton.height / 2f + cornerSize
            val hasBack = this.stepIndex > 0
            if (hasBack) {
                if (isLayoutRtl) {
                    this.backButton.x = animRight - this.backButton.width / 2f - cornerSize
                } else {
                    this.backButton.x = animLeft + backButton.width / 2f + cornerSize
                }
                this.backButton.y = navY
            }
            this.backButton.setTouchable(hasBack)
            this.backButton.drawIconAt(gl, textureId, 1, this.opacity)
            if (isLayoutRtl) {
                this.nextButton.x = animLeft + this.nextButton.width / 2f + cornerSize
            } else {
                this.nextButton.x = animRight - this.nextButton.width / 2f - cornerSize
            }
            this.nextButton.y = navY
            // Icon index 2 selects the finish region on the last step, and 1 selects the arrow;
            // these match the two regions given to nextButton in init.
            val nextIconIndex = if (this.stepIndex == (this.steps.size - 1)) 2 else 1
            this.nextButton.drawIconAt(gl, textureId, nextIconIndex, this.opacity)
            // Progress dots, centred between the two navigation buttons on the same row.
            this.titleText.drawAtDefaultScale(
                gl,
                (animLeft + animRight) / 2f,
                navY,
                0f,
                TextDirection.CENTER,
                1f,
                1f,
                1f,
                opacity
            )
            gl.glDisable(GL10.GL_BLEND)
        }
    }

    /**
     * Forgets the last panel rectangle, so the next call to showCurrentStep gets no rectangle to
     * copy.
     */
    override fun onResume() {
        this.previousRect = null
    }

    /**
     * Moves the panel animation forward one frame. Progress is the eased value of animFrame /
     * animDuration; once animFrame exceeds animDuration the flag clears and the edges snap to
     * progress 1. Example: with animDuration 10, frames 0 to 10 use eased values and frame 11
     * lands exactly on previousRect. The edges move only while previousRect is set.
     */
    override fun onReset() {
        super.onReset()
        synchronized(lock) {
            if (this.animating) {
                var progress: Float =
                    Easing.IN_QUAD.ease(animFrame.toFloat() / this.animDuration)
                if (this.animFrame > this.animDuration) {
                    this.animating = false
                    progress = 1f
                }
                val target: Rect2? = previousRect
                if (target != null) {
                    this.animLeft =
                        this.startRect.left + (target.left - this.startRect.left) * progress
                    this.animTop =
                        this.startRect.top + (target.top - this.startRect.top) * progress
                    this.animRight =
                        this.startRect.right + (target.right - this.startRect.right) * progress
                    this.animBottom =
                        this.startRect.bottom + (target.bottom - this.startRect.bottom) * progress
                }
                this.animFrame++
            }
        }
    }

    /**
     * One tour step: the control to point at, one or more string ids shown as separate lines, and
     * the flag that chooses the arrow's side and image.
     */
    private class StepTarget(
        val pointedButton: FrameView,
        val stringResIds: Array<Int>,
        val isPlaceAbove: Boolean
    )

    /**
     * Moves back one step, staying at 0 when already there, and always returns false because the
     * tour stays open.
     */
    fun previousStep(): Boolean {
        this.stepIndex = if (this.stepIndex <= 0) 0 else this.stepIndex - 1
        this.showCurrentStep()
        return false
    }

    /**
     * Closes the tour from any step and returns true. Shown is written only if this run set
     * markShown, and Completed is never written here.
     */
    fun skip(): Boolean {
        this.setVisible(false)
        this.previousRect = null
        this.trackState("Skip")
        if (this.markShown) {
            TourPrefs.obtain(this.context)
                .setBoolean(TourPrefs.TourStatus.Shown.name, true)
        }
        if (!TourPrefs.obtain(this.context)
                .getBoolean(TourPrefs.TourStatus.Completed.name, false)
        ) {
            this.trackComplete("Skip")
        }
        return true
    }

    /**
     * Moves forward one step and returns false, or on the last step closes the tour and returns
     * true. Finishing always writes Completed, and writes Shown only if markShown is set.
     */
    fun next(): Boolean {
        if (this.stepIndex >= steps.size - 1) {
            this.setVisible(false)
            this.previousRect = null
            this.trackState("Complete")
            if (this.markShown) {
                TourPrefs.obtain(this.context)
                    .setBoolean(TourPrefs.TourStatus.Shown.name, true)
            }
            TourPrefs.obtain(this.context)
                .setBoolean(TourPrefs.TourStatus.Completed.name, true)
            this.trackComplete("Complete")
            return true
        } else {
            this.stepIndex++
            this.showCurrentStep()
            return false
        }
    }

    /**
     * Returns false without showing anything when Shown is already stored and forceShow is false.
     * A forced run starts at step 1, skipping the tour-button step, and leaves markShown false if
     * Shown was stored. suspended keeps drawScene idle until the step, scroll position and
     * animation length are set under the lock.
     */
    fun start(forceShow: Boolean): Boolean {
        if (TourPrefs.obtain(this.context).getBoolean(TourPrefs.TourStatus.Shown.name, false)) {
            this.markShown = false
            if (!forceShow) {
                return false
            }
        } else {
            this.markShown = true
        }
        this.suspended = true
        this.setVisible(true)
        synchronized(TourGuide.lock) {
            this.setScrollPosition(0f)
            this.stepIndex = if (forceShow) 1 else 0
            this.showCurrentStep()
            this.suspended = false
            // The animation length is 10 passed through ScaleSettings, and the same value goes to
            // setLifecycleState.
            this.animDuration = ScaleSettings.state.scaleValue(10)
            this.setLifecycleState(this.animDuration)
            return true
        }
    }

    /**
     * Marks all three texts dirty together.
     */
    override fun clear() {
        this.titleText.markDirty()
        this.stepText.markDirty()
        this.footerText.markDirty()
    }

    /**
     * lock is shared by every TourGuide instance rather than held per object.
     */
    companion object {
        private val lock = Any()
    }
}
