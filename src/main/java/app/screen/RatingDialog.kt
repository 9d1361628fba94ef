/*
 * Shows a five-choice rating row, a hint line, a red-tinted corner button and a wide bottom
 * button. selectedIndex is 0 until a choice is tapped, and only onChoiceClicked and reset change
 * it. drawScene reads selectedIndex to pick each choice's texture index. onChoiceClicked also sets
 * the hint text and enables cancelButton, and reset clears all of this before sliding the frame in
 * from the bottom. A back press is handled as a click on submitButton.
 */
package app.screen

import android.content.Context
import android.graphics.Typeface
import animation.Anchor
import app.atlas.Textures
import app.input.TouchHandler
import app.sprite.SideSprite
import app.sprite.SizeAxis
import app.text.HorizontalAlign
import app.text.TextDirection
import app.text.VerticalPosition
import javax.microedition.khronos.opengles.GL10
import language.Language
import com.talderix.easysudokuclassic.R.string as Strings

/**
 * In-game dialog asking the user to rate on a 5-point scale.
 *
 * The bottom button ([cancelButton]) is enabled only once a rating is selected.
 */
class RatingDialog(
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
    1280f,
    1920f,
    0.93f,
    0f,
    200f,
    arrayOf(Textures.common),
) {
    companion object {

        // Horizontal distance between neighbouring rating choices
        private const val CHOICE_SPACING = 192.75362f
        /**
         * The choices are centred symmetrically around x 640, at about 254.49, 447.25, 640, 832.75
         * and 1025.51. For example, 640 − 2 × 192.75362 = 254.49276.
         */
        private const val CHOICE1_X = 640 - 2 * CHOICE_SPACING
        private const val CHOICE2_X = 640 - CHOICE_SPACING
        private const val CHOICE3_X = 640f
        private const val CHOICE4_X = 640 + CHOICE_SPACING
        private const val CHOICE5_X = 640 + 2 * CHOICE_SPACING

        /**
         * Wrap width for the title text.
         */
        private const val HEADER_WIDTH = 1120f

    }

    /**
     * 0 means no choice yet; 1 to 5 matches choice1 to choice5. The private setter keeps changes
     * to onChoiceClicked and reset.
     */
    var selectedIndex = 0
        private set

    private val titleText = createLocalizedString(
        getString2(Strings.ratingDialogTitle),
        scale * 0.8f,
        typeface,
        lang.settings,
        HorizontalAlign.CENTER,
        HEADER_WIDTH,
        1.4f
    )
    /**
     * Starts empty and is given a hint string when a choice is tapped.
     */
    private val hintLabel = createPlainString("", scale * .65f, typeface)
    private val footerLabel = createPlainString(getString2(Strings.ratingDialogButtonLabel), scale, typeface)

    /**
     * Tinted button in the top corner; a back press clicks it.
     */
    val submitButton: SideSprite = SideSprite(
        1140f,
        1580f,
        SizeAxis.HEIGHT,
        200f,
        arrayOf(Textures.common.closeRegion())
    )

    /**
     * Bottom button — enabled after a rating is selected.
     */
    val cancelButton: SideSprite = SideSprite(640f, 440f, 1040f, 200f, emptyArray())

    /**
     * Each choice carries two texture regions; drawScene picks the index by comparing
     * selectedIndex with the choice's position.
     */
    private val choice1: SideSprite = SideSprite(
        CHOICE1_X,
        940f,
        SizeAxis.HEIGHT,
        140f,
        arrayOf(Textures.common.ratingOffRegion(), Textures.common.ratingOnRegion())
    )
    private val choice2: SideSprite = SideSprite(
        CHOICE2_X,
        940f,
        SizeAxis.HEIGHT,
        140f,
        arrayOf(Textures.common.ratingOffRegion(), Textures.common.ratingOnRegion())
    )
    private val choice3: SideSprite = SideSprite(
        CHOICE3_X,
        940f,
        SizeAxis.HEIGHT,
        140f,
        arrayOf(Textures.common.ratingOffRegion(), Textures.common.ratingOnRegion())
    )
    private val choice4: SideSprite = SideSprite(
        CHOICE4_X,
        940f,
        SizeAxis.HEIGHT,
        140f,
        arrayOf(Textures.common.ratingOffRegion(), Textures.common.ratingOnRegion())
    )
    private val choice5: SideSprite = SideSprite(
        CHOICE5_X,
        940f,
        SizeAxis.HEIGHT,
        140f,
        arrayOf(Textures.common.ratingOffRegion(), Textures.common.ratingOnRegion())
    )

    /**
     * The multiplier is set before registration. All seven sprites are then registered, including
     * the five choices that route through onChoiceClicked.
     */
    init {
        submitButton.scaleMultiplier = 0.8f
        addButton(submitButton)
        addButton(choice1)
        addButton(choice2)
        addButton(choice3)
        addButton(choice4)
        addButton(choice5)
        addButton(cancelButton)
    }

    override fun drawScene(gl: GL10) {
        super.drawScene(gl)
        gl.glEnable(GL10.GL_BLEND)
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)
        val tex = Textures.common.textureId
        // The corner button is tinted red (1, 0.2, 0.2) and drawn at scale 0.7, using texture
        // index 0.
        drawButtonImages(
            gl = gl,
            button = submitButton,
            r = 1f,
            g = 0.2f,
            b = 0.2f,
            textureId = tex,
            textureIndex = 0,
            scale = 0.7f,
        )
        drawAlbString(
            gl,
            titleText,
            640f,
            1280f,
            TextDirection.CENTER,
            VerticalPosition.CENTER,
            0f,
            1f,
            1f,
            1f,
            1f,
        )

        // Switches to additive blending (SRC_ALPHA, ONE) for the choice row only.
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE)
        // Choice k gets index 2 when selectedIndex ≥ k, else 1. With selectedIndex 3, choices 1–3
        // use index 2 and choices 4–5 use index 1; with 0, all use index 1.
        drawButtonImages(
            gl,
            choice1,
            textureId = tex,
            textureIndex = if (selectedIndex < 1) 1 else 2,
            r = 1f,
            g = 1f,
            b = 1f,
            scale = 1f,
        )
        drawButtonImages(
            gl,
            choice2,
            textureId = tex,
            textureIndex = if (selectedIndex < 2) 1 else 2,
            r = 1f,
            g = 1f,
            b = 1f,
            scale = 1f,
        )
        drawButtonImages(
            gl,
            choice3,
            textureId = tex,
            textureIndex = if (selectedIndex < 3) 1 else 2,
            r = 1f,
            g = 1f,
            b = 1f,
            scale = 1f,
        )
        drawButtonImages(
            gl,
            choice4,
            textureId = tex,
            textureIndex = if (selectedIndex < 4) 1 else 2,
            r = 1f,
            g = 1f,
            b = 1f,
            scale = 1f,
        )
        drawButtonImages(
            gl,
            choice5,
            textureId = tex,
            textureIndex = if (selectedIndex < 5) 1 else 2,
            r = 1f,
            g = 1f,
            b = 1f,
            scale = 1f,
        )

        // Restores premultiplied-alpha blending for the hint and the bottom button.
        gl.glEnable(GL10.GL_BLEND)
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)
        // The hint is placed at y 740, between the choice row at 940 and cancelButton at 440.
        drawString(
            gl,
            hintLabel,
            640f,
            740f,
            TextDirection.CENTER,
            0f,
            1f,
            1f,
            1f,
            1f,
        )

        drawButtonBorder(gl, cancelButton)
        drawButtonLabel(gl, footerLabel, cancelButton, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)
        gl.glDisable(GL10.GL_BLEND)
    }

    /**
     * Handles a tap on a choice button.
     * Updates [selectedIndex] and the hint text; enables [cancelButton] for any non-zero selection.
     */
    fun onChoiceClicked(clickableInterface: TouchHandler) {
        if (clickableInterface == choice1) {
            selectedIndex = 1; hintLabel.text = getString2(Strings.ratingHint1)
        } else if (clickableInterface == choice2) {
            selectedIndex = 2; hintLabel.text = getString2(Strings.ratingHint2)
        } else if (clickableInterface == choice3) {
            selectedIndex = 3; hintLabel.text = getString2(Strings.ratingHint3)
        } else if (clickableInterface == choice4) {
            selectedIndex = 4; hintLabel.text = getString2(Strings.ratingHint4)
        } else if (clickableInterface == choice5) {
            selectedIndex = 5; hintLabel.text = getString2(Strings.ratingHint5)
        }
        // Tapping choice4 sets selectedIndex to 4 and enables the button. No branch sets 0, so
        // once enabled it stays enabled until reset.
        cancelButton.touchable = selectedIndex != 0
        // The hint text has just changed, so it is marked for re-rendering.
        hintLabel.markDirty()
    }

    /** Hide the dialog towards the bottom. */
    fun hide() = super.hideFrom(Anchor.BOTTOM)

    /** Reset state and move back into view for the next display cycle. */
    fun reset() {
        // cancelButton.touchable is set to false after resetButtons, so it ends untouchable
        // whatever resetButtons set. selectedIndex 0 makes every choice draw with index 1 again.
        resetButtons()
        selectedIndex = 0
        // The hint is reset to a single space rather than an empty string.
        hintLabel.setText(" ")
        hintLabel.markDirty()
        cancelButton.touchable = false
        super.showFrom(Anchor.BOTTOM)
    }

    /**
     * Returning true reports the back press as handled after routing it to submitButton.
     */
    override fun onBackPressed(): Boolean {
        dispatchClick(submitButton)
        return true
    }

    /**
     * Unlike the other dialogs' clear, this one also resets submitButton as well as marking the
     * three texts dirty.
     */
    override fun clear() {
        submitButton.reset()
        titleText.markDirty()
        hintLabel.markDirty()
        footerLabel.markDirty()
    }
}
