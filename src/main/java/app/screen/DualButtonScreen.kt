/*
 * Shows a title, a wide main button and two grey side buttons beneath it, all drawn each frame by
 * drawScene over the FrameWidget base. The constructor registers the three SideSprites with
 * addButton, and getters expose them so the caller can tell which one was hit. resumeBottom resets
 * the buttons and slides the screen in from the bottom, and hideBottom slides it back out.
 */
package app.screen

import android.content.Context
import android.graphics.Typeface
import app.sprite.SideSprite
import app.text.HorizontalAlign
import app.text.PlainTextAlt
import app.text.TextDirection
import app.text.VerticalPosition
import com.talderix.easysudokuclassic.R.string as Strings
import language.Language
import animation.Anchor
import javax.microedition.khronos.opengles.GL10

/**
 * Окно с заголовком, главной кнопкой и двумя серыми кнопками
 */
public class DualButtonScreen(
    context: Context,
    typeface: Typeface,
    textScale: Float,
    language: Language,
    width: Int,
    height: Int
) : FrameWidget(context, width, height, 1280.0f, 1920.0f, 0.93f, 40.0f, 300.0f) {
    private val centerButton: SideSprite
    private val leftButton: SideSprite
    private val rightButton: SideSprite
    private val title = createLocalizedString(
        getString2(Strings.dualButtonTitle), textScale * 0.8f, typeface,
        language.settings, HorizontalAlign.CENTER, 1000.0f, 1.4f
    )
    private val label = createPlainString(getString2(Strings.dualButtonMainLabel), textScale * 0.8f, typeface)
    private val laterLabel: PlainTextAlt
    private val declineLabel: PlainTextAlt

    init {
        val _laterLabel: String
        val _declineLabel: String
        // Both branches load the same two strings. The listed languages only get a smaller
        // side-label scale, 0.65 of textScale instead of 0.8.
        when (language) {
            Language.hi, Language.`in`, Language.pt, Language.ru, Language.hu, Language.ko, Language.zh_CN, Language.zh_TW -> {
                _laterLabel = getString2(Strings.dualButtonOtherLabel)
                _declineLabel = getString2(Strings.dismissLabel)
                laterLabel = createPlainString(_laterLabel, textScale * 0.65f, typeface)
                declineLabel = createPlainString(_declineLabel, textScale * 0.65f, typeface)
            }
            else -> {
                _laterLabel = getString2(Strings.dualButtonOtherLabel)
                _declineLabel = getString2(Strings.dismissLabel)
                laterLabel = createPlainString(_laterLabel, textScale * 0.8f, typeface)
                declineLabel = createPlainString(_declineLabel, textScale * 0.8f, typeface)
            }
        }

        val screenWidth: Float = 1280.0f
        // Evaluates to (1280 - 1040) / 2 + 250 = 370. The side buttons therefore sit at x 370 and
        // 1280 - 370 = 910, symmetric about the 640 of the main button. Here 120 is half the width
        // left beside 1040, and 250 is half the 500 width given to each side button.
        val smallButtonWidth: Float = (screenWidth - 1040.0f) / 2.0f + 250.0f
        // The main button sits at y 740, above the side pair at y 500.
        centerButton = SideSprite(640.0f, 740.0f, 1040.0f, 200.0f)
        rightButton = SideSprite(screenWidth - smallButtonWidth, 500.0f, 500.0f, 200.0f)
        leftButton = SideSprite(smallButtonWidth, 500.0f, 500.0f, 200.0f)

        setSkipBaseDraw(true)
        addButton(centerButton)
        addButton(rightButton)
        addButton(leftButton)
    }

    override fun drawScene(gl: GL10) {
        super.drawScene(gl)
        gl.glEnable(GL10.GL_BLEND)
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)
        drawAlbString(gl, title, 640.0f, 1160.0f, TextDirection.CENTER, VerticalPosition.CENTER, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f)
        drawButtonBorder(gl, centerButton)
        drawButtonLabel(gl, label, centerButton, TextDirection.CENTER, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f)
        drawGreyButton(gl, rightButton)
        // Both grey-button labels pass 0.6 as their last colour argument, where the title and main
        // label pass 1.0.
        drawButtonLabel(gl, laterLabel, rightButton, TextDirection.CENTER, 0.0f, 1.0f, 1.0f, 1.0f, 0.6f)
        drawGreyButton(gl, leftButton)
        drawButtonLabel(gl, declineLabel, leftButton, TextDirection.CENTER, 0.0f, 1.0f, 1.0f, 1.0f, 0.6f)
        gl.glDisable(GL10.GL_BLEND)
    }

    public fun resumeBottom() {
        // Button state is reset before every slide-in.
        resetButtons()
        showFrom(Anchor.BOTTOM)
    }

    public fun hideBottom() {
        hideFrom(Anchor.BOTTOM)
    }

    public fun getCenterButton(): SideSprite = centerButton

    public fun getRightButton(): SideSprite = rightButton

    public fun getLeftButton(): SideSprite = leftButton

    /**
     * Flags all four texts dirty. Each text is created once in the constructor and kept for the
     * screen's life.
     */
    public override fun clear() {
        title.markDirty()
        label.markDirty()
        laterLabel.markDirty()
        declineLabel.markDirty()
    }

    public companion object
}
