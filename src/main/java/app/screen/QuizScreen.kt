/*
 * Shows a prompt with an icon, a title, a sound toggle row and two bordered buttons, and turns a
 * set of grid cells into a conflict report. restore must be called first: it takes the mistake and
 * empty-cell arrays with their counts, forces sound on and slides the screen in from the top.
 * submitAnswers or retry then record the outcome, slide the screen out and write the toggle to
 * SettingsStore. buildResult packs the current flag, counts and mistake array into a
 * GridSolver.ConflictReport.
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
import puzzle.GridSolver
import language.Language
import animation.Anchor
import javax.microedition.khronos.opengles.GL10

/**
 * QuizScreen — экран с переключателем (сохраняется в настройках под ключом "PrKE") и тремя кнопками.
 *
 * При подтверждении незаполненные ячейки засчитываются как ошибки.
 */
public class QuizScreen(
    context: Context,
    typeface: Typeface,
    textScale: Float,
    language: Language,
    width: Int,
    height: Int
) : FrameWidget(context, width, height, 1280.0f, 1920.0f, 0.93f, 0.0f, 100.0f, Textures.common()) {

    private val firstButton: SideSprite
    private val secondButton: SideSprite
    private val thirdButton: SideSprite

    private val title = createLocalizedString(getString2(Strings.quizTitle), textScale * 0.65f, typeface, language.settings, HorizontalAlign.LEFT, 1000.0f, 1.0f)
    private val leftLabel = createLocalizedString(getString2(Strings.checkboxLabel), textScale * 0.65f, typeface, language.settings, HorizontalAlign.LEFT, 800.0f, 0.9f)
    private val secondLabel = createPlainString(getString2(Strings.quizSecondButtonLabel), textScale * 0.8f, typeface)
    private val thirdLabel = createPlainString(getString2(Strings.quizThirdButtonLabel), textScale * 0.8f, typeface)

    // _emptyArray[i] = true → ячейка i не заполнена
    private lateinit var _emptyArray: BooleanArray
    /**
     * Both arrays are assigned only by restore, and reading either one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var _mistakeArray: BooleanArray

    /**
     * Starts from the stored "PrKE" value, defaulting to true. toggleSound changes only this
     * field, and the store is written by submitAnswers, retry and enableSound.
     */
    private var soundEnabled = SettingsStore.obtain(context).getBoolean("PrKE", true)
    private var answered = false
    private var hasConflicts = false
    /**
     * gridSize only passes through, from restore to buildResult.
     */
    private var gridSize = 0
    private var conflictCount = 0

    init {
        setSkipBaseDraw(true)
        firstButton = SideSprite(640.0f, 800.0f, 1040.0f, 200.0f)
        secondButton = SideSprite(640.0f, 560.0f, 1040.0f, 200.0f)
        thirdButton = SideSprite(640.0f, 320.0f, 1040.0f, 200.0f)
        addButton(firstButton)
        addButton(secondButton)
        addButton(thirdButton)
    }

    override fun drawScene(gl: GL10) {
        super.drawScene(gl)
        gl.glEnable(GL10.GL_BLEND)
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)
        drawTextureSimple(gl, 640.0f, 1520.0f, 380.0f, 380.0f, Textures.common().getTextureId(), Textures.common().getFrameRegion(), 1.0f, 1.0f, 1.0f, 1.0f)
        drawAlbString(gl, title, 640.0f, 1180.0f, TextDirection.CENTER, VerticalPosition.CENTER, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f)
        // The first button shows a sound on or off icon at x offset -420 from its position, with
        // its label starting at offset -320, to the icon's right.
        drawButtonTextureAnimated(gl, firstButton, -420.0f, 0.0f, 120.00001f, 120.00001f, Textures.common().getTextureId(),
            if (soundEnabled)
                Textures.common().getSoundOnRegion()
            else
                Textures.common().getSoundOffRegion(),
            1.0f, 1.0f, 1.0f, 1.0f)
        drawAlbButtonString(gl, leftLabel, firstButton, -320.0f, 0.0f, TextDirection.START, VerticalPosition.CENTER, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f)
        drawButtonBorder(gl, secondButton)
        drawButtonLabel(gl, secondLabel, secondButton, TextDirection.CENTER, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f)
        drawButtonBorder(gl, thirdButton)
        drawButtonLabel(gl, thirdLabel, thirdButton, TextDirection.CENTER, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f)
        gl.glDisable(GL10.GL_BLEND)
    }

    public fun toggleSound() {
        soundEnabled = !soundEnabled
    }

    public fun submitAnswers() {
        answered = true
        // The loop walks _emptyArray's indices, so _mistakeArray must be at least as long.
        // Example: empty [true, false, true] with mistakes [false, false, true] marks only slot 0,
        // adds 1 to conflictCount and sets hasConflicts. Slot 1 is skipped because it is filled,
        // and slot 2 because it is already a mistake.
        for (slot in _emptyArray.indices) {
            if (!_mistakeArray[slot]) {
                val shouldBeBlank: Boolean = _emptyArray[slot]
                if (shouldBeBlank) {
                    // restore keeps the caller's array reference, so this write changes the
                    // caller's array and the array in any report built from it.
                    _mistakeArray[slot] = true
                    conflictCount++
                    hasConflicts = true
                }
            }
        }
        hideFrom(Anchor.TOP)
        // Both exit paths write the toggle, after the slide-out has started.
        SettingsStore.obtain(context).setBoolean("PrKE", soundEnabled)
    }

    public fun retry() {
        // Leaves the arrays and counts untouched and only clears answered.
        answered = false
        hideFrom(Anchor.TOP)
        SettingsStore.obtain(context).setBoolean("PrKE", soundEnabled)
    }

    public fun getFirstButton(): SideSprite = firstButton

    public fun isSoundOn(): Boolean = soundEnabled

    /**
     * Passes _mistakeArray itself, not a copy, so a later submitAnswers changes the reported
     * array.
     */
    public fun buildResult(): GridSolver.ConflictReport = GridSolver.ConflictReport(hasConflicts, gridSize, conflictCount, _mistakeArray)

    public fun getSecondButton(): SideSprite = secondButton

    public fun isAnswered(): Boolean = answered

    public fun getThirdButton(): SideSprite = thirdButton

    public fun enableSound() {
        soundEnabled = true
        SettingsStore.obtain(context).setBoolean("PrKE", true)
    }

    public override fun clear() {
        title.markDirty()
        leftLabel.markDirty()
        secondLabel.markDirty()
        thirdLabel.markDirty()
    }

    public fun restore(
        conflicts: Boolean,
        size: Int,
        count: Int,
        mistakeArray: BooleanArray,
        emptyArray: BooleanArray
    ) {
        hasConflicts = conflicts
        gridSize = size
        conflictCount = count
        _mistakeArray = mistakeArray
        _emptyArray = emptyArray
        // Forces sound on for each showing without writing it; the store catches up when
        // submitAnswers or retry runs.
        soundEnabled = true
        resetButtons()
        showFrom(Anchor.TOP)
    }

    public companion object
}
