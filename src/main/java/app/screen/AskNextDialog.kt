/*
 * A popup with a title, one checkbox row and two labelled buttons that records on/off flags for
 * the two AskNextMode modes. A caller picks the mode with setAskNextMode, which rebuilds the
 * title, resets the buttons and slides the frame in from the top. toggleAskNextMode flips the
 * current mode's flag. enableAskNext or disableAskNext closes the frame and persists that mode.
 * The checkbox state lives on the enum constant itself, so it is shared with every other reader of
 * AskNextMode, and drawScene reads it again on every frame.
 */
package app.screen

import android.content.Context
import android.graphics.Typeface
import app.atlas.Textures
import app.core.App
import app.core.SettingsStore
import app.deviceinfo.AppUtils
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

class AskNextDialog(context: Context, customFont: Typeface, id: Float, language: Language, screenWidth: Int, screenHeight: Int) : FrameWidget(context, screenWidth, screenHeight, 1280.0f, 1920.0f, 0.93f,
        Textures.common
) {

    // region Fields

    val yesArea = SideSprite(640.0f, 700.0f, 1040.0f, 200.0f)
    /**
     * The three rows are 200 units tall with centres 240 apart (700, 460, 220), which leaves a
     * 40-unit gap between them; x 640 is half of the 1280 width passed to FrameWidget.
     */
    val noArea = SideSprite(640.0f, 460.0f, 1040.0f, 200.0f)
    val laterArea = SideSprite(640.0f, 220.0f, 1040.0f, 200.0f)

    private val titleText: SimpleLanguageText
    private val messageText: SimpleLanguageText

    private val yesButton: PlainTextAlt
    private val noButton: PlainTextAlt

    /**
     * Starts as OTHER and is replaced by setAskNextMode; it refers to a shared enum constant, so
     * changing its flag changes that constant for the whole app.
     */
    private var askNextMode: AskNextMode

    // endregion Fields

    init {
        val textSize = id * 0.65f

        // Starts empty; setAskNextMode fills it each time the dialog is shown.
        titleText = createLocalizedString("", textSize, customFont, language.settings, HorizontalAlign.LEFT, 1000.0f, 0.9f)

        messageText = createLocalizedString(getString2(Strings.askAgainCheckbox), textSize, customFont, language.settings, HorizontalAlign.LEFT, 800.0f, 0.9f)

        yesButton = createPlainString(getString2(Strings.textBtnBack), id * 0.8f, customFont)
        noButton = createPlainString(getString2(Strings.textBtnCancel), id * 0.8f, customFont)

        askNextMode = AskNextMode.OTHER
        setSkipBaseDraw(true)

        addButton(yesArea)
        addButton(noArea)
        addButton(laterArea)
    }

    override fun drawScene(gl: GL10) {
        super.drawScene(gl)

        gl.glEnable(GL10.GL_BLEND)
        // GL_ONE with GL_ONE_MINUS_SRC_ALPHA is premultiplied-alpha blending; blending is switched
        // off again at the end of drawScene so it does not affect later drawing.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)

        val textColor = Textures.common.textureId

        drawAlbString(gl, titleText, 640.0f, 1820.0f,
                TextDirection.CENTER, VerticalPosition.TOP, 0f, 1.0f, 1.0f, 1.0f, 1.0f)

        // The checkbox image follows the current mode's flag on every frame, so a toggle shows on
        // the next draw without any extra refresh call.
        val buttonRegion = if(askNextMode.enabled) {
            Textures.common.checkedRegion
        } else {
            Textures.common.uncheckedRegion
        }

        // The box sits 420 units left of the yesArea centre and the label starts at -320, so the
        // checkbox and its text share the single yesArea tap target.
        drawButtonTextureAnimated(gl, yesArea, -420.0f, 0.0f, 120.00001f, 120.00001f,
                textColor, buttonRegion, 1.0f, 1.0f, 1.0f, 1.0f)

        drawAlbButtonString(gl, messageText, yesArea, -320.0f, 0f,
                TextDirection.START, VerticalPosition.CENTER,
                0f, 1.0f, 1.0f, 1.0f, 1.0f)

        drawButtonBorder(gl, noArea)
        // noArea carries the yesButton text, and laterArea carries the noButton text.
        drawButtonLabel(gl, yesButton, noArea, TextDirection.CENTER,0f, 1.0f, 1.0f, 1.0f, 1.0f)

        drawButtonBorder(gl, laterArea)
        drawButtonLabel(gl, noButton, laterArea, TextDirection.CENTER, 0f, 1.0f, 1.0f, 1.0f, 1.0f)

        gl.glDisable(GL10.GL_BLEND)
    }

    fun toggleAskNextMode() {
        // Flips the flag in memory only; nothing is stored until enableAskNext, disableAskNext or
        // saveModes runs.
        askNextMode.enabled = askNextMode.enabled != true
    }

    fun enableAskNext() {
        // askNextEnabled records which button closed the dialog; the value written to storage is
        // the mode's own enabled flag, not this field.
        askNextEnabled = true
        super.hideFrom(Anchor.TOP)

        askNextMode.saveMode(context)
    }

    fun disableAskNext() {
        askNextEnabled = false
        super.hideFrom(Anchor.TOP)

        askNextMode.saveMode(context)
    }

    /**
     * Reads the flag of the mode that is passed in, not of the dialog's current mode, because the
     * parameter shadows the field.
     */
    fun isModeEnabled(askNextMode: AskNextMode) = askNextMode.enabled

    fun saveModes() {

        // Forces both modes on: OTHER is set to true, CRBE copies it, and then each is written
        // under its own key.
        AskNextMode.OTHER.enabled = true

        AskNextMode.CRBE.enabled = AskNextMode.OTHER.enabled

        AskNextMode.CRBE.saveMode(context)

        AskNextMode.OTHER.saveMode(context)
    }

    fun setAskNextMode(askNextMode: AskNextMode) {
        this.askNextMode = askNextMode

        // The title is rebuilt from the base string on every call, so the CRBE suffix does not
        // pile up when the dialog is shown repeatedly.
        titleText.setText(getString2(Strings.askNextTitle))

        if (this.askNextMode == AskNextMode.CRBE) {
            // For CRBE, two line separators and the pencilmark-limit string are appended below the
            // base title.
            titleText.text = titleText.text + AppUtils.lineSeparator + AppUtils.lineSeparator + getString2(App.getInstance().diContainer.pencilmarkLimit)
        }

        titleText.markDirty()

        resetButtons()
        super.showFrom(Anchor.TOP)
    }

    /**
     * Marks every text dirty without changing its content; selection flags and the enum state are
     * left as they are.
     */
    override fun clear() {
        titleText.markDirty()
        messageText.markDirty()
        yesButton.markDirty()
        noButton.markDirty()
    }

    /**
     * Each constant's starting flag comes from the app's container when the enum is first loaded;
     * enum constants are single instances, so the mutable flag is process-wide state.
     */
    enum class AskNextMode(var enabled: Boolean) {

        CRBE(App.getInstance().diContainer.esAutoPencilmarkExplainAskNextCrbe()) {

            override fun saveMode(context: Context) {
                // The two modes use different keys, so their flags are stored independently.
                SettingsStore.obtain(context).setBoolean("PrK1_Q", enabled)
            }
        },
        OTHER(App.getInstance().diContainer.esAutoPencilmarkExplainAskNext()) {

            override fun saveMode(context: Context) {
                SettingsStore.obtain(context).setBoolean("PrK1_P", enabled)
            }

        };

        abstract fun saveMode(context: Context)
    }

    /**
     * Stays false until enableAskNext or disableAskNext runs.
     */
    private var askNextEnabled: Boolean = false
    fun isAskNextEnabled() = askNextEnabled
}
