/*
 * Draws a modal confirmation frame with a localized title and two labelled buttons, and remembers
 * whether it was last closed by confirm or by cancel. drawScene draws the base frame first, then
 * the title, borders and labels under premultiplied-alpha blending. confirm and cancel set the
 * flag and then slide the frame out toward the bottom. reset slides it back in from the bottom,
 * and isConfirmed is read after a choice. A back press is handled as a click on the secondary
 * button.
 */
package app.screen

import android.content.Context
import android.graphics.Typeface
import animation.Anchor
import app.atlas.Textures
import app.sprite.SideSprite
import app.text.HorizontalAlign
import app.text.TextDirection
import app.text.VerticalPosition
import javax.microedition.khronos.opengles.GL10
import language.Language
import com.talderix.easysudokuclassic.R.string as Strings

/** Frame width in world units. */
private const val DIALOG_WIDTH = 1280f

/** Modal confirmation dialog with a title and two buttons. */
class ConfirmDialog(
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
    DIALOG_WIDTH,
    1920f,
    0.93f,
    100f,
    420f,
    arrayOf(Textures.common),
) {
    companion object

    private val titleText = createLocalizedString(
        getString2(Strings.confirmDialogTitle),
        scale,
        typeface,
        lang.settings,
        HorizontalAlign.CENTER,
        1000f,
        1.2f,
    )
    private val primaryLabel = createPlainString(getString2(Strings.confirmDialogPrimaryLabel), scale, typeface)
    private val secondaryLabel = createPlainString(getString2(Strings.confirmDialogSecondaryLabel), scale, typeface)
    /**
     * Both buttons are centred at x 640, half of DIALOG_WIDTH. The primary one sits above at y 870
     * and the secondary at y 600. Neither carries texture regions, so only a border and a label
     * are drawn.
     */
    val primaryButton: SideSprite =
        SideSprite(640f, 870f, 940f, 200f, emptyArray())
    val secondaryButton: SideSprite =
        SideSprite(640f, 600f, 940f, 200f, emptyArray())

    /**
     * Starts false, so isConfirmed returns false until confirm runs, and cancel sets it back to
     * false.
     */
    private var confirmed = false

    init {
        addButton(primaryButton)
        addButton(secondaryButton)
    }

    /**
     * The base frame is drawn first so that text and borders land on top. Blending is turned off
     * at the end so later drawing does not inherit it.
     */
    override fun drawScene(gl: GL10) {
        super.drawScene(gl)
        gl.glEnable(GL10.GL_BLEND)
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)

        val dt = TextDirection.CENTER
        val vp = VerticalPosition.CENTER
        // The title is centred at (640, 1200), above both buttons.
        drawAlbString(gl, titleText, 640f, 1200f, dt, vp, 0f, 1f, 1f, 1f, 1f)

        drawButtonBorder(gl, primaryButton)
        drawButtonLabel(gl, primaryLabel, primaryButton, dt, 0f, 1f, 1f, 1f, 1f)

        drawButtonBorder(gl, secondaryButton)
        drawButtonLabel(gl, secondaryLabel, secondaryButton, dt, 0f, 1f, 1f, 1f, 1f)

        gl.glDisable(GL10.GL_BLEND)
    }

    /** Confirm and hide the dialog. */
    fun confirm() {
        // The flag is set before hideFrom is called, so isConfirmed already reports the result
        // while the frame is leaving.
        confirmed = true
        super.hideFrom(Anchor.BOTTOM)
    }

    /** Cancel and hide the dialog. */
    fun cancel() {
        confirmed = false
        super.hideFrom(Anchor.BOTTOM)
    }

    /** Returns `true` after the dialog was confirmed. */
    fun isConfirmed(): Boolean = confirmed

    /** Resets the dialog state and shows it from the bottom. */
    fun reset() {
        // Nothing here clears confirmed, so the flag keeps the last result until confirm or cancel
        // runs again.
        resetButtons()
        // Full opacity is restored before the frame is shown again.
        setOpacity(1f)
        super.showFrom(Anchor.BOTTOM)
    }

    /**
     * Returning true reports the back press as handled after it has been routed to the secondary
     * button.
     */
    override fun onBackPressed(): Boolean {
        dispatchClick(secondaryButton)
        return true
    }

    /**
     * Only the three texts are marked dirty; the confirmed flag and the buttons are left as they
     * are.
     */
    override fun clear() {
        titleText.markDirty()
        primaryLabel.markDirty()
        secondaryLabel.markDirty()
    }
}
