/*
 * Runs a modal countdown panel drawn in a 1280×1920 design space. showAndGetState sets the step,
 * resizes and measures the texts, and stacks the title, badge art, info text, countdown row and
 * buttons from top to bottom. It then shows the panel and suspends in a 50 ms polling loop while
 * five seconds count down. cancelCountDown and confirmReward only flip atomic flags that this loop
 * reads, so they end the wait from the click handler. drawScene reads the layout fields every
 * frame to paint the nine-patch frame, a badge group chosen by step, the texts, the remaining
 * count, both buttons and spark particles.
 */
package app.ads

import android.content.Context
import android.graphics.Typeface
import app.animation.ScaleSettings
import app.atlas.Textures
import app.deviceinfo.AppUtils
import app.font.FontFamily
import app.graphics.TextRenderer
import language.Language
import animation.Anchor
import animation.Easing
import com.talderix.easysudokuclassic.R.string as Strings
import app.sprite.SideSprite
import app.text.HorizontalAlign
import app.text.PlainTextAlt
import app.text.SimpleLanguageText
import app.text.TextDirection
import app.text.VerticalPosition
import app.ui.PoolCache
import graphics.sprites.FramePanel
import kotlinx.coroutines.delay
import particles.Particle
import java.util.concurrent.atomic.AtomicBoolean
import javax.microedition.khronos.opengles.GL10

internal class RewardedCountDownScene(
  context: Context,
  private val typeface: Typeface,
  private val textSize: Float,
  lang: Language,
  _numericType: FontFamily,
  screenWidth: Int,
  screenHeight: Int
) :
  FramePanel(
    context,
    screenWidth,
    screenHeight,
    1280f,
    1920f,
    0.93f,
    Textures.Companion.common, _numericType.smallStyle.atlas
  ) {

  private val numericType = _numericType

  /**
   * panelWidth is the width of each button and half the wrap width of the info text. panelHeight
   * is the vertical band kept for the badge art and also scales the badge size.
   */
  private val panelWidth = 520F
  private val panelHeight = 320F

  private val titleText:PlainTextAlt
  private val infoText: SimpleLanguageText
  private val subtitleText:PlainTextAlt
  private val yesText: SimpleLanguageText
  private val noText: SimpleLanguageText

  private var frameCount = 0
  /**
   * showAndGetState recomputes all these layout positions before the panel appears. yOffset is the
   * empty margin left both above and below the framed panel, so the panel sits vertically
   * centered.
   */
  private var yOffset = 0f
  private var infoY = 0f
  private var scrollY = 0f
  private var titleY = 0f

  private var buttonY = 0f
  private var buttonWidth = 0f
  private var buttonX = 0f
  private var leftButtonX = 0f
  /**
   * running turns false only through cancelCountDown, and confirmed turns true only through
   * confirmReward. Both are reset at the start of each showAndGetState and read by its loop.
   */
  private val running: AtomicBoolean = AtomicBoolean(true)
  private val confirmed: AtomicBoolean = AtomicBoolean(false)
  /**
   * count is the number of whole seconds left and is drawn as digits every frame. step picks the
   * badge group in drawScene.
   */
  private var count = 0
  private var step:Int = 2
  val leftButton: SideSprite
  val rightButton: SideSprite

  init {
    titleText = createPlainString("", this.textSize, typeface)
    infoText = createLocalizedString(
      "", textSize * 0.6f, typeface, lang.settings, HorizontalAlign.CENTER,
      panelWidth * 2f, 1.1f
    )
    subtitleText = createPlainString(getString2(Strings.countDownLabel), textSize * 0.65f, typeface)
    yesText = createLocalizedString(
      getString2(Strings.declineReward), this.textSize * 0.63f, typeface,
      lang.settings, HorizontalAlign.CENTER, 560f, 1.1f
    )
    noText = createLocalizedString(
      getString2(Strings.acceptReward), this.textSize * 0.65f, typeface,
      lang.settings, HorizontalAlign.CENTER, 560f, 1.1f
    )
    // The larger measured value of the two labels becomes the button height, so neither label
    // overflows. The right button is made 1.5 times taller.
    val buttonHeight =
      measureAlbStringWidth(yesText).coerceAtLeast(measureAlbStringWidth(noText))

    // Button centers sit 80 units in from each side: 520 / 2 + 80 = 340 and 1280 − 260 − 80 = 940.
    // Their y is set later, in showAndGetState.
    leftButton =
      SideSprite(panelWidth / 2f + 80f, 0f, panelWidth, buttonHeight)
    rightButton =
      SideSprite(
        1280f - panelWidth / 2f - 80f, 0f, panelWidth, buttonHeight * 1.5f
      )
    addButton(leftButton)
    addButton(rightButton)

    setColorRgb(0f, 0f, 0f)
    alpha = 0.3f
  }

  override fun clear() {
    titleText.markDirty()
    infoText.markDirty()
    yesText.markDirty()
    noText.markDirty()
    subtitleText.markDirty()
  }

  /**
   * Spawns one spark near (x, y), using initialDelay as the spread. A spread of 200 gives offsets
   * within ±100 on both axes, a size of 15 to 44, rotation within ±6, stretch of 0.3 to 0.8 and a
   * lifetime of 40 to 59.
   */
  private fun spawnParticles(x: Float, y: Float, initialDelay: Int) {
    val rand = AppUtils.random
    val xOffset = rand.nextFloat() - 0.5f
    val spread = initialDelay.toFloat()
    val spawnY = y + (rand.nextFloat() - 0.5f) * spread
    val size = rand.nextInt(30) + 15F
    val scale = 1 + rand.nextFloat() / 100f
    val rotation = (rand.nextFloat() - 0.5f) * 12
    val stretchFactor = rand.nextInt(6) / 10f + 0.3f
    val lifetime = rand.nextInt(20) + 40
    Particle.spawnTextured(
      PoolCache.largePoolA,
      Textures.particles.sparkRegion,
      x + xOffset * spread, spawnY,
      size,
      Easing.ZERO,
      Easing.ZERO,
      0f,
      0f,
      scale,
      10,
      0f,
      rotation,
      Easing.OUT_CUBIC,
      Easing.OUT_CUBIC,
      1f,
      1f,
      1f,
      stretchFactor,
      0,
      lifetime
    )
  }

  override fun drawScene(gl: GL10) {
    super.drawScene(gl)
    gl.glEnable(GL10.GL_BLEND)
    // GL_ONE with GL_ONE_MINUS_SRC_ALPHA is premultiplied-alpha blending. It is switched on after
    // the base panel draws and switched off again at the end of this method.
    gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)
    val textures = Textures.Companion
    val colorRgbaGrayScaleTextureIndex = textures.common.textureId
    // nine-patch panel background, top row first
    val top = 1920f - yOffset
    drawTextureRectSimple(
      gl, 0f, top, 192f, top - 192f,
      colorRgbaGrayScaleTextureIndex, textures.common.frameTopLeft,
      1f, 1f, 1f, opacity
    )
    drawTextureRectSimple(gl, 192f, top, 1088f,
      top - 192f, colorRgbaGrayScaleTextureIndex,
      textures.common.frameTop, 1f, 1f, 1f, getOpacity()
    )
    drawTextureRectSimple(
      gl, 1088f, top, 1280f, top - 192f,
      colorRgbaGrayScaleTextureIndex,
      textures.common.frameTopRight, 1f, 1f, 1f, getOpacity()
    )

    drawTextureRectSimple(gl, 0f, top - 192f, 192f, 192f + yOffset,
      colorRgbaGrayScaleTextureIndex, textures.common.frameLeft, 1f, 1f, 1f, getOpacity()
    )
    drawTextureRectSimple(
      gl, 192f, top - 192f, 1088f,
      192f + yOffset, colorRgbaGrayScaleTextureIndex,
      textures.common.frameCenter, 1f, 1f, 1f, getOpacity()
    )
    drawTextureRectSimple(gl, 1088f,  top - 192f, 1280f,
      192f + yOffset, colorRgbaGrayScaleTextureIndex, textures.common.frameRight,
      1f, 1f, 1f, opacity
    )

    drawTextureRectSimple(gl, 0f, 192f + yOffset, 192f, yOffset,
      colorRgbaGrayScaleTextureIndex, textures.common.frameBottomLeft, 1f, 1f, 1f, getOpacity())
    drawTextureRectSimple(gl, 192f, 192f + yOffset,
      1088f, yOffset,
      colorRgbaGrayScaleTextureIndex, textures.common.frameBottom, 1f, 1f, 1f, getOpacity())
    drawTextureRectSimple(gl, 1088f, 192f + yOffset,
      1280f, yOffset,
      colorRgbaGrayScaleTextureIndex, textures.common.frameBottomRight, 1f, 1f, 1f, getOpacity())

      // The badge group grows with step. Below 4 it is two large badges side by side, at 4 or 5 a
      // diamond of four, and from 6 up one on top, two in the middle and three below.
      if(step < 4) {
        val radius = panelHeight * 0.99F
        val deltaX = 110
        drawTextureSimple(gl, 640f - deltaX, scrollY,
          radius, radius,
          colorRgbaGrayScaleTextureIndex, textures.common.rewardBadge(),
          1.0F, 1.0F, 1.0F,
          1.0F
        )
        drawTextureSimple(gl, 640f + deltaX, scrollY,
          radius, radius, colorRgbaGrayScaleTextureIndex,
          textures.common.rewardBadge(), 1.0F, 1.0F, 1.0F, 1.0F
        )
      } else if(step < 6) {
        val radius = panelHeight * 0.75F
        val deltaX = 146
        // top
        drawTextureSimple(gl, 640f, scrollY + 126F,
          radius, radius,
          colorRgbaGrayScaleTextureIndex, textures.common.rewardBadge(),
          1.0F, 1.0F, 1.0F,
          1.0F
        )
        // middle
        drawTextureSimple(gl, 640f - deltaX, scrollY,
          radius, radius, colorRgbaGrayScaleTextureIndex,
          textures.common.rewardBadge(), 1.0F, 1.0F, 1.0F,  1.0F
        )
        drawTextureSimple(gl, 640f + deltaX, scrollY,
          radius, radius, colorRgbaGrayScaleTextureIndex,
          textures.common.rewardBadge(), 1.0F, 1.0F, 1.0F, 1.0F
        )
        drawTextureSimple(gl, 640f, scrollY - 130F,
          radius, radius,
          colorRgbaGrayScaleTextureIndex, textures.common.rewardBadge(),
          1.0F, 1.0F, 1.0F,
          1.0F
        )
      } else {
        val radius = panelHeight * 0.7F
        val deltaX = 120
        val deltaXTop = 230
        // top
        drawTextureSimple(gl, 640f, scrollY + 126F,
          radius, radius,
          colorRgbaGrayScaleTextureIndex, textures.common.rewardBadge(),
          1.0F, 1.0F, 1.0F,
          1.0F
        )
        // middle
        drawTextureSimple(gl, 640f - deltaX, scrollY,
          radius, radius, colorRgbaGrayScaleTextureIndex,
          textures.common.rewardBadge(), 1.0F, 1.0F, 1.0F,  1.0F
        )
        drawTextureSimple(gl, 640f + deltaX, scrollY,
          radius, radius, colorRgbaGrayScaleTextureIndex,
          textures.common.rewardBadge(), 1.0F, 1.0F, 1.0F, 1.0F
        )
        //bottom
        drawTextureSimple(gl, 640f - deltaXTop, scrollY - 126F,
          radius, radius,
          colorRgbaGrayScaleTextureIndex, textures.common.rewardBadge(),
          1.0F, 1.0F, 1.0F,
          1.0F
        )
        drawTextureSimple(gl, 640f, scrollY - 126F,
          radius, radius,
          colorRgbaGrayScaleTextureIndex, textures.common.rewardBadge(),
          1.0F, 1.0F, 1.0F,
          1.0F
        )
        drawTextureSimple(gl, 640f + deltaXTop, scrollY - 126F,
          radius, radius,
          colorRgbaGrayScaleTextureIndex, textures.common.rewardBadge(),
          1.0F, 1.0F, 1.0F,
          1.0F
        )
      }

    drawStringMirrored(
      gl, titleText, 640f, titleY, TextDirection.CENTER,
      0f, 0.3F,
      0.3F, 0.3F, 1.0F
    )

    drawAlbStringMirrored(gl, infoText, 640f,
      infoY, TextDirection.CENTER, VerticalPosition.TOP,
      0.0f, 0.4F, 0.4F, 0.4F, 1.0F
    )

    drawStringMirrored(
      gl, subtitleText, buttonX, buttonY, TextDirection.CENTER, 0f, 0.3F,
      0.3F, 0.3F, 1.0F
    )

    drawMirroredText(
      gl, leftButtonX, buttonY, buttonWidth, buttonWidth,
      numericType.smallStyle, count, false,
      TextRenderer.NumberAlign.CENTER,
      false, 0f, 0.3F, 0.3F, 0.3F, 1.0F
    )

    val buttonGlowRed = 0.019607844f
    val buttonGlowGreen = 0.54901963f
    val buttonGlowBlue = 0.48235294f
    val buttonAlpha = 1.0f
    val delta = -panelWidth / 2F
    drawAlbButtonString(gl, yesText, leftButton,
      delta, 0f,
      TextDirection.START, VerticalPosition.CENTER,
      0f, buttonGlowRed, buttonGlowGreen, buttonGlowBlue, buttonAlpha
    )
    drawAlbButtonString(gl, noText, rightButton, panelWidth / 2f, 0f,
      TextDirection.END, VerticalPosition.CENTER,
      0f, buttonGlowRed, buttonGlowGreen, buttonGlowBlue, buttonAlpha
    )

    // A spark is spawned every scaleValue(25) frames, centered on the badge band at height
    // scrollY.
    if (frameCount % ScaleSettings.state.scaleValue(25) == 0) {
      spawnParticles(640f, scrollY, 200)
    }
    drawMirroredParticles(gl, PoolCache.largePoolA, textures.particles.textureId, 1f)
    frameCount++
    gl.glDisable(GL10.GL_BLEND)
  }

  override fun drawAlbButtonString(
    gl: GL10, uglAlbString: SimpleLanguageText,
    uglButton: SideSprite,
    x: Float,
    y:Float,
    horizonZero: TextDirection,
    verticalZero: VerticalPosition,
    dx: Float,
    red: Float,
    green: Float,
    blue: Float,
    alpha: Float
  ) {
    // A pressed button drops its label by 10 units.
    val offsetY = if(uglButton.isPressed) -10F else 0F
    super.drawAlbButtonString(gl,
      uglAlbString, uglButton, x, y + offsetY,
      horizonZero, verticalZero, dx, red, green, blue, alpha
    )
  }

  /**
   * Ends the wait in showAndGetState with a false result at its next 50 ms poll.
   */
  fun cancelCountDown() {
    running.set(false)
  }

  /**
   * Ends the wait with a true result, because running stays true.
   */
  fun confirmReward() {
    confirmed.set(true)
  }

  /**
   * Suspends the caller until the countdown ends. It returns false only when cancelled; a confirm
   * or five elapsed seconds returns true. steps fills the title and info strings and picks the
   * badge group.
   */
  suspend fun showAndGetState(steps: Int): Boolean {
    step = steps
    val titleString = getFormattedString(Strings.rewardTitle, steps)
    val measuredTitleWidth = TextRenderer.fitFontSizeForWidth(
      titleString, typeface,
      1040f)
    titleText.setText(titleString)
    // The title font shrinks to fit 1040 units but never grows past textSize.
    titleText.size = measuredTitleWidth.coerceAtMost(textSize)
    titleText.markDirty()
    infoText.setText(getFormattedString(Strings.rewardInfo, step))
    infoText.markDirty()
    val titleStrLength = measureUglStringWidth(titleText)
    val infoTextWidth = measureAlbStringWidth(infoText)
    val buttonTextWidth = measureUglStringWidth(subtitleText)
    val buttonHeight = leftButton.height
    // The values from measureUglStringWidth and measureAlbStringWidth serve as each block's
    // vertical extent, and 560 covers the gaps. For example, title 100, info 150, subtitle 60 and
    // button 90 sum to 1280. That makes yOffset 320, titleY 1390, scrollY 1100, infoY 860, buttonY
    // 600 and the buttons 445.
    val totalHeight = titleStrLength + panelHeight +
        infoTextWidth + buttonTextWidth + buttonHeight + 80f * 7
    yOffset = (1920f - totalHeight ) / 2f
    titleY = 1920f - yOffset - 160 - titleStrLength / 2f
    scrollY = titleY - titleStrLength / 2f - 80 - panelHeight / 2f
    infoY = scrollY - panelHeight / 2f - 80
    buttonY = infoY - infoTextWidth - 80 - buttonTextWidth / 2f
    val lineY = buttonY - buttonTextWidth / 2f - 80 - buttonHeight / 2f
    leftButton.setY(lineY)
    rightButton.setY(lineY)

    val itemUnitHeight = measureUglStringHeight(this.subtitleText)
    // The subtitle and the count share the row at buttonY, with the subtitle left of 640 and the
    // digits right of it. The digit box is the subtitle's measured value divided by the digit
    // style's aspect ratio.
    buttonWidth = buttonTextWidth / this.numericType.smallStyle.aspectRatio()
    buttonX = 640f - (buttonWidth + buttonWidth * 0.7f / 2f) / 2f
    leftButtonX = 640f + (itemUnitHeight + buttonWidth * 0.7f / 2f) / 2f

    // The flags are reset before the panel shows, so a cancel or confirm left from an earlier run
    // cannot end this one at once.
    running.set(true)
    confirmed.set(false)
    count = 5
    val startTime = System.currentTimeMillis()
    resetButtons()
    showFrom(Anchor.TOP)
    while (count > 0 && running.get() && !confirmed.get()) {
      // count is 5 minus the whole seconds elapsed: 2300 ms gives 3. At 5000 ms it reaches 0, and
      // the loop ends without another delay.
      count = 5 -  ((System.currentTimeMillis() - startTime).toInt() / 1000)
      if (count > 0) {
        delay(50)
      }
    }
    applyVisible(false)
    return running.get()
  }

  companion object
}
