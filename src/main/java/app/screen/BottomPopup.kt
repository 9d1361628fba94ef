/*
 * Builds a bottom-anchored menu popup on FrameWidget: a close icon, a title and three wide
 * buttons, all registered in init and drawn with their labels every frame. Callers get the buttons
 * through the getters to handle clicks, and use setExtraVisible to switch the top panel, reset
 * buttons and opacity, and slide the popup in from the bottom. The expanded flag is only stored
 * and read back; collapse and expand both set it and then call hideFrom with the bottom anchor.
 */
package app.screen

import android.content.Context
import android.graphics.Typeface
import app.atlas.Textures
import animation.Anchor
import app.sprite.SideSprite
import app.sprite.SizeAxis
import com.talderix.easysudokuclassic.R.string as Strings
import app.text.TextDirection
import javax.microedition.khronos.opengles.GL10

class BottomPopup(
        context: Context,
        typeface: Typeface,
        textSize: Float,
        viewSize: Int,
        viewLength: Int
) : FrameWidget(
        context, viewSize, viewLength,
        1280f, 1920f,
        0.93f, 50f, 370f,

        arrayOf(Textures.common)
) {
    private val titleLabel = createPlainString(getString2(Strings.menu_title),
            textSize, typeface)
    private val firstLabel = createPlainString(getString2(Strings.button_restart),
            textSize, typeface)
    private val secondLabel = createPlainString(getString2(Strings.menu_middle_option),
            textSize, typeface)
    private val thirdLabel = createPlainString(getString2(Strings.menu_bottom_option),
            textSize, typeface)

    /**
     * Set only by collapse and expand and read only by isExpanded; drawing and touch handling in
     * this class do not look at it.
     */
    private var expanded = false

    /**
     * Close icon in the upper right; back presses are routed to it, so one click handler covers
     * both.
     */
    private val primaryButton = SideSprite(1090f, 1410f,
            SizeAxis.HEIGHT, 200f, arrayOf(Textures.common.closeIcon()
            ))

    /**
     * Topmost wide button; setExtraVisible sets its touchable flag, and drawScene also reads that
     * flag to choose the title height.
     */
    private val extraPanel = SideSprite(640f,
            1090f,
            1040f, 200f,
            arrayOf())

    private val firstButton = SideSprite(640f, 820f,
            1040f, 200f,
            arrayOf())

    private val secondButton = SideSprite(640f, 550f,
            1040f, 200f,
            arrayOf())


    init {
        primaryButton.scaleMultiplier = 0.8f

        addButton(primaryButton)

        addButton(extraPanel)
        addButton(firstButton)
        addButton(secondButton)
    }

    override fun drawScene(gl: GL10) {
        super.drawScene(gl)

        // Blending is on only for this popup's own drawing and is turned off at the end; GL_ONE
        // with one-minus-source-alpha expects colours already multiplied by their alpha.
        gl.glEnable(GL10.GL_BLEND)
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)

        // the title moves up when the extra panel is shown
        val center = if (extraPanel.touchable) 1410f else 1220f
        drawString(
            gl,
            titleLabel,
            640f,
            center,
            TextDirection.CENTER,
            0f, 1f, 1f, 1f, 1f
        )

        drawButtonImages(gl, primaryButton, 1f, 0.2f, 0.2f, Textures.common.textureId, 0, 0.7f)

        drawGreyButton(gl, extraPanel)
        drawButtonLabel(gl, firstLabel, extraPanel, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)

        drawButtonBorder(gl, firstButton)
        drawButtonLabel(gl, secondLabel, firstButton, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)
        drawButtonBorder(gl, secondButton)
        drawButtonLabel(gl, thirdLabel, secondButton, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)

        gl.glDisable(GL10.GL_BLEND)
    }

    fun collapse() {
        expanded = false
        super.hideFrom(Anchor.BOTTOM)
    }

    fun expand() {
        expanded = true
        super.hideFrom(Anchor.BOTTOM)
    }

    fun getPrimaryButton(): SideSprite {
        return primaryButton
    }

    fun getFirstButton(): SideSprite {
        return firstButton
    }

    fun getSecondButton(): SideSprite {
        return secondButton
    }

    fun isExpanded(): Boolean {
        return expanded
    }

    fun getExtraPanel(): SideSprite {
        return extraPanel
    }

    /**
     * Sets the panel's touchable state, then resets the buttons and sets opacity back to 1 before
     * the slide-in, so a reopened popup starts fully opaque.
     */
    fun setExtraVisible(visible: Boolean) {
        extraPanel.touchable = visible
        resetButtons()
        setOpacity(1.0f)
        super.showFrom(Anchor.BOTTOM)
    }

    /**
     * Treats back as a click on the close icon and reports the press as handled by returning true.
     */
    override fun onBackPressed(): Boolean {
        dispatchClick(primaryButton)
        return true
    }

    /**
     * Only marks the four label strings dirty; button positions, the expanded flag and the panel
     * state stay as they are.
     */
    override fun clear() {
        titleLabel.markDirty()
        firstLabel.markDirty()
        secondLabel.markDirty()
        thirdLabel.markDirty()
    }

    companion object {}
}
