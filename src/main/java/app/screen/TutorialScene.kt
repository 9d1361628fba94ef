/*
 * Tutorial frame that offers an in-memory tutorial toggle plus skip and reset actions, and
 * persists the toggle to SettingsStore. show5 stores two Runnables, resets the buttons and slides
 * the frame in from the top. Each show*Dialog method records a dialog type and slides the frame
 * out. onDialogDisappeared then runs the Runnable for that type once, clears it, and writes the
 * current toggle under the "PrK1_M" key. The toggle is loaded from that key with a default of
 * true. toggleTutorial changes only memory until enableTutorial or onDialogDisappeared writes it.
 */
package app.screen

import animation.Anchor
import com.talderix.easysudokuclassic.BuildConfig
import com.talderix.easysudokuclassic.R.string as Strings
import android.content.Context
import android.graphics.Typeface
import app.atlas.Textures
import app.analytics.Logging
import app.core.SettingsStore
import app.sprite.SideSprite
import app.sprite.SizeAxis
import app.text.HorizontalAlign
import app.text.TextDirection
import app.text.VerticalPosition
import com.talderix.MyFatalException
import javax.microedition.khronos.opengles.GL10
import language.Language

class TutorialScene(context: Context, typeface: Typeface, fontSize: Float, lang: Language, scrWidthPx: Int, scrHeightPx: Int) : FrameWidget(context, scrWidthPx, scrHeightPx, 1280f, 1920f, 0.93f, arrayOf(Textures.common)) {

    /**
     * Both Runnables come from show5 and are nulled after running, so each runs at most once per
     * show5.
     */
    private var skipTask: Runnable? = null
    private var tutorialTask: Runnable? = null
    private var dialogType = 0 // No task:0, Skip:1, Reset:2
    private var tutorialEnabled = false

    private val titleText = createLocalizedString(getString2(Strings.tutorialTitle), fontSize * 0.8f, typeface, lang.settings, HorizontalAlign.CENTER, 720f, 1.1f)
    private val messageText = createAlbString(getString2(Strings.tutorialMessage), fontSize * 0.65f, typeface, lang.settings, HorizontalAlign.LEFT, 1000f, 1.1f)
    private val skipLabel = createLocalizedString(getString2(Strings.skipLabelText), fontSize * 0.65f, typeface, lang.settings, HorizontalAlign.LEFT, 800f, 0.9f)
    private val tutorialLabel = createPlainString(getString2(Strings.tutorialLabelText), fontSize, typeface)
    private val closeLabel = createPlainString(getString2(Strings.tutorialCloseLabelText), fontSize, typeface)
    /**
     * The same value feeds drawAlbStringAt and setScrollBounds, so the scroll region starts where
     * the message is drawn.
     */
    private val messageY = 1540f

    val isTutorialEnabled: Boolean
        get() = tutorialEnabled

    val startButton: SideSprite = SideSprite(1140f, 1780f, SizeAxis.HEIGHT, 200f, arrayOf(Textures.common.dismissIcon))
    val skipButton: SideSprite
    val tutorialButton: SideSprite
    val closeButton: SideSprite

    override fun drawScene(gl: GL10) {
        super.drawScene(gl)
        gl.glEnable(GL10.GL_BLEND)
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)

        val common = Textures.common
        val oval = common.textureId
        drawButtonImages(gl, startButton, 1f, 0.2f, 0.2f, oval, 0, 0.7f)
        drawAlbString(gl, titleText, 640f, 1740f, TextDirection.CENTER, VerticalPosition.CENTER, 0f, 1f, 1f, 1f, 1f)
        drawAlbStringAt(gl, messageText, 640f, messageY, TextDirection.CENTER, VerticalPosition.TOP, 0f, 1f, 1f, 1f, 1f)

        // The check mark shows the in-memory flag, which may not yet be persisted.
        drawButtonTextureAnimated(gl, skipButton, -420f, 0f, 120.00001f, 120.00001f, oval, if (tutorialEnabled) common.checkedRegion else common.uncheckedRegion, 1f, 1f, 1f, 1f)
        drawAlbButtonString(gl, skipLabel, skipButton, -320f, 0f, TextDirection.START, VerticalPosition.CENTER, 0f, 1f, 1f, 1f, 1f)

        drawButtonBorder(gl, tutorialButton)
        drawButtonLabel(gl, tutorialLabel, tutorialButton, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)
        drawButtonBorder(gl, closeButton)
        drawButtonLabel(gl, closeLabel, closeButton, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)

        drawSliderMirrored(gl, 1180f, 10f, 1f, 1f, 1f, 1f)
        gl.glDisable(GL10.GL_BLEND)
    }

    fun toggleTutorial() {
        tutorialEnabled = !tutorialEnabled
    }

    fun showSkipDialog() {
        dialogType = 1
        super.hideFrom(Anchor.TOP)
    }

    /**
     * Sets type 0, so onDialogDisappeared runs neither Runnable and only persists the flag.
     */
    fun showTutorialDialog() {
        dialogType = 0
        super.hideFrom(Anchor.TOP)
    }

    fun showResetDialog() {
        dialogType = 2
        super.hideFrom(Anchor.TOP)
    }

    fun enableTutorial() {
        tutorialEnabled = true
        // Unlike toggleTutorial, this writes to settings at once.
        SettingsStore.obtain(context).setBoolean("PrK1_M", true)
    }

    override fun onBackPressed(): Boolean {
        dispatchClick(startButton)
        return true
    }

    fun onDialogDisappeared() {
        when (dialogType) {
            1 -> {
                // If no Runnable is set, for example after a second dismissal of the same type
                // without a new show5, the exception is reported. Debug builds throw it; release
                // builds only close the dialog.
                if (skipTask != null) {
                    skipTask!!.run()
                    skipTask = null
                } else {
                    val error = MyFatalException("onDialogDisappeared [Skip task] is null!! Must NOT be null. however, it just closes the dialog. Not so serious.")
                    Logging.reportException(error)
                    if (BuildConfig.DEBUG) throw error
                }
            }
            2 -> {
                if (tutorialTask != null) {
                    tutorialTask!!.run()
                    tutorialTask = null
                } else {
                    val error = MyFatalException("onDialogDisappeared [Tutorial task] is null!! Must NOT be null. however, it just closes the dialog. Not so serious.")
                    Logging.reportException(error)
                    if (BuildConfig.DEBUG) throw error
                }
            }
        }
        // Runs on every dismissal, including type 0, so a toggle made in this frame is saved here.
        SettingsStore.obtain(context).setBoolean("PrK1_M", tutorialEnabled)
    }

    fun show5(skipTask: Runnable, tutorialTask: Runnable) {
        this.skipTask = skipTask
        this.tutorialTask = tutorialTask
        // All four buttons are reset before the frame slides in.
        startButton.reset()
        skipButton.reset()
        tutorialButton.reset()
        closeButton.reset()
        super.showFrom(Anchor.TOP)
    }

    override fun clear() {
        titleText.markDirty()
        messageText.markDirty()
        skipLabel.markDirty()
        tutorialLabel.markDirty()
        closeLabel.markDirty()
    }

    /**
     * Created before the buttons below, so no wait: this init only registers all six buttons with
     * the frame after they are built.
     */
    init {
        skipButton = SideSprite(640f, 660f, 1040f, 200f, emptyArray())
        tutorialButton = SideSprite(640f, 440f, 1040f, 200f, emptyArray())
        closeButton = SideSprite(640f, 200f, 1040f, 200f, emptyArray())

        startButton.scaleMultiplier = 0.8f
        setScrollBounds(messageY, 800f, measureAlbStringWidth(messageText))
        // When the key was never written, the tutorial counts as enabled.
        tutorialEnabled = SettingsStore.obtain(context).getBoolean("PrK1_M", true)

        addButton(startButton)
        addButton(skipButton)
        addButton(tutorialButton)
        addButton(closeButton)
    }
}
