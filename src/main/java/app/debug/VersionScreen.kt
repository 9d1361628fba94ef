/*
 * Shows the latest LogBuffer debug string as a text label and also holds the debug on/off state.
 * On each frame, renderContent copies the buffer's last string into the label when it has changed.
 * The base enabled flag can only be changed through setDebugEnabled, because setEnabled is
 * overridden to do nothing.
 */
package app.debug

import android.content.Context
import language.Language
import app.text.HorizontalAlign
import app.text.TextDirection
import app.text.VerticalPosition
import app.ui.scroll.GlScreen
import graphics.sprites.TextSprite
import javax.microedition.khronos.opengles.GL10

class VersionScreen(context: Context) : GlScreen(context) {

    private val versionLabel: TextSprite = TextSprite(
        context, 5.0f, 100.0f, "",
        /*DebugFontSize*/20.0f, null,
        Language.ja.settings, HorizontalAlign.LEFT,
        1060f, 1.0f,
        TextDirection.START,
        VerticalPosition.BOTTOM,
        0f, 0f, 0f, 0f, 1.0f
    )

    init {
        // The setEnabled(true) call below hits the overridden setEnabled and changes nothing, so
        // the screen starts disabled through setDebugEnabled(false).
        addChild(versionLabel)
        setEnabled(true)
        setDebugEnabled(false)
    }

    override fun renderContent(gl: GL10) {
        super.renderContent(gl)
        // Compared first so the label text is assigned only when the buffer's latest string has
        // changed.
        if (versionLabel.text != LogBuffer.getLastDebugString()) {
            versionLabel.text = LogBuffer.getLastDebugString()
        }
    }

    override fun isEnabled(): Boolean {
        return super.isEnabled()
    }

    /**
     * Calls through setEnabled cannot change this screen. setDebugEnabled reaches the base
     * flag directly.
     */
    override fun setEnabled(value: Boolean) {
        // Ignored; use setDebugEnabled() instead.
    }

    /** public method ====================================================*/
    fun clearDebugData() {
        LogBuffer.clear()
    }

    fun setDebugEnabled(enbled:Boolean) {
        super.setEnabled(enbled)
    }

    /*** static objects ===============================================================*/
    companion object {

    }
}
