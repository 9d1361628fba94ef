/*
 * Draws a numbered slot every frame from its current record: a background shaded by whether
 * starRating is still NOT_YET, the level number digit by digit, and three square star marks lit by
 * starRating's count. The position comes from layoutCell, which runs once, in init.
 */
package app.gamelevel

import android.content.Context
import app.font.FontFamily
import app.graphics.TextRenderer
import app.level.LevelKind
import sudoku.PatternType
import sudoku.StarRating
import javax.microedition.khronos.opengles.GL10

/**
 * A puzzle slot of a numbered level, drawn as a cell with its number and the stars it was cleared
 * with. tryingLevelCount is the number of slots the level screen was asked to build ahead of the
 * trying slot; offset is the space before the first row.
 */
class NumericGameLevel(
    context: Context,
    private val numericType: FontFamily,
    levelKind: LevelKind,
    rowNumber: Int,
    columnNumber: Int,
    val tryingLevelCount: Int,
    offset: Float,
    ordinalId: Int,
    baseTime: Int,
    patternType: PatternType
) : GameLevel(context, levelKind, ordinalId, rowNumber, columnNumber, baseTime, patternType) {

    /**
     * Runs during construction, after GameLevel's constructor has already stored the row and
     * column that layoutCell reads.
     */
    init {
        layoutCell(offset)
    }

    override fun drawScene(gl: GL10) {
        val cell = shownBounds
        val opacity = getOpacity()
        gl.glEnable(GL10.GL_BLEND)
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)
        // Cleared slots are drawn brighter than the ones not cleared yet.
        val shade = if (starRating === StarRating.NOT_YET) .35f else .55f
        TextRenderer.drawColorRect(gl, cell.left, cell.top, cell.right, cell.bottom, shade, shade, shade + .1f, opacity)

        // The number, one digit cell per figure, centred in the upper part of the cell.
        val digits = levelNumber.toString()
        val digitHeight = cell.height * .36f
        val digitWidth = digitHeight * numericType.regularStyle.aspectRatio()
        val centerX = (cell.left + cell.right) / 2f
        val digitY = cell.bottom + cell.height * .6f
        // x starts half the group's width left of centre and steps by digitWidth. For "12" the
        // digits sit at centerX − digitWidth/2 and centerX + digitWidth/2, the same distance
        // either side of centre.
        var x = centerX - digitWidth * (digits.length - 1) / 2f
        for (ch in digits) {
            TextRenderer.drawNumericDigit(gl, x, digitY, digitWidth, digitHeight, numericType.regularStyle,
                ch - '0', opacity, opacity, opacity, opacity)
            x += digitWidth
        }

        // Three star marks along the bottom, lit up to the slot's best rating.
        val starSize = cell.width * .16f
        val starY = cell.bottom + cell.height * .2f
        for (i in 0 until 3) {
            // i = 0, 1, 2 gives offsets of −1.4, 0 and +1.4 star sizes, leaving a gap of 0.4 star
            // size between squares.
            val starX = centerX + (i - 1) * starSize * 1.4f
            // A starCount of 2 lights i = 0 and 1 and leaves the third mark dim.
            val lit = i < starRating.starCount
            val red = if (lit) 1f else .25f
            val green = if (lit) .85f else .25f
            val blue = if (lit) .2f else .25f
            TextRenderer.drawColorRect(gl, starX - starSize / 2f, starY + starSize / 2f,
                starX + starSize / 2f, starY - starSize / 2f, red, green, blue, opacity)
        }
        // Turns blending back off, so whatever is drawn next does not inherit it.
        gl.glDisable(GL10.GL_BLEND)
    }
}
