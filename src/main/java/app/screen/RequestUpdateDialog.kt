/*
 * Shows a request-update message passed in by the caller, with a red-tinted corner button and a
 * labelled bottom button. show2 sets the message, resets both buttons, and reads a constrain flag
 * from AppConfig that decides whether the corner button can be touched. It then slides the frame
 * in from the top. close slides it out toward the top, and both steps log through Logging at INFO
 * priority. A back press is handled as a click on the corner button.
 */
package app.screen

import android.content.Context
import android.graphics.Typeface
import animation.Anchor
import app.analytics.Logging
import app.atlas.Textures
import app.config.AppConfig
import app.log.LogPriority
import app.sprite.SideSprite
import app.sprite.SizeAxis
import app.text.HorizontalAlign
import app.text.TextDirection
import app.text.VerticalPosition
import javax.microedition.khronos.opengles.GL10
import language.Language
import com.talderix.easysudokuclassic.R.string as Strings

/**
 * In-game dialog that shows a request-update message, a labelled button below it
 * and a tinted button in the top corner that is clicked on back press.
 */
class RequestUpdateDialog(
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
    20f,
    120f,
    arrayOf(Textures.common),
) {
    companion object

    /**
     * Starts empty; show2 fills it before each showing.
     */
    private val messageText = createLocalizedString(
        "",
        scale * 0.8f,
        typeface,
        lang.settings,
        HorizontalAlign.CENTER,
        960f,
        1.5f
    )
    private val buttonLabel = createPlainString(getString2(Strings.requestUpdateButtonLabel), scale * 0.8f, typeface)
    /**
     * Corner button at (1120, 1660), drawn with the close region and tinted red at scale 0.7.
     */
    val confirmButton: SideSprite = SideSprite(
        1120f,
        1660f,
        SizeAxis.HEIGHT,
        200f,
        arrayOf(Textures.common.closeRegion())
    )
    /**
     * Wide bottom button at y 340 that carries buttonLabel.
     */
    val cancelButton: SideSprite = SideSprite(640f, 340f, 1040f, 200f, emptyArray())

    init {
        confirmButton.scaleMultiplier = 0.8f
        addButton(confirmButton)
        addButton(cancelButton)
    }

    override fun drawScene(gl: GL10) {
        super.drawScene(gl)
        gl.glEnable(GL10.GL_BLEND)
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)
        drawButtonImages(
            gl = gl,
            button = confirmButton,
            r = 1f,
            g = 0.2f,
            b = 0.2f,
            textureId = Textures.common.textureId,
            textureIndex = 0,
            scale = 0.7f,
        )
        // The message is top-anchored at y 1400, so longer messages grow downward toward the
        // bottom button.
        drawAlbString(
            gl,
            messageText,
            640f,
            1400f,
            TextDirection.CENTER,
            VerticalPosition.TOP,
            0f,
            1f,
            1f,
            1f,
            1f
        )
        drawButtonBorder(gl, cancelButton)
        drawButtonLabel(
            gl,
            buttonLabel,
            cancelButton,
            TextDirection.CENTER,
            0f,
            1f,
            1f,
            1f,
            1f
        )
        gl.glDisable(GL10.GL_BLEND)
    }

    /** Hides the dialog by sliding it off the top of the screen. */
    fun close() {
        // Leaves toward the top, matching showFrom(Anchor.TOP) in show2; the log line is written
        // afterwards.
        super.hideFrom(Anchor.TOP)
        logInfo("close requestUpdate")
    }

    /** Show the dialog with the given body message. */
    fun show2(requestUpdateMessage: String) {
        // The text is replaced and marked dirty before the frame is shown, so the new message is
        // re-rendered.
        messageText.setText(requestUpdateMessage)
        messageText.markDirty()
        // Both buttons are reset before touchable is assigned, so the constrain setting is the
        // final word on confirmButton.
        confirmButton.reset()
        cancelButton.reset()

        // Read on every show2 call, so a change in the stored flag takes effect the next time the
        // dialog is shown.
        val constrainMode = AppConfig.getInstance(context)
            .getBoolean(AppConfig.requestUpdateConstrainKey)

        // The corner button cannot be clicked while the constrain flag is set.
        confirmButton.touchable = !constrainMode
        super.showFrom(Anchor.TOP)
        // The log line records the constrain flag and the full message, for example "show
        // requestUpdate constrain:true | <message>".
        logInfo("show requestUpdate " + "constrain:$constrainMode" + " | $requestUpdateMessage")
    }

    private fun logInfo(message: String) {
        Logging.logMessage(
            LogPriority.INFO,
            "RequestUpdateDialog",
            message
        )
    }

    /**
     * Returning true reports the back press as handled after routing it to confirmButton.
     */
    override fun onBackPressed(): Boolean {
        dispatchClick(confirmButton)
        return true
    }

    /**
     * Marks the texts dirty; the button state and touchability set in show2 are left as they are.
     */
    override fun clear() {
        messageText.markDirty()
        buttonLabel.markDirty()
    }
}
