/*
 * Shows a compensation notice: a textured icon, a title built from the compensation contents, one
 * confirm button and a stream of particles around the icon. setCompensation must run first. It
 * stores the amount, fills the title, zeroes the frame counter, flushes PoolCache and slides the
 * screen in from the top. drawScene then renders each frame and calls spawnParticles on every
 * scaled 40th frame. reshowAtTop grants the bundle, records it through Compensation and slides the
 * screen out.
 */
package app.screen

import android.content.Context
import android.graphics.Typeface
import app.animation.ScaleSettings
import app.atlas.Textures
import app.compensation.Compensation
import app.core.App
import app.deviceinfo.AppUtils
import app.sprite.SideSprite
import app.text.HorizontalAlign
import app.text.TextDirection
import app.text.VerticalPosition
import app.ui.PoolCache
import com.talderix.easysudokuclassic.R.string as Strings
import particles.Particle
import language.Language
import animation.Anchor
import animation.Easing
import javax.microedition.khronos.opengles.GL10

/**
 * Окно с сообщением о компенсации, одной кнопкой и частицами
 */
public class CompensationScreen(
    context: Context,
    typeface: Typeface,
    textScale: Float,
    language: Language,
    width: Int,
    height: Int
) : FrameWidget(context, width, height, 1280.0f, 1920.0f, 0.93f, Textures.common, Textures.particles) {
    private val action: SideSprite
    /**
     * Created with an empty string; only setCompensation gives it text, laid out left-aligned with
     * width 1040.
     */
    private val title = createLocalizedString("", textScale * 0.65f, typeface, language.settings, HorizontalAlign.LEFT, 1040.0f, 1.5f)
    private val subtitle = createPlainString(getString2(Strings.confirmLabel), textScale, typeface)
    /**
     * Amount from the last setCompensation call, which reshowAtTop grants; it is 0 until a notice
     * is set.
     */
    private var compensation = 0
    /**
     * Counts frames drawn since the last setCompensation and decides when particles spawn.
     */
    private var frameCount = 0

    init {
        // x 640 is half of the 1280.0f given to FrameWidget, and y 200 puts the button low in the
        // 1920 range, below the icon at y 1660.
        action = SideSprite(640.0f, 200.0f, 1040.0f, 200.0f)
        addButton(action)
    }

// === ЧАСТИЦЫ: обработка ============================================================================================================
private fun spawnParticles(centerX: Float, centerY: Float) {
    // Random spreads: the x offset left*160 and the y offset each fall in [-80, 80), size in
    // 20..49, toScale in 1.0..1.01, angle in -5..5, alpha in 0.3..0.8 in steps of 0.1, and 60..79
    // for the last argument.
    val random = AppUtils.random
    val left: Float = (random.nextFloat() - 0.5f)
    val top: Float = centerY + (random.nextFloat() - 0.5f) * 160.0f
    val size: Int = 20 + random.nextInt(30)
    val toScale: Float = 1.0f + random.nextFloat() / 100f
    val angle: Float = (random.nextFloat() - 0.5f) * 10f
    val alpha: Float = 0.3f + random.nextInt(6) / 10f
    val particles: Int = 60 + random.nextInt(20)
    Particle.spawnTextured(
        PoolCache.largePoolA,
        Textures.particles.getParticleSheet().getRegion(),
        centerX + left * 160.0f,
        top,
        size.toFloat(),
        Easing.ZERO,
        Easing.ZERO,
        0.0f,
        0.0f,
        toScale,
        10,
        0.0f,
        angle,
        Easing.OUT_CUBIC,
        Easing.OUT_CUBIC,
        1.0f,
        1.0f,
        1.0f,
        alpha,
        0,
        particles
    )
}

    override fun drawScene(gl: GL10) {
        super.drawScene(gl)
        gl.glEnable(GL10.GL_BLEND)
        // The factors GL_ONE and GL_ONE_MINUS_SRC_ALPHA suit colours premultiplied by alpha, and
        // drawScene turns blending off again at its end.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)
        drawTextureCenteredAnimated(gl, 640.0f, 1660.0f, 320.0f, 320.0f, Textures.common().getTextureId(), Textures.common().getTextureRegion(), 1.0f, 1.0f, 1.0f, 1.0f)
        drawAlbString(gl, title, 640.0f, 1440.0f, TextDirection.CENTER, VerticalPosition.TOP, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f)
        drawButtonBorder(gl, action)
        drawButtonLabel(gl, subtitle, action, TextDirection.CENTER, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f)
        // If scaleValue(40) returns 40, then frames 0, 40, 80 and so on each call spawnParticles
        // once. Because setCompensation zeroes frameCount, the first call comes on the first frame
        // drawn.
        if (frameCount % ScaleSettings.state.scaleValue(40) == 0) {
            spawnParticles(640.0f, 1660.0f)
        }
        frameCount++
        drawParticles(gl, PoolCache.largePoolA, Textures.particles.textureId, 1.0f)
        gl.glDisable(GL10.GL_BLEND)
    }

    public fun reshowAtTop() {
        // The notice's confirm gives what it announces (3 of each item and the amount in jewels), once.
        App.getInstance().awaitPropertyData().grantBundle(3, compensation)
        // The grant comes before the record call, and the slide-out follows both.
        Compensation.recordGiven(context)
        hideFrom(Anchor.TOP)
    }

    public fun getActionButton(): SideSprite = action

    public fun setCompensation(compensationContents: Compensation.Contents) {
        compensation = compensationContents.amount
        // A null label falls back to the default compensation text, and the formatted line with 3
        // and the amount is appended in both cases.
        val label = compensationContents.label ?: getString2(Strings.compensationDefaultText)
        title.setText(label + getFormattedString(Strings.compensationAmountFormat, 3, compensation))
        // The title text just changed, so it is flagged dirty, the same flag clear sets on both
        // texts.
        title.markDirty()
        resetButtons()
        frameCount = 0
        // Runs after frameCount is zeroed and before showFrom, so the new showing starts its
        // particle timing afresh.
        PoolCache.flushPools()
        showFrom(Anchor.TOP)
    }

    override fun clear() {
        title.markDirty()
        subtitle.markDirty()
    }

    public companion object
}
