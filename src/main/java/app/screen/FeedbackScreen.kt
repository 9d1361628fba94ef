/*
 * Asks for feedback after a rating: a centred title over two bordered buttons side by side.
 * setRating stores the score, resets the buttons and slides the screen in from the bottom, and
 * resetBottom slides it out. sendFeedback hands the stored score to a
 * FeedbackView.FeedbackListener as a FEEDBACK event. The button getters let the caller tell a
 * confirm from a dismiss.
 */
package app.screen

import android.content.Context
import android.graphics.Typeface
import app.atlas.Textures
import app.debuginfo.FeedbackView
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
 * Обратная связь - две кнопки, текст по центру
 */
public class FeedbackScreen(
    context: Context,
    typeface: Typeface,
    textScale: Float,
    language: Language,
    width: Int,
    height: Int
) : FrameWidget(
    context, width, height, 1280.0f, 1920.0f, 0.93f, 40.0f, 300.0f, Textures.common()
) {
    private val rightButton: SideSprite
    private val leftButton: SideSprite
    private val title = createLocalizedString(
        getString2(Strings.feedbackTitle), textScale * 0.8f, typeface,
        language.settings, HorizontalAlign.CENTER, 1000.0f, 1.4f
    )
    private val leftLabel: PlainTextAlt
    private val rightLabel: PlainTextAlt
    /**
     * Last score passed to setRating, 0 until then, and read only by sendFeedback.
     */
    private var rating = 0

    init {
        val leftLabelText: String
        val rightLabelText: String
        // Both branches load the same confirm and dismiss strings. The listed languages only
        // shrink the labels to 0.65 of textScale instead of 0.8.
        when (language) {
            Language.hi, Language.`in`, Language.pt, Language.ru, Language.hu, Language.ko, Language.zh_CN, Language.zh_TW -> {
                leftLabelText = getString2(Strings.confirmLabel)
                rightLabelText = getString2(Strings.dismissLabel)
                leftLabel = createPlainString(leftLabelText, textScale * 0.65f, typeface)
                rightLabel = createPlainString(rightLabelText, textScale * 0.65f, typeface)
            }
            else -> {
                leftLabelText = getString2(Strings.confirmLabel)
                rightLabelText = getString2(Strings.dismissLabel)
                leftLabel = createPlainString(leftLabelText, textScale * 0.8f, typeface)
                rightLabel = createPlainString(rightLabelText, textScale * 0.8f, typeface)
            }
        }

        val screenWidth: Float = 1280.0f
        // Evaluates to (1280 - 1040) / 2 + 250 = 370. leftButton is placed at 1280 - 370 = 910 and
        // rightButton at 370, both at FEEDBACK_BUTTON_Y and sized 500 by 200.
        val buttonPadding: Float = (screenWidth - 1040.0f) / 2.0f + 250.0f
        leftButton = SideSprite(screenWidth - buttonPadding, FEEDBACK_BUTTON_Y, 500.0f, 200.0f)
        rightButton = SideSprite(buttonPadding, FEEDBACK_BUTTON_Y, 500.0f, 200.0f)

        setSkipBaseDraw(true)
        addButton(leftButton)
        addButton(rightButton)
    }

    public fun setRating(score: Int) {
        // Stored before showing so a later sendFeedback reports this score.
        rating = score
        resetButtons()
        showFrom(Anchor.BOTTOM)
    }

    public fun resetBottom() {
        hideFrom(Anchor.BOTTOM)
    }

    public fun getRightButton(): SideSprite = rightButton

    public fun getLeftButton(): SideSprite = leftButton

    public fun sendFeedback(feedbackListener: FeedbackView.FeedbackListener) {
        // The rating goes out as "R" followed by the number, so a score of 4 gives "R4", and the
        // third argument is empty.
        feedbackListener.onFeedback(FeedbackView.FeedbackType.FEEDBACK, "R" + rating, "")
    }

    override fun drawScene(gl: GL10) {
        super.drawScene(gl)
        gl.glEnable(GL10.GL_BLEND)
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)
        drawAlbString(gl, title, 640.0f, 1200.0f, TextDirection.CENTER, VerticalPosition.CENTER, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f)
        drawButtonBorder(gl, leftButton)
        // leftButton carries the confirm label and rightButton the dismiss label, so the confirm
        // text is drawn at x 910 and the dismiss text at x 370.
        drawButtonLabel(gl, leftLabel, leftButton, TextDirection.CENTER, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f)
        drawButtonBorder(gl, rightButton)
        drawButtonLabel(gl, rightLabel, rightButton, TextDirection.CENTER, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f)
        gl.glDisable(GL10.GL_BLEND)
    }

    override fun clear() {
        title.markDirty()
        leftLabel.markDirty()
        rightLabel.markDirty()
    }

    public companion object {
        /**
         * Shared y of both buttons, below the title at y 1200.
         */
        private const val FEEDBACK_BUTTON_Y: Float = 560.0f
    }
}
