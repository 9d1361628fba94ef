/*
 * Cuts one square bitmap into twenty-four fixed regions, laid out as a left column at x 0 and a
 * right column at x 1024. Each row is 170 high, so row n starts at y n×170, for example leftCell5
 * at 850 and rightCell11 at 1870. Twelve rows cover 2040 of the 2048 pixels, leaving an 8-pixel
 * strip at the bottom in no region. Only the public cells are reachable from outside; the private
 * ones stay defined so the grid stays complete.
 */
package app.ads2

import app.texture.BitmapRes
import app.texture.TextureRegion

// Two columns of twelve 1024x170 cells on a 2048x2048 sheet
class SpriteSheetFile(
    bitmapInterface: BitmapRes.StreamLoader,
    fileType: BitmapRes.FileType,
    fileName: String
) : BitmapRes(bitmapInterface, fileType, fileName) {

    /**
     * Passed with every region, so changing it must keep the cell offsets inside the sheet.
     */
    private val sheetSize = 2048

    val leftCell0 = TextureRegion(0, 0, 1024, 170, sheetSize)
    val leftCell1 = TextureRegion(0, 170, 1024, 170, sheetSize)
    val leftCell2 = TextureRegion(0, 340, 1024, 170, sheetSize)
    val leftCell3 = TextureRegion(0, 510, 1024, 170, sheetSize)
    private val leftCell4 = TextureRegion(0, 680, 1024, 170, sheetSize)
    val leftCell5 = TextureRegion(0, 850, 1024, 170, sheetSize)
    private val leftCell6 = TextureRegion(0, 1020, 1024, 170, sheetSize)
    val leftCell7 = TextureRegion(0, 1190, 1024, 170, sheetSize)
    private val leftCell8 = TextureRegion(0, 1360, 1024, 170, sheetSize)
    val leftCell9 = TextureRegion(0, 1530, 1024, 170, sheetSize)
    private val leftCell10 = TextureRegion(0, 1700, 1024, 170, sheetSize)
    val leftCell11 = TextureRegion(0, 1870, 1024, 170, sheetSize)

    val rightCell0 = TextureRegion(1024, 0, 1024, 170, sheetSize)
    val rightCell1 = TextureRegion(1024, 170, 1024, 170, sheetSize)
    private val rightCell2 = TextureRegion(1024, 340, 1024, 170, sheetSize)
    val rightCell3 = TextureRegion(1024, 510, 1024, 170, sheetSize)
    val rightCell4 = TextureRegion(1024, 680, 1024, 170, sheetSize)
    val rightCell5 = TextureRegion(1024, 850, 1024, 170, sheetSize)
    private val rightCell6 = TextureRegion(1024, 1020, 1024, 170, sheetSize)
    val rightCell7 = TextureRegion(1024, 1190, 1024, 170, sheetSize)
    private val rightCell8 = TextureRegion(1024, 1360, 1024, 170, sheetSize)
    private val rightCell9 = TextureRegion(1024, 1530, 1024, 170, sheetSize)
    private val rightCell10 = TextureRegion(1024, 1700, 1024, 170, sheetSize)
    val rightCell11 = TextureRegion(1024, 1870, 1024, 170, sheetSize)
}
