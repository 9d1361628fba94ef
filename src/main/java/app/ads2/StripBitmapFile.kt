/*
 * Loads a bitmap through the parent class and cuts it into twelve regions, each 1024 wide and 170
 * high, stacked from the top of a 2048-high canvas. All but the first and third are public.
 */
package app.ads2

import app.texture.BitmapRes as BitmapFile
import app.texture.BitmapRes.FileType
import app.texture.BitmapRes.StreamLoader
import app.texture.TextureRegion

/**
 * A bitmap made of twelve 1024x170 strips stacked vertically on a 2048 high texture.
 */
class StripBitmapFile(
    bitmapInterface: StreamLoader,
    fileType: FileType,
    fileName: String
) : BitmapFile(bitmapInterface, fileType, fileName) {
    /**
     * Passed to every region below. All twelve strips fit inside it, since the last one ends at
     * row 2040.
     */
    private  val canvasHeight = 2048
    /**
     * Each strip starts 170 rows below the one before, so strip n begins at y = 170 × (n − 1).
     */
    private val firstStrip = TextureRegion(  0  ,   0  ,1024,170, canvasHeight)
    val secondStrip = TextureRegion     (  0  , 170  ,1024,170, canvasHeight)
    private val thirdStrip = TextureRegion(  0  , 340  ,1024,170, canvasHeight)
    val fourthStrip = TextureRegion     (  0  , 510  ,1024,170, canvasHeight)
    val fifthStrip = TextureRegion      (  0  , 680  ,1024,170, canvasHeight)
    val sixthStrip = TextureRegion      (  0  , 850  ,1024,170, canvasHeight)
    val seventhStrip = TextureRegion    (  0  , 1020 ,1024,170, canvasHeight)
    val eighthStrip = TextureRegion     (  0  , 1190 ,1024,170, canvasHeight)
    val ninthStrip = TextureRegion      (  0  , 1360 ,1024,170, canvasHeight)
    val tenthStrip = TextureRegion      (  0  , 1530 ,1024,170, canvasHeight)
    val eleventhStrip = TextureRegion   (  0  , 1700 ,1024,170, canvasHeight)
    /**
     * This strip starts at 1870 and ends at 2040, so rows 2040 to 2047 of the canvas are left
     * uncovered.
     */
    val twelfthStrip = TextureRegion    (  0  , 1870 ,1024,170, canvasHeight)

}
