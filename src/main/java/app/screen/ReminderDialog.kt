/*
 * A reminder popup with a title, one checkbox row and a single button, backed by a boolean stored
 * under the key PrK1_O. The flag is read from SettingsStore when the dialog is built, with true as
 * the default. toggleReminder flips it in memory only. It is written back only by saveAndDismiss
 * or enableReminder. confirmAndDismiss sets the flag to true in memory, resets both tap areas and
 * slides the frame in from the top.
 */
package app.screen

import android.content.Context
import android.graphics.Typeface
import app.atlas.Textures
import app.core.SettingsStore
import animation.Anchor
import language.Language
import app.sprite.SideSprite
import com.talderix.easysudokuclassic.R.string as Strings
import app.text.HorizontalAlign
import app.text.PlainTextAlt
import app.text.SimpleLanguageText
import app.text.TextDirection
import app.text.VerticalPosition
import javax.microedition.khronos.opengles.GL10

class ReminderDialog(context: Context, customFont: Typeface, id: Float, language: Language, screenWidth: Int, screenHeight: Int) : FrameWidget(context, screenWidth, screenHeight, 1280.0f, 1920.0f, 0.93f, 0.0f, 60.0f, Textures.common) {

    // region Fields

    val yesArea = SideSprite(640.0f, 540.0f, 1040.0f, 200.0f)
    /**
     * Both rows are 200 tall with centres 260 apart (540 and 280), which leaves a 60-unit gap.
     */
    val noArea = SideSprite(640.0f, 280.0f, 1040.0f, 200.0f)

    private val titleText: SimpleLanguageText
    private val messageText: SimpleLanguageText

    private val okButton: PlainTextAlt

    private var reminderEnabled: Boolean

    // endregion Fields

    init {

        val textSize = id * 0.65f

        titleText = createLocalizedString(getString2(Strings.reminderTitle), textSize, customFont, language.settings, HorizontalAlign.LEFT, 1000.0f, 1.0f)

        messageText = createLocalizedString(getString2(Strings.askAgainCheckbox), textSize, customFont, language.settings, HorizontalAlign.LEFT, 800.0f, 0.9f)

        okButton = createPlainString(getString2(Strings.textBtnBack), id * 0.8f, customFont)

        // Loaded once; a later change to the stored value made elsewhere is not seen by this
        // instance.
        reminderEnabled = SettingsStore.obtain(context).getBoolean("PrK1_O", true)

        addButton(yesArea)
        addButton(noArea)

        setSkipBaseDraw(true)
    }

    override fun drawScene(gl: GL10) {
        super.drawScene(gl)

        gl.glEnable(GL10.GL_BLEND)
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)

        val textColor = Textures.common.textureId

        drawAlbString(gl, titleText, 640.0f, 1680.0f,
                TextDirection.CENTER, VerticalPosition.TOP,
                0f, 1.0f, 1.0f, 1.0f, 1.0f)

        // The checkbox image tracks reminderEnabled on every frame.
        val buttonRegion = if(reminderEnabled) {
            Textures.common.checkedRegion
        } else {
            Textures.common.uncheckedRegion
        }

        // The box sits 420 left of the yesArea centre and the label starts at -320, so the
        // checkbox and its text share the yesArea tap target.
        drawButtonTextureAnimated(gl, yesArea, -420.0f, 0.0f, 120.00001f, 120.00001f,
                textColor, buttonRegion, 1.0f, 1.0f, 1.0f, 1.0f)

        drawAlbButtonString(gl, messageText, yesArea, -320.0f, 0f,
                TextDirection.START, VerticalPosition.CENTER,
                0f, 1.0f, 1.0f, 1.0f, 1.0f)

        drawButtonBorder(gl, noArea)
        // The only button is drawn in noArea and uses the textBtnBack string.
        drawButtonLabel(gl, okButton, noArea, TextDirection.CENTER,0f, 1.0f, 1.0f, 1.0f, 1.0f)

        gl.glDisable(GL10.GL_BLEND)
    }

    override fun clear() {
        titleText.markDirty()
        messageText.markDirty()
        okButton.markDirty()
    }

    fun isReminderEnabled() = reminderEnabled

    fun toggleReminder() {
        // Changes the flag in memory only; the stored value changes on saveAndDismiss or
        // enableReminder.
        reminderEnabled = reminderEnabled != true
    }

    fun saveAndDismiss() {
        // Hides the frame first, then stores whatever the checkbox shows at that moment.
        super.hideFrom(Anchor.TOP)

        SettingsStore.obtain(context).setBoolean("PrK1_O", reminderEnabled)
    }

    fun enableReminder() {
        reminderEnabled = true
        SettingsStore.obtain(context).setBoolean("PrK1_O", true)
    }

    fun confirmAndDismiss() {
        // Set to true in memory but not written, so the stored value can differ until one of the
        // save calls runs.
        reminderEnabled = true

        yesArea.reset()
        noArea.reset()

        super.showFrom(Anchor.TOP)
    }

    companion object
}
