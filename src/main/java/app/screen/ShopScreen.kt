/*
 * Builds and draws a shop screen on a 1280 by 1920 unit frame: a title row, a jewel panel, one
 * button per JewelPack value, a watch-ad button, body text and a remove-ads button. The labels are
 * built once from string resources, and the buttons are laid out once in init. Before the screen
 * is shown, applyPurchaseState fills the per-pack text from Sku data and sets which buttons are
 * touchable. drawScene then draws every element each frame and advances frameCount, which sets
 * when sparkle particles appear. clear marks every label dirty.
 */
package app.screen

import android.content.Context
import android.graphics.Typeface
import app.atlas.Textures
import app.core.App
import language.Language
import animation.Anchor
import animation.Easing
import app.property.Sku
import app.sprite.SizeAxis
import app.sprite.SideSprite
import app.text.HorizontalAlign
import app.text.PlainTextAlt
import app.text.SimpleLanguageText
import app.text.TextDirection
import app.text.VerticalPosition
import graphics.sprites.FramePanel
import app.animation.ScaleSettings
import app.deviceinfo.AppUtils
import particles.Particle
import app.ui.PoolCache
import com.talderix.easysudokuclassic.R.string as Strings
import java.util.Locale
import javax.microedition.khronos.opengles.GL10

class ShopScreen(
    context: Context,
    typeface: Typeface,
    textSize: Float,
    language: Language,
    screenWidth: Int,
    screenHeight: Int
) : FrameWidget(
    context, screenWidth, screenHeight,
    xUnits = 1280f,
    yUnits = 1920f,
    pixelsPerUnit = 0.93f,
    textures = arrayOf(Textures.common)
) {

    /**
     * The size passed in is textSize, capped at the value FramePanel.getTextWidth returns for this
     * text, typeface and 800f.
     */
    private val titleLabel: PlainTextAlt = run {
        val text = getString2(Strings.shopTitle)
        val width = FramePanel.getTextWidth(text, typeface, 800f)
        createPlainString(text, textSize.coerceAtMost(width), typeface)
    }

    private val bodyLabel: SimpleLanguageText = run {
        val text = getString2(Strings.shopBody)
        val scale = textSize * 0.80f
        val charWidth = 1040f
        val lineHeight = 1.2f
        createLocalizedString(text, scale, typeface, language.settings, HorizontalAlign.LEFT, charWidth, lineHeight)
    }

    private val headerLabel: PlainTextAlt = run {
        createPlainString(getString2(Strings.shopHeader), textSize, typeface)
    }

    private val footerLabel: SimpleLanguageText = run {
        val text = getString2(Strings.shopFooter)
        val scale = textSize * 0.65f
        val charWidth = 360f
        val lineHeight = 0.8f
        createLocalizedString(text, scale, typeface, language.settings, HorizontalAlign.CENTER, charWidth, lineHeight)
    }

    private val currencyLabel: PlainTextAlt = run {
        // This when is used as an expression, so it must cover every Language value, and a newly
        // added language needs a branch here.
        val sym = when (language) {
            Language.ru -> "0\u20BD"
            Language.ja -> "\uFFE50"
            Language.hi -> "\u20A80"
            Language.ko -> "\u20A90"
            Language.`in`, Language.en, Language.zh_CN, Language.es, Language.pt, Language.ms, Language.zh_TW -> "$0"
            Language.ar, Language.de, Language.fr, Language.hu, Language.it, Language.nl -> "\u20AC0"
            Language.tr -> "0\u20BA"
        }
        val scale = textSize * 0.65f
        createPlainString(sym, scale, typeface)
    }

    private val hintLabel: SimpleLanguageText = run {
        val text = getString2(Strings.shopHint)
        val scale: Float
        val charWidth: Float
        val lineHeight: Float
        scale = textSize * 0.55f
        charWidth = 360f
        lineHeight = 0.9f
        createLocalizedString(text, scale, typeface, language.settings, HorizontalAlign.CENTER, charWidth, lineHeight)
    }

    /**
     * Starts empty; applyPurchaseState sets it to the REMOVE_ADS price, and it is drawn on the
     * right side of watchAdButton.
     */
    private val blankLabel: PlainTextAlt = run {
        val scale = textSize * 0.65f
        createPlainString("", scale, typeface)
    }

    // --- Buttons ---

    private val backButton: SideSprite = SideSprite(1140f, 1780f, SizeAxis.HEIGHT, 200f, *arrayOf(Textures.common.fullRegion()))
    /**
     * Centred at y 240, below every other button; applyPurchaseState makes it touchable only while
     * REMOVE_ADS is not purchased.
     */
    private val removeAdsButton: SideSprite = SideSprite(640f, 240f, 1040f, 200f, *arrayOf())
    private val jewelPanel: SideSprite
    private val watchAdButton: SideSprite
    private val jewelPacks: Array<JewelPackButton>

    init {
        backButton.scaleMultiplier = 0.8f

        val packHeight = 240.00002f
        val packSpacing = 260f

        // The centre works out to 1720 - (1720 - 1500) / 2 - 100 = 1510; each pack row is placed
        // relative to this.
        jewelPanel = SideSprite(640f, 1720f - (1720f - (5 * 60f + 1200f)) / 2f - 100f, 1040f, packHeight, *arrayOf())

        // Each pack sits 260 units below the previous one, so the four packs land at 1250, 990,
        // 730 and 470.
        var currentY = jewelPanel.getY() - 260f
        val packs = JewelPack.values()
        // Packs follow JewelPack.values() order, so reordering the enum moves rows on screen; both
        // labels start empty until applyPurchaseState fills them.
        jewelPacks = Array(packs.size) { packIdx ->
            val pack = packs[packIdx]
            val quantityLabel = createPlainString("", textSize * 0.80f, typeface)
            val priceLabel = createPlainString("", textSize * 0.65f, typeface)
            JewelPackButton(640f, currentY, 1040f, packHeight, pack, quantityLabel, priceLabel).also {
                currentY -= packSpacing
            }
        }

        // After the loop currentY has dropped by four steps to 210, so this button always takes
        // the row below the last pack.
        watchAdButton = SideSprite(640f, currentY, 1040f, packHeight, *arrayOf())

        addButton(backButton)
        addButton(removeAdsButton)
        addButton(jewelPanel)
        addButton(watchAdButton)
        for (pack in jewelPacks) {
            addButton(pack)
        }
    }

    // --- Drawing ---

    private var frameCount = 0

    /**
     * The x offset and the y offset are each uniform in [-yRange/2, yRange/2), so yRange 80
     * scatters start points within ±40 of the centre. Size is 15 to 44, rotation rate falls in
     * [-6, 6), starting alpha is 0.3 to 0.8 in steps of 0.1, and life is 40 to 59. Particles go
     * into PoolCache.smallPoolA, which drawScene renders and applyPurchaseState flushes.
     */
    private fun spawnSparkle(cx: Float, cy: Float, yRange: Int) {
        val rng = AppUtils.random
        val lateralOffset = (rng.nextFloat() - 0.5f) * yRange
        val randomDy = rng.nextFloat() - 0.5f
        val startY = cy + randomDy * yRange
        val startX = cx + lateralOffset
        val size = 15 + rng.nextInt(30).toFloat()
        val scaleGrowth = 1f + rng.nextFloat() / 100f
        val rotationRate = (rng.nextFloat() - 0.5f) * 12
        val startAlpha = 0.3f + (rng.nextInt(6) / 10f)
        val life = 40 + rng.nextInt(20)
        Particle.spawnTextured(PoolCache.smallPoolA, Textures.particles.loadingWheel, startX, startY, size, Easing.ZERO, Easing.ZERO, 0f, 0f, scaleGrowth, 10, 0f, rotationRate, Easing.OUT_CUBIC, Easing.OUT_CUBIC, 1f, 1f, 1f, startAlpha, 0, life)
    }

    /**
     * Draws in a fixed order, so later elements cover earlier ones. The body text is drawn over
     * the pack rows, and the particles are drawn last.
     */
    override fun drawScene(gl: GL10) {
        super.drawScene(gl)

        gl.glEnable(GL10.GL_BLEND)
        // These are premultiplied-alpha blend factors; blending stays on for the whole frame and
        // is turned off again after the particles are drawn.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)

        val atlas = Textures.common
        val textureId = atlas.textureId

        drawTextureCenteredAnimated(gl, 140f, 1780f, 160f, 160f, textureId, atlas.frameRegion(), 1f, 1f, 1f, 1f)
        drawString(gl, titleLabel, 640f, 1780f, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)

        // A sparkle spawns on frames whose count is a multiple of
        // ScaleSettings.state.scaleValue(25); since frameCount restarts at 0, the first frame
        // after applyPurchaseState always spawns one.
        if (frameCount % ScaleSettings.state.scaleValue(25) == 0) {
            spawnSparkle(140f, 1780f, 80)
        }

        // Back button
        drawButtonImages(gl, backButton, 1f, 0.2f, 0.2f, textureId, 0, 0.7f)

        // Jewel panel
        drawButtonBorder(gl, jewelPanel)
        // Button-relative x offsets are -320 for the icon slot, 0 for the centre text and 320 for
        // the right-hand text; the pack rows use the same slots.
        drawButtonTextureAnimated(gl, jewelPanel, -320f, 0f, 130f, 130f, textureId, atlas.frameRegion(), 1f, 1f, 1f, 1f)
        drawAlbButtonString(gl, footerLabel, jewelPanel, 0f, 0f, TextDirection.CENTER, VerticalPosition.CENTER, 0f, 1f, 1f, 1f, 1f)
        drawButtonStringMirrored(gl, currencyLabel, jewelPanel, 320f, 0f, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)

        // Sparkles come from the jewel panel only while it is touchable, which applyPurchaseState
        // ties to the REMOVE_ADS purchase.
        if (jewelPanel.touchable && frameCount % ScaleSettings.state.scaleValue(30) == 0) {
            spawnSparkle(340f, jewelPanel.getY(), 60)
        }

        // Individual jewel pack buttons
        for (pack in jewelPacks) {
            drawButtonBorder(gl, pack)
            drawButtonStringMirrored(gl, pack.quantityLabel, pack, 0f, 0f, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)
            drawButtonStringMirrored(gl, pack.priceLabel, pack, 320f, 0f, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)

            // The icon count grows with the pack, from 2 for A up to 6 for D, arranged around the
            // -320 slot. Only D also spawns sparkles.
            when (pack.jewelPack) {
                JewelPack.A -> {
                    drawButtonTextureAnimated(gl, pack, -320f - 50f, 0f, 117f, 117f, textureId, atlas.frameRegion(), 1f, 1f, 1f, 1f)
                    drawButtonTextureAnimated(gl, pack, -320f + 50f, 0f, 117f, 117f, textureId, atlas.frameRegion(), 1f, 1f, 1f, 1f)
                }
                JewelPack.B -> {
                    drawButtonTextureAnimated(gl, pack, -320f, 34f, 104f, 104f, textureId, atlas.frameRegion(), 1f, 1f, 1f, 1f)
                    drawButtonTextureAnimated(gl, pack, -320f - 50f, -32f, 104f, 104f, textureId, atlas.frameRegion(), 1f, 1f, 1f, 1f)
                    drawButtonTextureAnimated(gl, pack, -320f + 50f, -32f, 104f, 104f, textureId, atlas.frameRegion(), 1f, 1f, 1f, 1f)
                }
                JewelPack.C -> {
                    drawButtonTextureAnimated(gl, pack, -320f, 52f, 97.5f, 97.5f, textureId, atlas.frameRegion(), 1f, 1f, 1f, 1f)
                    drawButtonTextureAnimated(gl, pack, -320f - 54f, 0f, 97.5f, 97.5f, textureId, atlas.frameRegion(), 1f, 1f, 1f, 1f)
                    drawButtonTextureAnimated(gl, pack, -320f + 54f, 0f, 97.5f, 97.5f, textureId, atlas.frameRegion(), 1f, 1f, 1f, 1f)
                    drawButtonTextureAnimated(gl, pack, -320f, -52f, 97.5f, 97.5f, textureId, atlas.frameRegion(), 1f, 1f, 1f, 1f)
                }
                JewelPack.D -> {
                    drawButtonTextureAnimated(gl, pack, -320f, 59f, 97.5f, 97.5f, textureId, atlas.frameRegion(), 1f, 1f, 1f, 1f)
                    drawButtonTextureAnimated(gl, pack, -320f - 46f, 1f, 97.5f, 97.5f, textureId, atlas.frameRegion(), 1f, 1f, 1f, 1f)
                    drawButtonTextureAnimated(gl, pack, -320f + 46f, 1f, 97.5f, 97.5f, textureId, atlas.frameRegion(), 1f, 1f, 1f, 1f)
                    drawButtonTextureAnimated(gl, pack, -320f - 90f, -57f, 97.5f, 97.5f, textureId, atlas.frameRegion(), 1f, 1f, 1f, 1f)
                    drawButtonTextureAnimated(gl, pack, -320f, -57f, 97.5f, 97.5f, textureId, atlas.frameRegion(), 1f, 1f, 1f, 1f)
                    drawButtonTextureAnimated(gl, pack, -320f + 90f, -57f, 97.5f, 97.5f, textureId, atlas.frameRegion(), 1f, 1f, 1f, 1f)

                    if (pack.touchable && frameCount % ScaleSettings.state.scaleValue(20) == 0) {
                        spawnSparkle(340f, pack.getY(), 160)
                    }
                }
            }
        }

        // Watch ad button
        drawButtonBorder(gl, watchAdButton)
        // This is the only icon drawn from pressedRegion; all the others use frameRegion.
        drawButtonTextureAnimated(gl, watchAdButton, -320f, 0f, 130f, 130f, textureId, atlas.pressedRegion(), 1f, 1f, 1f, 1f)
        drawAlbButtonString(gl, hintLabel, watchAdButton, 0f, 0f, TextDirection.CENTER, VerticalPosition.CENTER, 0f, 1f, 1f, 1f, 1f)
        drawButtonStringMirrored(gl, blankLabel, watchAdButton, 320f, 0f, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)

        // Body text
        drawAlbString(gl, bodyLabel, 640f, 960f, TextDirection.CENTER, VerticalPosition.CENTER, 0f, 1f, 1f, 1f, 1f)

        // Remove ads button
        drawButtonBorder(gl, removeAdsButton)
        drawButtonLabel(gl, headerLabel, removeAdsButton, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)

        drawMirroredParticles(gl, PoolCache.smallPoolA, Textures.particles.textureId, 1f)

        // frameCount is counted after drawing, so every modulo test in this frame used the value
        // from before the increment.
        frameCount++
        gl.glDisable(GL10.GL_BLEND)
    }

    // --- Actions ---

    fun hideAdButton() {
        // applyPurchaseState sets pressable again from the property data, so this setting lasts
        // only until the next call to it.
        watchAdButton.setPressable(false)
    }

    fun getBuyButton(): SideSprite = backButton
    fun getJewelPanel(): SideSprite = jewelPanel
    fun getWatchAdButton(): SideSprite = watchAdButton
    fun getRemoveAdsButton(): SideSprite = removeAdsButton

    /**
     * Uses the same TOP anchor that applyPurchaseState passes to showFrom.
     */
    fun alignTop() {
        super.hideFrom(Anchor.TOP)
    }

    /**
     * Call this before showing the screen, because it fills the per-pack text and sets which
     * buttons react. Flushing the pools and zeroing frameCount removes leftover sparkles and
     * restarts the spawn cadence.
     */
    fun applyPurchaseState(adsRemoved: Boolean) {
        setSkipBaseDraw(adsRemoved)

        PoolCache.flushPools()
        frameCount = 0

        // This reads Sku.REMOVE_ADS directly and does not use the adsRemoved parameter, which only
        // controls setSkipBaseDraw.
        val isAdsPurchased = Sku.REMOVE_ADS.purchased

        bodyLabel.setVisible(!isAdsPurchased)
        removeAdsButton.setTouchable(!isAdsPurchased)
        blankLabel.setText(Sku.REMOVE_ADS.price)
        blankLabel.markDirty()

        // The jewel panel, the watch-ad button and every pack become touchable only when
        // REMOVE_ADS is purchased, the opposite of removeAdsButton and bodyLabel.
        watchAdButton.setTouchable(isAdsPurchased)
        jewelPanel.setTouchable(isAdsPurchased)

        // The pressable state comes from App property data, separate from both the parameter and
        // the Sku flag.
        val showAdReward = !App.getInstance().awaitPropertyData().adsRemoved
        watchAdButton.setPressable(showAdReward)

        for (pack in jewelPacks) {
            pack.setTouchable(isAdsPurchased)
            pack.reset()
            // When not purchased, pack labels keep whatever text they had; for example, they stay
            // empty on the first call.
            if (isAdsPurchased) {
                // The count is formatted with the device default locale, so digits follow that
                // locale and not the Language passed in.
                pack.quantityLabel.setText(String.format(Locale.getDefault(), "%d", pack.jewelPack.product.jewelCount))
                pack.priceLabel.setText(pack.jewelPack.product.price)
                pack.quantityLabel.markDirty()
                pack.priceLabel.markDirty()
            }
        }

        // Button state is reset before showFrom, so the entry animation starts from that reset
        // state.
        resetButtons()
        super.showFrom(Anchor.TOP)
    }

    /**
     * The back key goes through the same path as a click on backButton and is reported as handled
     * in every case.
     */
    override fun onBackPressed(): Boolean {
        dispatchClick(backButton)
        return true
    }

    /**
     * This covers every label created in this class, including each pack's two labels, so a new
     * label must also be added here.
     */
    override fun clear() {
        titleLabel.markDirty()
        bodyLabel.markDirty()
        headerLabel.markDirty()
        footerLabel.markDirty()
        currencyLabel.markDirty()
        hintLabel.markDirty()
        blankLabel.markDirty()
        for (pack in jewelPacks) {
            pack.quantityLabel.markDirty()
            pack.priceLabel.markDirty()
        }
    }

    /**
     * Each pack maps to one Sku, whose jewelCount and price applyPurchaseState shows. The
     * declaration order sets the row order and the icon layout chosen in drawScene.
     */
    enum class JewelPack(val product: Sku) {
        A(Sku.JEWEL_A_PACK),
        B(Sku.JEWEL_B_PACK),
        C(Sku.JEWEL_C_PACK),
        D(Sku.JEWEL_D_PACK)
    }

    /**
     * A pack row that carries its enum value and two labels; applyPurchaseState writes the labels
     * and drawScene draws them into the centre and right slots.
     */
    class JewelPackButton(
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        val jewelPack: JewelPack,
        val quantityLabel: PlainTextAlt,
        val priceLabel: PlainTextAlt
    ) : SideSprite(x, y, width, height, *arrayOf())
}
