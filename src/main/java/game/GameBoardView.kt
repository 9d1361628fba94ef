/*
 * Draws a scrolling GL overlay on the sudoku board: it shades cells held in four index sets,
 * slides a nine-slice hint panel into place, and points an arrow at the cell a single-placement
 * hint is about. requestHint and requestPendingHint clear the sets, ask a lazily created
 * HintFinder for a technique, choose a pending mode and call beginLevel. beginLevel computes
 * targetRect and starts the opening animation from a flat strip at y = 0. Each onReset call eases
 * boxLeft..boxBottom toward targetRect, and drawScene lays out the panel, text and icon strips
 * from those box values. The companion lock guards the animation fields and label text between
 * these paths.
 */
package game

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import app.atlas.Textures
import app.graphics.TextRenderer as FontUtil
import app.graphics.Rect2
import app.sprite.SizeAxis
import app.text.HorizontalAlign
import app.text.LanguageTextStyled
import app.text.PlainTextAlt
import app.text.TextDirection
import app.text.VerticalPosition
import app.texture.TextureRegion
import app.core.ThemeColor
import app.gamelevel.GameLevel
import app.level.LevelKind
import app.ui.IconStrip
import app.ui.PlainIconStrip
import app.animation.ScaleSettings
import graphics.sprites.GlScene
import graphics.sprites.ScrollBase
import graphics.sprites.ScrollContainer
import com.talderix.easysudokuclassic.R.string as Strings
import puzzle.GridSolver
import puzzle.HintFinder
import sudoku.MarkerMode
import sudoku.NumLock
import sudoku.PendingMode
import language.Language
import animation.Easing
import javax.microedition.khronos.opengles.GL10

/**
 * Grid geometry and button sizes are fixed from gameBoard's coordinates at construction, so the
 * view expects the board not to move afterwards.
 */
class GameBoardView(
  context: Context,
  font: Typeface,
  language: Language,
  width: Int,
  height: Int,
  private val gameScreen: GameScreen,
  private val gameBoard: GameBoard
) : ScrollBase(context, width, height, ScrollContainer.Orientation.VERTICAL, arrayOf(Textures.common)) {

  /**
   * Cell indices are row * size + col. drawScene darkens these cells at 70% of the view opacity.
   */
  @JvmField val highlightedCells: MutableSet<Int> = HashSet()
  /**
   * Selected and conflict cells are drawn red, and for single-placement techniques they also
   * decide where the hint arrow goes.
   */
  @JvmField val selectedCells: MutableSet<Int> = HashSet()
  /**
   * Marked cells are drawn blue, but only when the same index is in neither selectedCells nor
   * conflictCells.
   */
  @JvmField val markedCells: MutableSet<Int> = HashSet()
  @JvmField val conflictCells: MutableSet<Int> = HashSet()

  private var active = false

  /**
   * beginLevel copies this into gameBoard.hintValue unless it equals -1000.
   */
  @JvmField var pendingValue: Int = 0

  private val portrait = width < height

  private val textLabel: LanguageTextStyled
  private val hintLabel: PlainTextAlt
  val titleBar: PlainIconStrip
  val keypad: IconStrip
  val toolbar: IconStrip

  /**
   * Cached at construction, while updateTargetRect reads the board bounds again on every call.
   */
  private val gridLeft = gameBoard.boardLeft
  private val gridTop = gameBoard.boardTop
  private val cellWidth = (gameBoard.boardRight - gridLeft) / gameBoard.size
  /**
   * The y axis grows upward here (boardTop > boardBottom), which is why row offsets are subtracted
   * from gridTop throughout.
   */
  private val cellHeight = (gridTop - gameBoard.boardBottom) / gameBoard.size

  /**
   * Set to the last index met while iterating selectedCells. Because that is a HashSet, the chosen
   * cell is not defined when several cells are selected.
   */
  private var cursor = 0
  /**
   * Current animated panel bounds, written only by onReset and read by drawScene.
   */
  private var boxLeft = 0.0f
  private var boxTop = 0.0f
  private var boxRight = 0.0f
  private var boxBottom = 0.0f
  private var animStep = 0
  private var animDuration = 0

  private val targetRect = Rect2()
  private val startRect = Rect2()

  /**
   * Stays true from beginLevel until onReset runs past animDuration. While it is set, text is not
   * drawn and touches are swallowed without reaching ScrollBase.
   */
  private var animating = false

  private var markerRed = 0f
  private var markerGreen = 0f
  private var markerBlue = 0f

  private var hintType: HintFinder.Technique? = null
  /**
   * flashTick counts drawn frames while flashing; see the timeline in drawScene.
   */
  private var flashing = false
  private var flashTick = 0

  /**
   * Created on the first hint request and reused afterwards.
   */
  private var heuristicSolver: HintFinder? = null

  /**
   * Saved at each hint request so that resetInput can put the board back into this mode.
   */
  private var markerMode = MarkerMode.NO_MARKER

  init {
    // Button size is a ninth of the board height, independent of the grid size
    val buttonSize = (gameBoard.boardTop - gameBoard.boardBottom) / 9
    // Text is sized to 70% of a button. For a board 900 units tall, buttons are 100 and glyphs
    // about 70 high.
    val textSize = FontUtil.measureFontSizeForHeight(font, buttonSize * 0.7f)
    textLabel = LanguageTextStyled(
      "",
      textSize,
      font,
      language.settings,
      if (GlScene.isDefaultEnabled()) HorizontalAlign.RIGHT else HorizontalAlign.LEFT,
      0.0f,
      1.1f
    )
    hintLabel = PlainTextAlt(getString2(Strings.hintLabel), textSize, font)
    titleBar = PlainIconStrip(0.0f, 0.0f, buttonSize, Textures.common.titleBarIcon())
    titleBar.setSizeScale(0.6f)
    val closeIcon = if (GlScene.isDefaultEnabled()) {
      Textures.common.keypadIconRtl()
    } else {
      Textures.common.keypadIconLtr()
    }
    keypad = IconStrip(0.0f, 0.0f, SizeAxis.HEIGHT, buttonSize * 1.2f, arrayOf(closeIcon))
    // Width starts at 0 and is set for each hint in beginLevel, once the panel width is known.
    toolbar = IconStrip(0.0f, 0.0f, 0.0f, buttonSize * 1.2f, emptyArray())
    addButton(titleBar)
    addButton(keypad)
    addButton(toolbar)
    // The view stays hidden and locked until something shows it.
    isVisible = false
    setInteractionLocked(true)
  }

  /**
   * Portrait uses a full-width strip below the board with a 3% margin. Landscape uses a panel four
   * cells tall on the vertical half opposite the cursor, filling the horizontal band from two
   * thirds of the grid width to the screen edge. For size 9, rows 0..4 put the panel at the bottom
   * and columns 0..6 put it on the right, starting 6 cells in.
   */
  private fun updateTargetRect() {
    val left = gameBoard.boardLeft
    val top = gameBoard.boardTop
    val right = gameBoard.boardRight
    val bottom = gameBoard.boardBottom
    val cellW = (right - left) / gameBoard.size
    val cellH = (top - bottom) / gameBoard.size
    val row = cursor / gameBoard.size
    val col = cursor % gameBoard.size

    if (portrait) {
      targetRect.left = 0.0f
      targetRect.right = width.toFloat()
      val margin = 0.03f * bottom
      targetRect.top = bottom - margin
      targetRect.bottom = margin
    } else {
      // Place the panel away from the cell the hint points at
      if (row <= gameBoard.size / 2) {
        targetRect.top = cellH * 4 + bottom
        targetRect.bottom = bottom
      } else {
        targetRect.top = top
        targetRect.bottom = top - cellH * 4
      }
      if (col <= gameBoard.size * 2 / 3) {
        targetRect.left = left + cellW * gameBoard.size * 2 / 3
        targetRect.right = width.toFloat()
      } else {
        targetRect.left = 0.0f
        targetRect.right = left + cellW * gameBoard.size * 2 / 3
      }
    }
  }

  private fun beginLevel(gameLevel: GameLevel) {
    setScrollPosition(0.0f)
    var enabled = false
    cursor = 0
    // Picks the cursor cell that updateTargetRect uses to keep the panel clear of it.
    for (i in selectedCells) {
      cursor = i
    }
    gameBoard.selectedIndex = -100
    val pending = pendingValue
    if (pending != -1000) {
      gameBoard.hintValue = pending
      gameScreen.setNumberSelected(gameScreen.numLock == NumLock.ON)
    }
    updateTargetRect()
    // The start rect matches the target's width but is flat at y = 0, so the panel grows upward
    // into place.
    startRect.left = targetRect.left
    startRect.right = targetRect.right
    startRect.top = 0.0f
    startRect.bottom = 0.0f
    animStep = 0
    active = true
    animating = true
    textLabel.markDirty()
    // Example: with a panel 600 wide and a keypad 120 wide, padding is 60 and the toolbar gets 600
    // - 120 - 240 = 240.
    val padding = keypad.width * 0.5f
    val toolbarWidth = targetRect.right - targetRect.left - keypad.width - 4 * padding
    toolbar.width = toolbarWidth
    toolbar.reset()
    // The toolbar is touchable only outside tutorials and when the technique is neither
    // FILL_LAST_ONE nor UNEXPECTED. A null hintType also enables it.
    if (gameLevel.levelKind != LevelKind.TUTORIAL) {
      val ht = hintType
      if (ht != HintFinder.Technique.FILL_LAST_ONE && ht != HintFinder.Technique.UNEXPECTED) {
        enabled = true
      }
    }
    toolbar.setTouchable(enabled)
  }

  /**
   * The four single-placement techniques need no pending input. Every other technique switches the
   * screen to PENDING1.
   */
  private fun updateMarkerMode(ht: HintFinder.Technique) {
    val pendingMode = if (ht == HintFinder.Technique.FILL_LAST_ONE ||
      ht == HintFinder.Technique.CRBE ||
      ht == HintFinder.Technique.NAKED_SINGLE ||
      ht == HintFinder.Technique.HIDDEN_SINGLE
    ) {
      PendingMode.NONE
    } else {
      PendingMode.PENDING1
    }
    gameScreen.setPendingModeValue(pendingMode)
  }

  override fun drawScene(gl: GL10) {
    gl.glEnable(GL10.GL_BLEND)
    // This blend assumes colours are premultiplied by alpha, matching how the quads are tinted and
    // faded below.
    gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)
    val textureId = Textures.common.textureId
    var hintCell: Int? = null
    val totalCells = gameBoard.cellCount

    // Example for size 9 with cellWidth 100: i = 40 gives row 4 and col 4, so the cell spans
    // gridLeft + 400 to gridLeft + 500.
    for (i in 0 until totalCells) {
      val row = i / gameBoard.size
      val col = i % gameBoard.size

      if (highlightedCells.contains(i)) {
        FontUtil.drawColorRect(
          gl,
          gridLeft + col * cellWidth,
          gridTop - row * cellHeight,
          gridLeft + (col + 1) * cellWidth,
          gridTop - (row + 1) * cellHeight,
          0.0f, 0.0f, 0.0f,
          opacity * 0.7f * 1.0f
        )
      }

      if (!selectedCells.contains(i) && !conflictCells.contains(i)) {
        if (markedCells.contains(i)) {
          FontUtil.drawTextureQuad(
            gl,
            gridLeft + col * cellWidth,
            gridTop - row * cellHeight,
            gridLeft + (col + 1) * cellWidth,
            gridTop - (row + 1) * cellHeight,
            textureId,
            Textures.common.cellHighlight(),
            0.0f, 0.0f, 1.0f,
            opacity * 1.0f
          )
        }
      } else {
        FontUtil.drawTextureQuad(
          gl,
          gridLeft + col * cellWidth,
          gridTop - row * cellHeight,
          gridLeft + (col + 1) * cellWidth,
          gridTop - (row + 1) * cellHeight,
          textureId,
          Textures.common.cellHighlight(),
          1.0f,
          0.0f,
          0.0f,
          opacity * 1.0f
        )
        // For single-placement techniques, the arrow targets the highest-index selected or
        // conflict cell, since later cells overwrite earlier ones.
        val ht = hintType
        if (ht == HintFinder.Technique.FILL_LAST_ONE ||
          ht == HintFinder.Technique.CRBE ||
          ht == HintFinder.Technique.NAKED_SINGLE ||
          ht == HintFinder.Technique.HIDDEN_SINGLE
        ) {
          hintCell = i
        }
      }
    }

    var fadeAlpha = opacity
    if (active) {
      // Flash timeline in frames: 0..15 fades in, 16..284 holds, 285..299 fades out, and 300 ends
      // the flash. Alpha is reduced by up to 95%. For example, tick 6 gives flash 0.4, so
      // fadeAlpha is 0.62 of opacity.
      if (flashing) {
        var flash = 1.0f
        if (flashTick <= 15) {
          flash = flashTick / 15.0f
        } else if (flashTick >= 300) {
          flashing = false
          flash = 0.0f
        } else if (flashTick >= 285) {
          flash = 1.0f - (flashTick - 285) / 15.0f
        }
        fadeAlpha -= flash * 0.95f * opacity
        flashTick++
      }

      // The border is 0.75 of the keypad width. It sets the corner squares of the nine-slice
      // panel, whose edges and centre stretch between them.
      val padding = keypad.width * 0.5f
      val border = padding * 1.5f
      val theme = ThemeColor.currentTheme
      val r = theme.color6Red
      val g = theme.color6Green
      val b = theme.color6Blue

      // Panel background, tinted with the theme colour
      FontUtil.drawTextureQuad(gl, boxLeft, boxTop, boxLeft + border, boxTop - border, textureId, Textures.common.panelFillTopLeft(), r, g, b, fadeAlpha)
      FontUtil.drawTextureQuad(gl, boxLeft + border, boxTop, boxRight - border, boxTop - border, textureId, Textures.common.panelFillTop(), r, g, b, fadeAlpha)
      FontUtil.drawTextureQuad(gl, boxRight - border, boxTop, boxRight, boxTop - border, textureId, Textures.common.panelFillTopRight(), r, g, b, fadeAlpha)

      FontUtil.drawTextureQuad(gl, boxLeft, boxTop - border, boxLeft + border, boxBottom + border, textureId, Textures.common.panelFillLeft(), r, g, b, fadeAlpha)
      FontUtil.drawTextureQuad(gl, boxLeft + border, boxTop - border, boxRight - border, boxBottom + border, textureId, Textures.common.panelFillCenter(), r, g, b, fadeAlpha)
      FontUtil.drawTextureQuad(gl, boxRight - border, boxTop - border, boxRight, boxBottom + border, textureId, Textures.common.panelFillRight(), r, g, b, fadeAlpha)

      FontUtil.drawTextureQuad(gl, boxLeft, boxBottom + border, boxLeft + border, boxBottom, textureId, Textures.common.panelFillBottomLeft(), r, g, b, fadeAlpha)
      FontUtil.drawTextureQuad(gl, boxLeft + border, boxBottom + border, boxRight - border, boxBottom, textureId, Textures.common.panelFillBottom(), r, g, b, fadeAlpha)
      FontUtil.drawTextureQuad(gl, boxRight - border, boxBottom + border, boxRight, boxBottom, textureId, Textures.common.panelFillBottomRight(), r, g, b, fadeAlpha)

      // Panel border, drawn untinted
      FontUtil.drawTextureQuad(gl, boxLeft, boxTop, boxLeft + border, boxTop - border, textureId, Textures.common.panelBorderTopLeft(), 1.0f, 1.0f, 1.0f, fadeAlpha)
      // The border pass covers the eight edge and corner pieces only; it has no centre piece.
      FontUtil.drawTextureQuad(gl, boxLeft + border, boxTop, boxRight - border, boxTop - border, textureId, Textures.common.panelBorderTop(), 1.0f, 1.0f, 1.0f, fadeAlpha)
      FontUtil.drawTextureQuad(gl, boxRight - border, boxTop, boxRight, boxTop - border, textureId, Textures.common.panelBorderTopRight(), 1.0f, 1.0f, 1.0f, fadeAlpha)
      FontUtil.drawTextureQuad(gl, boxLeft, boxTop - border, boxLeft + border, boxBottom + border, textureId, Textures.common.panelBorderLeft(), 1.0f, 1.0f, 1.0f, fadeAlpha)
      FontUtil.drawTextureQuad(gl, boxRight - border, boxTop - border, boxRight, boxBottom + border, textureId, Textures.common.panelBorderRight(), 1.0f, 1.0f, 1.0f, fadeAlpha)
      FontUtil.drawTextureQuad(gl, boxLeft, boxBottom + border, boxLeft + border, boxBottom, textureId, Textures.common.panelBorderBottomLeft(), 1.0f, 1.0f, 1.0f, fadeAlpha)
      FontUtil.drawTextureQuad(gl, boxLeft + border, boxBottom + border, boxRight - border, boxBottom, textureId, Textures.common.panelBorderBottom(), 1.0f, 1.0f, 1.0f, fadeAlpha)
      FontUtil.drawTextureQuad(gl, boxRight - border, boxBottom + border, boxRight, boxBottom, textureId, Textures.common.panelBorderBottomRight(), 1.0f, 1.0f, 1.0f, fadeAlpha)

      // Holding the lock keeps setLabelText and onReset from changing the label or box while the
      // text is placed, and text waits until the panel has stopped moving.
      synchronized(lock) {
        if (!animating) {
          val left = boxLeft
          val right = boxRight
          val top = boxTop - padding * 1.25f
          textLabel.offsetX = (right - left) - padding * 2.5f
          // Only when drawAlbStringAt returns true is the scroll range recomputed, from the text
          // top down to just above the keypad and using the measured text width.
          if (drawAlbStringAt(gl, textLabel, (left + right) / 2.0f, top, TextDirection.CENTER, VerticalPosition.TOP, 0.0f, 1.0f, 1.0f, 1.0f, fadeAlpha)) {
            val measuredWidth = measureAlbStringWidth(textLabel)
            setScrollBounds(top, keypad.y + keypad.height * 0.7f, measuredWidth)
          }

          // The slider goes on the left edge in right-to-left layout and on the right edge
          // otherwise.
          val gearX = if (GlScene.isDefaultEnabled()) {
            boxLeft + padding * 1.05f
          } else {
            boxRight - padding
          }
          drawSlider(gl, gearX, 5.0f, 1.0f, 1.0f, 1.0f, fadeAlpha)
        }
      }

      // The title icon is centred on the panel's right edge, so half of it hangs outside the
      // panel.
      titleBar.x = boxRight - titleBar.width / 2.0f
      titleBar.y = boxTop - titleBar.width * 0.25f
      titleBar.drawIconAtScale(gl, textureId, fadeAlpha)

      // Keypad and toolbar swap sides for right-to-left layout, each inset from the panel edge by
      // one padding.
      if (GlScene.isDefaultEnabled()) {
        keypad.x = boxLeft + keypad.width / 2.0f + padding
        toolbar.x = boxRight - toolbar.width / 2.0f - padding
      } else {
        keypad.x = boxRight - keypad.width / 2.0f - padding
        toolbar.x = boxLeft + toolbar.width / 2.0f + padding
      }

      keypad.y = boxBottom + keypad.height / 2.0f + padding
      keypad.drawIconAt(gl, textureId, 1, fadeAlpha)
      toolbar.y = keypad.y + toolbar.height * 0.05f
      toolbar.drawIconWithText(
        gl,
        textureId,
        markerRed,
        markerGreen,
        markerBlue,
        fadeAlpha,
        hintLabel,
        0.0f,
        TextDirection.CENTER,
        1.0f,
        1.0f,
        1.0f,
        fadeAlpha
      )
    }

    // Arrow pointing at the cell the hint is about
    hintCell?.let { cell ->
      val row = cell / gameBoard.size
      val col = cell % gameBoard.size
      // The arrow is two cells wide, with its height set from the texture's aspect ratio.
      val size = cellWidth * 2
      val scale = Textures.common.hintArrow().ratioHeightWidth
      val displacement = size * scale
      val inset = 0.06f

      val leftX: Float
      val topY: Float
      val tex: TextureRegion

      // In the last two columns the arrow is drawn to the left, over columns col-2..col-1.
      // Elsewhere it starts at the cell's right edge.
      val shouldOffsetRight = col >= gameBoard.size - 2
      // The arrow sits below the cell unless the row is in the last two rows, or it is the middle
      // row in the last two columns. For size 9, row 7 or cell (4, 7) gets an arrow above.
      val shouldOffsetBottom = !(row == gameBoard.size / 2 && col > gameBoard.size - 3) && row < gameBoard.size - 2

      if (shouldOffsetRight) {
        leftX = gridLeft + (col - 2) * cellWidth + cellWidth * inset
        if (shouldOffsetBottom) {
          topY = gridTop - (row + 1) * cellHeight + cellHeight * inset
          tex = Textures.common.hintArrowLeftBelow()
        } else {
          topY = gridTop - row * cellHeight - cellHeight * inset + displacement
          tex = Textures.common.hintArrowLeftAbove()
        }
      } else {
        leftX = gridLeft + (col + 1) * cellWidth - cellWidth * inset
        if (shouldOffsetBottom) {
          topY = gridTop - (row + 1) * cellHeight + cellHeight * inset
          tex = Textures.common.hintArrowRightBelow()
        } else {
          topY = gridTop - row * cellHeight - cellHeight * inset + displacement
          tex = Textures.common.hintArrowRightAbove()
        }
      }

      FontUtil.drawTextureQuad(gl, leftX, topY, leftX + size, topY - displacement, textureId, tex, 1.0f, 1.0f, 1.0f, fadeAlpha)
    }

    gl.glDisable(GL10.GL_BLEND)
  }

  /**
   * A missing technique is reported as UNEXPECTED.
   */
  fun reportHint() {
    val ht = hintType ?: HintFinder.Technique.UNEXPECTED
    gameScreen.startTechniqueHint(ht)
  }

  fun startFlash() {
    flashTick = 0
    flashing = true
  }

  /**
   * Each call advances one step. With animDuration 10, step 5 gives IN_QUAD(0.5) = 0.25 of the
   * way. Step 10 reaches the target, and step 11 clamps to 1 and clears animating.
   */
  override fun onReset() {
    super.onReset()
    synchronized(lock) {
      if (animating) {
        val progress = Easing.IN_QUAD.ease(animStep.toFloat() / animDuration)
        val t = if (animStep > animDuration) {
          animating = false
          1.0f
        } else {
          progress
        }
        boxLeft = startRect.left + (targetRect.left - startRect.left) * t
        boxTop = startRect.top + (targetRect.top - startRect.top) * t
        boxRight = startRect.right + (targetRect.right - startRect.right) * t
        boxBottom = startRect.bottom + (targetRect.bottom - startRect.bottom) * t
        animStep++
      }
    }
  }

  fun clearSelections() {
    highlightedCells.clear()
    selectedCells.clear()
    markedCells.clear()
    conflictCells.clear()
  }

  fun deactivate() {
    active = false
  }

  /** Shows the panel again over selections restored from a saved game. */
  fun activate() {
    active = true
  }

  fun setLabelText(text: String) {
    synchronized(lock) {
      textLabel.text = text
      textLabel.markDirty()
    }
  }

  /**
   * The alpha channel of the colour is ignored, and each channel is scaled from 0..255 to 0..1.
   */
  fun setMarkerColor(color: Int) {
    markerRed = Color.red(color) / 255.0f
    markerGreen = Color.green(color) / 255.0f
    markerBlue = Color.blue(color) / 255.0f
  }

  /**
   * Order matters: sets are cleared before the finder runs, and hintType is stored before
   * beginLevel reads it to decide whether the toolbar is touchable.
   */
  fun requestHint(board: GridSolver, gameLevel: GameLevel): HintFinder.Technique {
    return synchronized(lock) {
      markerMode = gameBoard.currentMarkerMode()
      clearSelections()
      titleBar.reset()
      keypad.reset()
      // The animation length is ten steps, scaled by the current ScaleSettings state.
      animDuration = ScaleSettings.state.scaleValue(10)
      val hf = heuristicSolver ?: HintFinder(this).also { heuristicSolver = it }
      val ht = hf.getHint(this.context, board)
      hintType = ht
      updateMarkerMode(ht)
      beginLevel(gameLevel)
      setLifecycleState(animDuration)
      ht
    }
  }

  /**
   * When no simple hint is found, the sets are still cleared and hintType becomes null, but the
   * panel animation is not started.
   */
  fun requestPendingHint(board: GridSolver, gameLevel: GameLevel): HintFinder.Technique? {
    return synchronized(lock) {
      markerMode = gameBoard.currentMarkerMode()
      clearSelections()
      titleBar.reset()
      keypad.reset()
      animDuration = ScaleSettings.state.scaleValue(10)
      val hf = heuristicSolver ?: HintFinder(this).also { heuristicSolver = it }
      hintType = hf.getSimpleHint(this.context, board)
      val ht = hintType
      if (ht != null) {
        updateMarkerMode(ht)
        beginLevel(gameLevel)
        setLifecycleState(animDuration)
      }
      hintType
    }
  }

  /**
   * Touches are consumed whenever the panel is active. They reach ScrollBase only after the
   * opening animation ends.
   */
  override fun onTouchDown(x: Float, y: Float): Boolean {
    if (active) {
      if (!animating) {
        super.onTouchDown(x, y)
      }
      return true
    }
    return false
  }

  override fun onTouchMove(x: Float, y: Float): Boolean {
    if (active) {
      if (!animating) {
        // Dragging during the flash skips it straight to the fade-out phase; no scrolling happens
        // until the flash ends.
        if (flashing && flashTick < 285) {
          flashTick = 285
        } else if (!flashing) {
          super.onTouchMove(x, y)
        }
      }
      return true
    }
    return false
  }

  override fun clear() {
    textLabel.markDirty()
    hintLabel.markDirty()
  }

  override fun onTouchUp(x: Float, y: Float): Boolean {
    if (active) {
      if (!animating) {
        super.onTouchUp(x, y)
      }
      return true
    }
    return false
  }

  fun setMarkerMode(markerMode: MarkerMode) {
    gameBoard.setMarkerMode(markerMode)
  }

  /**
   * Removing the last selected cell hides the view and empties all four sets.
   */
  fun removeSelection(index: Int) {
    selectedCells.remove(index)
    if (selectedCells.size == 0) {
      isVisible = false
      clearSelections()
    }
  }

  override fun onFling(x: Float, y: Float): Boolean {
    if (active) {
      if (!animating) {
        super.onFling(x, y)
      }
      return true
    }
    return false
  }

  /**
   * Restores the marker mode saved at the last hint request and closes the panel, but leaves the
   * other three sets intact.
   */
  fun resetInput() {
    gameBoard.setMarkerMode(markerMode)
    active = false
    highlightedCells.clear()
  }

  fun isBoardActive(): Boolean = active

  companion object {
    /**
     * The lock lives in the companion object, so every instance of this view shares it.
     */
    private val lock = Any()
  }
}
