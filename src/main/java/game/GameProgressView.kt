/*
 * Draws an OpenGL top band for a puzzle game: a themed background strip, two icon buttons, and
 * either a tutorial text panel or a game bar with elapsed time, a star rating and the next target
 * time. setGameState records start and pause timestamps under STATE_LOCK, and drawScene recomputes
 * elapsedTime from them on every frame while play is in progress. startFrameIn and startFrameOut
 * arm a slide animation that onReset advances one step per call, moving currentLeft and
 * currentRight, which drawScene and isTouchBlocked treat as the band's live vertical extent.
 * updateGameLevel must run before drawScene because gameLevel is lateinit, and both listener
 * setters must run before state changes or a finished slide reach them.
 */
package game

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import animation.Easing
import animation.FrameState
import app.animation.ScaleSettings
import app.atlas.Textures
import app.core.SettingsStore
import app.core.ThemeColor
import app.font.FontFamily
import app.gamelevel.GameLevel
import app.graphics.TextRenderer
import app.sound.SoundEffect
import app.sprite.SideSprite
import com.talderix.easysudokuclassic.R.string as Strings
import app.text.PlainTextAlt
import app.text.TextDirection
import app.ui.IconStrip
import app.ui.PlainIconStrip
import graphics.sprites.ButtonPanel
import java.util.Locale
import javax.microedition.khronos.opengles.GL10
import sudoku.GameKind
import sudoku.PlayState
import sudoku.StarRating

/**
 * frameBottom and frameTop are the band's resting vertical bounds with frameTop above, top is the
 * upper edge of the background fill, and starBoundary is the x position that splits the game bar
 * into a timer half and a star half; the numeric font atlas and the common atlas are handed to
 * ButtonPanel.
 */
class GameProgressView(
    context: Context,
    private val typeface: Typeface,
    private val top: Float,
    private val left: Float,
    private val frameTop: Float,
    private val right: Float,
    private val frameBottom: Float,
    private val starBoundary: Float,
    showHint: Boolean,
    hintTextSize: Float,
    private val numericType: FontFamily
) : ButtonPanel(context, *arrayOf(numericType.smallStyle.atlas, Textures.common)) {

    /**
     * frameIndex counts from 0 up to frameCount inclusive during a slide, so a slide spans
     * frameCount + 1 animated calls to onReset.
     */
    private var frameIndex = 0
    private var frameCount = 0
    /**
     * Drives the size and fade of the pulsing pause icon; it is reset whenever the game enters
     * NOT_YET_STARTED or PAUSE.
     */
    private var pulseCounter: Int = 0
    /**
     * Wall-clock millisecond origin of the current run, moved forward by each pause length so that
     * paused time is never counted.
     */
    private var startTime = 0L
    private var pauseStart = 0L
    /**
     * Elapsed milliseconds carried in from the GameLevel and added on top of the live run time.
     */
    private var savedElapsed = 0L
    private lateinit var partsFrameListener: TourRenderer
    private lateinit var gameStateListener: TourTimer
    lateinit var gameLevel : GameLevel
        private set
    var elapsedTime = 0L; private set

    /**
     * Reads take STATE_LOCK so that a render thread sees a consistent value; writes happen only
     * inside setGameState, which holds the same lock.
     */
    var gameState: PlayState = PlayState.NOT_YET_STARTED
        get() = synchronized(STATE_LOCK) { field }
        private set

    private var currentRight = 0.0f
    private var currentLeft = 0.0f
    /**
     * Persisted through SettingsStore and false by default; when true, drawScene shows headerText
     * in place of both timers.
     */
    var hintsEnabled = SettingsStore.obtain(context).getBoolean(
        "PrK1_B", false)
        set(value) {
        field = value
        SettingsStore.obtain(context).setBoolean("PrK1_B", value)
    }
    private var frameTransition: FrameState = FrameState.NONE

    /**
     * The bar keeps 95% of the width, so each side gets 2.5%; a width of 1000 gives a padding of
     * 25.
     */
    private val padding = (right - left) * (1f - 0.95f) / 2
    /**
     * With a band height of 100, the inset is 20, the bar 60, the icons 36 and the stars 25.2.
     */
    private val verticalInset = (frameTop - frameBottom) * 0.2f
    private val barHeight = (frameTop - frameBottom) - verticalInset * 2
    private val iconSize = barHeight * 0.6f
    private val starSize = iconSize * 0.7f
    private val smallIconSize: Float
    private val titleText: PlainTextAlt
    /**
     * Null when showHint is false, and every use checks for that.
     */
    private val hintText: PlainTextAlt?
    private val infoText: PlainTextAlt
    private val headerText: PlainTextAlt
    /**
     * Icon tint set through setColor; all three channels start at 1, which leaves the icons
     * untinted.
     */
    private var colorRed = 1.0f
    private var colorGreen = 1.0f
    private var colorBlue = 1.0f

    val leftBox    : PlainIconStrip
    val rightBox   : PlainIconStrip
    val tutorialPanel : IconStrip
    val gamePanel     : SideSprite

    init {
        val displayWidth = right - left
        val displayHeight = frameTop - frameBottom

        // Each control gets half of one third of the usable width; with a width of 1000 and a
        // height of 100 that is about 158.3, and halfControlHeight becomes 90 because the cap is
        // larger.
        val halfControlWidth = (displayWidth * 0.95f) / 3f / 2f
        val halfControlHeight = (displayHeight * 0.9f).coerceAtMost(
            halfControlWidth)

        val titleStr = getString2(Strings.targetTimeOver)
        val builtinFontRenderer = TextRenderer
        // Room for the target-time title: the span from starBoundary to the right padding, less a
        // half padding and two star widths.
        val availableWidth = (right - padding) - starBoundary - padding * 0.5f - starSize * 2
        val availableHeight = iconSize * 0.95f

        val titleSize = builtinFontRenderer.fitFontSizeForBox(
            titleStr, typeface, availableWidth, availableHeight)
        titleText = PlainTextAlt(titleStr, titleSize, typeface)

        val smallTitleHeight = builtinFontRenderer.measureLineHeight(titleSize, typeface)
        // Line height of the title, capped at 90% of iconSize; it is later used as the digit size
        // of the target timer.
        smallIconSize = smallTitleHeight.coerceAtMost(iconSize * 0.9f)

        val vertCenter = (frameTop + frameBottom) / 2f

        // The two icons sit side by side, one control height apart, starting half a control height
        // in from the left padding, and both share the band's vertical centre.
        leftBox =
            PlainIconStrip (
                (left + padding) + halfControlHeight / 2f,
                vertCenter, halfControlHeight * 1f,
                    Textures.common.leftIconRegion)
        rightBox =
            PlainIconStrip(
                leftBox.x + halfControlHeight,
                   vertCenter, halfControlHeight * 1f,
                   Textures.common.pauseIconRegion)

        leftBox.setSizeScale(0.7f)
        rightBox.setSizeScale(0.7f)

        // w, h and the centre describe the region between rightBox and the right padding, inside
        // the vertical insets; both panels cover this same region, and updateGameLevel decides
        // which one is touchable.
        val w = (right - padding) - (rightBox.x + rightBox.width / 2f + padding * 0.25f)
        val h = frameTop - verticalInset - (frameBottom + verticalInset)
        val centerX = (rightBox.x + rightBox.width / 2f + padding * 0.25f + (right - padding)) / 2f
        val centerY = (frameBottom + verticalInset + (frameTop - verticalInset)) / 2f

        // The hint text starts empty, and updateGameLevel later fills in its wording and font
        // size.
        if (showHint) {
            hintText = PlainTextAlt("",
                builtinFontRenderer.measureFontSizeForHeight(
                    typeface, hintTextSize),
                typeface
            )
        } else
            hintText = null

        val textStr = getString2(Strings.tutorialPanelText)
        val textSize = builtinFontRenderer.fitFontSizeForBox(
            textStr, typeface, w * 0.95f,
            (frameTop - frameBottom) * 0.45f)
        infoText = PlainTextAlt(textStr, textSize, typeface)

        val headerStr = getString2(Strings.timerHidden)
        // The header is fitted into one control width, which is 90% of a third of 95% of the band
        // width.
        val headerSize = builtinFontRenderer.fitFontSizeForBox(
            headerStr,typeface,
            (right - left) * 0.95f / 3f * 0.9f,(frameTop - frameBottom) * 0.45f)
        headerText = PlainTextAlt(headerStr, headerSize, typeface)

        tutorialPanel = IconStrip(centerX, centerY, w, h, arrayOf())
        gamePanel = SideSprite(centerX, centerY, w, h, arrayOf())

        addButton(leftBox)
        addButton(rightBox)
        addButton(tutorialPanel)
        addButton(gamePanel)

        setInteractionLocked(true)
    }

    /**
     * Draws a pause icon over rightBox that grows and fades with pulseCounter: at 30 it is 1.75
     * times 80% of rightBox's height at half opacity, and it is fully transparent at 60; the
     * counter drops back to 0 once it has passed 120.
     */
    private fun drawPauseIndicator(gl: GL10) {

        val trp = TextRenderer

        val x = rightBox.x
        val y = rightBox.y + rightBox.displayedHeight * 15 / 192
        val size = rightBox.height * 0.8f * (
                1f + 1.5f * (pulseCounter.toFloat() / 60f)
                )

        trp.drawTextureRegionAt(
            gl, x, y, size, size, Textures.common.textureId,
            Textures.common.pauseIconRegion,
            1f, 1f, 1f, 1f - (pulseCounter.toFloat() / 60f))

        pulseCounter = if (pulseCounter > 120) 0 else pulseCounter + 1
    }

    override fun drawScene(gl: GL10) {
        // The blend function GL_ONE with GL_ONE_MINUS_SRC_ALPHA expects premultiplied-alpha
        // colours, and blending is switched off again at the end of the method.
        gl.glEnable(GL10.GL_BLEND)
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)
        val trd = TextRenderer
        val textureRegion = Textures.common.textureId
        val textureRegionLeft = Textures.common.barLeftRegion
        val textureRegionMiddle = Textures.common.barMiddleRegion
        val textureRegionRight = Textures.common.barRightRegion
        val ct = ThemeColor.getCurrentTheme()

        // The background runs from top down to the band's current lower edge, so it stretches and
        // shrinks while the band slides.
        trd.drawColorRect(
            gl, left, top, right,
            currentLeft, ct.color6Red, ct.color6Green, ct.color6Blue, 1f
        )

        // Both icons are re-centred on the animated band each frame, so they travel with the
        // slide.
        val middleY = (currentRight + currentLeft) / 2f
        if (hintText != null) {
            hintText.drawAtDefaultScale(
                gl, leftBox.x - leftBox.width / 2f,
                ((rightBox.height / 2f + middleY + top) / 2f).coerceAtMost(
                    currentRight + iconSize), 0f,
                TextDirection.START, 1f, 1f, 1f, 1f
            )
        }

        leftBox.setY(middleY)
        leftBox.drawIcon(
            gl, textureRegion, colorRed, colorGreen, colorBlue, 1f
        )
        rightBox.setY(middleY)
        rightBox.drawIcon(
            gl, textureRegion, colorRed, colorGreen, colorBlue, 1f
        )
        // Each bar is drawn as three quads: a left cap, a stretched middle and a right cap, each
        // cap barHeight * 64 / 192 wide, which is 20 when barHeight is 60.
        val xStart = rightBox.x + rightBox.width / 2f + padding * 0.25f
        val xEnd = right - padding
        val yEnd = currentRight - verticalInset
        val yStart = currentLeft + verticalInset
        val boxWidth = barHeight * 64 / 192
        val barOne = xStart + boxWidth
        val barTwo = xEnd - boxWidth

        val cgt = TextRenderer

        // A tutorial gets one continuous bar; a game gets two bars separated by a gap around
        // starBoundary.
        if (gameLevel.gameKind == GameKind.TUTORIAL) {
            cgt.drawTextureQuad(
                gl, xStart, yEnd, barOne, yStart,
                textureRegion, textureRegionLeft, 1f, 1f, 1f, 0.4f
            )
            cgt.drawTextureQuad(
                gl, barOne, yEnd, barTwo, yStart,
                textureRegion, textureRegionMiddle, 1f, 1f, 1f, 0.4f
            )
            cgt.drawTextureQuad(
                gl, barTwo, yEnd, xEnd, yStart,
                textureRegion, textureRegionRight, 1f, 1f, 1f, 0.4f
            )
            // The panel follows the band and sits 4% of the bar height below its centre.
            tutorialPanel.x = (xStart + xEnd) / 2f
            tutorialPanel.y = middleY - (yEnd - yStart) * 0.04f
            tutorialPanel.drawIconWithText(
                gl, textureRegion, colorRed,
                colorGreen, colorBlue, 1f, infoText, 0f, TextDirection.CENTER,
                1f, 1f, 1f, 1f)

            if (gameState == PlayState.PAUSE ||
                gameState == PlayState.PAUSING
            ) {
                drawPauseIndicator(gl)
            }
        } else if (gameLevel.gameKind == GameKind.GAME) {
            // The gap between the two game bars is half a padding wide, centred on starBoundary.
            val middleEnd = starBoundary - padding * 0.25f
            val middleStart = starBoundary + padding * 0.25f

            val leftMiddle = middleEnd - boxWidth
            cgt.drawTextureQuad(
                gl, xStart, yEnd, barOne, yStart,
                textureRegion, textureRegionLeft, 1f, 1f, 1f, 0.4f
            )
            cgt.drawTextureQuad(
                gl, barOne, yEnd, leftMiddle, yStart,
                textureRegion, textureRegionMiddle, 1f, 1f, 1f, 0.4f
            )
            cgt.drawTextureQuad(
                gl, leftMiddle, yEnd, middleEnd, yStart,
                textureRegion, textureRegionRight, 1f, 1f, 1f, 0.4f
            )

            val rightMiddle = middleStart + boxWidth
            cgt.drawTextureQuad(
                gl, middleStart, yEnd, rightMiddle, yStart,
                textureRegion, textureRegionLeft, 1f, 1f, 1f, 0.4f
            )
            cgt.drawTextureQuad(
                gl, rightMiddle, yEnd, barTwo, yStart,
                textureRegion, textureRegionMiddle, 1f, 1f, 1f, 0.4f
            )
            cgt.drawTextureQuad(
                gl, barTwo, yEnd, xEnd, yStart,
                textureRegion, textureRegionRight, 1f, 1f, 1f, 0.4f
            )

            // The pulse also shows for a game that has not started yet but already has saved
            // elapsed time.
            if (gameState == PlayState.PAUSE ||
                gameState == PlayState.PAUSING ||
                (gameState == PlayState.NOT_YET_STARTED && elapsedTime != 0L)
            ) {
                drawPauseIndicator(gl)
            }

            val leftX = middleEnd - padding * 0.8f
            val middleY2 = yStart + barHeight / 2.2f

            // While the game runs, elapsed time is live: with startTime 10000, now 25000 and
            // savedElapsed 3000, it shows 18000.
            if (gameState == PlayState.IN_PROGRESS) {
                synchronized(Companion.STATE_LOCK) {
                    elapsedTime = System.currentTimeMillis() -
                            startTime + savedElapsed
                }
            }

            // The star count and the target time come from elapsed versus gameLevel.baseTime times
            // each rating's ratio; advance holds the limit shown in the target timer, and it stays
            // 0 when every limit is already exceeded.
            var starRating = StarRating.STAR_1
            var advance = 0L
            var alpha1 = 1.0f
            var alpha2 = 1.0f
            var alpha3 = 1.0f

            val starThree = StarRating.STAR_3
            val starTwo = StarRating.STAR_2
            val elapsed = elapsedTime.toFloat()

            // Star ratings blink near their time limits while the game runs
            when {
                // Outside active play nothing blinks: elapsed time simply picks three stars or two
                // stars against their limits, and otherwise one star.
                gameState == PlayState.END ||
                        gameState == PlayState.PAUSING ||
                        gameState == PlayState.NOT_YET_STARTED ->
                    when {
                        elapsed <= gameLevel.baseTime * starThree.ratio -> {
                            starRating = starThree
                            advance = (gameLevel.baseTime * starThree.ratio).toLong()
                        }
                        elapsed <= gameLevel.baseTime * starTwo.ratio -> {
                            starRating = starTwo
                            advance = (gameLevel.baseTime * starTwo.ratio).toLong()
                        }
                    }
                elapsed <= gameLevel.baseTime * starThree.ratio -> {
                    starRating = starThree
                    advance = (gameLevel.baseTime * starThree.ratio).toLong()
                    // In the last 5000 ms before the limit, alpha3 ramps from 0 to 0.9 once per
                    // second; elapsed 12345 gives 123 % 10 = 3, so 0.3. This dims the target
                    // timer's green and blue.
                    if (gameLevel.baseTime * starThree.ratio - 5000 <= elapsedTime) {
                        alpha3 = (elapsedTime / 100 % 10) * 0.1f
                    }
                }
                elapsed <= gameLevel.baseTime * starTwo.ratio -> {
                    starRating = starTwo
                    advance = (gameLevel.baseTime * starTwo.ratio).toLong()
                    if (gameLevel.baseTime * starTwo.ratio - 5000 <= elapsedTime) {
                        alpha3 = (elapsedTime / 100 % 10) * 0.1f
                    }
                    // During the first 1000 ms after the three-star limit, the third star is still
                    // drawn, but it flickers through alpha1.
                    val limitTwo = elapsedTime.toFloat() <=
                            gameLevel.baseTime * starThree.ratio + 1000
                    if (limitTwo) {
                        starRating = starThree
                        alpha1 = 1.0f - (elapsedTime / 100 % 10) * 0.1f
                    }
                }
                // During the first 1000 ms after the two-star limit, the second star stays and
                // flickers through alpha2; later elapsed values fall through with one star.
                elapsedTime.toFloat() <= gameLevel.baseTime * starTwo.ratio + 1000 -> {
                    starRating = starTwo
                    alpha2 = 1.0f - (elapsedTime / 100 % 10) * 0.1f
                }
            }

            val colorAlpha = ThemeColor.getCurrentTheme().alpha

            // The stars form a triangle: the third star sits on top at starX, and the second and
            // first sit 0.4 star widths to the right and left, lower down; the first is always
            // drawn at full opacity.
            val starX = middleStart + padding * 0.5f + starSize

            if (starRating.code >= starThree.code) {
                trd.drawTextureRegionAt(
                    gl, starX,
                    middleY2 + starSize * 0.36f, starSize, starSize,
                    textureRegion, Textures.common.starRegion,
                    colorAlpha, colorAlpha, colorAlpha, alpha1)
            }
            if (starRating.code >= starTwo.code) {
                trd.drawTextureRegionAt(
                    gl, starX + starSize * 0.4f,
                    middleY2 - starSize * 0.4f, starSize, starSize,
                    textureRegion, Textures.common.starRegion,
                    colorAlpha, colorAlpha, colorAlpha, alpha2)
            }
            trd.drawTextureRegionAt(
                gl, starX - starSize * 0.4f,
                middleY2 - starSize * 0.4f, starSize, starSize,
                textureRegion, Textures.common.starRegion,
                colorAlpha, colorAlpha, colorAlpha, 1.0f)
            val timerSize = iconSize
            // With hints enabled, one centred header replaces both the elapsed timer and the
            // target timer.
            if (hintsEnabled) {
                headerText.drawAtDefaultScale(
                    gl, (left + right) / 2f,
                    middleY2, 0f, TextDirection.CENTER, colorAlpha, colorAlpha, colorAlpha, 1f)
            } else {
                trd.drawTimerText(
                    gl, leftX, middleY2, timerSize,timerSize,
                    numericType.smallStyle,
                    elapsedTime, -0.38f, false,
                    TextRenderer.NumberAlign.RIGHT, colorAlpha, colorAlpha, colorAlpha, 1 * 1f
                )
                val titleTextX = (xEnd - padding * 0.8f)
                val titleTextY = (middleY2 - (iconSize - smallIconSize) / 3f)
                // Once elapsed passes the two-star limit, no target remains, so the title text
                // takes the target timer's place.
                if (elapsedTime.toFloat() > gameLevel.baseTime * starTwo.ratio) {
                    titleText.drawAtDefaultScale(
                        gl, titleTextX, titleTextY,
                        0f, TextDirection.END,
                        colorAlpha, colorAlpha, colorAlpha, 1f
                    )
                } else {
                    trd.drawTimerText(
                        gl, titleTextX, titleTextY, smallIconSize,
                        smallIconSize, numericType.smallStyle, advance, -0.38f, false,
                        TextRenderer.NumberAlign.RIGHT, colorAlpha,
                        colorAlpha * alpha3, colorAlpha * alpha3, 1f
                    )
                }
            }
        }
        gl.glDisable(GL10.GL_BLEND)
    }

    /**
     * Runs one step of the slide per call and shares its monitor with startFrameIn and
     * startFrameOut. With frameCount 10, calls 1 to 11 use factors 0, 0.1 … 1.0, and call 12
     * notifies partsFrameListener. A finished slide-out then hides the view, while a finished
     * slide-in falls to NONE and snaps to the resting bounds.
     */
    @Synchronized
    override fun onReset()
    {
        if (frameTransition == FrameState.NONE)
            return

        var factor = 0f
        if (frameIndex <= frameCount) {
            factor = frameIndex.toFloat() / frameCount
            ++frameIndex
        } else {
            partsFrameListener.render(this, frameTransition)
            if (frameTransition == FrameState.FRAME_OUT) {
                setVisible(false)
                return
            }
            frameTransition = FrameState.NONE
        }

        when (frameTransition)
        {
            FrameState.FRAME_IN -> {
                // The slide-in starts one band height toward frameTop and eases to rest; with
                // frameBottom 900, frameTop 1000 and an eased factor of 0.5, currentLeft is 950
                // and currentRight is 1050.
                val factorY = Easing.OUT_QUAD.ease(factor)
                currentLeft = (frameTop - frameBottom) *
                        (1.0f - factorY) + frameBottom
                currentRight = currentLeft + (frameTop - frameBottom)
            }
            FrameState.FRAME_OUT -> {
                // The slide-out is the mirror image, using IN_QUAD so that it accelerates away
                // from the resting position.
                val factorY = Easing.IN_QUAD.ease(factor)
                currentLeft = (frameTop - frameBottom) *
                        factorY + frameBottom
                currentRight = currentLeft + (frameTop - frameBottom)
            }
            FrameState.NONE -> {
                currentLeft = frameBottom
                currentRight = frameTop
            }
            else -> {}
        }
    }

    /**
     * Aligning startTime with pauseStart makes a later resume from PAUSE set startTime =
     * pauseStart + (time - pauseStart) = time, so the clock restarts at 0.
     */
    fun resetTimer() {
        startTime = pauseStart
        savedElapsed = 0L
        elapsedTime = 0L
    }

    /**
     * Only the RGB channels of the colour int are used, each scaled to the range 0 to 1; 0xFF8000
     * gives 1.0, about 0.502 and 0.
     */
    fun setColor(color: Int) {
        colorRed = Color.red(color).toFloat() / 255f
        colorGreen = Color.green(color).toFloat() / 255f
        colorBlue = Color.blue(color).toFloat() / 255f
    }

    fun updateGameLevel(gameLevel: GameLevel) {
        this.gameLevel = gameLevel
        // The level's stored elapsed time becomes the base that later run time is added to, so a
        // resumed game continues its count.
        savedElapsed = this.gameLevel.elapsedTime
        elapsedTime = savedElapsed

        if (hintText != null)
        {
            // Tutorials get a localized tutorial prefix; the title is refitted to 90% of the width
            // and marked dirty so that it is re-rendered.
            val prefix = if (this.gameLevel.gameKind == GameKind.TUTORIAL) {
                context.getString(Strings.tutorial) + " : "
            } else {
                ""
            }
            val title = prefix + this.gameLevel.gameKind.getName(
                    context, Locale.getDefault(), this.gameLevel)

            val textSize = TextRenderer.fitFontSizeForBox(title, typeface,
                (right - left) * 0.9f,
                (frameTop - frameBottom) * 0.45f
            )

            hintText.text = title; hintText.size = textSize; hintText.markDirty()
        }

        // A tutorial makes only tutorialPanel touchable and a game only gamePanel; any other kind
        // leaves both untouchable.
        tutorialPanel.touchable = this.gameLevel.gameKind == GameKind.TUTORIAL
        gamePanel.touchable = this.gameLevel.gameKind == GameKind.GAME
    }

    /**
     * Each branch updates the timestamps for its state, and only then is the new state stored, all
     * under STATE_LOCK. On resume from PAUSE, startTime moves forward by the pause length:
     * startTime 1000, paused at 5000, resumed at 8000 gives startTime 4000 and elapsed 4000 +
     * savedElapsed. The listener gets delta on every resume, including the first start.
     */
    fun setGameState(state: PlayState, time: Long) {
        synchronized(Companion.STATE_LOCK) {
            when (state) {
                PlayState.NOT_YET_STARTED -> {
                    pulseCounter = 0
                    pauseStart = time
                }
                PlayState.IN_PROGRESS -> {
                    val delta = time - pauseStart
                    if (gameState == PlayState.NOT_YET_STARTED) {
                        startTime = time
                    } else if (gameState == PlayState.PAUSE) {
                        startTime += delta
                    }
                    gameStateListener.onResume(delta)
                    elapsedTime = time - startTime + savedElapsed
                    if (gameState == PlayState.PAUSE) {
                        SoundEffect.PI01.play()
                    }
                }
                PlayState.PAUSE -> {
                    // A repeated pause returns early, so pauseStart, the sound and the stored
                    // state all stay as they were.
                    if (gameState == PlayState.PAUSE) {
                        return
                    }
                    pauseStart = time
                    elapsedTime = time - startTime + savedElapsed
                    gameStateListener.onPause()
                    SoundEffect.PICO01.play()
                    pulseCounter = 0
                }
                PlayState.END -> {
                    // END freezes elapsedTime, because drawScene only recomputes it while the game
                    // is IN_PROGRESS.
                    elapsedTime = time - startTime + savedElapsed
                }
                else -> {}
            }
            gameState = state
        }
    }

    fun setGameStateListener(gameStateListener: TourTimer) {
        this.gameStateListener = gameStateListener
    }

    fun setPartsFrameListener(partsFrameListener: TourRenderer) {
        this.partsFrameListener = partsFrameListener
    }

    /**
     * Returns true only for points strictly inside the background fill as it currently stands, so
     * touches there are treated as covered by the band.
     */
    override fun isTouchBlocked(x: Float, y: Float): Boolean {
        return left < x && x < right && currentLeft < y && y < top
    }

    /**
     * Marks every text for re-rendering, so each is rebuilt the next time it is drawn.
     */
    override fun clear() {
        titleText.markDirty()
        hintText?.markDirty()
        infoText.markDirty()
        headerText.markDirty()
    }

    /**
     * Goes through the hintsEnabled setter, so the new value is also persisted.
     */
    fun toggleHints() {
        hintsEnabled = !hintsEnabled
    }

    @Synchronized
    fun startFrameIn()
    {
        // The slide length comes from ScaleSettings, and the view becomes visible at once so that
        // the slide-in frames are drawn.
        frameCount = ScaleSettings.state.scaledFrames
        frameIndex = 0
        frameTransition = FrameState.FRAME_IN
        setVisible(true)
    }

    @Synchronized
    fun startFrameOut()
    {
        // Visibility is left unchanged here; onReset hides the view only after the final slide-out
        // step.
        frameCount = ScaleSettings.state.scaledFrames
        frameIndex = 0
        frameTransition = FrameState.FRAME_OUT
    }

    companion object {
        /**
         * As a companion member, this single lock is shared by every GameProgressView instance.
         */
        private val STATE_LOCK = Any()
    }
}
