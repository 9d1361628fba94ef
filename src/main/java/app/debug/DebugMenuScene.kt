/*
 * Builds an OpenGL debug menu laid out in a 1280 by 2320 unit space: a small toggle icon, two
 * full-width checkbox rows and twenty half-width buttons arranged as two columns of ten. The
 * constructor registers every button with the FrameWidget base and then hides them. drawScene
 * repaints each frame from two flags: the shared LogBuffer setting and this scene's own
 * debugEnabled field. The public toggle and show methods only change those flags or call the base
 * show/hide, so the next drawScene picks up any change.
 */
package app.debug

import android.content.Context
import android.graphics.Typeface
import app.atlas.Textures
import animation.Anchor
import app.screen.FrameWidget
import app.sprite.SideSprite
import app.sprite.SizeAxis
import app.text.TextDirection
import graphics.sprites.FramePanel
import javax.microedition.khronos.opengles.GL10

class DebugMenuScene(
    context: Context,
    typeface: Typeface,
    width: Int,
    height: Int
) : FrameWidget(
    context,
    width,
    height,
    1280f,
    2320f,
    1f,
    arrayOf(Textures.common)
) {
    /**
     * Local flag behind the second checkbox row. It is changed only by setDebugEnabled and
     * toggleDebug, and is read on every drawScene call.
     */
    private var debugEnabled = false

    private val baseTextSize = 126f
    /**
     * Every label size is derived from this one height: most labels use it as is, several use 0.8
     * of it, and the vanish label uses 0.55.
     */
    private val textSize = FramePanel.getTextHeight(typeface, baseTextSize)
    private val debugModeLabel = createPlainString("デバッグモード", textSize * 0.8f, typeface)
    private val logOnScreenLabel = createPlainString("log on screen", textSize * 0.8f, typeface)
    private val keyLabelA = createPlainString("A", textSize, typeface)
    private val keyLabelB = createPlainString("B", textSize, typeface)
    private val keyLabelC = createPlainString("C", textSize, typeface)
    private val keyLabelD = createPlainString("D", textSize, typeface)
    private val keyLabelE = createPlainString("E", textSize, typeface)
    private val keyLabelF = createPlainString("F", textSize, typeface)
    private val keyLabelG = createPlainString("G", textSize, typeface)
    private val keyLabelH = createPlainString("H", textSize, typeface)
    private val keyLabelI = createPlainString("I", textSize, typeface)
    private val keyLabelJ = createPlainString("J", textSize, typeface)
    private val keyLabelK = createPlainString("K", textSize, typeface)
    private val keyLabelL = createPlainString("L", textSize, typeface)
    private val keyLabelM = createPlainString("M", textSize, typeface)
    private val reviewLabel = createPlainString("Review", textSize, typeface)
    private val sendLogLabel = createPlainString("Send log", textSize * 0.8f, typeface)
    private val crashLabel = createPlainString("Crash", textSize * 0.8f, typeface)
    private val dataSendLabel = createPlainString("データ送信", textSize, typeface)
    private val mediationTestLabel = createPlainString("Mediation Test", textSize * 0.8f, typeface)
    private val resetLabel = createPlainString("Reset", textSize * 0.8f, typeface)
    private val vanishLabel = createPlainString("vanish for 10min", textSize * 0.55f, typeface)

    /**
     * Width of the two top rows. Centred at x 640, half of the 1280 width, it leaves 120 units of
     * margin in total.
     */
    private val buttonWidth = 1040f
    private val buttonHeight = 180f
    /**
     * Used as the x position of the checkbox icon in both top rows, so the icon sits at x 192 and
     * the label is offset from it.
     */
    private val buttonSize = 192f

    /**
     * Unlike the other buttons, this one is sized by height alone and drawn from a texture region,
     * then scaled down to 0.65.
     */
    val debugToggleButton = SideSprite(1154f, 2194f, SizeAxis.HEIGHT, 180f, arrayOf(Textures.common.debugButtonRegion())).also {
        it.scaleMultiplier = 0.65f
    }
    val topButton = SideSprite(640f, 2220f, buttonWidth, buttonHeight, arrayOf())
    val secondButton = SideSprite(640f, 2100f, buttonWidth, buttonHeight, arrayOf())
    /**
     * Every grid button shares one height, so rows 200 units apart always leave a 20-unit gap.
     * Columns at x 340 and 940 are 600 apart, so two 500-wide buttons leave 100 units between
     * them.
     */
    val leftButton1 = SideSprite(340f, 1940f, 500f, buttonHeight, arrayOf())
    val leftButton2 = SideSprite(340f, 1740f, 500f, buttonHeight, arrayOf())
    val leftButton3 = SideSprite(340f, 1540f, 500f, buttonHeight, arrayOf())
    val leftButton4 = SideSprite(340f, 1340f, 500f, buttonHeight, arrayOf())
    val leftButton5 = SideSprite(340f, 1140f, 500f, buttonHeight, arrayOf())
    val leftButton6 = SideSprite(340f, 940f, 500f, buttonHeight, arrayOf())
    val leftButton7 = SideSprite(340f, 740f, 500f, buttonHeight, arrayOf())
    val rightButton1 = SideSprite(940f, 1940f, 500f, buttonHeight, arrayOf())
    val rightButton2 = SideSprite(940f, 1740f, 500f, buttonHeight, arrayOf())
    val rightButton3 = SideSprite(940f, 1540f, 500f, buttonHeight, arrayOf())
    val rightButton4 = SideSprite(940f, 1340f, 500f, buttonHeight, arrayOf())
    val rightButton5 = SideSprite(940f, 1140f, 500f, buttonHeight, arrayOf())
    val rightButton6 = SideSprite(940f, 940f, 500f, buttonHeight, arrayOf())
    val rightButton7 = SideSprite(940f, 740f, 500f, buttonHeight, arrayOf())
    val leftButton8 = SideSprite(340f, 540f, 500f, buttonHeight, arrayOf())
    val leftButton9 = SideSprite(340f, 340f, 500f, buttonHeight, arrayOf())
    val leftButton10 = SideSprite(340f, 140f, 500f, buttonHeight, arrayOf())
    val rightButton8 = SideSprite(940f, 540f, 500f, buttonHeight, arrayOf())
    val rightButton9 = SideSprite(940f, 340f, 500f, buttonHeight, arrayOf())
    val rightButton10 = SideSprite(940f, 140f, 500f, buttonHeight, arrayOf())

    /**
     * Registration order follows the field order rather than the on-screen order, so the left and
     * right columns 8 to 10 come last.
     */
    init {
        addButton(debugToggleButton)
        addButton(topButton)
        addButton(secondButton)
        addButton(leftButton1)
        addButton(leftButton2)
        addButton(leftButton3)
        addButton(leftButton4)
        addButton(leftButton5)
        addButton(leftButton6)
        addButton(leftButton7)
        addButton(rightButton1)
        addButton(rightButton2)
        addButton(rightButton3)
        addButton(rightButton4)
        addButton(rightButton5)
        addButton(rightButton6)
        addButton(rightButton7)
        addButton(leftButton8)
        addButton(leftButton9)
        addButton(leftButton10)
        addButton(rightButton8)
        addButton(rightButton9)
        addButton(rightButton10)
        // Iterates the scene itself and hides each item, so the menu starts invisible until the
        // base show is called.
        for (button in this) {
            button.setVisible(false)
        }
    }

    /**
     * Draws a green border whose opacity follows the scene's alpha at 60 percent, so borders fade
     * together with the scene.
     */
    private fun drawGreenButton(gl: GL10, button: SideSprite) {
        drawButtonBorder(gl, button, 0.2f, 0.9f, 0.2f, alpha * 0.6f)
    }

    override fun drawScene(gl: GL10) {
        // The base scene is drawn first so that everything below overlays it. Blending stays
        // enabled for all button draws and is turned off again at the end, so it does not leak
        // into later drawing.
        super.drawScene(gl)
        // GL_BLEND with (GL_ONE, GL_ONE_MINUS_SRC_ALPHA)
        gl.glEnable(GL10.GL_BLEND)
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)
        val textureId = Textures.common.textureId
        drawButtonTexture(gl, debugToggleButton, textureId, 0, 1f, 1f, 1f, 1f)
        // The top row's checkbox shows the global LogBuffer state, not this scene's flag. The only
        // difference between the two branches is the on or off texture region.
        if (LogBuffer.isEnabled()) {
            drawButtonTextureMirrored(gl, topButton, buttonSize, topButton.y, 108.00001f, 108.00001f, textureId, Textures.common.checkOnRegion(), 1f, 1f, 1f, 1f)
        } else {
            drawButtonTextureMirrored(gl, topButton, buttonSize, topButton.y, 108.00001f, 108.00001f, textureId, Textures.common.checkOffRegion(), 1f, 1f, 1f, 1f)
        }
        drawButtonStringMirrored(gl, debugModeLabel, topButton, -330f, 0f, TextDirection.START, 0f, 1f, 1f, 1f, 1f)
        // The second row's checkbox shows the local debugEnabled flag instead.
        if (debugEnabled) {
            drawButtonTextureMirrored(gl, secondButton, buttonSize, secondButton.y, 108.00001f, 108.00001f, textureId, Textures.common.checkOnRegion(), 1f, 1f, 1f, 1f)
        } else {
            drawButtonTextureMirrored(gl, secondButton, buttonSize, secondButton.y, 108.00001f, 108.00001f, textureId, Textures.common.checkOffRegion(), 1f, 1f, 1f, 1f)
        }
        drawButtonStringMirrored(gl, logOnScreenLabel, secondButton, -330f, 0f, TextDirection.START, 0f, 1f, 1f, 1f, 1f)
        // Each grid button is drawn as a green border followed by its centred label. The pairs run
        // down the left column, then the right column, then rows 8 to 10.
        drawGreenButton(gl, leftButton1)
        drawButtonLabel(gl, keyLabelA, leftButton1, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)
        drawGreenButton(gl, leftButton2)
        drawButtonLabel(gl, keyLabelB, leftButton2, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)
        drawGreenButton(gl, leftButton3)
        drawButtonLabel(gl, keyLabelC, leftButton3, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)
        drawGreenButton(gl, leftButton4)
        drawButtonLabel(gl, keyLabelD, leftButton4, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)
        drawGreenButton(gl, leftButton5)
        drawButtonLabel(gl, keyLabelE, leftButton5, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)
        drawGreenButton(gl, leftButton6)
        drawButtonLabel(gl, keyLabelF, leftButton6, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)
        drawGreenButton(gl, leftButton7)
        drawButtonLabel(gl, keyLabelG, leftButton7, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)
        drawGreenButton(gl, rightButton1)
        drawButtonLabel(gl, keyLabelH, rightButton1, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)
        drawGreenButton(gl, rightButton2)
        drawButtonLabel(gl, keyLabelI, rightButton2, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)
        drawGreenButton(gl, rightButton3)
        drawButtonLabel(gl, keyLabelJ, rightButton3, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)
        drawGreenButton(gl, rightButton4)
        drawButtonLabel(gl, keyLabelK, rightButton4, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)
        drawGreenButton(gl, rightButton5)
        drawButtonLabel(gl, keyLabelL, rightButton5, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)
        drawGreenButton(gl, rightButton6)
        drawButtonLabel(gl, keyLabelM, rightButton6, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)
        drawGreenButton(gl, rightButton7)
        drawButtonLabel(gl, reviewLabel, rightButton7, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)
        drawGreenButton(gl, leftButton8)
        drawButtonLabel(gl, sendLogLabel, leftButton8, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)
        drawGreenButton(gl, leftButton9)
        // This label passes 1, 0, 0, 1 as its last four arguments, where every other label passes
        // 1, 1, 1, 1.
        drawButtonLabel(gl, crashLabel, leftButton9, TextDirection.CENTER, 0f, 1f, 0f, 0f, 1f)
        drawGreenButton(gl, leftButton10)
        drawButtonLabel(gl, dataSendLabel, leftButton10, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)
        drawGreenButton(gl, rightButton8)
        drawButtonLabel(gl, mediationTestLabel, rightButton8, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)
        drawGreenButton(gl, rightButton9)
        drawButtonLabel(gl, resetLabel, rightButton9, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)
        drawGreenButton(gl, rightButton10)
        drawButtonLabel(gl, vanishLabel, rightButton10, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)
        gl.glDisable(GL10.GL_BLEND)
    }

    /**
     * Stores the flag and then shows the scene from the top anchor. Calling it with either value
     * therefore always shows the menu.
     */
    fun setDebugEnabled(enabled: Boolean) {
        debugEnabled = enabled
        super.showFrom(Anchor.TOP)
    }

    /**
     * Despite its name, this only hides the scene toward the top anchor; it does not move any
     * button.
     */
    fun alignTop() {
        super.hideFrom(Anchor.TOP)
    }

    /**
     * Flips the shared LogBuffer setting rather than a field of this scene. Its effect appears in
     * the top row's checkbox on the next drawScene.
     */
    fun toggleGlobalSetting() {
        LogBuffer.setEnabled(!LogBuffer.isEnabled())
    }

    /**
     * Returns the new value, so a caller can act on the state after the flip. For example, false
     * becomes true and true is returned.
     */
    fun toggleDebug(): Boolean {
        debugEnabled = !debugEnabled
        return debugEnabled
    }

    /**
     * Calls markDirty on all 22 label objects and nothing else. Button visibility and both flags
     * are left unchanged.
     */
    override fun clear() {
        debugModeLabel.markDirty()
        logOnScreenLabel.markDirty()
        keyLabelA.markDirty()
        keyLabelB.markDirty()
        keyLabelC.markDirty()
        keyLabelD.markDirty()
        keyLabelE.markDirty()
        keyLabelF.markDirty()
        keyLabelG.markDirty()
        keyLabelH.markDirty()
        keyLabelI.markDirty()
        keyLabelJ.markDirty()
        keyLabelK.markDirty()
        keyLabelL.markDirty()
        keyLabelM.markDirty()
        reviewLabel.markDirty()
        sendLogLabel.markDirty()
        crashLabel.markDirty()
        dataSendLabel.markDirty()
        mediationTestLabel.markDirty()
        resetLabel.markDirty()
        vanishLabel.markDirty()
    }

    companion object
}
