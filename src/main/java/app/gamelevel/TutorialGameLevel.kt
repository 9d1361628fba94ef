/*
 * Builds the tutorial slot's label once, in init. It places the cell with layoutCell, takes the
 * title from the TutorialKind for the ordinal, or from the "No. n" label when there is none, and
 * fits the font to the cell. drawScene then only fills the cell in one of two colours, chosen by
 * starRating, and centres the label built here.
 */
package app.gamelevel

import android.content.Context
import android.graphics.Typeface
import app.graphics.TextRenderer
import app.level.LevelKind
import app.text.PlainTextAlt
import app.text.TextDirection
import sudoku.PatternType
import sudoku.StarRating
import sudoku.TutorialKind
import javax.microedition.khronos.opengles.GL10

/**
 * A slot of the tutorial level. Its ordinal is the index of the tutorial it teaches, and it is
 * drawn as a cell with that tutorial's title. tryingLevelCount is the number of slots the level
 * screen was asked to build ahead of the trying slot; offset is the space before the first row.
 */
class TutorialGameLevel(
    context: Context,
    typeface: Typeface,
    levelKind: LevelKind,
    ordinalId: Int,
    rowNumber: Int,
    columnNumber: Int,
    val tryingLevelCount: Int,
    offset: Float,
    baseTime: Int,
    patternType: PatternType
) : GameLevel(context, levelKind, ordinalId, rowNumber, columnNumber, baseTime, patternType) {

    private val titleLabel: PlainTextAlt

    init {
        // Has to run before the label is built, because the font is fitted to the bounds, which
        // are zero until now.
        layoutCell(offset)
        val tutorial = TutorialKind.fromCode(ordinalId)
        // fromCode can return null for an ordinal with no tutorial. Such a slot shows its number
        // instead: ordinal 11 gives "No. 12" in the first configured locale.
        val title = if (tutorial != null) context.getString(tutorial.stringResId) else levelLabel(context.resources.configuration.locales[0])
        // The font is fitted to 90% of the cell's width and 30% of its height. The title is fixed
        // here, and drawScene never rebuilds it.
        titleLabel = PlainTextAlt(title, TextRenderer.fitFontSizeForBox(title, typeface, bounds.width * .9f, bounds.height * .3f), typeface)
    }

    override fun drawScene(gl: GL10) {
        val cell = shownBounds
        val opacity = getOpacity()
        gl.glEnable(GL10.GL_BLEND)
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)
        // A finished tutorial is drawn in a warmer colour than one not taken yet.
        if (starRating === StarRating.NOT_YET) {
            TextRenderer.drawColorRect(gl, cell.left, cell.top, cell.right, cell.bottom, .3f, .4f, .55f, opacity)
        } else {
            TextRenderer.drawColorRect(gl, cell.left, cell.top, cell.right, cell.bottom, .55f, .45f, .25f, opacity)
        }
        // The label is centred on the middle of the cell.
        titleLabel.drawScaled(gl, (cell.left + cell.right) / 2f, (cell.top + cell.bottom) / 2f,
            1f, 1f, 0f, TextDirection.CENTER, opacity, opacity, opacity, opacity)
        gl.glDisable(GL10.GL_BLEND)
    }
}
