/*
 * Shows a scrollable error message that slides in from the top, with an optional icon and one
 * action button chosen by an ErrorContents entry. showError is the entry point: it stores the
 * entry, enables the matching button, builds the text from the entry and the caller's string,
 * places text and buttons around a computed middle line, sets scroll bounds and starts the slide.
 * drawScene then reads the stored entry and those positions each frame. All three action buttons
 * are drawn in one place, and only the enabled one takes touches.
 */
package app.screen

import android.content.Context
import android.graphics.Typeface
import app.atlas.Textures
import app.debuginfo.FeedbackView
import animation.Anchor
import language.Language
import app.sprite.SideSprite
import app.sprite.SizeAxis
import com.talderix.easysudokuclassic.R.string as Strings
import app.text.HorizontalAlign
import app.text.TextDirection
import app.text.VerticalPosition
import app.texture.TextureRegion
import javax.microedition.khronos.opengles.GL10

class ErrorPopup(
        context: Context,
        typeface: Typeface,
        textSize: Float,
        language: Language,
        viewSize: Int,
        viewLength: Int
) : FrameWidget(context, viewSize, viewLength,
        1280f, 1920f,
        0.93f, 50f, 280f,

        arrayOf(Textures.common)

) {
    /**
     * Holds the built message, wrapped left-aligned to 1040 wide at 0.8 of the button text size;
     * it stays empty until showError fills it.
     */
    private val titleLabel = createLocalizedString("", (textSize
            * 0.8f), typeface, language.settings, HorizontalAlign.LEFT,
            1040f, 1.2f)
    /**
     * Top edge of the message text, set in showError as the middle line plus the entry's width.
     */
    private var contentY = 0f

    private val firstLabel = createPlainString(getString2(Strings.button_ok), textSize, typeface)
    private val secondLabel = createPlainString(getString2(Strings.button_send_mail), textSize, typeface)
    private val thirdLabel = createPlainString(getString2(Strings.button_restart), textSize, typeface)
    /**
     * Default entry, so drawing before showError uses SERVER_ERROR's settings, which have no icon.
     */
    private var contents = ErrorContents.SERVER_ERROR

    private val primaryButton = SideSprite(1090f, 1500f,
            SizeAxis.HEIGHT, 200f, arrayOf(Textures.common.closeIcon()
            ))

    /**
     * All three action buttons start at y 0 and get their real height from showError each time it
     * runs.
     */
    private val okCloseButton = SideSprite(640f, 0f,
            1040f, 200f,
            arrayOf())

    private val sendMailButton = SideSprite(640f, 0f,
            1040f, 200f,
            arrayOf())


    private val restartButton = SideSprite(640f, 0f,
            1040f, 200f,
            arrayOf())

    init {
        primaryButton.scaleMultiplier = 0.8f

        addButton(primaryButton)

        addButton(okCloseButton)
        addButton(sendMailButton)
        addButton(restartButton)
    }

    override fun drawScene(gl: GL10) {
        super.drawScene(gl)

        gl.glEnable(GL10.GL_BLEND)
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)

        drawButtonImages(gl, primaryButton, 1f, 0.2f, 0.2f, Textures.common.textureId, 0, 0.7f)

        // Only entries with an icon draw it, centred at 640, 960 and sized 300 by 300; of the
        // listed entries only LACK_OF_STAR has one.
        contents.icon?.let { drawTextureCenteredAnimated(gl, 640f, 960f, 300f, 300f, Textures.common.textureId, it, 1f, 1f, 1f, 1f) }

        // VerticalPosition.TOP hangs the text down from contentY, so longer text extends towards
        // the buttons.
        drawAlbString(gl, titleLabel, 640f, contentY, TextDirection.CENTER, VerticalPosition.TOP, 0f, 1f, 1f, 1f, 1f)

        drawButtonBorder(gl, okCloseButton)
        drawButtonLabel(gl, firstLabel, okCloseButton, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)

        drawBlueButton(gl, sendMailButton)
        drawButtonLabel(gl, secondLabel, sendMailButton, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)

        drawBlueButton(gl, restartButton)
        drawButtonLabel(gl, thirdLabel, restartButton, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)

        drawSliderMirrored(gl, 1180f, 10f, 1f, 1f, 1f, 1f)

        gl.glDisable(GL10.GL_BLEND)
    }

    /**
     * Passes the message currently shown, with the CONTACT type and the fixed tag "B", to the
     * listener; does nothing when the listener is null.
     */
    fun reportToContact(listener: FeedbackView.FeedbackListener?) {
        listener?.onFeedback(FeedbackView.FeedbackType.CONTACT, "B", titleLabel.text)
    }

    fun getPrimaryButton(): SideSprite {
        return primaryButton
    }

    fun getOkCloseButton(): SideSprite {
        return okCloseButton
    }

    fun getRestartButton(): SideSprite {
        return restartButton
    }

    fun getSendMailButton(): SideSprite {
        return sendMailButton
    }


    /**
     * Calls hideFrom with the top anchor, the same side showError uses for showFrom.
     */
    fun showAtTop() {
        super.hideFrom(Anchor.TOP)
    }

    fun showError(contents: ErrorContents,
                  message: String?) {
        this.contents = contents

        // the three buttons share one place; only the one for the contents' action is enabled
        okCloseButton.touchable = (this.contents.action == ErrorContents.ButtonAction.OK_CLOSE)
        sendMailButton.touchable = (this.contents.action == ErrorContents.ButtonAction.SEND_MAIL)
        restartButton.touchable = (this.contents.action == ErrorContents.ButtonAction.RESTART)

        // Middle line of the layout, taken from the close icon: with y 1500 and a height of 200,
        // 1640 - 1500 - 100 = 40, so margin = (1920 - 40) / 2 = 940.
        val margin = (1920 - (1640f - primaryButton.y - primaryButton.height / 2f)) / 2f

        // The entry's width serves as a vertical distance: with 480 the text top is 940 + 480 =
        // 1420, and the buttons sit at 940 - 480 = 460, so a larger width spreads text and buttons
        // further apart.
        contentY = margin + (this.contents.width)
        // A null message becomes empty, so entries that append it end with a bare newline and
        // format-based entries get an empty argument.
        val messageExp = (message ?: "")
        titleLabel.text = this.contents.buildMessage(context, messageExp)
        titleLabel.markDirty()

        // All three buttons are placed on this one y; they are told apart only by the touchable
        // flags set above.
        val topBorder = margin - this.contents.width
        restartButton.y = topBorder
        sendMailButton.y = restartButton.y
        okCloseButton.y = sendMailButton.y
        resetButtons()
        // Scroll range runs from the text top down to the buttons' upper edge (topBorder plus half
        // a button height), with the measured text width as the third argument.
        setScrollBounds(contentY,
                topBorder + okCloseButton.height / 2f,
                measureAlbStringWidth(titleLabel))
        super.showFrom(Anchor.TOP)
    }

    /**
     * Back acts as a click on the close icon and is reported as handled.
     */
    override fun onBackPressed(): Boolean {
        dispatchClick(primaryButton)
        return true
    }

    /**
     * Marks the message and the three button labels dirty; the stored entry and the layout stay as
     * they are.
     */
    override fun clear() {
        titleLabel.markDirty()

        firstLabel.markDirty()
        secondLabel.markDirty()
        thirdLabel.markDirty()
    }

    companion object {}

    /**
     * Each entry fixes which action button is enabled, an optional icon, the vertical layout
     * distance named width, and how the text is built from the caller's string.
     */
    enum class ErrorContents(val action: ButtonAction, val icon: TextureRegion?, val width: Float) {
        /**
         * Three lines: the ads error, the try-later note, then the caller's message.
         */
        ADS_ERROR(ButtonAction.SEND_MAIL, null, 480f) {
            override fun buildMessage(context: Context,
                                      errorMsg: String): String {
                return (context.getString(Strings.ads_error_message) + "\n"
                        + context.getString(Strings.try_later_message) + "\n"
                        + errorMsg)
            }
        },
        ADS_SERVER_ERROR_TRY_LATER(ButtonAction.SEND_MAIL, null, 480f) {
            override fun buildMessage(context: Context,
                                      errorMsg: String): String {
                return context.getString(Strings.server_error_message) + "\n" + errorMsg
            }
        },
        PURCHASE_FAILURE(ButtonAction.SEND_MAIL, null, 480f) {
            override fun buildMessage(context: Context,
                                      errorMsg: String): String {
                return context.getString(Strings.purchase_failure_message) + "\n" + errorMsg
            }
        },
        SERVER_ERROR_RESTART(ButtonAction.RESTART, null, 480f) {
            override fun buildMessage(context: Context,
                                      errorMsg: String): String {
                return (context.getString(Strings.server_error_restart_message) + "\n"
                        + errorMsg)
            }
        },
        /**
         * Ignores the caller's message and adds a star icon; ITEM_NOT_AVAILABLE and
         * NUMLOCK_NOT_AVAILABLE also ignore the message.
         */
        LACK_OF_STAR(ButtonAction.OK_CLOSE, Textures.common.starIcon(), 400f) {
            override fun buildMessage(context: Context,
                                      errorMsg: String): String {
                return context.getString(Strings.app_lack_of_stars)
            }
        },
        ITEM_NOT_AVAILABLE(ButtonAction.OK_CLOSE, null, 400f) {
            override fun buildMessage(context: Context,
                                      errorMsg: String): String {
                return context.getString(Strings.item_not_available_message)
            }
        },
        NUMLOCK_NOT_AVAILABLE(ButtonAction.OK_CLOSE, null, 400f) {
            override fun buildMessage(context: Context,
                                      errorMsg: String): String {
                return context.getString(Strings.numlock_not_available_message)
            }
        },
        /**
         * Passes the caller's string as the resource's format argument rather than appending it,
         * as NET_IS_NEEDED_FOR also does.
         */
        REACHED_LEVEL_END(ButtonAction.OK_CLOSE, null, 400f) {
            override fun buildMessage(context: Context,
                                      errorMsg: String): String {
                return context.getString(Strings.level_cleared_title, errorMsg)
            }
        },
        NET_IS_NEEDED_FOR(ButtonAction.OK_CLOSE, null, 400f) {
            override fun buildMessage(context: Context,
                                      errorMsg: String): String {
                return context.getString(Strings.net_is_needed_for_message, errorMsg)
            }
        },
        SERVER_ERROR(ButtonAction.OK_CLOSE, null, 400f) {
            override fun buildMessage(context: Context,
                                      errorMsg: String): String {
                return context.getString(Strings.server_error_message) + "\n" + errorMsg
            }
        },
        /**
         * The only entry that puts the caller's message first, before the try-later note.
         */
        ERROR_TRY_LATER(ButtonAction.OK_CLOSE, null, 480f) {
            override fun buildMessage(context: Context,
                                      errorMsg: String): String {
                return errorMsg + "\n" + context.getString(Strings.try_later_message)
            }
        },
        SIGN_IN_ERROR_TRY_LATER(ButtonAction.OK_CLOSE, null, 480f) {
            override fun buildMessage(context: Context,
                                      errorMsg: String): String {
                return context.getString(Strings.sign_in_error_message) + "\n" + errorMsg
            }
        };

        /**
         * Receives the caller's message with null already turned into an empty string by
         * showError.
         */
        abstract fun buildMessage(context: Context,
                                  errorMsg: String): String

        /**
         * Picks which of the three action buttons showError enables.
         */
        enum class ButtonAction {
            OK_CLOSE, SEND_MAIL, RESTART
        }
    }

}
