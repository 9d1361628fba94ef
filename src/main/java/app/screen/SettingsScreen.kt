/*
 * Prompts about one grid position with an icon, a title, a checkbox row and two bordered buttons,
 * then remembers which of two mark options was picked. setPosition stores the row and column,
 * forces the checkbox on and slides the screen in from the top. chooseKeepMarks or
 * chooseRemoveMarks record the choice, slide the screen out and write the checkbox to
 * SettingsStore. The caller then reads the result through isRemoveMarksChosen, isPromptEnabled,
 * getRow and getColumn.
 */
package app.screen

import android.content.Context
import android.graphics.Typeface
import app.atlas.Textures
import app.core.SettingsStore
import app.sprite.SideSprite
import app.text.HorizontalAlign
import app.text.TextDirection
import app.text.VerticalPosition
import com.talderix.easysudokuclassic.R.string as Strings
import language.Language
import animation.Anchor
import javax.microedition.khronos.opengles.GL10

/**
 * Screen with a remembered checkbox ("PrKD") and two buttons
 */
public class SettingsScreen(
    context: Context,
    typeface: Typeface,
    textScale: Float,
    language: Language,
    width: Int,
    height: Int
) : FrameWidget(context, width, height, 1280.0f, 1920.0f, 0.93f, 0.0f, 100.0f, Textures.common()) {
    private val toggleButton: SideSprite
    private val firstButton: SideSprite
    private val secondButton: SideSprite
    private val title = createLocalizedString(getString2(Strings.settingsTitle), textScale * 0.65f, typeface, language.settings, HorizontalAlign.LEFT, 1000.0f, 1.0f)
    private val description = createLocalizedString(getString2(Strings.checkboxLabel), textScale * 0.65f, typeface, language.settings, HorizontalAlign.LEFT, 800.0f, 0.9f)
    private val firstLabel = createPlainString(getString2(Strings.settingsFirstButtonLabel), textScale * 0.8f, typeface)
    private val secondLabel = createPlainString(getString2(Strings.settingsSecondButtonLabel), textScale * 0.8f, typeface)
    /**
     * Read once from "PrKD", with default true, when the screen is built.
     */
    private var enabled = SettingsStore.obtain(context).getBoolean("PrKD", true)
    /**
     * Set only by setPosition and read back through getColumn and getRow; both start at 0.
     */
    private var column = 0
    private var row = 0
    /**
     * Starts true and setPosition does not reset it. Until a button is chosen on a new showing, it
     * still holds the previous choice.
     */
    private var removeMarks = true

    init {
        setSkipBaseDraw(true)
        toggleButton = SideSprite(640.0f, 800.0f, 1040.0f, 200.0f)
        firstButton = SideSprite(640.0f, 560.0f, 1040.0f, 200.0f)
        secondButton = SideSprite(640.0f, 320.0f, 1040.0f, 200.0f)
        addButton(toggleButton)
        addButton(firstButton)
        addButton(secondButton)
    }

    override fun drawScene(gl: GL10) {
        super.drawScene(gl)

        gl.glEnable(GL10.GL_BLEND)
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)
        // The icon is drawn at 640, 1520, above the title at y 1180 and the three rows at y 800,
        // 560 and 320.
        drawTextureSimple(gl, 640.0f, 1520.0f, 380.0f, 380.0f, Textures.common().getTextureId(), Textures.common().getFrameRegion(), 1.0f, 1.0f, 1.0f, 1.0f)
        drawAlbString(gl, this.title, 640.0f, 1180.0f, TextDirection.CENTER, VerticalPosition.CENTER, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f)

        // The toggle row reuses the sound on and off icon regions at offset -420 from
        // toggleButton, with the description starting at offset -320.
        drawButtonTextureAnimated(gl, toggleButton, -420.0f, 0.0f, 120.00001f, 120.00001f,
            Textures.common().getTextureId(),
            if (enabled)
                Textures.common().getSoundOnRegion()
            else
                Textures.common().getSoundOffRegion(),
            1.0f, 1.0f, 1.0f, 1.0f)
        drawAlbButtonString(gl, description, toggleButton, -320.0f, 0.0f, TextDirection.START, VerticalPosition.CENTER, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f)

        drawButtonBorder(gl, firstButton)
        drawButtonLabel(gl, firstLabel, firstButton, TextDirection.CENTER, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f)

        drawButtonBorder(gl, secondButton)
        drawButtonLabel(gl, secondLabel, secondButton, TextDirection.CENTER, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f)
        gl.glDisable(GL10.GL_BLEND)
    }

    /**
     * This changes only the in-memory flag. The value reaches "PrKD" through chooseKeepMarks, chooseRemoveMarks or enable.
     */
    public fun toggleEnabled() {
        enabled = !enabled
    }

    public fun chooseKeepMarks() {
        // The two choose methods differ only in the value they give removeMarks. Both slide out
        // from the top and then persist the checkbox.
        removeMarks = false
        hideFrom(Anchor.TOP)
        SettingsStore.obtain(context).setBoolean("PrKD", enabled)
    }

    public fun chooseRemoveMarks() {
        removeMarks = true
        hideFrom(Anchor.TOP)
        SettingsStore.obtain(context).setBoolean("PrKD", enabled)
    }

    public fun getToggleButton(): SideSprite = toggleButton

    public fun isPromptEnabled(): Boolean = enabled

    public fun isRemoveMarksChosen(): Boolean = removeMarks

    public fun getSecondButton(): SideSprite = secondButton

    public fun getRow(): Int = row

    public fun getColumn(): Int = column

    public fun getFirstButton(): SideSprite = firstButton

    public fun enable() {
        // Unlike toggleEnabled, this writes the store at once.
        enabled = true
        SettingsStore.obtain(context).setBoolean("PrKD", true)
    }

    /**
     * This takes y before x. It forces the flag to true without writing it, and the stored value
     * catches up on the next choice.
     */
    public fun setPosition(y: Int, x: Int) {
        row = y
        column = x
        enabled = true
        resetButtons()
        showFrom(Anchor.TOP)
    }

    /**
     * Flags all four texts dirty. Each one is created once in the constructor and kept for the
     * screen's life.
     */
    public override fun clear() {
        title.markDirty()
        description.markDirty()
        firstLabel.markDirty()
        secondLabel.markDirty()
    }

    public companion object
}
