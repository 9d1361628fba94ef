/*
 * Shows a localized dialog with a title, a top-anchored scrollable body, two bottom buttons drawn
 * with arrow icons, and a slider indicator. init picks the title and body font scales from the
 * language, builds both texts, and sets the scroll range from the measured body width. After that
 * it places and registers the buttons. showBottom resets the buttons and slides the frame in from
 * the bottom; hideBottom slides it out the same way.
 */
package app.screen

import android.content.Context
import android.graphics.Typeface
import animation.Anchor
import app.atlas.Textures
import app.sprite.SideSprite
import app.text.HorizontalAlign
import app.text.LanguageTextStyled
import app.text.SimpleLanguageText
import app.text.TextDirection
import app.text.VerticalPosition
import javax.microedition.khronos.opengles.GL10
import language.Language
import com.talderix.easysudokuclassic.R.string as Strings

private const val MAIN_TEXT_W = 1000f
private const val BOTTOM_BUTTON_Y = 200f
/**
 * Wrap width for the title, passed in the same position as MAIN_TEXT_W is for the body.
 */
private const val MAIN_TITLE_WITH = 1000f
/**
 * Each arrow icon is drawn 120 by 120 inside its 500 by 200 button.
 */
private const val ARROW_WIDTH = 120f
private const val ARROW_HEIGHT = 120f
private const val ARROW_LEFT_X = 250f

/**
 * A localised dialog with a title, a scrollable text body, two buttons with icons
 * and a scroll indicator.
 */
class LocalizedDialog(
    context: Context,
    typeface: Typeface,
    scale: Float,
    lang: Language,
    widthPx: Int,
    heightPx: Int,
) : FrameWidget(
    context,
    widthPx,
    heightPx,
    1280f,
    1920f,
    0.93f,
    Textures.common,
) {

    /** Top of the body text. */
    private val bodyTopY = 1560f

    /**
     * Both texts are assigned in init, after the language-dependent scales are worked out.
     */
    private val titleText: SimpleLanguageText
    private val bodyText: LanguageTextStyled

    val leftButton: SideSprite

    val rightButton: SideSprite

    init {
        // The listed Asian languages and Arabic get 0.8, as does every other language except in
        // and ms, which get 0.65. With scale 1, an Indonesian title uses 0.65 and a Japanese title
        // uses 0.8.
        val fontScale = when (lang) {
            Language.zh_CN, Language.zh_TW, Language.ja,
            Language.ko, Language.hi, Language.ar -> scale * .8f

            Language.`in`, Language.ms -> scale * .65f
            else -> scale * .8f
        }
        // Only the listed group gets 0.65; in, ms and every other language get 0.55.
        val bodyScale = when (lang) {
            Language.zh_CN, Language.zh_TW, Language.ja,
            Language.ko, Language.hi, Language.ar -> scale * .65f

            Language.`in`, Language.ms -> scale * .55f
            else -> scale * .55f
        }

        titleText = createLocalizedString(
            getString2(Strings.localizedDialogTitle),
            fontScale,
            typeface,
            lang.settings,
            HorizontalAlign.LEFT,
            MAIN_TITLE_WITH,
            1.1f,
        )

        bodyText = createAlbString(
            getString2(Strings.localizedDialogBody),
            bodyScale,
            typeface,
            lang.settings,
            HorizontalAlign.LEFT,
            MAIN_TEXT_W,
            1.1f
        )

        // Must follow the creation of bodyText because it measures it. The upper bound 1560 equals
        // bodyTopY, where the body is drawn.
        setScrollBounds(1560f, 400f, measureAlbStringWidth(bodyText))

        // Horizontal centre of the button on the left; the other button mirrors it.
        val sideX = (1280f - 1040f) / 2f + ARROW_LEFT_X

        // sideX = (1280 − 1040) / 2 + 250 = 370, so leftButton is centred at x 910 and rightButton
        // at x 370. With a width of 500 they span 660–1160 and 120–620, leaving a 40-unit gap
        // around x 640.
        leftButton = SideSprite(
            1280f - sideX,
            BOTTOM_BUTTON_Y,
            500f,
            200f,
            emptyArray()
        )

        rightButton = SideSprite(
            sideX,
            BOTTOM_BUTTON_Y,
            500f,
            200f,
            emptyArray()
        )

        // Registers both buttons with the frame; showBottom later resets them through
        // resetButtons.
        addButton(leftButton)
        addButton(rightButton)
    }

    /**
     * The frame is drawn first, then everything else under premultiplied-alpha blending (ONE,
     * ONE_MINUS_SRC_ALPHA).
     */
    override fun drawScene(gl: GL10) {
        super.drawScene(gl)
        gl.glEnable(GL10.GL_BLEND)
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)

        // Title
        val dt = TextDirection.CENTER
        // The title is centred at y 1720, above the body's top edge at 1560.
        drawAlbString(gl, titleText, 640f, 1720f, dt, VerticalPosition.CENTER, 0f, 1f, 1f, 1f, 1f)

        // Body text (scrollable)
        drawAlbStringAt(
            gl, bodyText, 640f, bodyTopY,
            dt,
            VerticalPosition.TOP, 0f, 1f, 1f, 1f, 1f
        )

        // Buttons
        drawButtonBorder(gl, leftButton)
        // leftButton shows the right-pointing arrow region and rightButton the left-pointing one,
        // each placed at offset (0, 0) on its button.
        drawButtonTextureAnimated(
            gl, leftButton, 0f, 0f, ARROW_WIDTH, ARROW_HEIGHT,
            Textures.common.textureId,
            Textures.common.arrowRightRegion(),
            1f, 1f, 1f, 1f
        )
        drawButtonBorder(gl, rightButton)
        drawButtonTextureAnimated(
            gl, rightButton, 0f, 0f, ARROW_WIDTH, ARROW_HEIGHT,
            Textures.common.textureId,
            Textures.common.arrowLeftRegion(),
            1f, 1f, 1f, 1f
        )

        // Scroll indicator
        drawSliderMirrored(
            gl,
            1180f,
            10f, 1f, 1f, 1f, 1f
        )

        // Blending is switched off so later drawing does not inherit it.
        gl.glDisable(GL10.GL_BLEND)
    }

    /** Hide the dialog by moving it off screen. */
    fun hideBottom() = super.hideFrom(Anchor.BOTTOM)

    /** Reset the dialog state and show it from the bottom. */
    fun showBottom() {
        // Button state is reset before the frame starts sliding in.
        resetButtons()
        super.showFrom(Anchor.BOTTOM)
    }

    /**
     * Marks the texts dirty; the buttons and the scroll state are left untouched.
     */
    override fun clear() {
        titleText.markDirty()
        bodyText.markDirty()
    }
}
