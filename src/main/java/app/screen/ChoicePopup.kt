/*
 * Shows a choice popup that rises from the bottom, with a title, a main panel drawn as a tinted
 * image, and three bordered panels carrying a play icon with a confirm label, a message and a
 * footer. Outside code calls applyLayout to set the title position and whether the options panel
 * takes touches from the HouseAd config, then show the popup. It reads the panels through the
 * getters to match taps. When the popup closes, hideBottom or chooseQuit records the outcome in
 * quitChosen, which isQuitChosen returns later. A back press is routed to mainPanel as a click.
 */
package app.screen

import android.content.Context
import android.graphics.Typeface
import app.atlas.Textures
import language.Language
import animation.Anchor
import com.talderix.easysudokuclassic.R.string as Strings
import app.sprite.SideSprite
import app.sprite.SizeAxis
import app.text.HorizontalAlign
import app.text.TextDirection
import app.text.VerticalPosition
import housead.HouseAd
import javax.microedition.khronos.opengles.GL10

class ChoicePopup(context: Context, typeface: Typeface, textSize: Float, lang: Language, screenWidth: Int, screenHeight: Int) : FrameWidget(context, screenWidth, screenHeight, 1280f, 1920f, POPUP_WIDTH_SCALE, SMALL_CORNER_RADIUS, PANEL_BORDER_WIDTH, arrayOf(Textures.common)) {

    private val titleLabel = createLocalizedString(getString2(Strings.choice_title), textSize, typeface, lang.settings, HorizontalAlign.CENTER, 1000f + 120f, 0.8f)
    private val confirmLabel = createPlainString(getString2(Strings.choice_confirm), textSize, typeface)
    private val messageLabel = createPlainString(getString2(Strings.choice_message), textSize, typeface)
    private val footerLabel = createPlainString(getString2(Strings.choice_footer), textSize, typeface)

    private var titleY = 1200f
    private val labelGap = 20f
    /**
     * The play icon is moved left of the options panel centre by half the confirm label's measured
     * height plus the gap, while the label is moved right by 70 + 20 = 90, so icon and text sit on
     * either side of the centre.
     */
    private val labelX = -measureUglStringHeight(confirmLabel) / 2f - labelGap

    private val mainPanel = SideSprite(1090f, 1410f, SizeAxis.HEIGHT, 200f, arrayOf(Textures.common.sliderRegion()))
    private val optionsPanel = SideSprite(640f, 1090f, 1000f + 40f, 200f, arrayOf())
    private val secondPanel = SideSprite(640f, 820f, 1000f + 40f, 200f, arrayOf())
    private val thirdPanel = SideSprite(640f, 550f, 1000f + 40f, 200f, arrayOf())

    private var quitChosen = false

    init {
        mainPanel.scaleMultiplier = 0.8f
        addButton(mainPanel)
        addButton(optionsPanel)
        addButton(secondPanel)
        addButton(thirdPanel)
    }

    override fun drawScene(gl: GL10) {
        super.drawScene(gl)
        gl.glEnable(GL10.GL_BLEND)
        // This is premultiplied-alpha blending, on only for this popup's own draws and turned off
        // again at the end so later drawing does not inherit it.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)
        drawButtonImages(gl, mainPanel, 1f, 0.2f, 0.2f, Textures.common.textureId, 0, 0.7f)
        drawAlbString(gl, titleLabel, 640f, titleY, TextDirection.CENTER, VerticalPosition.CENTER, 0f, 1f, 1f, 1f, 1f)
        drawButtonBorder(gl, optionsPanel)
        drawButtonTextureAnimated(gl, optionsPanel, labelX, 0f, 140f, 140f, Textures.common.textureId, Textures.common.playRegion(), 1f, 1f, 1f, 1f)
        drawButtonString(gl, confirmLabel, optionsPanel, 70f + labelGap, 0f, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)
        drawButtonBorder(gl, secondPanel)
        drawButtonLabel(gl, messageLabel, secondPanel, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)
        drawButtonBorder(gl, thirdPanel)
        drawButtonLabel(gl, footerLabel, thirdPanel, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)
        gl.glDisable(GL10.GL_BLEND)
    }

    fun hideBottom() { quitChosen = false; super.hideFrom(Anchor.BOTTOM) }
    fun chooseQuit() { quitChosen = true; super.hideFrom(Anchor.BOTTOM) }

    fun getMainPanel(): SideSprite { return mainPanel }
    fun getSecondPanel(): SideSprite { return secondPanel }
    fun getOptionsPanel(): SideSprite { return optionsPanel }
    fun getThirdPanel(): SideSprite { return thirdPanel }
    /**
     * This reflects only the last chooseQuit or hideBottom call. applyLayout leaves it unchanged.
     */
    fun isQuitChosen(): Boolean { return quitChosen }

    fun applyLayout() {
        val hasAds = HouseAd.getConfig(context).isEnabled
        // With ads on, the title moves up to 1410 and its size value drops to 700; without ads, it
        // goes back to 1200 and 1120, the values set at construction.
        titleY = if (hasAds) 1410f else 1200f
        optionsPanel.setTouchable(hasAds)
        setAlbStringSize(titleLabel, if (hasAds) 1000f - 300f else 1000f + 120f)
        titleLabel.markDirty()
        // Buttons are reset and opacity restored before showFrom, so a popup hidden earlier
        // reappears fully visible.
        resetButtons()
        setOpacity(1f)
        super.showFrom(Anchor.BOTTOM)
    }

    override fun onBackPressed(): Boolean {
        // Back acts exactly like tapping mainPanel and is always reported as handled.
        dispatchClick(mainPanel)
        return true
    }

    override fun clear() {
        titleLabel.markDirty()
        confirmLabel.markDirty()
        messageLabel.markDirty()
        footerLabel.markDirty()
    }

    companion object {
        private val SMALL_CORNER_RADIUS = 50f
        private val PANEL_BORDER_WIDTH = 370f
        private val POPUP_WIDTH_SCALE = 0.93f
    }
}
