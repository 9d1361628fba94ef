/*
 * Draws a full-frame panel for the current life state, plus three selectable panels, on a
 * FrameWidget given the common atlas and the numeric font's atlas. Each drawScene reads the life
 * state from App's property data. With a zero count it shows the normal title, the elapsed
 * milliseconds, and the rewardPanel and nextPhase choices. Otherwise it shows the quiz title, the
 * count, and only alreadyPlayedCancel. showOption stores a GameLevel that switches the third
 * panel's label, and the getters expose the four buttons and that selection.
 */
package app.screen

import android.content.Context
import android.graphics.Typeface
import app.atlas.Textures
import app.core.App
import app.font.FontFamily
import app.gamelevel.GameLevel
import app.graphics.TextRenderer
import app.sprite.SideSprite
import app.sprite.SizeAxis
import app.text.TextDirection
import animation.Anchor
import app.core.ThemeColor
import javax.microedition.khronos.opengles.GL10
import com.talderix.easysudokuclassic.R.string as Strings

class DialogView(
    context: Context, typeface: Typeface, buttonInset: Float,
    _numericType: FontFamily, width: Int, height: Int
) : FrameWidget(
    context, width, height, 1280f, 1920f, 0.93f,
    arrayOf(Textures.common, _numericType.regularStyle.atlas)
) {
    /**
     * Kept as a field because the constructor parameter is not a property; its regularStyle draws
     * every number on this screen.
     */
    private val numericFont = _numericType
    /**
     * Sizes scale from buttonInset: titles and withdrawLabel at 0.65, phase labels at 0.55,
     * okLabel and bestLabel at 1.0. With buttonInset 100 that gives 65, 55 and 100.
     */
    private val titleNorm = createPlainString(getString2(Strings.titleNorm), 0.65f * buttonInset, typeface)
    private val titleQuiz = createPlainString(getString2(Strings.titleQuiz), 0.65f * buttonInset, typeface)
    private val phaseLabelQuiz = createPlainString(getString2(Strings.phaseLabelQuiz), 0.55f * buttonInset, typeface)
    private val phaseLabelConfirm = createPlainString(getString2(Strings.phaseLabelConfirm), 0.55f * buttonInset, typeface)
    private val okLabel = createPlainString(getString2(Strings.ok), buttonInset, typeface)
    private val bestLabel = createPlainString(getString2(Strings.best), buttonInset, typeface)
    private val withdrawLabel = createPlainString(getString2(Strings.withdraw), 0.65f * buttonInset, typeface)
    /**
     * Same x offset as the number drawn in rewardPanel, so the withdraw label in nextPhase lines
     * up under it.
     */
    private val singleAlignCenter = -74.4f
    /**
     * Derived from the measured height of withdrawLabel, so it follows the text and font: a height
     * of 60 gives 30 + 14.4 = 44.4. Used as the cancel icon's x offset in nextPhase.
     */
    private val singleAlignCorrect = measureUglStringHeight(withdrawLabel) / 2.0f + 14.400001f

    /**
     * The only sprite with a texture. The other three have empty texture arrays and get their
     * border and content from drawConfirmPhase.
     */
    private val mainButton = SideSprite(1140f, 1780f, SizeAxis.HEIGHT, 200f, arrayOf(Textures.common.bigButton))
    private val alreadyPlayedCancel = SideSprite(640f, 320f, 1040f, 200f, emptyArray())
    private val rewardPanel = SideSprite(640f, 650f, 1040f, 300f, emptyArray())
    private val nextPhase = SideSprite(640f, 290f, 1040f, 300f, emptyArray())
    /**
     * Null makes alreadyPlayedCancel show okLabel, and any level makes it show bestLabel. Set by
     * showOption and cleared by clearSelection.
     */
    private var selected: GameLevel? = null

    /**
     * mainButton is scaled to 0.8 before all four sprites are registered once with addButton.
     */
    init {
        mainButton.scaleMultiplier = 0.8f
        addButton(mainButton)
        addButton(alreadyPlayedCancel)
        addButton(rewardPanel)
        addButton(nextPhase)
    }

    // Draws the two choice panels and the bottom button; visibility is set by the caller
    private fun drawConfirmPhase(gl: GL10, buttonColor: Int) {
        // Colors are read from the current theme on each call, so a theme switch shows on the next
        // drawn frame.
        val action = TextDirection.CENTER
        val red = ThemeColor.getCurrentTheme().color6Red
        val green = ThemeColor.getCurrentTheme().color6Green
        val blue = ThemeColor.getCurrentTheme().color6Blue
        drawButtonBorder(gl, rewardPanel)
        drawButtonString(
            gl,
            phaseLabelQuiz,
            rewardPanel,
            0.0f,
            54f,
            action,
            0.0f,
            red,
            green,
            blue,
            1.0f
        )
        // The number uses numericFont at offset (-74.4, -50) from the panel, the x that
        // singleAlignCenter repeats for nextPhase.
        drawButtonText(
            gl,
            rewardPanel,
            -74.4f,
            -50f,
            132.00002f,
            132.00002f,
            numericFont.regularStyle,
            80,
            true,
            TextRenderer.NumberAlign.CENTER,
            true,
            0.0f,
            1.0f,
            1.0f,
            1.0f,
            1.0f
        )
        drawButtonTextureAnimated(
            gl,
            rewardPanel,
            80.40001f,
            -50f,
            120.00001f,
            120.00001f,
            buttonColor,
            Textures.common.okIcon,
            1.0f,
            1.0f,
            1.0f,
            1.0f
        )
        drawButtonBorder(gl, nextPhase)
        drawButtonString(gl, phaseLabelConfirm, nextPhase, 0.0f, 54f, action, 0.0f, red, green, blue, 1.0f)
        drawButtonString(gl, withdrawLabel, nextPhase, singleAlignCenter, -50f, action, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f)
        drawButtonTextureAnimated(gl, nextPhase, singleAlignCorrect, -50f, 120.00001f, 120.00001f, buttonColor, Textures.common.cancelIcon, 1.0f, 1.0f, 1.0f, 1.0f)
        drawButtonBorder(gl, alreadyPlayedCancel)
        drawButtonLabel(gl, if (selected == null) okLabel else bestLabel, alreadyPlayedCancel, action, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f)
    }

    override fun drawScene(gl: GL10) {
        super.drawScene(gl)
        // Premultiplied-alpha blending covers only this screen's drawing after the base frame, and
        // is disabled again at the end so later drawing is unaffected.
        gl.glEnable(GL10.GL_BLEND)
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)
        val bgColor = Textures.common.textureId
        // Fetched every frame, so the panel follows life state changes without a separate refresh.
        val reward = App.getInstance().awaitPropertyData().getLifeState()
        val scalar = reward.count
        val totalMillis = reward.elapsedMillis
        // True for a nonzero count; it picks the title, the number shown and which panels are
        // visible.
        val position = scalar != 0
        drawButtonImages(gl, mainButton, 1.0f, 0.2f, 0.2f, bgColor, 0, 0.7f)
        drawTextureCenteredAnimated(gl, 640f, 1500f, 380f, 380f, bgColor, Textures.common.buttonBig, 1.0f, 1.0f, 1.0f, 1.0f)
        // The bar spans 600 wide around x 640: startX 340, endX 940, left cap up to 406.67, right
        // cap from 873.33 (the x held in barWidth), y 900 to 1100.
        val size = 600.0f / 2
        val startX = 640f - size
        val endX = size + 640f
        val barRight = 66.666664f + startX
        val barWidth = endX - 66.666664f
        // Three-part bar: left cap, middle, right cap
        drawTextureRectSimple(gl, startX, 1100f, barRight, 900f, bgColor, Textures.common.buttonLeft, 1.0f, 1.0f, 1.0f, 0.4f)
        drawTextureRectSimple(gl, barRight, 1100f, barWidth, 900f, bgColor, Textures.common.buttonMiddle, 1.0f, 1.0f, 1.0f, 0.4f)
        drawTextureRectSimple(gl, barWidth, 1100f, endX, 900f, bgColor, Textures.common.buttonRight, 1.0f, 1.0f, 1.0f, 0.4f)
        // Zero count: the elapsed milliseconds are drawn as a long at size 140 under titleNorm.
        if (!position) {
            drawString(gl, titleNorm, 640f, 160 + 1000f, TextDirection.CENTER, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f)
            val diameter = 140.0f
            val style = numericFont.regularStyle
            val align = TextRenderer.NumberAlign.CENTER
            drawTextLong(gl, 640f, 1000f, diameter, diameter, style, totalMillis, align, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f)
        } else {
            // Nonzero count: for example, count 3 draws 3 at size 200 under titleQuiz.
            drawString(gl, titleQuiz, 640f, 160 + 1000f, TextDirection.CENTER, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f)
            val diameter = 200.0f
            val style = numericFont.regularStyle
            val align = TextRenderer.NumberAlign.CENTER
            drawText(gl, 640f, 1000f, diameter, diameter, style, scalar, true, align, false, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f)
        }
        // Set before drawConfirmPhase in the same frame. Count 0 shows rewardPanel and nextPhase,
        // and count 3 shows only alreadyPlayedCancel.
        rewardPanel.setVisible(!position)
        nextPhase.setVisible(!position)
        alreadyPlayedCancel.setVisible(position)
        drawConfirmPhase(gl, bgColor)
        gl.glDisable(GL10.GL_BLEND)
    }

    override fun onBackPressed(): Boolean {
        // Back acts as a tap on mainButton, and true is always returned.
        dispatchClick(mainButton)
        return true
    }

    override fun clear() {
        // Flags all seven strings built with createPlainString; a new string field needs its own
        // line here to be flagged alike.
        titleNorm.markDirty()
        phaseLabelConfirm.markDirty()
        titleQuiz.markDirty()
        phaseLabelQuiz.markDirty()
        okLabel.markDirty()
        bestLabel.markDirty()
        withdrawLabel.markDirty()
    }

    /**
     * The option is stored before resetButtons and showFrom, so the first frame shown already uses
     * the matching label.
     */
    fun showOption(`is`: Boolean, option: GameLevel?) {
        setSkipBaseDraw(`is`)
        selected = option
        resetButtons()
        showFrom(Anchor.TOP)
    }

    /**
     * Drops the option and hides toward the top. resetToTop hides the same way but keeps the
     * option, so bestLabel stays until showOption replaces it.
     */
    fun clearSelection() {
        selected = null
        hideFrom(Anchor.TOP)
    }

    fun resetToTop() {
        hideFrom(Anchor.TOP)
    }

    fun getMainButton() = mainButton

    /**
     * Null after clearSelection or when showOption was given null.
     */
    fun getSelectedOption() = selected

    fun getAlreadyPlayedCancel() = alreadyPlayedCancel
    fun getRewardPanel() = rewardPanel
    fun getNextPhase() = nextPhase
}
