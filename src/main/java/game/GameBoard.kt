/*
 * Draws an interactive Sudoku grid with OpenGL and tracks its per-cell state: given digits, player
 * entries, pencil marks, region groups and two-digit area codes. Setters such as setValues,
 * setHighlightMarks, setGroups and setNotes fill the byte arrays, and drawScene reads them each
 * frame to paint the layers in a fixed order. update() advances a slide-in or slide-out animation
 * and a timed marker mode that reports to listeners. Touch callbacks turn a press and release on
 * the same cell into a cell click. checkCompletion, completeEffect and flashWhiteEffect add sound,
 * particles and white flashes through countdowns that drawScene consumes. Marker state is guarded
 * by one lock shared by every instance.
 */
package game

import android.content.Context
import android.graphics.Color
import animation.Easing
import animation.Frameable
import animation.FrameState
import app.atlas.BoardZigzag
import app.atlas.Textures
import app.core.App
import app.core.ThemeColors
import app.core.ThemeColor
import app.ui.PoolCache
import app.font.FontFamily
import input.OnCellClickListener
import app.input.TaskControl as TouchFeedbackListener
import app.input.TouchHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.gamelevel.GameLevel
import particles.Particle
import app.graphics.TextRenderer
import graphics.sprites.GlScene
import app.sound.SoundEffect
import sudoku.DigitColor
import sudoku.MarkerMode
import sudoku.PatternType
import sudoku.PendingMode
import app.texture.GlLifecycle
import app.texture.TextureGroup
import app.deviceinfo.AppUtils
import javax.microedition.khronos.opengles.GL10
import java.util.ArrayList
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Primary Sudoku board responsible for rendering the grid and responding to input.
 */
class GameBoard(
    context: Context,
    val boardLeft: Float,
    val boardTop: Float,
    val boardRight: Float,
    val boardBottom: Float,
    private val numericType: FontFamily
) : GlScene(context), GlLifecycle, TouchHandler, TourTimer, Frameable {

    /**
     * Holds the three digit atlases, the board frame and extra board bitmaps; load, unload and
     * clear pass straight through to this group.
     */
    private val cellSprites = TextureGroup(
        numericType.regularStyle.atlas,
        numericType.boldStyle.atlas,
        numericType.smallStyle.atlas,
        Textures.boardFrame,
        *App.getInstance().diContainer.boardBitmapRes
    )
    /**
     * With blockSize 3 the grid is 9 by 9, giving 81 cells; every cell index in this class is row
     * * size + column.
     */
    private val blockSize = 3
    val size = blockSize * blockSize
    val cellCount = size * size

    // Callers also read the board edges in getter form (getBoardTop(), getBoardBottom()); the JVM
    // names keep clear of the properties' own getters.
    @JvmName("boardTopValue") fun getBoardTop(): Float = boardTop
    @JvmName("boardBottomValue") fun getBoardBottom(): Float = boardBottom
    /**
     * Selects the slide animation that update() plays; NONE means the board is at rest.
     */
    private var frameState: FrameState = FrameState.NONE
    /**
     * Example: a board spanning 0 to 900 horizontally gives cells 100 wide.
     */
    private val cellWidth = (boardRight - boardLeft) / size
    /**
     * Height is top minus bottom because y grows upward here, so boardTop is the larger value.
     */
    private val cellHeight = (boardTop - boardBottom) / size
    /**
     * Given digits, 0 for an empty cell.
     */
    private val values = ByteArray(cellCount)
    /**
     * Region (group) number of each cell, used for conflicts, completion and zigzag shading.
     */
    private val groups = ByteArray(cellCount)
    /**
     * Two area digits packed in decimal per cell: ones digit is the primary area, tens digit the
     * secondary; 23 means areas 3 and 2, and 0 means none.
     */
    private val notes = ByteArray(cellCount)
    /**
     * Digits the player has entered, 0 for none.
     */
    private val highlightMarks = ByteArray(cellCount)
    /**
     * Effective digit per cell: the given value, or the entry where no value is given; conflict,
     * completion and marker checks all read this array.
     */
    private val colors = ByteArray(cellCount)
    /**
     * Pencil marks per cell, where slot j stands for digit j + 1.
     */
    private val pendingModes = Array(cellCount) { Array(size) { PendingMode.NONE } }
    /**
     * Cell under the cursor; -100 is the no-cell value used throughout this class.
     */
    var selectedIndex = -100
    /**
     * Zigzag border piece per cell, filled by setGroups only when the zigzag style is active.
     */
    private val cellSpriteCache by lazy { Array(cellCount) { BoardZigzag.ZigzagPiece.N.rect } }
    /**
     * Cell pressed in onTouchDown, kept until a matching release, a move off the cell or a fling
     * clears it.
     */
    private var touchedIndex = -100
    private val highlights = BooleanArray(cellCount)
    private var markIndex = -100
    /**
     * Stroke width for marker lines and crosses: a tenth of a cell width.
     */
    private val gridLineWidth = cellWidth * 0.1f
    private var markerMode = MarkerMode.NO_MARKER
    /**
     * Long.MAX_VALUE stands for no running marker.
     */
    private var markerElapsed = Long.MAX_VALUE
    /**
     * Upper bound passed to getNext when toggleMarker cycles modes.
     */
    private var markerLimit = MarkerMode.NO_MARKER
    /**
     * Per-cell flash countdown in drawn frames; drawScene fades the white overlay as it drops from
     * 30 to 0.
     */
    private val sparkleTimers = IntArray(cellCount)

    /**
     * Digit currently emphasised by colour and by the marker overlays; 0 means none.
     */
    var hintValue = 0
    /**
     * Nonzero turns on area-based conflicts and area shading; 9 or more also dims the level-2
     * tint.
     */
    private var conflictMode = 0
    private var zigzagMode = false
    /**
     * These lateinit listeners must be set before update, startMarker, toggleMarker, clearMarker
     * or a frame end reaches them, or Kotlin throws UninitializedPropertyAccessException.
     */
    private lateinit var frameIoEndListener: TourRenderer
    private lateinit var markerChangeListener: OnMarkerChangeListener
    private lateinit var markerUpdateListener: OnMarkerUpdateListener
    private var showMark = false
    private var markerStartTime = 0L
    private var markerPaused = false
    private var tutorialEnabled = false
    /**
     * Must be set before tutorialEnabled is turned on, since drawScene then reads it.
     */
    private lateinit var gameTutorial: GamePlayScene
    private var flashing = false
    /**
     * Multiplies every flash overlay's alpha; set to 1 by each effect that starts flashes.
     */
    private var flashAlpha = 0f
    /**
     * While true the cursor, hint colouring and pencil marks are not drawn.
     */
    private var highlightAll = false
    /**
     * While true player entries are not drawn, so an empty cell shows its pencil marks instead.
     */
    private var hideEntries = false
    private var cellClickListener: OnCellClickListener? = null
    private var touchListener: TouchFeedbackListener? = null
    /**
     * Horizontal draw position during a slide; both edges start at 0 and are only set in update
     * while a slide runs or when a slide-in finishes.
     */
    private var renderLeft = 0f
    private var renderRight = 0f
    /**
     * Slide progress is frameIndex / frameCount, so the slide lasts frameCount + 1 updates before
     * the end is reported.
     */
    private var frameIndex = 0
    private var frameCount = 0

    /**
     * Returns the horizontal centre of the cell at the current slide offset; for index 10 (column
     * 1) that is renderLeft + 1.5 cell widths.
     */
    private fun cellLeft(index: Int): Float {
        val col = index % size
        return renderLeft + col * cellWidth + cellWidth / 2f
    }

    /**
     * Returns the vertical centre of the cell, counting rows downward from boardTop; index 10 (row
     * 1) gives boardTop - 1.5 cell heights.
     */
    private fun cellTop(index: Int): Float {
        val row = index / size
        return boardTop - row * cellHeight - cellHeight / 2f
    }

    /**
     * Reports whether the cell's effective digit repeats in its row, column or group, and, when
     * conflictMode is nonzero, in any cell sharing an area; an empty cell never conflicts.
     */
    private fun hasConflictAt(index: Int): Boolean {
        val value = colors[index].toInt()
        if (value == 0) return false
        val row = rowOf(index)
        val rowStart = row * size
        for (i in rowStart until rowStart + size) {
            if (i != index && colors[i].toInt() == value) return true
        }
        // Starting at the column index and stepping by size visits that column top to bottom, e.g.
        // 2, 11, 20, ... 74 for column 2.
        for (i in columnOf(index) until cellCount step size) {
            if (i != index && colors[i].toInt() == value) return true
        }
        val group = groups[index]
        for (i in 0 until cellCount) {
            if (i != index && groups[i] == group && colors[i].toInt() == value) return true
        }
        // Two cells share an area when a nonzero area digit of one equals either area digit of the
        // other; notes 23 and 31 share area 3 because the first cell's primary 3 equals the
        // second's secondary.
        if (conflictMode != 0) {
            val noteValue = notes[index].toInt()
            val primaryMask = noteValue % 10
            val secondaryMask = (noteValue / 10) % 10
            for (j in 0 until cellCount) {
                val otherNoteValue = notes[j].toInt()
                val otherPrimary = otherNoteValue % 10
                val otherSecondary = (otherNoteValue / 10) % 10
                if (j != index && colors[j].toInt() == value) {
                    if (primaryMask != 0 && (primaryMask == otherPrimary || primaryMask == otherSecondary) ||
                        secondaryMask != 0 && (secondaryMask == otherPrimary || secondaryMask == otherSecondary)) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Reports whether value appears in any cell sharing an area with index; the scan includes
     * index itself, so the cell's own digit counts, and it is always false while conflictMode is
     * 0.
     */
    private fun hasNoteConflict(index: Int, value: Int): Boolean {
        if (conflictMode == 0) return false
        val noteValue = notes[index].toInt()
        val primaryMask = noteValue % 10
        val secondaryMask = (noteValue / 10) % 10
        for (i in 0 until cellCount) {
            val otherNoteValue = notes[i].toInt()
            val otherPrimary = otherNoteValue % 10
            val otherSecondary = (otherNoteValue / 10) % 10
            val matchesNotes = primaryMask != 0 && (primaryMask == otherPrimary || primaryMask == otherSecondary) ||
                    secondaryMask != 0 && (secondaryMask == otherPrimary || secondaryMask == otherSecondary)
            if (matchesNotes && colors[i].toInt() == value) return true
        }
        return false
    }

    /**
     * Reports whether value appears anywhere in the group of index, the cell itself included.
     */
    private fun hasGroupMatch(index: Int, value: Int): Boolean {
        val group = groups[index]
        for (i in 0 until cellCount) {
            if (groups[i] == group && colors[i].toInt() == value) return true
        }
        return false
    }

    /**
     * Scans the size cells of one row in the effective digits.
     */
    private fun hasValueInRow(row: Int, value: Int): Boolean {
        val rowStart = row * size
        for (i in rowStart until rowStart + size) {
            if (colors[i].toInt() == value) return true
        }
        return false
    }

    /**
     * Scans one column by stepping through the flat array by size.
     */
    private fun hasValueInColumn(column: Int, value: Int): Boolean {
        for (i in column until cellCount step size) {
            if (colors[i].toInt() == value) return true
        }
        return false
    }

    /**
     * Decides level-2 tinting: true when the cell already holds value, false when the cell has no
     * pencil mark for value or holds a different digit, otherwise true; value must be 1..size once
     * the first check fails, since it indexes the pencil-mark slots.
     */
    private fun canPlaceMode(index: Int, value: Int): Boolean {
        val current = colors[index].toInt()
        return when {
            current == value -> true
            pendingModes[index][value - 1] == PendingMode.NONE -> false
            colors[index].toInt() != 0 -> false
            else -> true
        }
    }

    /**
     * Spawns count particles around the cell centre, alternating star and glow textures by even
     * and odd i.
     */
    private fun spawnSparkles(index: Int, count: Int) {
        val x = cellLeft(index)
        val y = cellTop(index)
        val rng = AppUtils.random
        for (i in 0 until count) {
            // Offsets fall in ±0.65 of a cell; a tenth of the offset places the particle and the
            // full offset is passed on to the particle.
            val randomX = (rng.nextFloat() - 0.5f) * cellWidth * 1.3f
            val randomY = (rng.nextFloat() - 0.5f) * cellHeight * 1.3f
            val particleX = x + randomX / 10f
            val particleY = y + randomY / 10f
            // Particle size ranges from cellWidth / 3.5 up to twice that.
            val size = cellWidth * (rng.nextFloat() + 1.0f) / 3.5f
            val sizeRate = if (rng.nextBoolean()) 10f else -10f
            if (i % 2 == 0) {
                Particle.spawnTextured(
                    PoolCache.largePoolA,
                    Textures.particles.star(),
                    particleX, particleY, size, Easing.OUT_QUAD, Easing.OUT_QUAD,
                    randomX, randomY, 0.98f, 24, 0f, sizeRate, Easing.FULL, Easing.OUT_QUAD,
                    0.8f, 0.8f, 1.0f, 1.0f, 0, 30
                )
            } else {
                Particle.spawnTextured(
                    PoolCache.largePoolA,
                    Textures.particles.glowRegion,
                    particleX, particleY, size, Easing.OUT_QUAD, Easing.OUT_QUAD,
                    randomX, randomY, 0.94f, 24, 0f, sizeRate, Easing.FULL, Easing.OUT_QUAD,
                    1f, 1f, 0.5f, 0.8f, 0, 30
                )
            }
        }
    }

    /**
     * Starts a 30-frame white flash on one cell and makes drawScene run its flash pass.
     */
    private fun flashCell(index: Int) {
        flashing = true
        sparkleTimers[index] = 30
    }

    /**
     * Spawns 96 particles radiating from the cell centre, alternating glow and spark textures.
     */
    private fun spawnBurst(index: Int) {
        val x = cellLeft(index)
        val y = cellTop(index)
        val rng = AppUtils.random
        for (i in 0 until 96) {
            // A random fraction of 2 times PI covers the full circle of directions.
            val angle = rng.nextFloat() * 2.0f
            // Vector length runs from 0.1 to 1.1 times 3.5 cell widths; the particle starts at
            // 1/18 of it from the centre.
            val length = (rng.nextFloat() + 0.1f) * cellWidth * 3.5f
            val radians = (angle * PI).toFloat()
            val dx = length * cos(radians.toDouble()).toFloat()
            val dy = length * sin(radians.toDouble()).toFloat()
            val particleX = x + dx / 18f
            val particleY = y + dy / 18f
            val size = cellWidth * (rng.nextFloat() + 1.0f) / 4.0f
            val rotation = (rng.nextFloat() - 0.5f) * 30f
            // nextFloat() + 1 lies in [1, 2), so toInt gives 1 and every duration is 30.
            val duration = ((rng.nextFloat() + 1).toInt()) * 30
            if (i % 2 == 0) {
                Particle.spawnTextured(
                    PoolCache.largePoolA,
                    Textures.particles.glowRegion,
                    particleX, particleY, size, Easing.OUT_CUBIC, Easing.OUT_CUBIC,
                    dx, dy, 0.95f, 20, 0f, rotation, Easing.OUT_QUINT, Easing.IN_CUBIC,
                    1f, 1f, 1f, 1f, 0, duration
                )
            } else {
                Particle.spawnTextured(
                    PoolCache.largePoolA,
                    Textures.particles.sparkRegion,
                    particleX, particleY, size * 1.2f, Easing.OUT_CUBIC, Easing.OUT_CUBIC,
                    dx, dy, 0.95f, 20, 0f, rotation, Easing.OUT_QUINT, Easing.IN_CUBIC,
                    1f, 1f, 1f, 1f, 0, duration
                )
            }
        }
    }

    /**
     * Draws an axis-aligned thick line as a textured quad: equal y values make a horizontal bar,
     * anything else is drawn as a vertical bar at x1; endpoints may come in either order.
     */
    private fun drawLine(
        gl: GL10, x1: Float, y1: Float, x2: Float, y2: Float, width: Float,
        red: Float, green: Float, blue: Float, alpha: Float
    ) {
        val top: Float
        val right: Float
        val left: Float
        val bottom: Float
        if (y1 == y2) {
            val reversed = x1 > x2
            val halfWidth = width / 2f
            top = y1 + halfWidth
            right = if (reversed) x1 else x2
            left = if (reversed) x2 else x1
            bottom = y1 - halfWidth
        } else {
            val reversed = y1 > y2
            val halfWidth = width / 2f
            top = if (reversed) y1 else y2
            bottom = if (reversed) y2 else y1
            right = x1 + halfWidth
            left = x1 - halfWidth
        }
        TextRenderer.drawTextureQuad(gl, left, top, right, bottom,
            Textures.common.textureId, Textures.common.lineRegion(), red, green, blue, alpha)
    }

    // Draws a small plus sign in the middle of a cell
    private fun drawCross(gl: GL10, row: Int, col: Int, red: Float, green: Float, blue: Float, alpha: Float) {
        // The vertical stroke spans the middle half of the cell height and the horizontal stroke
        // the middle half of its width.
        drawLine(gl, col * cellWidth + cellWidth / 2f + renderLeft, boardTop - (row * cellHeight + cellHeight / 4f),
            col * cellWidth + cellWidth / 2f + renderLeft, boardTop - ((row + 1) * cellHeight - cellHeight / 4f),
            gridLineWidth, red, green, blue, alpha)
        drawLine(gl, col * cellWidth + cellWidth / 4f + renderLeft, boardTop - (row * cellHeight + cellHeight / 2f),
            (col + 1) * cellWidth - cellWidth / 4f + renderLeft, boardTop - (row * cellHeight + cellHeight / 2f),
            gridLineWidth, red, green, blue, alpha)
    }

    /**
     * Recomputes elapsed marker time from the start stamp; beyond 180000 ms (three minutes) the
     * marker switches off and listeners hear it, otherwise they get progress from 0 to 1, e.g.
     * 90000 ms gives 0.5. The lock is reentrant, so startMarker may call this while holding it.
     */
    private fun updateMarker(elapsedMs: Long) {
        synchronized(markerLock) {
            markerElapsed = elapsedMs - markerStartTime
            if (markerElapsed > 180000L) {
                markerMode = MarkerMode.NO_MARKER
                markerChangeListener.onMarkerChanged(markerMode)
            } else {
                markerUpdateListener.onMarkerUpdated(markerElapsed / 180000.0f)
            }
        }
    }

    /**
     * Maps a screen point to a cell at the current slide offset, returning -100 outside the grid;
     * x = renderLeft + 2.5 cell widths and y = boardTop - 4.2 cell heights give column 2, row 4,
     * index 38.
     */
    private fun cellIndexAtPoint(x: Float, y: Float): Int {
        val column = ((x - renderLeft) / cellWidth).toInt()
        val row = ((boardTop - y) / cellHeight).toInt()
        if (column in 0 until size && row in 0 until size) {
            return column + size * row
        }
        return -100
    }

    /**
     * Same bounds rule for a column and row pair, used to clip the ring effects to the board.
     */
    private fun cellIndexOf(column: Int, row: Int): Int {
        if (column in 0 until size && row in 0 until size) {
            return row * size + column
        }
        return -100
    }

    /**
     * Paints the layers back to front: cell backgrounds and tints, zigzag pieces, frame, cursor,
     * conflict and highlight overlays with digits, level-1 marker lines, flashes and the mark.
     * Blending uses GL_ONE for the source, i.e. premultiplied colour, which is why tint colours
     * are scaled by the theme alpha.
     */
    override fun drawScene(gl: GL10) {
        gl.glEnable(GL10.GL_BLEND)
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)

        for (i in 0 until cellCount) {
            val row = i / size
            val col = i % size
            val palette = ThemeColor.getCurrentTheme()
            var color = Color.rgb(palette.color9Red, palette.color9Green, palette.color9Blue)

            // Zigzag style colours each group from the light palette; otherwise even-numbered
            // groups take colour 8 over colour 9, and area codes then override with dark-palette
            // colours, two areas blended.
            if (ThemeColors.style == PatternType.ZIGZAG) {
                color = palette.lightPalette[groups[i].toInt()]
            } else {
                if (groups[i] % 2 == 0) {
                    color = Color.rgb(palette.color8Red, palette.color8Green, palette.color8Blue)
                }
                if (conflictMode > 0) {
                    val noteValue = notes[i].toInt()
                    if (noteValue > 0) {
                        val primary = noteValue % 10
                        val secondary = (noteValue / 10) % 10
                        color = palette.darkPalette[primary]
                        if (secondary > 0) {
                            color = AppUtils.blendColors(color, palette.darkPalette[secondary])
                        }
                    }
                }
            }

            // Unpacks the RGB bytes of the packed colour int into 0..1 floats.
            var red = (color shr 16 and 255) / 255.0f
            var green = (color shr 8 and 255) / 255.0f
            var blue = (color and 255) / 255.0f

            val left = col * cellWidth + renderLeft
            val top = boardTop - row * cellHeight
            val right = (col + 1) * cellWidth + renderLeft
            val bottom = boardTop - (row + 1) * cellHeight

            // In level-2 marker mode, cells where the hinted digit can go per canPlaceMode get the
            // level-2 tint.
            if (markerMode == MarkerMode.MARKER_LEVEL2 && hintValue != 0 && canPlaceMode(i, hintValue)) {
                val dimmed = conflictMode >= 9
                red = (if (dimmed) level2RedDim else level2Red) * palette.alpha
                green = (if (dimmed) level2GreenDim else level2Green) * palette.alpha
                blue = (if (dimmed) level2BlueDim else level2Blue) * palette.alpha
            }

            TextRenderer.drawColorRect(gl, left, top, right, bottom, red, green, blue, 1.0f)

            // The tutorial overlay paints its own colour over any cell it marks, at its own
            // opacity.
            if (tutorialEnabled) {
                gameTutorial.getMarkColor(i)?.let {
                    val red = ThemeColor.getCurrentTheme().alpha * (it shr 16 and 255) / 255.0f
                    val green = ThemeColor.getCurrentTheme().alpha * (it shr 8 and 255) / 255.0f
                    val blue = ThemeColor.getCurrentTheme().alpha * (it and 255) / 255.0f
                    TextRenderer.drawColorRect(gl, left, top, right, bottom, red, green, blue, gameTutorial.getOpacity())
                }
            }
        }

        // Zigzag pieces draw each cell's group border in theme colour 2.
        if (zigzagMode) {
            for (i in 0 until cellCount) {
                val row = i / size
                val col = i % size
                val palette = ThemeColor.getCurrentTheme()
                TextRenderer.drawTextureQuad(gl, col * cellWidth + renderLeft, boardTop - row * cellHeight,
                    (col + 1) * cellWidth + renderLeft, boardTop - (row + 1) * cellHeight,
                    Textures.boardZigzag.textureId, cellSpriteCache[i],
                    palette.color2Red, palette.color2Green, palette.color2Blue, 1.0f)
            }
        }

        // The frame texture is 960 px wide around a 900 px board
        val frameWidth = (renderRight - renderLeft) * 960.0f / 900.0f
        val frameHeight = (boardTop - boardBottom) * 960.0f / 900.0f
        // The frame is centred on the board: a 900-wide board at 0..900 gives a 960-wide frame
        // from -30 to 930.
        val frameLeft = (renderLeft + renderRight) / 2.0f - frameWidth / 2.0f
        val frameTop = (boardTop + boardBottom) / 2.0f + frameHeight / 2.0f
        val frameRight = frameLeft + frameWidth
        val frameBottom = frameTop - frameHeight
        if (zigzagMode) {
            TextRenderer.drawTextureQuad(gl, frameLeft, frameTop, frameRight, frameBottom,
                Textures.boardBase.textureId, Textures.boardBase.bounds,
                ThemeColor.getCurrentTheme().color2Red, ThemeColor.getCurrentTheme().color2Green, ThemeColor.getCurrentTheme().color2Blue, 1.0f)
        } else {
            TextRenderer.drawTextureQuad(gl, frameLeft, frameTop, frameRight, frameBottom,
                Textures.boardFrame.textureId, Textures.boardFrame.bounds,
                ThemeColor.getCurrentTheme().color6Red, ThemeColor.getCurrentTheme().color6Green, ThemeColor.getCurrentTheme().color6Blue, 1.0f)
        }

        // With selectedIndex at -100 this yields column -1 and row -11, which places the cursor
        // quad outside the grid.
        if (!highlightAll) {
            val cursorColumn = columnOf(selectedIndex).toFloat()
            val cursorRow = rowOf(selectedIndex).toFloat()
            TextRenderer.drawTextureQuad(gl, cursorColumn * cellWidth + renderLeft, boardTop - cursorRow * cellHeight,
                (cursorColumn + 1f) * cellWidth + renderLeft, boardTop - (cursorRow + 1f) * cellHeight,
                Textures.common.textureId, Textures.common.cursorRegion(), 1.0f, 0.0f, 0.0f, 1.0f)
        }

        for (i in 0 until cellCount) {
            val row = i / size
            val col = i % size

            // Conflict and highlight overlays are drawn per cell before its digit so the digit
            // stays on top.
            if (hasConflictAt(i)) {
                val left = col * cellWidth + renderLeft
                val top = boardTop - row * cellHeight
                TextRenderer.drawTextureQuad(gl, left, top, left + cellWidth, top - cellHeight,
                    Textures.common.textureId, Textures.common.conflictRegion(), 1.0f, 0.0f, 0.65882355f, 1.0f)
            }

            if (highlights[i]) {
                val left = col * cellWidth + renderLeft
                val top = boardTop - row * cellHeight
                TextRenderer.drawTextureQuad(gl, left, top, left + cellWidth, top - cellHeight,
                    Textures.common.textureId, Textures.common.highlightRegion(), 1.0f, 0.34117648f, 0.34117648f, 1.0f)
            }

            val color4R: Float
            val color4G: Float
            val color4B: Float
            val color3R: Float
            val color3G: Float
            val color3B: Float

            // Cells holding the hinted digit use the digit colour for both givens and entries;
            // others use theme colours 2 and 3.
            if (colors[i].toInt() == hintValue && !highlightAll) {
                color4R = DigitColor.current.mainRed
                color4G = DigitColor.current.mainGreen
                color4B = DigitColor.current.mainBlue
                color3R = color4R
                color3G = color4G
                color3B = color4B
            } else {
                color4R = ThemeColor.getCurrentTheme().color2Red
                color4G = ThemeColor.getCurrentTheme().color2Green
                color4B = ThemeColor.getCurrentTheme().color2Blue
                color3R = ThemeColor.getCurrentTheme().color3Red
                color3G = ThemeColor.getCurrentTheme().color3Green
                color3B = ThemeColor.getCurrentTheme().color3Blue
            }

            // Digits are sized to the smaller cell side so they stay square.
            val textHeight = cellWidth.coerceAtMost(cellHeight)
            // One layer per cell: a given digit in bold wins, then an entry in regular style
            // unless hidden, then pencil marks when highlightAll is off.
            if (values[i].toInt() != 0) {
                TextRenderer.drawNumericDigit(gl, col * cellWidth + cellWidth / 2.0f + renderLeft,
                    boardTop - (row * cellHeight + cellHeight / 2.0f), textHeight, textHeight,
                    numericType.boldStyle, values[i].toInt(), color4R, color4G, color4B, 1.0f)
            } else if (highlightMarks[i].toInt() != 0 && !hideEntries) {
                TextRenderer.drawNumericDigit(gl, col * cellWidth + cellWidth / 2.0f + renderLeft,
                    boardTop - (row * cellHeight + cellHeight / 2.0f), textHeight, textHeight,
                    numericType.regularStyle, highlightMarks[i].toInt(), color3R, color3G, color3B, 1.0f)
            } else if (!highlightAll) {
                for (j in 0 until size) {
                    if (pendingModes[i][j] != PendingMode.NONE) {
                        val digit = j + 1
                        val pendingR: Float
                        val pendingG: Float
                        val pendingB: Float
                        if (digit == hintValue) {
                            pendingR = DigitColor.current.mainRed
                            pendingG = DigitColor.current.mainGreen
                            pendingB = DigitColor.current.mainBlue
                        } else {
                            pendingR = ThemeColor.getCurrentTheme().color2Red
                            pendingG = ThemeColor.getCurrentTheme().color2Green
                            pendingB = ThemeColor.getCurrentTheme().color2Blue
                        }
                        // Pending digits sit in a blockSize x blockSize grid inside the cell
                        val offsetX = col * cellWidth + cellWidth / 2f / blockSize + cellWidth * (j % blockSize) / blockSize
                        // Example: j = 4 (digit 5) gets offsets w/6 + w/3 = w/2, the cell centre;
                        // j = 0 sits w/6 in from the top-left corner.
                        val offsetY = row * cellHeight + cellHeight / 2f / blockSize + cellHeight * (j / blockSize) / blockSize
                        val pendingSize = textHeight / 2.7f
                        TextRenderer.drawNumericDigit(gl, offsetX + renderLeft, boardTop - offsetY, pendingSize, pendingSize,
                            numericType.smallStyle, digit, pendingR, pendingG, pendingB, 1.0f)
                    }
                }
            }
        }

        // For each cell, a horizontal strike if its row holds the hinted digit, a vertical strike
        // if its column does; otherwise at most one cross, for the group holding it, an area
        // holding it, or the cell having a given digit.
        val level1 = MarkerMode.MARKER_LEVEL1
        if (markerMode == level1 && hintValue != 0) {
            val lineRed = level1.red
            val lineGreen = level1.green
            val lineBlue = level1.blue
            val lineAlpha = level1.alpha * ThemeColor.getCurrentTheme().alpha
            for (i in 0 until cellCount) {
                val row = i / size
                val col = i % size
                val inRow = hasValueInRow(row, hintValue)
                if (inRow) {
                    drawLine(gl, col * cellWidth + renderLeft, boardTop - (row * cellHeight + cellHeight / 2f),
                        (col + 1) * cellWidth + renderLeft, boardTop - (row * cellHeight + cellHeight / 2f),
                        gridLineWidth, lineRed, lineGreen, lineBlue, lineAlpha)
                }
                val inColumn = hasValueInColumn(col, hintValue)
                if (inColumn) {
                    drawLine(gl, col * cellWidth + cellWidth / 2f + renderLeft, boardTop - row * cellHeight,
                        renderLeft + (col * cellWidth + cellWidth / 2f), boardTop - (row + 1) * cellHeight,
                        gridLineWidth, lineRed, lineGreen, lineBlue, lineAlpha)
                }
                val inGroup = hasGroupMatch(i, hintValue)
                if (!inRow && !inColumn && inGroup) {
                    drawCross(gl, row, col, lineRed, lineGreen, lineBlue, lineAlpha)
                }
                val inArea = hasNoteConflict(i, hintValue)
                if (!inRow && !inColumn && !inGroup && inArea) {
                    drawCross(gl, row, col, lineRed, lineGreen, lineBlue, lineAlpha)
                }
                if (!inRow && !inColumn && !inGroup && !inArea && values[i].toInt() != 0) {
                    drawCross(gl, row, col, lineRed, lineGreen, lineBlue, lineAlpha)
                }
            }
        }

        // Each draw counts every active flash down by one and fades it linearly, e.g. timer 15
        // gives alpha 0.5 * flashAlpha; flashing stays on while any timer remains.
        if (flashing) {
            var stillFlashing = false
            for (i in 0 until cellCount) {
                if (sparkleTimers[i] > 0) {
                    val row = i / size
                    val col = i % size
                    val fade = sparkleTimers[i] / 30.0f
                    TextRenderer.drawColorRect(gl, col * cellWidth + renderLeft, boardTop - row * cellHeight,
                        (col + 1) * cellWidth + renderLeft, boardTop - (row + 1) * cellHeight,
                        1.0f, 1.0f, 1.0f, fade * flashAlpha)
                    sparkleTimers[i]--
                    stillFlashing = true
                }
            }
            flashing = stillFlashing
        }

        // Draws the red mark overlay over markIndex while showMark is on.
        if (showMark) {
            val row = markIndex / size
            val col = (markIndex % size).toFloat()
            val left = col * cellWidth + renderLeft
            val top = boardTop - row * cellHeight
            TextRenderer.drawTextureQuad(gl, left, top, left + cellWidth, top - cellHeight,
                Textures.common.textureId, Textures.common.markRegion(), 1.0f, 0.0f, 0.0f, 0.76862746f)
        }

        gl.glDisable(GL10.GL_BLEND)
    }

    /**
     * Row of a flat cell index.
     */
    fun rowOf(index: Int): Int = index / size

    /**
     * Runs once per frame under this instance's monitor, which is separate from markerLock. It
     * first advances the marker unless paused, then the slide.
     */
    @Synchronized
    override fun update() {
        if (markerMode != MarkerMode.NO_MARKER && !markerPaused) {
            updateMarker(System.currentTimeMillis())
        }
        if (frameState == FrameState.NONE) {
            return
        }
        var progress = 0f
        // After the last frame the listener is told; a finished slide-out hides the board and
        // stays in FRAME_OUT, while a finished slide-in resets to rest position.
        if (frameIndex <= frameCount) {
            progress = frameIndex.toFloat() / frameCount
            frameIndex++
        } else {
            frameIoEndListener.render(this, frameState)
            if (frameState == FrameState.FRAME_OUT) {
                setVisible(false)
                return
            }
            frameState = FrameState.NONE
        }
        when (frameState) {
            FrameState.FRAME_IN -> {
                val eased = Easing.OUT_QUAD.ease(progress)
                // Slide-in moves renderLeft from boardLeft - boardRight at progress 0 to boardLeft
                // at progress 1, keeping the board width constant.
                renderLeft = -boardRight * (1.0f - eased) + boardLeft
                renderRight = renderLeft + (boardRight - boardLeft)
            }
            FrameState.FRAME_OUT -> {
                val eased = Easing.IN_QUAD.ease(progress)
                // Slide-out moves renderLeft from boardLeft to boardLeft - boardRight, easing in.
                renderLeft = -boardRight * eased + boardLeft
                renderRight = renderLeft + (boardRight - boardLeft)
            }
            FrameState.NONE -> {
                renderLeft = boardLeft
                renderRight = boardRight
            }
            else -> {}
        }
    }

    /**
     * Begins a slide-out of frames + 1 updates and restores normal entry and cursor display.
     */
    @Synchronized
    fun startFrameOut(frames: Int) {
        frameCount = frames
        hideEntries = false
        highlightAll = false
        frameIndex = 0
        frameState = FrameState.FRAME_OUT
    }

    /**
     * Clears the highlight flags of every cell.
     */
    fun clearHighlights() {
        for (i in highlights.indices) {
            highlights[i] = false
        }
    }

    /**
     * Erases entries and pencil marks so effective digits fall back to the givens; highlights are
     * cleared too.
     */
    fun clearEntries() {
        for (i in 0 until cellCount) {
            highlightMarks[i] = 0
            colors[i] = values[i]
            for (digit in 1..size) {
                pendingModes[i][digit - 1] = PendingMode.NONE
            }
        }
        clearHighlights()
    }

    /**
     * Copies area codes by position; an array longer than cellCount throws.
     */
    fun setNotes(array: ByteArray) {
        for (i in array.indices) {
            notes[i] = array[i]
        }
    }

    /**
     * Clears all pencil marks, then loads a flat array in the layout pendingModeBytes writes: byte
     * k goes to cell k / size, digit slot k % size. Null leaves the board without marks, and
     * unknown codes become NONE.
     */
    fun setPendingModes(bytes: ByteArray?) {
        for (i in pendingModes.indices) {
            for (j in pendingModes[i].indices) {
                pendingModes[i][j] = PendingMode.NONE
            }
        }
        if (bytes == null) {
            return
        }
        for (i in bytes.indices) {
            val mode = PendingMode.fromCode(bytes[i].toInt()) ?: PendingMode.NONE
            pendingModes[i / size][i % size] = mode
        }
    }

    /**
     * Also overwrites effective digits with the givens, so call it before setHighlightMarks or the
     * entries' digits are lost from colors.
     */
    fun setValues(array: ByteArray) {
        for (i in array.indices) {
            values[i] = array[i]
            colors[i] = values[i]
        }
    }

    /**
     * Entries fill effective digits only where the cell has no given value; null clears every
     * entry.
     */
    fun setHighlightMarks(bytes: ByteArray?) {
        for (i in highlightMarks.indices) {
            highlightMarks[i] = 0
        }
        if (bytes == null) {
            return
        }
        for (i in bytes.indices) {
            highlightMarks[i] = bytes[i]
            if (colors[i].toInt() == 0) {
                colors[i] = bytes[i]
            }
        }
    }

    /**
     * Copies group numbers; in zigzag style each cell's piece is then chosen from its own group
     * and those of its neighbours, with 0 off the board's ends.
     */
    fun setGroups(array: ByteArray) {
        for (i in array.indices) {
            groups[i] = array[i]
        }
        if (ThemeColors.style == PatternType.ZIGZAG) {
            // Each cell's piece depends on the groups of its four neighbours
            for (i in array.indices) {
                val left = if (i != 0) groups[i - 1] else 0.toByte()
                val up = if (i >= size) groups[i - size] else 0.toByte()
                val right = if (i != cellCount - 1) groups[i + 1] else 0.toByte()
                val down = if (i < cellCount - size) groups[size + i] else 0.toByte()
                cellSpriteCache[i] = BoardZigzag.ZigzagPiece.selectTile(groups[i].toInt(), left.toInt(), up.toInt(), right.toInt(), down.toInt())
            }
        }
    }

    fun setShowMark(show: Boolean) {
        showMark = show
    }

    fun setMarkIndex(index: Int) {
        markIndex = index
    }

    fun setConflictMode(mode: Int) {
        conflictMode = mode
    }

    fun setGameTutorial(gameTutorial: GamePlayScene) {
        this.gameTutorial = gameTutorial
    }

    fun setTutorialEnabled(enabled: Boolean) {
        tutorialEnabled = enabled
    }

    /**
     * Effective digit of a cell: the given value or the entry.
     */
    fun colorAt(index: Int): Int = colors[index].toInt()

    fun setZigzagMode(enabled: Boolean) {
        zigzagMode = enabled
    }

    /**
     * Packed area code of a cell.
     */
    fun noteAt(index: Int): Int = notes[index].toInt()

    /**
     * Restores a marker that has already run for elapsed ms: the start stamp is back-dated, the
     * marker stays paused until onResume, and the result tells whether it is still on. Off modes
     * or elapsed over 180000 ms clear it and return false.
     */
    fun startMarker(markerMode: MarkerMode, elapsed: Long): Boolean {
        if (markerMode != MarkerMode.NO_MARKER && elapsed <= 180000L) {
            var started = false
            synchronized(markerLock) {
                markerPaused = true
                val now = System.currentTimeMillis()
                this.markerMode = markerMode
                markerStartTime = now - elapsed
                updateMarker(now)
                markerChangeListener.onMarkerChanged(this.markerMode)
                if (this.markerMode != MarkerMode.NO_MARKER) {
                    started = true
                }
            }
            return started
        }
        clearMarker()
        return false
    }

    /**
     * Shifts the start stamp by the paused time so the countdown excludes it; the marker stays
     * paused only in MARKER_PAUSE.
     */
    override fun onResume(pausedMillis: Long) {
        synchronized(markerLock) {
            markerStartTime += pausedMillis
            markerPaused = markerMode == MarkerMode.MARKER_PAUSE
        }
    }

    /**
     * Sets the highlight flag of one cell.
     */
    fun setHighlight(index: Int, highlighted: Boolean) {
        highlights[index] = highlighted
    }

    /**
     * Cycles an active marker to its next mode within markerLimit; entering pause freezes it, and
     * leaving pause back-dates the start by markerElapsed so the countdown resumes where it
     * stopped. An inactive marker starts at level 1 only when tryMarker allows it. Returns whether
     * a marker is now on.
     */
    fun toggleMarker(gameLevel: GameLevel, now: Long): Boolean {
        var active: Boolean
        synchronized(markerLock) {
            val previous = markerMode
            active = false
            if (previous != MarkerMode.NO_MARKER) {
                markerMode = previous.getNext(markerLimit)
                if (markerMode == MarkerMode.MARKER_PAUSE) {
                    markerPaused = true
                } else if (previous == MarkerMode.MARKER_PAUSE) {
                    markerStartTime = now - markerElapsed
                    markerPaused = false
                }
            } else if (App.getInstance().awaitPropertyData().tryMarker(gameLevel)) {
                markerStartTime = now
                markerMode = MarkerMode.MARKER_LEVEL1
            } else {
                markerMode = MarkerMode.NO_MARKER
            }
            markerChangeListener.onMarkerChanged(markerMode)
            if (markerMode != MarkerMode.NO_MARKER) {
                active = true
            }
        }
        return active
    }

    /**
     * value is a digit from 1 to size.
     */
    fun pendingModeAt(index: Int, value: Int): PendingMode = pendingModes[index][value - 1]

    /**
     * Switches the marker off, resets its timing and notifies the change listener.
     */
    fun clearMarker() {
        synchronized(markerLock) {
            markerPaused = false
            markerStartTime = 0L
            markerElapsed = Long.MAX_VALUE
            markerMode = MarkerMode.NO_MARKER
            markerChangeListener.onMarkerChanged(markerMode)
        }
    }

    fun setPendingMode(index: Int, value: Int, pendingMode: PendingMode) {
        pendingModes[index][value - 1] = pendingMode
    }

    /**
     * Sets the mode without taking the lock or notifying listeners.
     */
    fun setMarkerMode(markerMode: MarkerMode) {
        this.markerMode = markerMode
    }

    /**
     * Given digit of a cell, 0 if empty.
     */
    fun valueAt(index: Int): Int = values[index].toInt()

    fun setLimitMarkerMode(limitMarkerMode: MarkerMode) {
        markerLimit = limitMarkerMode
    }

    /**
     * A click fires only when the release lands on the cell pressed and no move or fling cleared
     * it; the result reports whether the point lies inside the board.
     */
    override fun onTouchUp(x: Float, y: Float): Boolean {
        val index = cellIndexAtPoint(x, y)
        val touched = touchedIndex
        if (touched != -100 && touched == index) {
            touchedIndex = -100
            touchListener?.pause()
            cellClickListener?.onCellClick(this, index)
        }
        return renderLeft < x && x < renderRight && boardBottom < y && y < boardTop
    }

    fun highlightMarkAt(index: Int): Int = highlightMarks[index].toInt()

    /**
     * Stores an entry and mirrors it into the effective digit.
     */
    fun setEntry(index: Int, value: Int) {
        highlightMarks[index] = value.toByte()
        colors[index] = highlightMarks[index]
    }

    fun setTouchListener(listener: TouchFeedbackListener?) {
        touchListener = listener
    }

    /**
     * Arms a click on the pressed cell and starts touch feedback; presses outside the grid are not
     * consumed.
     */
    override fun onTouchDown(x: Float, y: Float): Boolean {
        val index = cellIndexAtPoint(x, y)
        if (index >= 0 && index < cellCount) {
            touchedIndex = index
            touchListener?.start()
            return true
        }
        return false
    }

    /**
     * Group number of a cell.
     */
    fun groupAt(index: Int): Int = groups[index].toInt()

    fun setCellClickListener(listener: OnCellClickListener?) {
        cellClickListener = listener
    }

    /**
     * Checks the cell's group, then column, then row, celebrating the first one found complete and
     * stopping there; if none is, each area in the cell's code is checked and both may celebrate.
     */
    fun checkCompletion(index: Int) {
        flashAlpha = 1.0f
        // Bit set of digits 1..size still missing; only bit 0 left means the unit is complete
        var groupMask = (1 shl (size + 1)) - 1
        val group = groups[index]
        for (i in 0 until cellCount) {
            if (groups[i] == group) {
                if (colors[i].toInt() == 0) break
                groupMask = groupMask and (1 shl colors[i].toInt()).inv()
            }
        }
        if (groupMask == 1) {
            SoundEffect.CHIME_A01.play()
            flashing = true
            for (i in 0 until cellCount) {
                if (groups[i] == group) {
                    flashCell(i)
                    spawnSparkles(i, 3)
                }
            }
            return
        }

        var columnMask = (1 shl (size + 1)) - 1
        val column = columnOf(index)
        for (i in column until cellCount step size) {
            if (colors[i].toInt() == 0) break
            columnMask = columnMask and (1 shl colors[i].toInt()).inv()
        }
        if (columnMask == 1) {
            SoundEffect.CHIME_A01.play()
            flashing = true
            for (i in column until cellCount step size) {
                flashCell(i)
                spawnSparkles(i, 3)
            }
            return
        }

        var rowMask = (1 shl (size + 1)) - 1
        val row = rowOf(index)
        for (i in row * size until (row + 1) * size) {
            if (colors[i].toInt() == 0) break
            rowMask = rowMask and (1 shl colors[i].toInt()).inv()
        }
        if (rowMask == 1) {
            SoundEffect.CHIME_A01.play()
            flashing = true
            for (i in row * size until (row + 1) * size) {
                flashCell(i)
                spawnSparkles(i, 3)
            }
            return
        }

        var primaryMask = (1 shl (size + 1)) - 1
        val areaCode = notes[index].toInt()
        // Cells with no area code have no area units to check.
        if (areaCode == 0) return
        val primary = areaCode % 10
        val secondary = areaCode / 10 % 10
        for (i in 0 until cellCount) {
            val otherCode = notes[i].toInt()
            val otherPrimary = otherCode % 10
            val otherSecondary = otherCode / 10 % 10
            // An area's cells are those with the area number in either digit of their code.
            if (otherPrimary == primary || otherSecondary == primary) {
                if (colors[i].toInt() == 0) break
                primaryMask = primaryMask and (1 shl colors[i].toInt()).inv()
            }
        }
        if (primaryMask == 1) {
            SoundEffect.CHIME_A01.play()
            flashing = true
            for (i in 0 until cellCount) {
                val otherCode = notes[i].toInt()
                val otherPrimary = otherCode % 10
                val otherSecondary = otherCode / 10 % 10
                if (otherPrimary == primary || otherSecondary == primary) {
                    flashCell(i)
                    spawnSparkles(i, 3)
                }
            }
        }
        // A secondary area is only checked when the code has a tens digit.
        if (secondary == 0) return
        var secondaryMask = (1 shl (size + 1)) - 1
        for (i in 0 until cellCount) {
            val otherCode = notes[i].toInt()
            val otherPrimary = otherCode % 10
            val otherSecondary = otherCode / 10 % 10
            if (otherPrimary == secondary || otherSecondary == secondary) {
                if (colors[i].toInt() == 0) break
                secondaryMask = secondaryMask and (1 shl colors[i].toInt()).inv()
            }
        }
        if (secondaryMask == 1) {
            SoundEffect.CHIME_A01.play()
            flashing = true
            for (i in 0 until cellCount) {
                val otherCode = notes[i].toInt()
                val otherPrimary = otherCode % 10
                val otherSecondary = otherCode / 10 % 10
                if (otherPrimary == secondary || otherSecondary == secondary) {
                    flashCell(i)
                    spawnSparkles(i, 3)
                }
            }
        }
    }

    fun setFrameIoEndListener(onGamePartsFrameIoEndListener: TourRenderer) {
        frameIoEndListener = onGamePartsFrameIoEndListener
    }

    /**
     * Plays the completion effect: a burst and sparkles at the cell, then white flashes spreading
     * in square rings. Ring radius 0 is the cell itself; for index 0, radius 1 holds cells 1, 9
     * and 10, since off-board positions are dropped.
     */
    fun completeEffect(index: Int) {
        SoundEffect.CHIME_A05.play()
        val column = columnOf(index)
        val row = rowOf(index)
        // Square rings of growing radius around the cell
        val rings = ArrayList<List<Int>>()
        for (radius in 0 until size) {
            val ring = ArrayList<Int>()
            for (c in column - radius..column + radius) {
                for (r in row - radius..row + radius) {
                    if (c == column - radius || c == column + radius || r == row - radius || r == row + radius) {
                        val cell = cellIndexOf(c, r)
                        if (cell != -100) {
                            ring.add(cell)
                        }
                    }
                }
            }
            rings.add(ring)
        }
        spawnBurst(index)
        spawnSparkles(index, 8)
        flashAlpha = 1.0f
        // The rings are flashed 30 ms apart on a background coroutine that keeps running after
        // this method returns and is not tied to any lifecycle scope.
        CoroutineScope(Dispatchers.Default).launch {
            for (ring in rings) {
                for (cell in ring) {
                    flashCell(cell)
                }
                delay(30L)
            }
        }
    }

    fun setMarkerChangeListener(onMarkerChangeListener: OnMarkerChangeListener) {
        markerChangeListener = onMarkerChangeListener
    }

    fun setMarkerUpdateListener(onMarkerUpdateListener: OnMarkerUpdateListener) {
        markerUpdateListener = onMarkerUpdateListener
    }

    /**
     * Plays a sound and flashes the whole board in waves 40 ms apart on a background coroutine.
     * The pattern is picked at random: rows or columns in either order, or square rings from a
     * corner or the centre.
     */
    fun flashWhiteEffect() {
        SoundEffect.FLASHING03.play()
        CoroutineScope(Dispatchers.Default).launch {
            val waves = ArrayList<List<Int>>()
            val random = AppUtils.random
            if (random.nextBoolean()) {
                if (random.nextBoolean()) {
                    for (row in 0 until size) {
                        val wave = ArrayList<Int>()
                        for (cell in size * row until size * (row + 1)) {
                            wave.add(cell)
                        }
                        waves.add(wave)
                    }
                    if (random.nextBoolean()) {
                        waves.reverse()
                    }
                } else {
                    for (column in 0 until size) {
                        val wave = ArrayList<Int>()
                        for (cell in column until cellCount step size) {
                            wave.add(cell)
                        }
                        waves.add(wave)
                    }
                    if (random.nextBoolean()) {
                        waves.reverse()
                    }
                }
            } else {
                // The five origins are the four corners (0, 8, 72, 80 for size 9) and the centre
                // cell 40.
                val origin = when (random.nextInt(5)) {
                    0 -> 0
                    1 -> size - 1
                    2 -> cellCount / 2
                    3 -> cellCount - size
                    4 -> cellCount - 1
                    else -> 0
                }
                val column = columnOf(origin)
                val row = rowOf(origin)
                // Radii run to size - 1 so rings from a corner reach the far corner; from the
                // centre the last rings are empty but still wait their 40 ms.
                for (radius in 0 until size) {
                    val ring = ArrayList<Int>()
                    for (c in column - radius..column + radius) {
                        for (r in row - radius..row + radius) {
                            if (c == column - radius || c == column + radius || r == row - radius || r == row + radius) {
                                val cell = cellIndexOf(c, r)
                                if (cell != -100) {
                                    ring.add(cell)
                                }
                            }
                        }
                    }
                    waves.add(ring)
                }
            }
            flashAlpha = 1.0f
            for (wave in waves) {
                for (cell in wave) {
                    flashCell(cell)
                }
                delay(40L)
            }
        }
    }

    /**
     * Flattens pencil marks cell by cell into cellCount * size bytes (729 for size 9), the layout
     * setPendingModes reads back.
     */
    fun pendingModeBytes(): ByteArray {
        val bytes = ByteArray(cellCount * size)
        for (i in pendingModes.indices) {
            for (j in pendingModes[i].indices) {
                bytes[size * i + j] = pendingModes[i][j].code.toByte()
            }
        }
        return bytes
    }

    /**
     * Pausing the host freezes the marker countdown until onResume.
     */
    override fun onPause() {
        synchronized(markerLock) {
            markerPaused = true
        }
    }

    /**
     * Returns a copy of the entries that the caller may change freely.
     */
    fun highlightMarkBytes(): ByteArray {
        val bytes = ByteArray(cellCount)
        for (i in highlightMarks.indices) {
            bytes[i] = highlightMarks[i]
        }
        return bytes
    }

    /**
     * Lists highlighted cell indices in ascending order, or null when none; indices up to 80 fit
     * in a byte.
     */
    fun highlightedCells(): ByteArray? {
        var count = 0
        for (highlighted in highlights) {
            if (highlighted) {
                count++
            }
        }
        if (count == 0) {
            return null
        }
        val bytes = ByteArray(count)
        var next = 0
        for (i in highlights.indices) {
            if (highlights[i]) {
                bytes[next] = i.toByte()
                next++
            }
        }
        return bytes
    }

    /**
     * Moving off the pressed cell cancels the pending click and resumes touch feedback.
     */
    override fun onTouchMove(x: Float, y: Float): Boolean {
        val index = cellIndexAtPoint(x, y)
        val touched = touchedIndex
        if (touched != index) {
            if (touched != -100) {
                touchListener?.resume()
            }
            touchedIndex = -100
        }
        return renderLeft < x && x < renderRight && boardBottom < y && y < boardTop
    }

    /**
     * Column of a flat cell index.
     */
    fun columnOf(index: Int): Int = index % size

    /**
     * Begins a slide-in of frames + 1 updates, clearing flashes and the tutorial overlay and
     * making the board visible.
     */
    @Synchronized
    fun startFrameIn(frames: Int) {
        frameCount = frames
        hideEntries = false
        highlightAll = false
        for (i in sparkleTimers.indices) {
            sparkleTimers[i] = 0
        }
        tutorialEnabled = false
        frameIndex = 0
        frameState = FrameState.FRAME_IN
        setVisible(true)
    }

    /**
     * Long.MAX_VALUE when no marker is on.
     */
    fun markerElapsedTime(): Long {
        synchronized(markerLock) {
            return if (markerMode == MarkerMode.NO_MARKER) Long.MAX_VALUE else markerElapsed
        }
    }

    fun currentMarkerMode(): MarkerMode {
        synchronized(markerLock) {
            return markerMode
        }
    }

    /**
     * A fling cancels any pending click and the touch feedback.
     */
    override fun onFling(x: Float, y: Float): Boolean {
        touchedIndex = -100
        touchListener?.cancel()
        return renderLeft < x && x < renderRight && boardBottom < y && y < boardTop
    }

    /**
     * Frees the textures of the sprite group.
     */
    override fun unload(gl: GL10) {
        cellSprites.unload(gl)
    }

    /**
     * Loads the sprite group's textures into the GL context.
     */
    override fun load(context: Context, gl: GL10) {
        cellSprites.load(context, gl)
    }

    /**
     * The board never consumes the back key.
     */
    override fun onBackPressed(): Boolean = false

    /**
     * Drops the sprite group's resources.
     */
    override fun clear() {
        cellSprites.clear()
    }

    fun isModal(): Boolean = false

    override fun isEnabled(): Boolean = true

    /**
     * markerLock lives in the companion, so all boards share one lock for marker state.
     */
    companion object {
        private val level2Red: Float
        private val level2Green: Float
        private val level2Blue: Float
        private val level2RedDim: Float
        private val level2GreenDim: Float
        private val level2BlueDim: Float
        private val markerLock = Any()

        init {
            val mode = MarkerMode.MARKER_LEVEL2
            level2Red = mode.red
            level2Green = mode.green
            level2Blue = mode.blue
            level2RedDim = mode.red / 1.5f
            level2GreenDim = mode.green / 1.5f
            // The dimmed level-2 tint divides red and green by 1.5 and keeps blue, e.g. red 0.6
            // becomes 0.4.
            level2BlueDim = mode.blue
        }
    }

    /**
     * Called whenever the marker mode changes, including when it times out.
     */
    interface OnMarkerChangeListener {
        fun onMarkerChanged(markerMode: MarkerMode)
    }

    /**
     * Receives marker progress from 0 to 1 while the countdown runs.
     */
    interface OnMarkerUpdateListener {
        fun onMarkerUpdated(progress: Float)
    }
}
