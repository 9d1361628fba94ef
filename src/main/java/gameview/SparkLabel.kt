/*
 * Icon-and-label sprite that draws its icon and localized text tinted by textColor, and also emits
 * a spark particle near the icon at a fixed tick interval. Positions come from
 * LocalizedSprite.drawLabel, and sparks go to PoolCache.largePoolA, the pool MainMenuPanel hands
 * to its ParticleView.
 */
package gameview

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import animation.Easing
import app.atlas.Textures
import app.deviceinfo.AppUtils
import app.graphics.TextRenderer
import language.Language
import app.text.HorizontalAlign
import app.text.SimpleLanguageText
import app.text.TextDirection
import app.text.VerticalPosition
import app.animation.ScaleSettings
import app.ui.PoolCache
import com.talderix.easysudokuclassic.R.string as Strings
import particles.Particle
import java.util.Random
import javax.microedition.khronos.opengles.GL10

class SparkLabel(
    context: Context,
    typeface: Typeface,
    lang: Language,
    viewWidth: Int,
    viewHeight: Int,
    defaultScale: Float,
    mainScale: Float,
    gridScale: Float,
    rowScale: Float,
) : LocalizedSprite(context, lang, viewWidth, viewHeight, defaultScale, mainScale, gridScale, rowScale) {
    private val label = SimpleLanguageText(
        string = getString2(Strings.sparkLabelText),
        size = gridScale * 0.1f,
        typeface = typeface,
        language = lang.settings,
        align = HorizontalAlign.CENTER,
        offsetX = gridScale * 0.8f,
        offsetY = 0.8f,
    )
    private var tickCount = 0

    /**
     * Parameters map positionally to LocalizedSprite.drawText: width is the x, spacing the icon
     * size, labelCenterY the icon y, labelMaxX the label y and drawScale the tint.
     */
    @Synchronized
    override fun drawText(
        gl: GL10,
        width: Float,
        height: Float,
        labelHeight: Float,
        alignOffset: Float,
        spacing: Float,
        labelCenterY: Float,
        labelMaxX: Float,
        drawScale: Float,
    ) {
        // The icon is drawn at 1.2 times the icon size with its y moved by -0.05 of that size; the
        // tint multiplies all three colour channels.
        TextRenderer.drawer.drawTextureRegionAt(
            gl,
            width,
            labelCenterY - 0.05f * spacing,
            spacing * 1.2f,
            spacing * 1.2f,
            getTexture(0),
            Textures.common.sparkIcon(),
            drawScale,
            drawScale,
            drawScale,
            opacity,
        )
        // Each textColor channel is scaled to 0..1 and multiplied by the tint; textColor's alpha
        // is not used, and opacity comes from getOpacity().
        label.draw(gl, width, labelMaxX, 1f, 1f, 0f, TextDirection.CENTER, VerticalPosition.CENTER, drawScale * Color.red(textColor) / 255f, drawScale * Color.green(textColor) / 255f, drawScale * Color.blue(textColor) / 255f, getOpacity())
        // tickCount counts every draw, so with scaleValue(30) equal to 30 the first draw spawns a
        // spark, and so does every 30th draw after it.
        if (tickCount % ScaleSettings.state.scaleValue(30) == 0) {
            spawnSparkle(width, labelCenterY, (0.8f * spacing).toInt())
        }
        tickCount += 1
    }

    /**
     * Scatters the spark within a square of side diameter around the centre, with speed from
     * diameter/10 to 0.3*diameter, rotation within ±6, accelY 0.5 to 1.0 and frameCount 40 to 59.
     * Example: diameter 50 gives speed 5 to 15.
     */
    private fun spawnSparkle(centerX: Float, centerY: Float, diameter: Int) {
        val random: Random = AppUtils.random
        val particleFactory = Particle
        val offsetX = random.nextFloat() - 0.5f
        val offsetX2 = diameter.toFloat()
        val offsetY = centerY + (random.nextFloat() - 0.5f) * offsetX2
        val speed = random.nextFloat() * offsetX2 / 5f + offsetX2 / 10f
        val spawnX = centerX + offsetX * offsetX2
        val spawnY = offsetY
        val alpha = 1f + random.nextFloat() / 100f
        val rotation = (random.nextFloat() - 0.5f) * 12f
        val accelY = 0.5f + random.nextInt(6) / 10f
        val frameCount = 40 + random.nextInt(20)
        particleFactory.spawnTextured(
            PoolCache.largePoolA,
            Textures.particles.sparkRegion,
            spawnX,
            spawnY,
            speed,
            Easing.ZERO,
            Easing.ZERO,
            0f,
            0f,
            alpha,
            10,
            0f,
            rotation,
            Easing.OUT_CUBIC,
            Easing.OUT_CUBIC,
            1f,
            1f,
            1f,
            accelY,
            0,
            frameCount,
        )
    }
}
