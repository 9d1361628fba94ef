/*
 * Shows an estimated frame rate as a number drawn with a numeric font, and lets a touch drag hide
 * or show it. onReset counts calls and updates fps on every fifteenth one using System.nanoTime,
 * drawScene reads fps, and onTouchMove flips visible2 when a move lands near the number. GL
 * resources are owned by glyphRenderer through load, unload and clear.
 */
package render.overlay

import android.content.Context
import app.color.ReadOnlyColor as Color
import app.graphics.TextRenderer
import app.graphics.TextRenderer.NumberAlign
import app.graphics.TextRenderer.NumericFont
import app.input.TouchHandler
import graphics.sprites.GlScene as Sprite
import app.log.LogPriority
import logging.LibsLog
import app.texture.GlLifecycle
import app.texture.TextureGroup
import javax.microedition.khronos.opengles.GL10

open class FpsCounterView(context: Context,
																									 private val numericFont: NumericFont,
																									 private val posX: Float = 30f,
																									 private val posY: Float = 200f,
																									 private val scale: Float = 30f,
																									 red: Float = 1f,
																									 green: Float = 1f,
																									 blue: Float = 1f,
																									 alpha: Float = 1f): Sprite(context), GlLifecycle, TouchHandler {

  /** FPS表示 */
  private var showFps: Boolean = false

    /**
     * Timestamp of the last fps update; it is zero until the first one.
     */
    private var lastFrameNanos = 0L

  private var frameCount = 0

  private var fps = 0f

  private val glyphRenderer = TextureGroup(numericFont.atlas)

  /**
   * Its four components are read back by the getPadding methods and passed to the draw call.
   */
  private val padding = Color(red, green, blue, alpha)

  private var visible2: Boolean = true

  open fun getPaddingLeft(): Float { return padding.alpha }

  open fun getPaddingRight(): Float { return padding.green }

  open fun getPaddingTop(): Float { return padding.blue }

  open fun getPaddingBottom(): Float { return padding.red }

  override fun drawScene(gl: GL10) {
    if (visible2.not()) {
      return
    }
    gl.glEnable(GL10.GL_BLEND)
    // The source colour is taken as already multiplied by alpha.
    gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)
    // Keeps a negative reading from being drawn.
    if (fps < 0) { fps = 0f }
    TextRenderer.drawNumericFloat(gl,
        posX, posY, scale, scale, numericFont, fps,
        decimalPlace = 2, tracking = -0.38f,
        proportional = false, align = NumberAlign.LEFT, splitIntegralPart = false,
        getPaddingBottom(), getPaddingTop(), getPaddingRight(), getPaddingLeft())
    gl.glDisable(GL10.GL_BLEND)
  }

  override fun onReset() {
    if (frameCount % 15f == 0f) {
      val frameNanos = System.nanoTime()
      // Takes the average nanoseconds per frame over the last 15 calls and inverts it: 250,000,000
      // ns over 15 frames gives 60 fps.
      fps = (1_000_000_000f / ((frameNanos - lastFrameNanos)/15f)).toFloat()

      lastFrameNanos = frameNanos
      if (showFps) {
        LibsLog.log(LogPriority.DEBUG, "FpsCounterView", "fps:${fps}")
      }
    }
    frameCount++
  }

  /**
   * Returns this so the call can be chained; it also turns on debug logging of each reading.
   */
  fun setShowFps(showFps: Boolean): FpsCounterView {
    this.showFps = showFps
    return this
  }

  override fun onTouchMove(posX: Float, posY: Float): Boolean {
    // The hit box spans four scales on each side in x and one scale in y; with the defaults, x
    // lies between -90 and 150 and y between 170 and 230.
    if (this@FpsCounterView.posX - scale *4 < posX
        && posX < this@FpsCounterView.posX + scale *4
    && this@FpsCounterView.posY -scale < posY && posY < this@FpsCounterView.posY +scale) {
      visible2 = !visible2
    }
    return false
  }
  override fun onTouchDown(posX: Float, posY: Float): Boolean { return false }
  override fun onTouchUp(posX: Float, posY: Float): Boolean { return false }
  override fun onFling(velocityX: Float, velocityY: Float): Boolean { return false }
  override fun isEnabled(): Boolean { return false }
  override fun unload(gl: GL10) { glyphRenderer.unload(gl) }
  override fun load(context: Context, gl: GL10) { glyphRenderer.load(context, gl) }

  override fun clear() {
    glyphRenderer.clear()
  }
  override fun onBackPressed(): Boolean {
    return false
  }

  companion object
}
