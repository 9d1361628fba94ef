/*
 * Provides a vertically scrolling screen that shows the slots of one level under a progress
 * header. setupGameLevelAsync runs setupMain on a private single-thread dispatcher. setupMain
 * rebuilds gameLevels through GameLevelData while holding a Mutex, sizes the scroll area and adds
 * the slots and the header as children. The windowed drawing path in renderContent takes the same
 * mutex, so it never walks the list while it is being replaced. For lists over
 * TRY_DRAWING_ELEMENT_COUNT, onScaleYVertical and onOffsetY narrow drawing to an index window;
 * onLayout turns the count of leading rated slots into header progress.
 */
package app.gamelevel

import app.analytics.Logging
import android.content.Context
import android.graphics.Typeface
import app.font.FontFamily
import javax.microedition.khronos.opengles.GL10
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import animation.Anchor
import app.level.LevelKind
import app.log.LogPriority
import app.ui.scroll.ScrollContainer
import sudoku.StarRating

class GameLevelScreen(
    context: Context,
    typeface: Typeface,
    screenWidth: Int,
    screenHeight: Int,
    size: Float
) : ScrollContainer(context, screenWidth, screenHeight, ScrollContainer.ScrollDirection.VERTICAL) {
    /**
     * Backed by a single-thread executor, so setups run on one background thread; the mutex still
     * keeps them apart across suspension points such as awaiting play data.
     */
    private val coroutineScope: ExecutorCoroutineDispatcher
    /**
     * Guards gameLevels between the background setup and the render thread.
     */
    private val mutex: Mutex
    private val progressHeader: ProgressBar
    val gameLevels: MutableList<GameLevel> = ArrayList()
    private val gameLevelData: GameLevelData
    private val baseSize: Float
    private val tutorialSize: Float
    /**
     * Together with lastVisibleIndex this forms the half-open window of slots drawn in the
     * large-list path; both at zero means every slot is drawn.
     */
    private var firstVisibleIndex = 0
    private var lastVisibleIndex = 0

    /**
     * How many slots one screen holds: three across, as many rows of a quarter-width cell (plus
     * its 0.15 gap) as fit the height. Each slot is built knowing it.
     */
    private val levelCount: Int = 3 * Math.ceil(screenHeight / (screenWidth * 0.25 * 1.15)).toInt()

    private fun logMessage(msg: String) {
        Logging.logMessage(LogPriority.INFO, "GameLevelScreen", msg)
    }

    init {
        progressHeader = ProgressBar(context, screenWidth, screenHeight, typeface, size)
        val executorService = Executors.newSingleThreadExecutor()
        coroutineScope = executorService.asCoroutineDispatcher()
        gameLevelData = GameLevelData()
        baseSize = size
        val gameCellSize = screenWidth * 0.25f
        val gameLevelMargin = gameCellSize * 0.15f
        val tutorLevelCount = LevelKind.TUTORIAL.starCount
        val tutorTotalHeight = (tutorLevelCount - 1) * gameLevelMargin + tutorLevelCount * gameCellSize
        // Centres the tutorial column vertically; with four tutorial slots on a 1080x1920 screen,
        // the cell is 270 and the margin 40.5. The column is then 3*40.5+4*270 = 1201.5, giving
        // (1920-81-1201.5)/2 = 318.75.
        val tutorSize = (screenHeight - 2 * gameLevelMargin - tutorTotalHeight) / 2
        // A column taller than the screen gives a non-positive value, so the normal size is used
        // instead.
        tutorialSize = if (tutorSize > 0f) tutorSize else baseSize
        this.setScrollAnchor(Anchor.RIGHT)
        mutex = Mutex()
    }

    private suspend fun setupMain(level: LevelKind, typeface: Typeface, numericType: FontFamily): GameLevel? {
        val startTime = System.nanoTime()
        clearChildren()
        mutex.lock()
        try {
            // Cleared inside the lock because GameLevelData appends from index zero and
            // renderContent may be iterating the same list.
            gameLevels.clear()
            var size = baseSize
            if (level == LevelKind.TUTORIAL) {
                size = tutorialSize
            }
            // levelCount goes in as tryingGameLevesCount; a 1080x1920 screen gives
            // ceil(1920/310.5) = 7 rows, so 21.
            val tryingGameLevel = gameLevelData.setUpGameLevels(
                context,
                typeface,
                numericType,
                level,
                gameLevels,
                levelCount,
                size
            )
            val lastGameLevelBounds = gameLevels.last().bounds
            var clickableHegihtRatio = 0.5f
            if (level == LevelKind.TUTORIAL) {
                clickableHegihtRatio = 0.27f
            }
            val clickableHegiht = lastGameLevelBounds.height * clickableHegihtRatio
            // The scroll length reaches past the last slot's top by baseSize plus half its height,
            // or 0.27 of it for the tutorial. With top 5000, height 270 and baseSize 40, that is
            // 5175. It is never shorter than getMaxHeight.
            val scrollLength = lastGameLevelBounds.top + baseSize + clickableHegiht
            if (scrollLength < getMaxHeight()) {
                setViewSize(getMaxHeight().toFloat())
            } else {
                setViewSize(scrollLength)
            }
            addParts(gameLevels)
            // Opens the window over the whole new list until the scroll callbacks narrow it.
            lastVisibleIndex = gameLevels.size
            progressHeader.showLevel(level)
            addChild(progressHeader)
            logMessage("setupMain END:" + ((System.nanoTime() - startTime) / 1000000) + "ms | tryingGameLevel: " + tryingGameLevel)
            return tryingGameLevel
        } finally {
            mutex.unlock()
        }
    }

    override fun renderContent(gl: GL10) {
        if (!isVisible) {
            return
        }

        val elementCount = gameLevels.size
        // Lists of up to 1000 slots are drawn entirely by ScrollContainer; only longer ones use
        // the index window below.
        if (elementCount > TRY_DRAWING_ELEMENT_COUNT) {
            if (this.isFrameMoving() && this.isScrollingDirectly()) {
                syncViewArea()
            }
            onScrollTick()
            // The window is still unset, so every slot that can be handled is drawn and the rest
            // are only laid out.
            if (firstVisibleIndex == 0 && lastVisibleIndex == 0) {
                // runBlocking stalls the render thread while setupMain holds the mutex, rather
                // than drawing a half-built list.
                runBlocking {
                    mutex.lock()
                    try {
                        for (element in gameLevels) {
                            if (canHandle(element)) {
                                drawChild(gl, element)
                            } else {
                                layoutChild(element)
                            }
                        }
                    } finally {
                        mutex.unlock()
                    }
                }
            } else {
                runBlocking {
                    mutex.lock()
                    try {
                        for (index in 0 until gameLevels.size) {
                            val element = gameLevels[index]
                            // With a window of 992 to 1008, slot 1000 is drawn if it can be
                            // handled, while slot 1500 is only laid out.
                            if (index < lastVisibleIndex && firstVisibleIndex <= index && canHandle(element)) {
                                drawChild(gl, element)
                            } else {
                                layoutChild(element)
                            }
                        }
                    } finally {
                        mutex.unlock()
                    }
                }
            }
            // The header is drawn explicitly here because this path bypasses the base drawing.
            progressHeader.draw(gl)
        } else {
            super.renderContent(gl)
        }
    }

    override fun onLayout() {
        super.onLayout()
        var clearLevels = 0
        // Counts rated slots from the front, stopping at the first NOT_YET; with 30 slots and the
        // first 12 rated, progress is 40.
        for (gameLevel in gameLevels) {
            if (gameLevel.starRating === StarRating.NOT_YET) {
                break
            }
            clearLevels++
        }
        val progress = (100f * clearLevels) / gameLevels.size
        progressHeader.setProgress(progress)
        progressHeader.attachAnchor(Anchor.LEFT)
    }

    override fun onHide() {
        super.onHide()
        progressHeader.clearAnchor(Anchor.LEFT)
    }

    /**
     * Null until a setup has filled the list; otherwise it is the kind of the first slot.
     */
    val levelType: LevelKind?
        get() = if (gameLevels.isEmpty()) null else gameLevels[0].levelKind

    fun focusGameLevel(gameLevel: GameLevel) {
        focusCell(gameLevel.rowNumber, gameLevel.columnNumber)
    }

    /** Scrolls the list so the slot at this row and column sits in the middle of the view. */
    private fun focusCell(row: Int, column: Int) {
        val gameLevel = gameLevels.firstOrNull { it.rowNumber == row && it.columnNumber == column } ?: return
        val cell = gameLevel.bounds
        centerViewAt((cell.left + cell.right) / 2f, (cell.top + cell.bottom) / 2f)
    }

    /**
     * Returns at once; awaiting the Deferred yields the slot that GameLevelData's play data step
     * returned.
     */
    fun setupGameLevelAsync(level: LevelKind, typeface: Typeface, numericType: FontFamily): Deferred<GameLevel?> {
        val deferred = CoroutineScope(coroutineScope).async {
            return@async setupMain(level, typeface, numericType)
        }
        return deferred
    }

    override fun onTouchDown(x: Float, y: Float): Boolean {
        // During a direct scroll the touch is reported as handled and never reaches the base
        // handling.
        if (isScrollingDirectly()) {
            return true
        }
        return super.onTouchDown(x, y)
    }

    override fun onTouchMove(x: Float, y: Float): Boolean {
        if (isScrollingDirectly()) {
            return true
        }
        return super.onTouchMove(x, y)
    }

    override fun onTouchUp(x: Float, y: Float): Boolean {
        if (isScrollingDirectly()) {
            return true
        }
        return super.onTouchUp(x, y)
    }

    override fun onFling(x: Float, y: Float): Boolean {
        if (isScrollingDirectly()) {
            return true
        }
        return super.onFling(x, y)
    }

    override fun onScaleYVertical(fraction: Float) {
        // Draw a few extra items past the visible end
        val lastIndex = (gameLevels.size * fraction).toInt() + 8
        lastVisibleIndex = min(gameLevels.size, lastIndex)
    }

    override fun onOffsetY(fraction: Float) {
        // Draw a few extra items before the visible start
        val firstIndex = (gameLevels.size * fraction).toInt() - 8
        firstVisibleIndex = max(firstIndex, 0)
    }

    companion object {
        private const val TRY_DRAWING_ELEMENT_COUNT = 1000
    }
}
