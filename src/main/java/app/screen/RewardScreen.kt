/*
 * Draws a reward panel on an OpenGL frame with a close slot and two reward rows, and decides on
 * every frame whether each reward can be taken. The top row is gated by a one-day cooldown
 * measured from lastResetTime. present loads that time from property data, and tryClaimReward
 * advances and saves it under the shared lock. The bottom row is gated by RewardCounter: drawScene
 * turns toggleOn on once that counter's cooldown reaches zero, and tryCollect consumes the reward.
 * present must run before the panel is shown, so that the stored time, particle pools, frame
 * counter and buttons start fresh.
 */
package app.screen

import android.content.Context
import android.graphics.Typeface
import app.font.FontFamily
import app.menu.*
import app.animation.ScaleSettings
import app.atlas.Textures
import app.core.App
import app.core.ToastHelper
import app.graphics.*
import app.sprite.SideSprite
import app.sprite.SizeAxis
import app.text.HorizontalAlign
import app.text.TextDirection
import app.text.VerticalPosition
import app.ui.PoolCache
import app.deviceinfo.AppUtils
import ads.RewardCounter
import particles.Particle
import animation.Easing
import animation.Anchor
import language.Language
import javax.microedition.khronos.opengles.GL10
import java.util.Locale
import com.talderix.easysudokuclassic.R.string as Strings

class RewardScreen(pContext: Context,
                   pMainTypeFace: Typeface,
                   pMainSize: Float,
                   pLanguage : Language,
                   private val numericType: FontFamily,
                   pWidth: Int,
                   pHeight: Int) : FrameWidget(pContext, pWidth, pHeight,
    1280f, 1920f, 0.93f, 0f, 250f,
    arrayOf(Textures.common)) {

    /**
     * The title is drawn at 90% of the main size for the de, hu, ms, ru and tr languages and at
     * full size otherwise, wrapped to a 720 width.
     */
    private val titleLabel = createLocalizedString(
        getString2(Strings.rewardTitle),
        if(pLanguage == Language.de || pLanguage == Language.hu || pLanguage == Language.ms || pLanguage == Language.ru || pLanguage == Language.tr) pMainSize * 0.9f else pMainSize,
        pMainTypeFace,
        pLanguage.settings,
        HorizontalAlign.CENTER,
        720f,
        0.9f
    )

    /** On while the ad reward can be collected; the label itself has no on/off state. */
    private var toggleOn = false

    private val toggleLabel = createPlainString(
        getString2(Strings.rewardCollect),
        pMainSize * 0.45f,
        pMainTypeFace
    )
    /**
     * twoLabel and fiveLabel are formatted with the default locale, so the digits follow the
     * device's numbering; five labels the top row and two labels the bottom row.
     */
    private val twoLabel = createPlainString(
        java.lang.String.format(Locale.getDefault(), "%d", 2),
        pMainSize * 0.9f,
        pMainTypeFace
    )
    private val fiveLabel = createPlainString(
        java.lang.String.format(Locale.getDefault(), "%d", 5),
        pMainSize * 0.9f,
        pMainTypeFace
    )
    private val subtitleLabel = createLocalizedString(
        getString2(Strings.rewardReady),
        pMainSize * 0.65f,
        pMainTypeFace,
        pLanguage.settings,
        HorizontalAlign.CENTER,
        520f,
        0.8f
    )

    /**
     * Millisecond time of the last top-row claim. While it is still 0, remainingCooldown is
     * negative for any current clock, so the reward reads as ready until present loads the stored
     * value.
     */
    private var lastResetTime = 0L

    /**
     * Close slot on the title row, centred at y = 1920 − 240 − 150 = 1530; onBackPressed clicks
     * it.
     */
    val mainSlot = SideSprite(
        1140f,
        1920f - 240f - 300f / 2f,
        SizeAxis.HEIGHT,
        200f,
        arrayOf(Textures.common.closeRegion))

    /**
     * Both rows are 1040×300 and centred at x 640; the bottom row sits 360 lower (centre y 750
     * against 1110), which leaves a 60 gap.
     */
    val topSlot = SideSprite(640f, 960f + 300f / 2f, 1040f, 300f, arrayOf())
    val bottomSlot = SideSprite(640f, 960f + 300f / 2f - 360, 1040f, 300f, arrayOf())

    companion object {
        // Shared by every instance, so a claim and the countdown drawn in the same frame always
        // read one consistent lastResetTime.
        private val lock = Any()
    }

    init {
        mainSlot.scaleMultiplier = 0.8f

        addButton(mainSlot)
        addButton(topSlot)
        addButton(bottomSlot)
    }

    /**
     * Spawns one particle into largePoolA, jittered by up to half of pParticleCount on each axis
     * (80 gives ±40), with size 15–44, rotation ±6, alpha 0.3–0.8 and frame time 40–59.
     */
    private fun spawnParticles(anchorX: Float, anchorY: Float, pParticleCount: Int) {
        val random = AppUtils.random
        val x = anchorX + (random.nextFloat() - 0.5f) * pParticleCount
        val y = anchorY + (random.nextFloat() - 0.5f) * pParticleCount
        val baseSize = random.nextInt(30) + 15f
        val speed = 1 + random.nextFloat() / 100f
        val particleRotation = (random.nextFloat() - 0.5f) * 12
        val alpha = 0.3f + random.nextInt(6) / 10f
        val frameTime = random.nextInt(20) + 40

        Particle.spawnTextured(
            PoolCache.largePoolA, Textures.particles.effects,
            x, y, baseSize,
            Easing.ZERO, Easing.ZERO,
            0f, 0f,
            speed,
            10,
            0f, particleRotation,
            Easing.OUT_CUBIC,
            Easing.OUT_CUBIC,
            1f, 1f, 1f,
            alpha,
            0, frameTime
        )
    }


    /**
     * Frames drawn since present; a particle spawns whenever this is a multiple of scaleValue(25).
     */
    private var frameCounter2 = 0

    // cooldown of one day in milliseconds

    private fun remainingCooldown(now: Long): Long =
        86400000L - (now - lastResetTime)

    /**
     * Draws the title row, the top row with its countdown or ready text, and the bottom row with
     * its RewardCounter state, then spawns and draws particles.
     */
    override fun drawScene(gl: GL10) {
        super.drawScene(gl)

        gl.glEnable(GL10.GL_BLEND)
        // Premultiplied-alpha blending: an alpha value passed in the colour channels with a = 1
        // darkens a texture rather than making it see-through.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)

        val currentColorIndex = Textures.common.textureId

        // label
        drawTextureCenteredAnimated(
            gl, 100f + 40f, 1920f - 240f - 300f / 2f,
            160f, 160f, currentColorIndex, Textures.common.iconRegion, 1f, 1f, 1f, 1f
        )
        drawAlbString(
            gl, titleLabel,640f, 1920f - 240f - 300f / 2f, TextDirection.CENTER,
            VerticalPosition.CENTER,
            0f,1f, 1f, 1f, 1f)

        // Near the title icon, at the same position the icon is drawn.
        if(frameCounter2 % ScaleSettings.state.scaleValue(25) == 0) {
            spawnParticles(100f + 40f, 1920f - 240f - 300f / 2f, 80)
        }

        drawButtonImages(gl,
            mainSlot,
            1.0f, 0.2f, 0.2f, currentColorIndex, 0, 0.7f)

        // reward

        drawButtonBorder(gl, topSlot)

        var alpha = 0.55f
        // The clock is read and compared inside the lock, as tryClaimReward does, so the countdown
        // never uses a reset time that is only half updated.
        synchronized(lock) {
            val now = System.currentTimeMillis()
            val remaining = remainingCooldown(now)

            if (remaining > 0) {

                drawButtonTextLong(gl, topSlot, 80f, 0f,96f, 96f, numericType.regularStyle, 1000L + remaining, TextRenderer.NumberAlign.CENTER, 0f, 1f, 1f, 1f, 1f)
            } else {
                drawAlbButtonString(gl, subtitleLabel, topSlot, 80f + 80f, 0f,
                    TextDirection.CENTER, VerticalPosition.CENTER, 0f, 1f, 1f, 1f, 1f)
                drawButtonString(gl, fiveLabel, topSlot, -80f - 100f, 0f,
                    TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)

                // Only a ready top reward shows its icon at full brightness; otherwise 0.55 in r,
                // g and b dims it.
                alpha = 1f
            }
        }
        drawButtonTextureAnimated(gl, topSlot, -80f - 100f - 160f, 0f, 160f, 160f, currentColorIndex, Textures.common.recordRegion, alpha, alpha, alpha, 1f)

        drawButtonBorder(gl, bottomSlot)

        drawButtonTextureAnimated(gl, bottomSlot, -80f - 100f - 160f, 0f, 160f, 160f, currentColorIndex, Textures.common.iconRegion, 1f, 1f, 1f, 1f)
        drawButtonString(gl, twoLabel, bottomSlot, 0f, 0f,
            TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)

        // Reused as the opacity of the collect icon while it cannot be collected.
        alpha = 0.7f

        // When toggleOn is off, a RewardCounter cooldown at or below zero sets toggleOn and resets
        // the count. This frame still yields false, so the icon lights up on the next frame.
        val collectable: Boolean = if(toggleOn) {
            drawButtonString(gl, toggleLabel, bottomSlot, 80f + 100f + 160f, 55f,
                TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)

            true
        } else {
            val remaining = RewardCounter.getInstance(context).getCooldownRemaining()


            if (remaining <= 0) {
                toggleOn = true
                RewardCounter.getInstance(context).resetRewardCount(context)
            } else {
                drawButtonTextLong(
                    gl, bottomSlot, 80f + 100f + 160f, 55f + 10f, 64f, 64f, numericType.smallStyle, 1000L + remaining, TextRenderer.NumberAlign.CENTER, 0f, 1f, 1f, 1f, 1f)
            }

            false
        }

        // Unlike the top row, the dimming here goes into the alpha channel, so the icon fades
        // instead of darkening.
        drawButtonTextureAnimated(gl, bottomSlot, 80f + 100f + 160f, -35f, 160f, 160f, currentColorIndex, Textures.common.collectRegion, 1f, 1f, 1f, if(collectable) 1f else alpha)

        // A small red-tinted close mark sits over the collect icon while the reward is locked.
        if(!collectable) {
            drawButtonTextureAnimated(
                gl, bottomSlot,
                80f + 100f + 160f, -35f, 88f, 88f, currentColorIndex, Textures.common.closeRegion, 1f, 0.45f, 0.45f, 1f
            )
        }

        // particles

        if(frameCounter2 % ScaleSettings.state.scaleValue(25) == 0) {
            // Second stream, left of the bottom row: x − 340 and y + 20, with ±50 jitter.
            spawnParticles(bottomSlot.x - 340f, bottomSlot.y + 20, 100)
        }

        drawParticles(
            gl, PoolCache.largePoolA,
            Textures.particles.textureId,
            1f
        )

        // The counter is incremented after both spawn checks, so both streams fire on the same
        // frames; frame 0 fires both.
        frameCounter2++

        gl.glDisable(GL10.GL_BLEND)
    }

    /**
     * If the cooldown has passed, sets lastResetTime to now in memory and in property data and
     * returns true. Otherwise it shows the not-ready toast and returns false, leaving the time
     * unchanged.
     */
    fun tryClaimReward(): Boolean {
        synchronized(lock) {
            val now = System.currentTimeMillis()
            val remaining = remainingCooldown(now)

            if (remaining <= 0L) {
                lastResetTime = now
                App.getInstance().awaitPropertyData().saveRewardTime(lastResetTime)
                return true
            } else {
                ToastHelper.showResource(context, Strings.rewardNotReady)
                return false
            }
        }
    }

    /**
     * Returns true whenever toggleOn was on, whatever tryConsumeReward returns. toggleOn then
     * takes that result, so it stays on only while consuming succeeds.
     */
    fun tryCollect() : Boolean {
        if(toggleOn) {
            val result = RewardCounter.getInstance(context).tryConsumeReward(context)
            toggleOn = result
            return true
        } else {
            ToastHelper.showResource(context, Strings.rewardNotReady)
            return false
        }
    }

    /**
     * Mirrors present, which slides in from the same top anchor.
     */
    fun slideToTop() {
        hideFrom(Anchor.TOP)
    }

    /**
     * The reward time is loaded before the first frame so the cooldown uses the stored claim.
     * Pools are flushed so particles from an earlier showing vanish. The frame counter is reset so
     * particles spawn on the first frame, and toggleOn is taken from RewardCounter before the
     * slide-in starts.
     */
    fun present(pActive: Boolean) {
        setSkipBaseDraw(pActive)

        lastResetTime = App.getInstance().awaitPropertyData().loadRewardTime()

        PoolCache.flushPools()

        frameCounter2 = 0

        resetButtons()

        toggleOn = RewardCounter.getInstance(context).isRewardAvailable()

        showFrom(Anchor.TOP)

    }

    /**
     * Back acts exactly like the close slot and is always consumed.
     */
    override fun onBackPressed(): Boolean {
        dispatchClick(mainSlot)
        return true
    }

    /**
     * Marks every label dirty so each one is rebuilt.
     */
    public override fun clear() {
        titleLabel.markDirty()
        toggleLabel.markDirty()
        twoLabel.markDirty()
        fiveLabel.markDirty()
        subtitleLabel.markDirty()
    }
}
