/*
 * Shows the item just bought or rewarded, in a popup that drops in from the top. showItem stores
 * the item and count, clears the particle pool, resets the frame and tick counters, starts the
 * intro and disables the bottom panel. drawScene plays a starburst spin for the intro frames with
 * the panel untouchable. After that it draws any glow, the item icons, the title and sparkle
 * particles, and makes the panel touchable again. drawScene and showItem are both synchronized on
 * the instance because they share frame, tick, animating and purchasedItem. PurchaseItem supplies
 * each item's icon, glow and sparkle flags, and localized label.
 */
package app.screen

import android.content.Context
import android.graphics.Typeface
import app.animation.ScaleSettings
import app.atlas.Textures
import app.deviceinfo.AppUtils
import language.Language
import animation.Anchor
import animation.Easing
import com.talderix.easysudokuclassic.R.string as Strings
import app.sprite.SideSprite
import app.text.HorizontalAlign
import app.text.TextDirection
import app.text.VerticalPosition
import app.texture.TextureRegion
import app.ui.PoolCache
import javax.microedition.khronos.opengles.GL10
import particles.Particle

class PurchasePopup(context: Context, typeface: Typeface, textSize: Float, lang: Language, screenWidth: Int, screenHeight: Int) : FrameWidget(context, screenWidth, screenHeight, 1280f, 1920f, POPUP_WIDTH_SCALE, SMALL_CORNER_RADIUS, PANEL_BORDER_WIDTH, arrayOf(Textures.common, Textures.particles)) {

    /**
     * Holds 45 only until the first showItem, which replaces it with the scaled value.
     */
    private var animDuration: Int = 45
    private var animating: Boolean = false
    private var frame: Int = 0
    private var tick: Int = 0
    private var purchasedItem: PurchaseItem? = null
    /**
     * The title starts empty and gets its text in showItem.
     */
    private val titleLabel = createLocalizedString("", textSize * 0.8f, typeface, lang.settings, HorizontalAlign.LEFT, 1000f + 40f, 1f)
    private val hintText = createPlainString(getString2(Strings.purchase_hint), textSize, typeface)
    private var rewardCount: Int = 2

    private val panel = SideSprite(640f, 560f, 1000f + 40f, 200f, arrayOf())

    init {
        addButton(panel)
        alpha = 0.5f
        enlarged = true
    }

    /**
     * Synchronized with showItem, so one frame never sees a half-reset state.
     */
    @Synchronized override fun drawScene(gl: GL10) {
        super.drawScene(gl)
        gl.glEnable(GL10.GL_BLEND)
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)
        val commonSheet = Textures.common.textureId
        // The check runs before the increment. After showItem, draws 1 to 46 spin with frame
        // values 1 to 46, and the 47th draw sees 46 > 45 and switches to the reveal.
        if (animating && frame > animDuration) animating = false
        frame++
        if (animating) {
            // Intro spin shown before the item is revealed
            panel.setTouchable(false)
            // The spin angle grows by 8 per frame divided by the scale. For example, frame 10 at
            // scale 1 gives 80.
            val animTime = (frame * 8 / ScaleSettings.state.scale).toInt()
            drawTexture(gl, 640f, 960f, 200f, 200f, animTime.toFloat(), commonSheet, Textures.common.starburstRegion(), 1f, 1f, 1f, 1f)
        } else {
            val item = purchasedItem
            if (item != null && item.isGlowing) {
                // The glow turns more slowly, by 0.3 per frame. Its two layers rotate in opposite
                // directions, one 1.2 times faster, each at 0.4 alpha.
                val angle = frame * 0.3f / ScaleSettings.state.scale
                drawTexture(gl, 640f, 960f, 528f, 528f, angle * 1.2f, commonSheet, Textures.common.glowRegion(), 1f, 1f, 1f, 0.4f)
                drawTexture(gl, 640f, 960f, 528f, 528f, -angle, commonSheet, Textures.common.glowRegion(), 1f, 1f, 1f, 0.4f)
            }
            // Jewel packs show a number of jewel icons matching their size
            when (item) {
                PurchaseItem.JEWEL_A -> {
                    drawTextureSimple(gl, 640f - 110f, 960f + 0f, 220f, 220f, commonSheet, Textures.common.jewelIcon(), 1f, 1f, 1f, 1f)
                    drawTextureSimple(gl, 640f + 110f, 960f + 0f, 220f, 220f, commonSheet, Textures.common.jewelIcon(), 1f, 1f, 1f, 1f)
                }
                PurchaseItem.JEWEL_B -> {
                    drawTextureSimple(gl, 640f + 0f, 960f + 80f, 220f, 220f, commonSheet, Textures.common.jewelIcon(), 1f, 1f, 1f, 1f)
                    drawTextureSimple(gl, 640f - 110f, 960f - 80f, 220f, 220f, commonSheet, Textures.common.jewelIcon(), 1f, 1f, 1f, 1f)
                    drawTextureSimple(gl, 640f + 110f, 960f - 80f, 220f, 220f, commonSheet, Textures.common.jewelIcon(), 1f, 1f, 1f, 1f)
                }
                PurchaseItem.JEWEL_C -> {
                    drawTextureSimple(gl, 640f + 0f, 960f + 106f, 220f, 220f, commonSheet, Textures.common.jewelIcon(), 1f, 1f, 1f, 1f)
                    drawTextureSimple(gl, 640f - 126f, 960f + 0f, 220f, 220f, commonSheet, Textures.common.jewelIcon(), 1f, 1f, 1f, 1f)
                    drawTextureSimple(gl, 640f + 126f, 960f + 0f, 220f, 220f, commonSheet, Textures.common.jewelIcon(), 1f, 1f, 1f, 1f)
                    drawTextureSimple(gl, 640f + 0f, 960f - 110f, 220f, 220f, commonSheet, Textures.common.jewelIcon(), 1f, 1f, 1f, 1f)
                }
                PurchaseItem.JEWEL_D -> {
                    drawTextureSimple(gl, 640f + 0f, 960f + 126f, 220f, 220f, commonSheet, Textures.common.jewelIcon(), 1f, 1f, 1f, 1f)
                    drawTextureSimple(gl, 640f - 120f, 960f + 0f, 220f, 220f, commonSheet, Textures.common.jewelIcon(), 1f, 1f, 1f, 1f)
                    drawTextureSimple(gl, 640f + 120f, 960f + 0f, 220f, 220f, commonSheet, Textures.common.jewelIcon(), 1f, 1f, 1f, 1f)
                    drawTextureSimple(gl, 640f - 230f, 960f - 126f, 220f, 220f, commonSheet, Textures.common.jewelIcon(), 1f, 1f, 1f, 1f)
                    drawTextureSimple(gl, 640f + 0f, 960f - 126f, 220f, 220f, commonSheet, Textures.common.jewelIcon(), 1f, 1f, 1f, 1f)
                    drawTextureSimple(gl, 640f + 230f, 960f - 126f, 220f, 220f, commonSheet, Textures.common.jewelIcon(), 1f, 1f, 1f, 1f)
                }
                PurchaseItem.JEWEL_REWARD -> {
                    // The reward icons depend on the count: below 4 gives two icons, 4 or 5 gives
                    // the four-icon layout, and 6 or more gives the six-icon layout. For example,
                    // a count of 5 shows four icons. A count of 0 or below still shows two.
                    if (rewardCount < 4) {
                        drawTextureSimple(gl, 640f - 110f, 960f + 0f, 220f, 220f, commonSheet, Textures.common.jewelIcon(), 1f, 1f, 1f, 1f)
                        drawTextureSimple(gl, 640f + 110f, 960f + 0f, 220f, 220f, commonSheet, Textures.common.jewelIcon(), 1f, 1f, 1f, 1f)
                    } else if (rewardCount < 6) {
                        drawTextureSimple(gl, 640f + 0f, 960f + 106f, 220f, 220f, commonSheet, Textures.common.jewelIcon(), 1f, 1f, 1f, 1f)
                        drawTextureSimple(gl, 640f - 126f, 960f + 0f, 220f, 220f, commonSheet, Textures.common.jewelIcon(), 1f, 1f, 1f, 1f)
                        drawTextureSimple(gl, 640f + 126f, 960f + 0f, 220f, 220f, commonSheet, Textures.common.jewelIcon(), 1f, 1f, 1f, 1f)
                        drawTextureSimple(gl, 640f + 0f, 960f - 110f, 220f, 220f, commonSheet, Textures.common.jewelIcon(), 1f, 1f, 1f, 1f)
                    } else {
                        drawTextureSimple(gl, 640f + 0f, 960f + 126f, 220f, 220f, commonSheet, Textures.common.jewelIcon(), 1f, 1f, 1f, 1f)
                        drawTextureSimple(gl, 640f - 120f, 960f + 0f, 220f, 220f, commonSheet, Textures.common.jewelIcon(), 1f, 1f, 1f, 1f)
                        drawTextureSimple(gl, 640f + 120f, 960f + 0f, 220f, 220f, commonSheet, Textures.common.jewelIcon(), 1f, 1f, 1f, 1f)
                        drawTextureSimple(gl, 640f - 230f, 960f - 126f, 220f, 220f, commonSheet, Textures.common.jewelIcon(), 1f, 1f, 1f, 1f)
                        drawTextureSimple(gl, 640f + 0f, 960f - 126f, 220f, 220f, commonSheet, Textures.common.jewelIcon(), 1f, 1f, 1f, 1f)
                        drawTextureSimple(gl, 640f + 230f, 960f - 126f, 220f, 220f, commonSheet, Textures.common.jewelIcon(), 1f, 1f, 1f, 1f)
                    }
                }
                else -> {
                    // This branch covers non-jewel items at a larger 300 size. A null item,
                    // possible only before any showItem, draws no icon.
                    if (item != null) {
                        drawTextureSimple(gl, 640f, 960f, 300f, 300f, commonSheet, item.icon, 1f, 1f, 1f, 1f)
                    }
                }
            }
            // The title is drawn 400 above the icon centre, only after the intro ends.
            drawAlbString(gl, titleLabel, 640f, 960f + 400f, TextDirection.CENTER, VerticalPosition.CENTER, 0f, 1f, 1f, 1f, 1f)
            if (item != null && item.isSparkling) {
                // tick is reset in showItem and only counts reveal frames, so the first burst
                // spawns on the first reveal frame and one more follows every scaleValue(15)
                // frames.
                if (tick % ScaleSettings.state.scaleValue(15) == 0) spawnParticles(640f, 960f)
            }
            // Particles are drawn on every reveal frame, even for non-sparkling items. flushPools
            // in showItem keeps the previous popup's particles from showing.
            drawMirroredParticles(gl, PoolCache.smallPoolB, Textures.particles.textureId, 1f)
            tick++
            panel.setTouchable(true)
        }
        // The panel border and hint are drawn in both phases, so the button stays visible while it
        // is untouchable.
        drawButtonBorder(gl, panel)
        drawButtonLabel(gl, hintText, panel, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)
        gl.glDisable(GL10.GL_BLEND)
    }

    /**
     * Each particle lands within ±100 of the given point on both axes. It starts at size 20 to 44,
     * grows by a factor of 1 to 1.01, spins at -6 to 6, has alpha 0.3 to 0.8 in steps of 0.1, and
     * lasts 40 to 59 frames. The local animDuration shadows the field and leaves the intro length
     * unchanged.
     */
    private fun spawnParticles(x: Float, y: Float) {
        val random = AppUtils.random
        val offset = (random.nextFloat() - 0.5f) * 200f
        val yOffset = (random.nextFloat() - 0.5f) * 200f
        val startSize = (random.nextInt(25) + 20).toFloat()
        val scaleMultiplier = 1 + random.nextFloat() / 100f
        val rotationSpeed = (random.nextFloat() - 0.5f) * 12
        val alpha = random.nextInt(6) / 10f + 0.3f
        val animDuration = random.nextInt(20) + 40
        Particle.spawnTextured(
            PoolCache.smallPoolB, Textures.particles.loadingWheel,
            x + offset, y + yOffset, startSize, Easing.ZERO, Easing.ZERO, 0f, 0f, scaleMultiplier, 10, 0f,
            rotationSpeed.toFloat(), Easing.OUT_CUBIC, Easing.OUT_CUBIC, 1f, 1f, 1f, alpha, 0, animDuration
        )
    }

    fun getPanel(): SideSprite { return panel }

    /**
     * Hides the popup toward the top, the same anchor showItem shows it from.
     */
    fun alignTop() { super.hideFrom(Anchor.TOP) }

    /**
     * Every counter is reset and animating is set to true here, so the next drawScene starts the
     * intro from frame 1. The panel stays untouchable until the intro ends, and the label is
     * marked dirty after its text changes.
     */
    @Synchronized
    fun showItem(purchasedItem: PurchaseItem, count: Int) {
        rewardCount = count
        animDuration = ScaleSettings.state.scaleValue(45)
        this.purchasedItem = purchasedItem
        PoolCache.flushPools()
        tick = 0
        animating = true
        frame = 0
        titleLabel.setText(purchasedItem.getLabel(context, count))
        titleLabel.markDirty()
        panel.setTouchable(false)
        resetButtons()
        super.showFrom(Anchor.TOP)
    }

    override fun onBackPressed(): Boolean {
        // Back is ignored during the intro, acts as a panel tap afterwards, and is always reported
        // as handled.
        if (!animating) dispatchClick(panel)
        return true
    }

    override fun clear() { titleLabel.markDirty(); hintText.markDirty() }

    /**
     * Glowing items get the two rotating glow layers after the intro. Sparkling items get the
     * periodic particle bursts.
     */
    enum class PurchaseItem(val icon: TextureRegion, val isGlowing: Boolean, val isSparkling: Boolean) {
        REMOVE_ADS(Textures.common.removeAdsIcon(), false, false) { override fun getLabel(ctx: Context, count: Int): String { return ctx.getString(Strings.app_remove_ads) } },
        JEWEL_REWARD(Textures.common.jewelIcon(), true, true) { override fun getLabel(ctx: Context, count: Int): String { return ItemLabels.buildQuantity(ctx, count) } },
        JEWEL_A(Textures.common.jewelIcon(), false, true) { override fun getLabel(ctx: Context, count: Int): String { return ItemLabels.buildQuantity(ctx, count) } },
        JEWEL_B(Textures.common.jewelIcon(), false, true) { override fun getLabel(ctx: Context, count: Int): String { return ItemLabels.buildQuantity(ctx, count) } },
        JEWEL_C(Textures.common.jewelIcon(), false, true) { override fun getLabel(ctx: Context, count: Int): String { return ItemLabels.buildQuantity(ctx, count) } },
        JEWEL_D(Textures.common.jewelIcon(), false, true) { override fun getLabel(ctx: Context, count: Int): String { return ItemLabels.buildQuantity(ctx, count) } },
        LIFE(Textures.common.lifeIcon(), false, false) { override fun getLabel(ctx: Context, count: Int): String { return ctx.getString(Strings.purchase_life_succeed_title) } },
        /**
         * The star label is the item name, a space and the raw count, with no singular or plural
         * form.
         */
        STAR(Textures.common.starIcon(), true, true) { override fun getLabel(ctx: Context, count: Int): String { return ctx.getString(Strings.item_star) + " " + count } },
        AUTO_PENCILMARK(Textures.common.autoPencilmarkIcon(), true, true) { override fun getLabel(ctx: Context, count: Int): String { return ItemLabels.buildNamed(ctx, ctx.getString(Strings.app_item_auto_pencilmark), count) } },
        CHECK_MISTAKE(Textures.common.checkMistakeIcon(), true, true) { override fun getLabel(ctx: Context, count: Int): String { return ItemLabels.buildNamed(ctx, ctx.getString(Strings.app_item_check_mistake), count) } },
        MARKER(Textures.common.markerIcon(), true, true) { override fun getLabel(ctx: Context, count: Int): String { return ItemLabels.buildNamed(ctx, ctx.getString(Strings.app_item_marker), count) } },
        TECHNIQUE_HINT(Textures.common.techniqueHintIcon(), true, true) { override fun getLabel(ctx: Context, count: Int): String { return ItemLabels.buildNamed(ctx, ctx.getString(Strings.app_item_technique_hint), count) } };

        abstract fun getLabel(context: Context, count: Int): String

        /**
         * A count of exactly 1 picks the singular string, and any other value, including 0, picks
         * the plural. buildNamed passes the item name and then the count as format arguments.
         */
        companion object ItemLabels {
            private fun buildNamed(ctx: Context, name: String, count: Int): String {
                return if (count == 1) ctx.getString(Strings.item_named_single, name, count) else ctx.getString(Strings.item_named_plural, name, count)
            }
            private fun buildQuantity(ctx: Context, count: Int): String {
                return if (count == 1) ctx.getString(Strings.item_quantity_single, count) else ctx.getString(Strings.item_quantity_plural, count)
            }
        }
    }

    companion object {
        private val SMALL_CORNER_RADIUS = 50f
        private val PANEL_BORDER_WIDTH = 370f
        private val POPUP_WIDTH_SCALE = 0.93f
    }
}
