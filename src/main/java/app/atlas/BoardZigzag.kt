/*
 * Loads the zigzag board bitmap and maps each board cell to one of fifteen 100-pixel tiles on a
 * 512 texture. The choice depends on which of the four neighbouring values differ from the cell's
 * own value. ZigzagPiece holds the fixed regions, and its selectTile turns a center value and four
 * neighbour values into one of those regions.
 */
package app.atlas

import app.texture.BitmapRes
import app.texture.BitmapRes.FileType
import app.texture.BitmapRes.StreamLoader
import app.texture.TextureRegion

class BoardZigzag(bitmapInterface: StreamLoader, fileType: FileType, fileName: String) :
    BitmapRes(bitmapInterface, fileType, fileName) {

    enum class ZigzagPiece(val rect: TextureRegion) {
        N(TextureRegion(6, 6, 100, 100, 512)),
        L(TextureRegion(206, 6, 100, 100, 512)),
        T(TextureRegion(6, 206, 100, 100, 512)),
        R(TextureRegion(106, 6, 100, 100, 512)),
        B(TextureRegion(6, 106, 100, 100, 512)),
        LT(TextureRegion(206, 206, 100, 100, 512)),
        LB(TextureRegion(206, 306, 100, 100, 512)),
        RT(TextureRegion(106, 206, 100, 100, 512)),
        RB(TextureRegion(106, 106, 100, 100, 512)),
        LR(TextureRegion(406, 6, 100, 100, 512)),
        TB(TextureRegion(6, 406, 100, 100, 512)),
        NL(TextureRegion(106, 406, 100, 100, 512)),
        NT(TextureRegion(406, 106, 100, 100, 512)),
        NR(TextureRegion(206, 406, 100, 100, 512)),
        NB(TextureRegion(406, 206, 100, 100, 512));

        companion object {
            /**
             * Tests run from most to fewest differing neighbours, so the first match wins. Three
             * differing neighbours give NB, NL, NT or NR. If all four differ, the first test
             * already holds and the result is NB. After that come two adjacent neighbours, then
             * two opposite ones, then one, and N when all four match. Example: center=1, l=2, t=2,
             * r=1, b=1. Each of the first four tests fails on a matching r or b, and the fifth
             * test gives LT.
             */
            fun selectTile(center: Int, l: Int, t: Int, r: Int, b: Int): TextureRegion {
                if (center != l && center != t && center != r) {
                    return ZigzagPiece.NB.rect
                }

                if (center != t && center != r && center != b) {
                    return ZigzagPiece.NL.rect
                }

                if (center != r && center != b && center != l) {
                    return ZigzagPiece.NT.rect
                }

                if (center != b && center != l && center != t) {
                    return ZigzagPiece.NR.rect
                }

                if (center != l && center != t) {
                    return ZigzagPiece.LT.rect
                }

                if (center != t && center != r) {
                    return ZigzagPiece.RT.rect
                }

                if (center != r && center != b) {
                    return ZigzagPiece.RB.rect
                }

                if (center != b && center != l) {
                    return ZigzagPiece.LB.rect
                }

                // Only reached when no adjacent pair differs, so at most an opposite pair or a
                // single neighbour differs here.
                if (center != l && center != r) {
                    return ZigzagPiece.LR.rect
                }

                if (center != t && center != b) {
                    return ZigzagPiece.TB.rect
                }

                // From here at most one neighbour differs, so each single test decides the result.
                if (center != l) {
                    return ZigzagPiece.L.rect
                }

                if (center != t) {
                    return ZigzagPiece.T.rect
                }

                if (center != r) {
                    return ZigzagPiece.R.rect
                }

                if (center != b) {
                    return ZigzagPiece.B.rect
                }

                return ZigzagPiece.N.rect
            }
        }
    }

    companion object
}
