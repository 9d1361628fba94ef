/*
 * Defines a fixed table of rectangles on one bitmap, whose loading is handed to BitmapRes through
 * the constructor. Each rectangle is built once, in declaration order, when the object is
 * constructed, and none is replaced afterwards, so no state changes and no call order matters
 * after construction. The numbers can be read as left, top, signed width and signed height, and
 * every entry passes 2048 as its fifth argument. Read that way, no entry reaches past 2048 on
 * either axis, and the table cuts the same areas several ways: whole blocks, columns, 3 by 3
 * grids, and reversed copies given with negative sizes. Callers reach entries through numbered
 * getters or through named members, and many of those names point at the same entry.
 */
package app.atlas

import app.texture.BitmapRes
import app.texture.TextureRegion

/**
 * The three constructor arguments go unchanged to BitmapRes, whose constructor runs before any
 * field below is initialised; the region table does not read them.
 */
class TextureAtlas( bitmapInterface : BitmapRes.StreamLoader, fileType : BitmapRes.FileType, fileName : String) :
    BitmapRes(bitmapInterface, fileType, fileName) {

    private val pageSize = 2048
    private val padding = 4

    /**
     * Entries 1 and 2 are 64 by 30 strips at y 161, so they end at 191, one short of the 192 edge.
     * Entry 1 spans x 64 to 128, the middle third of entry 4, and entry 2 spans 256 to 320, the
     * middle third of entry 5. They back highlightTint and highlightGloss.
     */
    private val atlasRegion1:TextureRegion = TextureRegion( 64, 161, 64, 30, 2048)
    private val atlasRegion2:TextureRegion = TextureRegion( 256, 161, 64, 30, 2048)
    /**
     * A 128 square inset by 32 on every side of entry 4's block: 32 + 128 = 160, which leaves 32
     * to the 192 edge. It is the entry behind center.
     */
    private val atlasRegion3:TextureRegion = TextureRegion( 32, 32, 128, 128, 2048)
    /**
     * Entries 4 to 7 are four 192 squares side by side at x 0, 192, 384 and 576, filling 0 to 768
     * on the top row. The same strip is cut again as twelve 64-wide columns (8 to 19) and as four
     * 3 by 3 grids of 64 squares (26 to 34, 35 to 43, 44 to 52, 62 to 70), so these sets cover the
     * same area in different pieces.
     */
    private val atlasRegion4:TextureRegion = TextureRegion( 0, 0, 192, 192, 2048)
    private val atlasRegion5:TextureRegion = TextureRegion( 192, 0, 192, 192, 2048)
    private val atlasRegion6:TextureRegion = TextureRegion( 384, 0, 192, 192, 2048)
    private val atlasRegion7:TextureRegion = TextureRegion( 576, 0, 192, 192, 2048)
    /**
     * Columns 8 to 19 step by 64, with left = 64 × (n − 8), so entry 14 starts at 384, the third
     * block. bar*, barOverlay*, pressedBar* and pressedBarOverlay* take all twelve in order. body*
     * takes 8 to 16 under 3 by 3 names even though each is a 64 by 192 column, and
     * highlightTop/Center/Bottom take 17 to 19 again.
     */
    private val atlasRegion8:TextureRegion = TextureRegion( 0, 0, 64, 192, 2048)
    private val atlasRegion9:TextureRegion = TextureRegion( 64, 0, 64, 192, 2048)
    private val atlasRegion10:TextureRegion = TextureRegion( 128, 0, 64, 192, 2048)
    private val atlasRegion11:TextureRegion = TextureRegion( 192, 0, 64, 192, 2048)
    private val atlasRegion12:TextureRegion = TextureRegion( 256, 0, 64, 192, 2048)
    private val atlasRegion13:TextureRegion = TextureRegion( 320, 0, 64, 192, 2048)
    private val atlasRegion14:TextureRegion = TextureRegion( 384, 0, 64, 192, 2048)
    private val atlasRegion15:TextureRegion = TextureRegion( 448, 0, 64, 192, 2048)
    private val atlasRegion16:TextureRegion = TextureRegion( 512, 0, 64, 192, 2048)
    private val atlasRegion17:TextureRegion = TextureRegion( 576, 0, 64, 192, 2048)
    private val atlasRegion18:TextureRegion = TextureRegion( 640, 0, 64, 192, 2048)
    private val atlasRegion19:TextureRegion = TextureRegion( 704, 0, 64, 192, 2048)
    /**
     * A second row of six columns at y 192, covering x 0 to 384 directly under entries 4 and 5.
     * They back buttonLeft/Middle/Right (20 to 22) and barLeftRegion/MiddleRegion/RightRegion (23
     * to 25).
     */
    private val atlasRegion20:TextureRegion = TextureRegion( 0, 192, 64, 192, 2048)
    private val atlasRegion21:TextureRegion = TextureRegion( 64, 192, 64, 192, 2048)
    private val atlasRegion22:TextureRegion = TextureRegion( 128, 192, 64, 192, 2048)
    private val atlasRegion23:TextureRegion = TextureRegion( 192, 192, 64, 192, 2048)
    private val atlasRegion24:TextureRegion = TextureRegion( 256, 192, 64, 192, 2048)
    private val atlasRegion25:TextureRegion = TextureRegion( 320, 192, 64, 192, 2048)
    /**
     * A row-major 3 by 3 grid over entry 4's block. For k = n − 26, left is 64 × (k mod 3) and top
     * is 64 × (k div 3), so entry 30 (k 4) sits at (64, 64). panelBorder* and the bar*, mid* and
     * end* members both read this grid.
     */
    private val atlasRegion26:TextureRegion = TextureRegion( 0, 0, 64, 64, 2048)
    private val atlasRegion27:TextureRegion = TextureRegion( 64, 0, 64, 64, 2048)
    private val atlasRegion28:TextureRegion = TextureRegion( 128, 0, 64, 64, 2048)
    private val atlasRegion29:TextureRegion = TextureRegion( 0, 64, 64, 64, 2048)
    private val atlasRegion30:TextureRegion = TextureRegion( 64, 64, 64, 64, 2048)
    private val atlasRegion31:TextureRegion = TextureRegion( 128, 64, 64, 64, 2048)
    private val atlasRegion32:TextureRegion = TextureRegion( 0, 128, 64, 64, 2048)
    private val atlasRegion33:TextureRegion = TextureRegion( 64, 128, 64, 64, 2048)
    private val atlasRegion34:TextureRegion = TextureRegion( 128, 128, 64, 64, 2048)
    /**
     * The same grid shifted right by 192 onto entry 5's block, so entry 39 (k 4) is at (256, 64).
     * panelFill* and dim* are built from it, in the same positions as the border grid.
     */
    private val atlasRegion35:TextureRegion = TextureRegion( 192, 0, 64, 64, 2048)
    private val atlasRegion36:TextureRegion = TextureRegion( 256, 0, 64, 64, 2048)
    private val atlasRegion37:TextureRegion = TextureRegion( 320, 0, 64, 64, 2048)
    private val atlasRegion38:TextureRegion = TextureRegion( 192, 64, 64, 64, 2048)
    private val atlasRegion39:TextureRegion = TextureRegion( 256, 64, 64, 64, 2048)
    private val atlasRegion40:TextureRegion = TextureRegion( 320, 64, 64, 64, 2048)
    private val atlasRegion41:TextureRegion = TextureRegion( 192, 128, 64, 64, 2048)
    private val atlasRegion42:TextureRegion = TextureRegion( 256, 128, 64, 64, 2048)
    private val atlasRegion43:TextureRegion = TextureRegion( 320, 128, 64, 64, 2048)
    /**
     * The grid over entry 6's block (x 384 to 576). These nine entries are reached only by number,
     * through getAtlasRegion44 to 52.
     */
    private val atlasRegion44:TextureRegion = TextureRegion( 384, 0, 64, 64, 2048)
    private val atlasRegion45:TextureRegion = TextureRegion( 448, 0, 64, 64, 2048)
    private val atlasRegion46:TextureRegion = TextureRegion( 512, 0, 64, 64, 2048)
    private val atlasRegion47:TextureRegion = TextureRegion( 384, 64, 64, 64, 2048)
    private val atlasRegion48:TextureRegion = TextureRegion( 448, 64, 64, 64, 2048)
    private val atlasRegion49:TextureRegion = TextureRegion( 512, 64, 64, 64, 2048)
    private val atlasRegion50:TextureRegion = TextureRegion( 384, 128, 64, 64, 2048)
    private val atlasRegion51:TextureRegion = TextureRegion( 448, 128, 64, 64, 2048)
    private val atlasRegion52:TextureRegion = TextureRegion( 512, 128, 64, 64, 2048)
    /**
     * Entries 53 to 58 repeat the top two rows of the entry-6 grid with the outer columns pulled
     * inward by 4. Entry 53 spans 388 to 452 instead of 384 to 448, entry 55 spans 508 to 572
     * instead of 512 to 576, and the middle column stays at 448 to 512. Each outer cell therefore
     * overlaps the middle one by 4, and the row covers 388 to 572. They back topLeftPlain,
     * topEdgePlain, topRightPlain, leftEdgePlain and rightEdgePlain.
     */
    private val atlasRegion53:TextureRegion = TextureRegion( 4 + 384, 0, 64, 64, 2048)
    private val atlasRegion54:TextureRegion = TextureRegion( 448, 0, 64, 64, 2048)
    private val atlasRegion55:TextureRegion = TextureRegion( 512 - 4, 0, 64, 64, 2048)
    private val atlasRegion56:TextureRegion = TextureRegion( 4 + 384, 64, 64, 64, 2048)
    private val atlasRegion57:TextureRegion = TextureRegion( 448, 64, 64, 64, 2048)
    private val atlasRegion58:TextureRegion = TextureRegion( 512 - 4, 64, 64, 64, 2048)
    /**
     * Negative width and height: entry 59 starts at (452, 64) and runs back 64 each way, covering
     * 388 to 452 by 0 to 64, which is entry 53's area taken from its opposite corner. Entries 60
     * and 61 cover entries 54 and 55 the same way. bottomLeftPlain, bottomEdgePlain and
     * bottomRightPlain therefore reuse the top row turned around in both directions rather than a
     * bottom row at y 128.
     */
    private val atlasRegion59:TextureRegion = TextureRegion( 4 + 448, 64, -64, -64, 2048)
    private val atlasRegion60:TextureRegion = TextureRegion( 512, 64, -64, -64, 2048)
    private val atlasRegion61:TextureRegion = TextureRegion( 576 - 4, 64, -64, -64, 2048)
    /**
     * The grid over entry 7's block, with left = 576 + 64 × (k mod 3). The ring* names map onto it
     * one to one.
     */
    private val atlasRegion62:TextureRegion = TextureRegion( 576, 0, 64, 64, 2048)
    private val atlasRegion63:TextureRegion = TextureRegion( 640, 0, 64, 64, 2048)
    private val atlasRegion64:TextureRegion = TextureRegion( 704, 0, 64, 64, 2048)
    private val atlasRegion65:TextureRegion = TextureRegion( 576, 64, 64, 64, 2048)
    private val atlasRegion66:TextureRegion = TextureRegion( 640, 64, 64, 64, 2048)
    private val atlasRegion67:TextureRegion = TextureRegion( 704, 64, 64, 64, 2048)
    private val atlasRegion68:TextureRegion = TextureRegion( 576, 128, 64, 64, 2048)
    private val atlasRegion69:TextureRegion = TextureRegion( 640, 128, 64, 64, 2048)
    private val atlasRegion70:TextureRegion = TextureRegion( 704, 128, 64, 64, 2048)
    /**
     * A grid at x 384 to 576, y 192 to 384, below entry 6. frame* and corner* are two name sets
     * for these same nine objects.
     */
    private val atlasRegion71:TextureRegion = TextureRegion( 384, 192, 64, 64, 2048)
    private val atlasRegion72:TextureRegion = TextureRegion( 448, 192, 64, 64, 2048)
    private val atlasRegion73:TextureRegion = TextureRegion( 512, 192, 64, 64, 2048)
    private val atlasRegion74:TextureRegion = TextureRegion( 384, 256, 64, 64, 2048)
    private val atlasRegion75:TextureRegion = TextureRegion( 448, 256, 64, 64, 2048)
    private val atlasRegion76:TextureRegion = TextureRegion( 512, 256, 64, 64, 2048)
    private val atlasRegion77:TextureRegion = TextureRegion( 384, 320, 64, 64, 2048)
    private val atlasRegion78:TextureRegion = TextureRegion( 448, 320, 64, 64, 2048)
    private val atlasRegion79:TextureRegion = TextureRegion( 512, 320, 64, 64, 2048)
    /**
     * A grid at x 576 to 768, y 192 to 384, below entry 7. shadow* and dimCorner* both read it,
     * and its center (84) has a name only as dimCornerCenter.
     */
    private val atlasRegion80:TextureRegion = TextureRegion( 576, 192, 64, 64, 2048)
    private val atlasRegion81:TextureRegion = TextureRegion( 640, 192, 64, 64, 2048)
    private val atlasRegion82:TextureRegion = TextureRegion( 704, 192, 64, 64, 2048)
    private val atlasRegion83:TextureRegion = TextureRegion( 576, 256, 64, 64, 2048)
    private val atlasRegion84:TextureRegion = TextureRegion( 640, 256, 64, 64, 2048)
    private val atlasRegion85:TextureRegion = TextureRegion( 704, 256, 64, 64, 2048)
    private val atlasRegion86:TextureRegion = TextureRegion( 576, 320, 64, 64, 2048)
    private val atlasRegion87:TextureRegion = TextureRegion( 640, 320, 64, 64, 2048)
    private val atlasRegion88:TextureRegion = TextureRegion( 704, 320, 64, 64, 2048)
    /**
     * Three 64 by 192 columns at x 768 to 960. Entries 92 to 100 cut the same area into a 3 by 3
     * grid, which topLeft to bottomRight use except for the center cell 96.
     */
    private val atlasRegion89:TextureRegion = TextureRegion( 768, 0, 64, 192, 2048)
    private val atlasRegion90:TextureRegion = TextureRegion( 832, 0, 64, 192, 2048)
    private val atlasRegion91:TextureRegion = TextureRegion( 896, 0, 64, 192, 2048)
    private val atlasRegion92:TextureRegion = TextureRegion( 768, 0, 64, 64, 2048)
    private val atlasRegion93:TextureRegion = TextureRegion( 832, 0, 64, 64, 2048)
    private val atlasRegion94:TextureRegion = TextureRegion( 896, 0, 64, 64, 2048)
    private val atlasRegion95:TextureRegion = TextureRegion( 768, 64, 64, 64, 2048)
    private val atlasRegion96:TextureRegion = TextureRegion( 832, 64, 64, 64, 2048)
    private val atlasRegion97:TextureRegion = TextureRegion( 896, 64, 64, 64, 2048)
    private val atlasRegion98:TextureRegion = TextureRegion( 768, 128, 64, 64, 2048)
    private val atlasRegion99:TextureRegion = TextureRegion( 832, 128, 64, 64, 2048)
    private val atlasRegion100:TextureRegion = TextureRegion( 896, 128, 64, 64, 2048)
    /**
     * Four 320 squares at y 384 to 704. Entry 103 starts at 320 and runs back 320 to 0, so it
     * covers entry 101's area from the other side. Entry 104 starts at (640, 704) and runs back in
     * both directions, covering 320 to 640 by 384 to 704, which is entry 102's area.
     * nextArrowLtr/Rtl and finishIconLtr/Rtl pair them that way.
     */
    private val atlasRegion101:TextureRegion = TextureRegion( 0, 384, 320, 320, 2048)
    private val atlasRegion102:TextureRegion = TextureRegion( 320, 384, 320, 320, 2048)
    private val atlasRegion103:TextureRegion = TextureRegion( 320, 384, -320, 320, 2048)
    private val atlasRegion104:TextureRegion = TextureRegion( 640, 704, -320, -320, 2048)
    /**
     * From here down to y 2048, the left half is a grid of 128 cells, eight per row, with left =
     * 128 × column and top = 1024 + 128 × row. Reversed entries are interleaved in the numbering,
     * so an entry number does not give its cell by simple arithmetic. For example, entry 110 is
     * column 2 of the first row, not column 5.
     */
    private val atlasRegion105:TextureRegion = TextureRegion( 0, 1024, 128, 128, 2048)
    private val atlasRegion106:TextureRegion = TextureRegion( 128, 1024, 128, 128, 2048)
    /**
     * Entry 107 starts at 256 and runs back 128, covering 128 to 256, the cell of entry 106. It
     * backs arrowLeftRegion() and arrowLeft, while 106 backs arrowRightRegion() and arrowRight.
     */
    private val atlasRegion107:TextureRegion = TextureRegion( 256, 1024, -128, 128, 2048)
    private val atlasRegion108:TextureRegion = TextureRegion( 256, 1024, -128, 128, 2048)
    /**
     * Same four numbers as entry 106, so starIcon() and arrowRightRegion() return two distinct
     * objects over one cell. Changing either line alone makes them cover different areas.
     */
    private val atlasRegion109:TextureRegion = TextureRegion( 128, 1024, 128, 128, 2048)
    /**
     * Column 2 of the first 128 row. bigButton, headerBackground, getButtonRegion(), fullRegion()
     * and closeIcon() all return this one object.
     */
    private val atlasRegion110:TextureRegion = TextureRegion( 256, 1024, 128, 128, 2048)
    private val atlasRegion111:TextureRegion = TextureRegion( 384, 1024, 128, 128, 2048)
    private val atlasRegion112:TextureRegion = TextureRegion( 512, 1024, 128, 128, 2048)
    private val atlasRegion113:TextureRegion = TextureRegion( 640, 1024, 128, 128, 2048)
    private val atlasRegion114:TextureRegion = TextureRegion( 768, 1024, 128, 128, 2048)
    private val atlasRegion115:TextureRegion = TextureRegion( 896, 1024, 128, 128, 2048)
    /**
     * The second 128 row at y 1152, entries 116 to 123 in plain order, so column = n − 116. For
     * example, entry 120 (column 4) is at x 512.
     */
    private val atlasRegion116:TextureRegion = TextureRegion( 0, 1152, 128, 128, 2048)
    private val atlasRegion117:TextureRegion = TextureRegion( 128, 1152, 128, 128, 2048)
    private val atlasRegion118:TextureRegion = TextureRegion( 256, 1152, 128, 128, 2048)
    private val atlasRegion119:TextureRegion = TextureRegion( 384, 1152, 128, 128, 2048)
    private val atlasRegion120:TextureRegion = TextureRegion( 512, 1152, 128, 128, 2048)
    private val atlasRegion121:TextureRegion = TextureRegion( 640, 1152, 128, 128, 2048)
    private val atlasRegion122:TextureRegion = TextureRegion( 768, 1152, 128, 128, 2048)
    private val atlasRegion123:TextureRegion = TextureRegion( 896, 1152, 128, 128, 2048)
    private val atlasRegion124:TextureRegion = TextureRegion( 0, 1280, 128, 128, 2048)
    private val atlasRegion125:TextureRegion = TextureRegion( 128, 1280, 128, 128, 2048)
    private val atlasRegion126:TextureRegion = TextureRegion( 256, 1280, 128, 128, 2048)
    private val atlasRegion127:TextureRegion = TextureRegion( 384, 1280, 128, 128, 2048)
    private val atlasRegion128:TextureRegion = TextureRegion( 512, 1280, 128, 128, 2048)
    private val atlasRegion129:TextureRegion = TextureRegion( 640, 1280, 128, 128, 2048)
    private val atlasRegion130:TextureRegion = TextureRegion( 768, 1280, 128, 128, 2048)
    /**
     * Entry 131 starts at 896 and runs back to 768, covering entry 130's cell. Entry 133 starts at
     * 1024 and runs back to 896, covering entry 132's cell. The pulse functions pair them:
     * pulseFrontInverted with pulseFront, pulseBackInverted with pulseBack.
     */
    private val atlasRegion131:TextureRegion = TextureRegion( 896, 1280, -128, 128, 2048)
    private val atlasRegion132:TextureRegion = TextureRegion( 896, 1280, 128, 128, 2048)
    private val atlasRegion133:TextureRegion = TextureRegion( 1024, 1280, -128, 128, 2048)
    private val atlasRegion134:TextureRegion = TextureRegion( 0, 1408, 128, 128, 2048)
    private val atlasRegion135:TextureRegion = TextureRegion( 128, 1408, 128, 128, 2048)
    private val atlasRegion136:TextureRegion = TextureRegion( 256, 1408, 128, 128, 2048)
    private val atlasRegion137:TextureRegion = TextureRegion( 384, 1408, 128, 128, 2048)
    private val atlasRegion138:TextureRegion = TextureRegion( 512, 1408, 128, 128, 2048)
    private val atlasRegion139:TextureRegion = TextureRegion( 640, 1408, 128, 128, 2048)
    private val atlasRegion140:TextureRegion = TextureRegion( 768, 1408, 128, 128, 2048)
    private val atlasRegion141:TextureRegion = TextureRegion( 896, 1408, 128, 128, 2048)
    private val atlasRegion142:TextureRegion = TextureRegion( 0, 1536, 128, 128, 2048)
    private val atlasRegion143:TextureRegion = TextureRegion( 128, 1536, 128, 128, 2048)
    private val atlasRegion144:TextureRegion = TextureRegion( 256, 1536, 128, 128, 2048)
    private val atlasRegion145:TextureRegion = TextureRegion( 384, 1536, 128, 128, 2048)
    private val atlasRegion146:TextureRegion = TextureRegion( 512, 1536, 128, 128, 2048)
    private val atlasRegion147:TextureRegion = TextureRegion( 640, 1536, 128, 128, 2048)
    private val atlasRegion148:TextureRegion = TextureRegion( 768, 1536, 128, 128, 2048)
    private val atlasRegion149:TextureRegion = TextureRegion( 896, 1536, 128, 128, 2048)
    private val atlasRegion150:TextureRegion = TextureRegion( 0, 1664, 128, 128, 2048)
    private val atlasRegion151:TextureRegion = TextureRegion( 128, 1664, 128, 128, 2048)
    private val atlasRegion152:TextureRegion = TextureRegion( 256, 1664, 128, 128, 2048)
    private val atlasRegion153:TextureRegion = TextureRegion( 384, 1664, 128, 128, 2048)
    private val atlasRegion154:TextureRegion = TextureRegion( 512, 1664, 128, 128, 2048)
    /**
     * Three reversed pairs in the row at y 1664: 155 covers 512 to 640 like 154, 157 covers 640 to
     * 768 like 156, and 159 covers 768 to 896 like 158. They back spinnerA/spinnerAReverse,
     * spinnerB/spinnerBReverse and keypadIconLtr/keypadIconRtl.
     */
    private val atlasRegion155:TextureRegion = TextureRegion( 640, 1664, -128, 128, 2048)
    private val atlasRegion156:TextureRegion = TextureRegion( 640, 1664, 128, 128, 2048)
    private val atlasRegion157:TextureRegion = TextureRegion( 768, 1664, -128, 128, 2048)
    private val atlasRegion158:TextureRegion = TextureRegion( 768, 1664, 128, 128, 2048)
    private val atlasRegion159:TextureRegion = TextureRegion( 896, 1664, -128, 128, 2048)
    /**
     * The last column of the row at y 1664, x 896 to 1024. lineRegion() returns it.
     */
    private val atlasRegion160:TextureRegion = TextureRegion( 896, 1664, 128, 128, 2048)
    private val atlasRegion161:TextureRegion = TextureRegion( 0, 1792, 128, 128, 2048)
    private val atlasRegion162:TextureRegion = TextureRegion( 128, 1792, 128, 128, 2048)
    private val atlasRegion163:TextureRegion = TextureRegion( 256, 1792, 128, 128, 2048)
    private val atlasRegion164:TextureRegion = TextureRegion( 384, 1792, 128, 128, 2048)
    private val atlasRegion165:TextureRegion = TextureRegion( 512, 1792, 128, 128, 2048)
    private val atlasRegion166:TextureRegion = TextureRegion( 640, 1792, 128, 128, 2048)
    private val atlasRegion167:TextureRegion = TextureRegion( 768, 1792, 128, 128, 2048)
    private val atlasRegion168:TextureRegion = TextureRegion( 896, 1792, 128, 128, 2048)
    private val atlasRegion169:TextureRegion = TextureRegion( 0, 1920, 128, 128, 2048)
    private val atlasRegion170:TextureRegion = TextureRegion( 128, 1920, 128, 128, 2048)
    private val atlasRegion171:TextureRegion = TextureRegion( 256, 1920, 128, 128, 2048)
    private val atlasRegion172:TextureRegion = TextureRegion( 384, 1920, 128, 128, 2048)
    private val atlasRegion173:TextureRegion = TextureRegion( 512, 1920, 128, 128, 2048)
    private val atlasRegion174:TextureRegion = TextureRegion( 640, 1920, 128, 128, 2048)
    private val atlasRegion175:TextureRegion = TextureRegion( 768, 1920, 128, 128, 2048)
    private val atlasRegion176:TextureRegion = TextureRegion( 896, 1920, 128, 128, 2048)
    /**
     * A row of 146 squares starting at x 1024, with left = 1024 + 146 × column, so the ninth cell
     * (entry 185) starts at 1900 and ends at 2046, two short of 2048. Entry 179 runs back from
     * 1170 over entry 177's cell, and entry 180 runs back from 1316 over entry 178's, which is how
     * prevArrowRtl relates to prevArrowLtr. Entry 181 resumes at 1316.
     */
    private val atlasRegion177:TextureRegion = TextureRegion( 1024, 0, 146, 146, 2048)
    private val atlasRegion178:TextureRegion = TextureRegion( 1170, 0, 146, 146, 2048)
    private val atlasRegion179:TextureRegion = TextureRegion( 1170, 0, -146, 146, 2048)
    private val atlasRegion180:TextureRegion = TextureRegion( 1316, 0, -146, 146, 2048)
    private val atlasRegion181:TextureRegion = TextureRegion( 1316, 0, 146, 146, 2048)
    private val atlasRegion182:TextureRegion = TextureRegion( 1462, 0, 146, 146, 2048)
    private val atlasRegion183:TextureRegion = TextureRegion( 1608, 0, 146, 146, 2048)
    private val atlasRegion184:TextureRegion = TextureRegion( 1754, 0, 146, 146, 2048)
    private val atlasRegion185:TextureRegion = TextureRegion( 1900, 0, 146, 146, 2048)
    /**
     * The second 146 row at y 146, with three full cells at x 1024, 1170 and 1316.
     */
    private val atlasRegion186:TextureRegion = TextureRegion( 1024, 146, 146, 146, 2048)
    private val atlasRegion187:TextureRegion = TextureRegion( 1170, 146, 146, 146, 2048)
    private val atlasRegion188:TextureRegion = TextureRegion( 1316, 146, 146, 146, 2048)
    /**
     * Entries 189 to 191 sit one step inside the row-146 cells at 1462, 1608 and 1754: 1462 + 1 =
     * 1463 and 146 − 2 = 144, so entry 189 ends at 1607, one short of the next cell at 1608.
     * itemBackground(), badgeBackground() and badgeMark() read them.
     */
    private val atlasRegion189:TextureRegion = TextureRegion( 1463, 147, 144, 144, 2048)
    private val atlasRegion190:TextureRegion = TextureRegion( 1609, 147, 144, 144, 2048)
    private val atlasRegion191:TextureRegion = TextureRegion( 1755, 147, 144, 144, 2048)
    /**
     * Six 256 squares in the right half at y 512 to 1024: four in the first row (x 1024 to 2048)
     * and two in the second. In order they back kiraBrightTexture, kiraDimTexture,
     * starburstRegion(), glowRegion(), levelIconTexture and menuButtonTexture.
     */
    private val atlasRegion192:TextureRegion = TextureRegion( 1024, 512, 256, 256, 2048)
    private val atlasRegion193:TextureRegion = TextureRegion( 1280, 512, 256, 256, 2048)
    private val atlasRegion194:TextureRegion = TextureRegion( 1536, 512, 256, 256, 2048)
    private val atlasRegion195:TextureRegion = TextureRegion( 1792, 512, 256, 256, 2048)
    private val atlasRegion196:TextureRegion = TextureRegion( 1024, 768, 256, 256, 2048)
    private val atlasRegion197:TextureRegion = TextureRegion( 1280, 768, 256, 256, 2048)
    /**
     * Four 128 cells over x 1024 to 1408, y 1024 to 1280. 198 is navigationIcon, 199 helpIcon, 200
     * homeIcon and 201 backIcon; entry 201 starts the second row at (1024, 1152).
     */
    private val atlasRegion198:TextureRegion = TextureRegion( 1024, 1024, 128, 128, 2048)
    private val atlasRegion199:TextureRegion = TextureRegion( 1152, 1024, 128, 128, 2048)
    private val atlasRegion200:TextureRegion = TextureRegion( 1280, 1024, 128, 128, 2048)
    private val atlasRegion201:TextureRegion = TextureRegion( 1024, 1152, 128, 128, 2048)
    /**
     * 256 squares at y 1280 to 1792: two in the first row (202, 203) and four in the second, at y
     * 1536 (204 to 207), filling x 1024 to 2048.
     */
    private val atlasRegion202:TextureRegion = TextureRegion( 1024, 1280, 256, 256, 2048)
    private val atlasRegion203:TextureRegion = TextureRegion( 1280, 1280, 256, 256, 2048)
    private val atlasRegion204:TextureRegion = TextureRegion( 1024, 1536, 256, 256, 2048)
    private val atlasRegion205:TextureRegion = TextureRegion( 1280, 1536, 256, 256, 2048)
    private val atlasRegion206:TextureRegion = TextureRegion( 1536, 1536, 256, 256, 2048)
    private val atlasRegion207:TextureRegion = TextureRegion( 1792, 1536, 256, 256, 2048)
    /**
     * Six 256 by 128 entries over x 1024 to 1280, y 1792 to 2048. Entry 209 runs back from 1280
     * over entry 208's area. Entries 211, 212 and 213 all cover entry 210's area (1024 to 1280 by
     * 1920 to 2048): 211 starts at y 2048 and runs up, 212 starts at x 1280 and runs left, and 213
     * does both. The hint arrow functions map 210 to right-above, 211 to right-below, 212 to
     * left-above and 213 to left-below.
     */
    private val atlasRegion208:TextureRegion = TextureRegion( 1024, 1792, 256, 128, 2048)
    private val atlasRegion209:TextureRegion = TextureRegion( 1280, 1792, -256, 128, 2048)
    private val atlasRegion210:TextureRegion = TextureRegion( 1024, 1920, 256, 128, 2048)
    private val atlasRegion211:TextureRegion = TextureRegion( 1024, 2048, 256, -128, 2048)
    private val atlasRegion212:TextureRegion = TextureRegion( 1280, 1920, -256, 128, 2048)
    private val atlasRegion213:TextureRegion = TextureRegion( 1280, 2048, -256, -128, 2048)
    /**
     * The last three 256 squares at y 1792 to 2048. They start at x 1280 because the hint arrows
     * fill 1024 to 1280 of the same rows, and entry 216 ends exactly at 2048.
     */
    private val atlasRegion214:TextureRegion = TextureRegion( 1280, 1792, 256, 256, 2048)
    private val atlasRegion215:TextureRegion = TextureRegion( 1536, 1792, 256, 256, 2048)
    private val atlasRegion216:TextureRegion = TextureRegion( 1792, 1792, 256, 256, 2048)

    /**
     * Each numbered getter returns the object stored in its field at construction. Every call, and
     * every named member pointing at the same entry, therefore yields the same instance; for
     * example, getAtlasRegion110() and bigButton are one object.
     */
    fun getAtlasRegion1(): TextureRegion { return atlasRegion1 }
    fun getAtlasRegion2(): TextureRegion { return atlasRegion2 }
    fun getAtlasRegion3(): TextureRegion { return atlasRegion3 }
    fun getAtlasRegion4(): TextureRegion { return atlasRegion4 }
    fun getAtlasRegion5(): TextureRegion { return atlasRegion5 }
    fun getAtlasRegion6(): TextureRegion { return atlasRegion6 }
    fun getAtlasRegion7(): TextureRegion { return atlasRegion7 }
    fun getAtlasRegion14(): TextureRegion { return atlasRegion14 }
    fun getAtlasRegion15(): TextureRegion { return atlasRegion15 }
    fun getAtlasRegion16(): TextureRegion { return atlasRegion16 }
    fun getAtlasRegion17(): TextureRegion { return atlasRegion17 }
    fun getAtlasRegion18(): TextureRegion { return atlasRegion18 }
    fun getAtlasRegion19(): TextureRegion { return atlasRegion19 }
    fun getAtlasRegion20(): TextureRegion { return atlasRegion20 }
    fun getAtlasRegion21(): TextureRegion { return atlasRegion21 }
    fun getAtlasRegion22(): TextureRegion { return atlasRegion22 }
    fun getAtlasRegion23(): TextureRegion { return atlasRegion23 }
    fun getAtlasRegion24(): TextureRegion { return atlasRegion24 }
    fun getAtlasRegion25(): TextureRegion { return atlasRegion25 }
    fun getAtlasRegion26(): TextureRegion { return atlasRegion26 }
    fun getAtlasRegion27(): TextureRegion { return atlasRegion27 }
    fun getAtlasRegion28(): TextureRegion { return atlasRegion28 }
    fun getAtlasRegion29(): TextureRegion { return atlasRegion29 }
    fun getAtlasRegion30(): TextureRegion { return atlasRegion30 }
    fun getAtlasRegion31(): TextureRegion { return atlasRegion31 }
    fun getAtlasRegion32(): TextureRegion { return atlasRegion32 }
    fun getAtlasRegion33(): TextureRegion { return atlasRegion33 }
    fun getAtlasRegion34(): TextureRegion { return atlasRegion34 }
    fun getAtlasRegion35(): TextureRegion { return atlasRegion35 }
    fun getAtlasRegion36(): TextureRegion { return atlasRegion36 }
    fun getAtlasRegion37(): TextureRegion { return atlasRegion37 }
    fun getAtlasRegion38(): TextureRegion { return atlasRegion38 }
    fun getAtlasRegion39(): TextureRegion { return atlasRegion39 }
    fun getAtlasRegion40(): TextureRegion { return atlasRegion40 }
    fun getAtlasRegion41(): TextureRegion { return atlasRegion41 }
    fun getAtlasRegion42(): TextureRegion { return atlasRegion42 }
    fun getAtlasRegion43(): TextureRegion { return atlasRegion43 }
    fun getAtlasRegion44(): TextureRegion { return atlasRegion44 }
    fun getAtlasRegion45(): TextureRegion { return atlasRegion45 }
    fun getAtlasRegion46(): TextureRegion { return atlasRegion46 }
    fun getAtlasRegion47(): TextureRegion { return atlasRegion47 }
    fun getAtlasRegion48(): TextureRegion { return atlasRegion48 }
    fun getAtlasRegion49(): TextureRegion { return atlasRegion49 }
    fun getAtlasRegion50(): TextureRegion { return atlasRegion50 }
    fun getAtlasRegion51(): TextureRegion { return atlasRegion51 }
    fun getAtlasRegion52(): TextureRegion { return atlasRegion52 }
    fun getAtlasRegion53(): TextureRegion { return atlasRegion53 }
    fun getAtlasRegion54(): TextureRegion { return atlasRegion54 }
    fun getAtlasRegion55(): TextureRegion { return atlasRegion55 }
    fun getAtlasRegion56(): TextureRegion { return atlasRegion56 }
    fun getAtlasRegion57(): TextureRegion { return atlasRegion57 }
    fun getAtlasRegion58(): TextureRegion { return atlasRegion58 }
    fun getAtlasRegion59(): TextureRegion { return atlasRegion59 }
    fun getAtlasRegion60(): TextureRegion { return atlasRegion60 }
    fun getAtlasRegion61(): TextureRegion { return atlasRegion61 }
    fun getAtlasRegion62(): TextureRegion { return atlasRegion62 }
    fun getAtlasRegion63(): TextureRegion { return atlasRegion63 }
    fun getAtlasRegion64(): TextureRegion { return atlasRegion64 }
    fun getAtlasRegion65(): TextureRegion { return atlasRegion65 }
    fun getAtlasRegion66(): TextureRegion { return atlasRegion66 }
    fun getAtlasRegion67(): TextureRegion { return atlasRegion67 }
    fun getAtlasRegion68(): TextureRegion { return atlasRegion68 }
    fun getAtlasRegion69(): TextureRegion { return atlasRegion69 }
    fun getAtlasRegion70(): TextureRegion { return atlasRegion70 }
    /**
     * Entries 71, 74, 77, 80, 83 and 86, the left columns of the two lower 64 grids, have no
     * numbered getter here. They are reached through frameTopLeft, frameLeft, frameBottomLeft and
     * the matching shadow* and dimCorner* members.
     */
    fun getAtlasRegion72(): TextureRegion { return atlasRegion72 }
    fun getAtlasRegion73(): TextureRegion { return atlasRegion73 }
    fun getAtlasRegion75(): TextureRegion { return atlasRegion75 }
    fun getAtlasRegion76(): TextureRegion { return atlasRegion76 }
    fun getAtlasRegion78(): TextureRegion { return atlasRegion78 }
    fun getAtlasRegion79(): TextureRegion { return atlasRegion79 }
    fun getAtlasRegion81(): TextureRegion { return atlasRegion81 }
    fun getAtlasRegion82(): TextureRegion { return atlasRegion82 }
    fun getAtlasRegion84(): TextureRegion { return atlasRegion84 }
    fun getAtlasRegion85(): TextureRegion { return atlasRegion85 }
    fun getAtlasRegion87(): TextureRegion { return atlasRegion87 }
    fun getAtlasRegion88(): TextureRegion { return atlasRegion88 }
    fun getAtlasRegion89(): TextureRegion { return atlasRegion89 }
    fun getAtlasRegion90(): TextureRegion { return atlasRegion90 }
    fun getAtlasRegion91(): TextureRegion { return atlasRegion91 }
    fun getAtlasRegion92(): TextureRegion { return atlasRegion92 }
    fun getAtlasRegion93(): TextureRegion { return atlasRegion93 }
    fun getAtlasRegion94(): TextureRegion { return atlasRegion94 }
    fun getAtlasRegion95(): TextureRegion { return atlasRegion95 }
    fun getAtlasRegion96(): TextureRegion { return atlasRegion96 }
    fun getAtlasRegion97(): TextureRegion { return atlasRegion97 }
    fun getAtlasRegion98(): TextureRegion { return atlasRegion98 }
    fun getAtlasRegion99(): TextureRegion { return atlasRegion99 }
    fun getAtlasRegion100(): TextureRegion { return atlasRegion100 }
    fun getAtlasRegion101(): TextureRegion { return atlasRegion101 }
    fun getAtlasRegion102(): TextureRegion { return atlasRegion102 }
    fun getAtlasRegion103(): TextureRegion { return atlasRegion103 }
    fun getAtlasRegion104(): TextureRegion { return atlasRegion104 }
    fun getAtlasRegion105(): TextureRegion { return atlasRegion105 }
    fun getAtlasRegion106(): TextureRegion { return atlasRegion106 }
    fun getAtlasRegion107(): TextureRegion { return atlasRegion107 }
    fun getAtlasRegion110(): TextureRegion { return atlasRegion110 }
    fun getAtlasRegion112(): TextureRegion { return atlasRegion112 }
    fun getAtlasRegion113(): TextureRegion { return atlasRegion113 }
    fun getAtlasRegion114(): TextureRegion { return atlasRegion114 }
    fun getAtlasRegion116(): TextureRegion { return atlasRegion116 }
    fun getAtlasRegion117(): TextureRegion { return atlasRegion117 }
    fun getAtlasRegion118(): TextureRegion { return atlasRegion118 }
    fun getAtlasRegion119(): TextureRegion { return atlasRegion119 }
    fun getAtlasRegion120(): TextureRegion { return atlasRegion120 }
    fun getAtlasRegion121(): TextureRegion { return atlasRegion121 }
    fun getAtlasRegion122(): TextureRegion { return atlasRegion122 }
    fun getAtlasRegion123(): TextureRegion { return atlasRegion123 }
    fun getAtlasRegion124(): TextureRegion { return atlasRegion124 }
    fun getAtlasRegion125(): TextureRegion { return atlasRegion125 }
    fun getAtlasRegion126(): TextureRegion { return atlasRegion126 }
    fun getAtlasRegion127(): TextureRegion { return atlasRegion127 }
    fun getAtlasRegion128(): TextureRegion { return atlasRegion128 }
    fun getAtlasRegion129(): TextureRegion { return atlasRegion129 }
    fun getAtlasRegion130(): TextureRegion { return atlasRegion130 }
    fun getAtlasRegion131(): TextureRegion { return atlasRegion131 }
    fun getAtlasRegion132(): TextureRegion { return atlasRegion132 }
    fun getAtlasRegion133(): TextureRegion { return atlasRegion133 }
    fun getAtlasRegion134(): TextureRegion { return atlasRegion134 }
    fun getAtlasRegion136(): TextureRegion { return atlasRegion136 }
    fun getAtlasRegion137(): TextureRegion { return atlasRegion137 }
    fun getAtlasRegion138(): TextureRegion { return atlasRegion138 }
    fun getAtlasRegion143(): TextureRegion { return atlasRegion143 }
    fun getAtlasRegion144(): TextureRegion { return atlasRegion144 }
    fun getAtlasRegion148(): TextureRegion { return atlasRegion148 }
    fun getAtlasRegion152(): TextureRegion { return atlasRegion152 }
    fun getAtlasRegion153(): TextureRegion { return atlasRegion153 }
    fun getAtlasRegion154(): TextureRegion { return atlasRegion154 }
    fun getAtlasRegion155(): TextureRegion { return atlasRegion155 }
    fun getAtlasRegion156(): TextureRegion { return atlasRegion156 }
    fun getAtlasRegion157(): TextureRegion { return atlasRegion157 }
    fun getAtlasRegion158(): TextureRegion { return atlasRegion158 }
    fun getAtlasRegion159(): TextureRegion { return atlasRegion159 }
    fun getAtlasRegion161(): TextureRegion { return atlasRegion161 }
    fun getAtlasRegion162(): TextureRegion { return atlasRegion162 }
    fun getAtlasRegion163(): TextureRegion { return atlasRegion163 }
    fun getAtlasRegion164(): TextureRegion { return atlasRegion164 }
    fun getAtlasRegion166(): TextureRegion { return atlasRegion166 }
    fun getAtlasRegion177(): TextureRegion { return atlasRegion177 }
    fun getAtlasRegion178(): TextureRegion { return atlasRegion178 }
    fun getAtlasRegion179(): TextureRegion { return atlasRegion179 }
    fun getAtlasRegion180(): TextureRegion { return atlasRegion180 }
    fun getAtlasRegion181(): TextureRegion { return atlasRegion181 }
    fun getAtlasRegion182(): TextureRegion { return atlasRegion182 }
    fun getAtlasRegion183(): TextureRegion { return atlasRegion183 }
    fun getAtlasRegion184(): TextureRegion { return atlasRegion184 }
    fun getAtlasRegion185(): TextureRegion { return atlasRegion185 }
    fun getAtlasRegion186(): TextureRegion { return atlasRegion186 }
    fun getAtlasRegion187(): TextureRegion { return atlasRegion187 }
    fun getAtlasRegion188(): TextureRegion { return atlasRegion188 }
    fun getAtlasRegion189(): TextureRegion { return atlasRegion189 }
    fun getAtlasRegion190(): TextureRegion { return atlasRegion190 }
    fun getAtlasRegion192(): TextureRegion { return atlasRegion192 }
    fun getAtlasRegion193(): TextureRegion { return atlasRegion193 }
    fun getAtlasRegion194(): TextureRegion { return atlasRegion194 }
    fun getAtlasRegion195(): TextureRegion { return atlasRegion195 }
    fun getAtlasRegion196(): TextureRegion { return atlasRegion196 }
    fun getAtlasRegion197(): TextureRegion { return atlasRegion197 }
    fun getAtlasRegion198(): TextureRegion { return atlasRegion198 }
    fun getAtlasRegion199(): TextureRegion { return atlasRegion199 }
    fun getAtlasRegion200(): TextureRegion { return atlasRegion200 }
    fun getAtlasRegion201(): TextureRegion { return atlasRegion201 }
    fun getAtlasRegion202(): TextureRegion { return atlasRegion202 }
    fun getAtlasRegion203(): TextureRegion { return atlasRegion203 }
    fun getAtlasRegion205(): TextureRegion { return atlasRegion205 }
    fun getAtlasRegion206(): TextureRegion { return atlasRegion206 }
    fun getAtlasRegion207(): TextureRegion { return atlasRegion207 }
    fun getAtlasRegion208(): TextureRegion { return atlasRegion208 }
    fun getAtlasRegion209(): TextureRegion { return atlasRegion209 }
    fun getAtlasRegion210(): TextureRegion { return atlasRegion210 }
    fun getAtlasRegion211(): TextureRegion { return atlasRegion211 }
    fun getAtlasRegion212(): TextureRegion { return atlasRegion212 }
    fun getAtlasRegion213(): TextureRegion { return atlasRegion213 }
    fun getAtlasRegion214(): TextureRegion { return atlasRegion214 }
    fun getAtlasRegion215(): TextureRegion { return atlasRegion215 }
    fun getAtlasRegion216(): TextureRegion { return atlasRegion216 }

    // Named regions: each returns an entry of the table above, chosen by its geometry (64 x 192
    // columns are 3-slice bars, 3 x 3 grids of 64 are 9-slice panels, 192 squares are whole
    // buttons, the 146 grid holds the toolbar icons, mirrored entries are the reversed variants).
    // A dialog button's 3-slice frame (body*, highlight*) takes the twelve columns in the order its
    // drawer reads them: released base, its overlay, pressed base, its overlay. The red corner
    // button of every dialog is the close cell.
    val barLeft: TextureRegion get() = atlasRegion8
    /**
     * barMiddle is entry 9, the same object bodyTop returns. Named members are getters without
     * fields of their own, so two names on one entry always give one instance.
     */
    val barMiddle: TextureRegion get() = atlasRegion9
    val barRight: TextureRegion get() = atlasRegion10
    /**
     * barOverlayLeft, barOverlayMiddle and barOverlayRight are the same objects as bodyLeft,
     * bodyCenter and bodyRight (entries 11 to 13).
     */
    val barOverlayLeft: TextureRegion get() = atlasRegion11
    val barOverlayMiddle: TextureRegion get() = atlasRegion12
    val barOverlayRight: TextureRegion get() = atlasRegion13
    val pressedBarLeft: TextureRegion get() = atlasRegion14
    val pressedBarMiddle: TextureRegion get() = atlasRegion15
    val pressedBarRight: TextureRegion get() = atlasRegion16
    val pressedBarOverlayLeft: TextureRegion get() = atlasRegion17
    val pressedBarOverlayMiddle: TextureRegion get() = atlasRegion18
    val pressedBarOverlayRight: TextureRegion get() = atlasRegion19
    val buttonLeft: TextureRegion get() = atlasRegion20
    val buttonMiddle: TextureRegion get() = atlasRegion21
    val buttonRight: TextureRegion get() = atlasRegion22
    val barLeftRegion: TextureRegion get() = atlasRegion23
    val barMiddleRegion: TextureRegion get() = atlasRegion24
    val barRightRegion: TextureRegion get() = atlasRegion25
    /**
     * These are the same entries, 17 to 19, as pressedBarOverlayLeft/Middle/Right; the top, center
     * and bottom names do not change which columns are read.
     */
    val highlightTop: TextureRegion get() = atlasRegion17
    val highlightCenter: TextureRegion get() = atlasRegion18
    val highlightBottom: TextureRegion get() = atlasRegion19
    /**
     * button through pressedButtonOverlay are the four whole 192 blocks, entries 4 to 7.
     * buttonBase() through pressedButtonHighlight() return the same four, and getNormalRegion()
     * and getSelectedRegion() return entries 4 and 6.
     */
    val button: TextureRegion get() = atlasRegion4
    val buttonOverlay: TextureRegion get() = atlasRegion5
    val pressedButton: TextureRegion get() = atlasRegion6
    val pressedButtonOverlay: TextureRegion get() = atlasRegion7
    val bigButton: TextureRegion get() = atlasRegion110
    /**
     * Entry 5 again, so buttonBig, buttonOverlay and buttonHighlight() are one object. bigButton,
     * by contrast, is the 128 cell at (256, 1024).
     */
    val buttonBig: TextureRegion get() = atlasRegion5
    val center: TextureRegion get() = atlasRegion3
    val highlightTint: TextureRegion get() = atlasRegion1
    val highlightGloss: TextureRegion get() = atlasRegion2
    /**
     * body* maps nine 64 by 192 columns (8 to 16) onto 3 by 3 names. As a result, bodyTopLeft is
     * the same object as barLeft and bodyBottomRight the same as pressedBarRight.
     */
    val bodyTopLeft: TextureRegion get() = atlasRegion8
    val ringTopLeft: TextureRegion get() = atlasRegion62
    val frameTopLeft: TextureRegion get() = atlasRegion71
    /**
     * shadow* has eight names and no center; the center cell, 84, is reached as dimCornerCenter or
     * getAtlasRegion84.
     */
    val shadowTopLeft: TextureRegion get() = atlasRegion80
    val bodyTop: TextureRegion get() = atlasRegion9
    val ringTop: TextureRegion get() = atlasRegion63
    val frameTop: TextureRegion get() = atlasRegion72
    val shadowTop: TextureRegion get() = atlasRegion81
    val bodyTopRight: TextureRegion get() = atlasRegion10
    val ringTopRight: TextureRegion get() = atlasRegion64
    val frameTopRight: TextureRegion get() = atlasRegion73
    val shadowTopRight: TextureRegion get() = atlasRegion82
    val bodyLeft: TextureRegion get() = atlasRegion11
    val ringLeft: TextureRegion get() = atlasRegion65
    val frameLeft: TextureRegion get() = atlasRegion74
    val shadowLeft: TextureRegion get() = atlasRegion83
    val bodyCenter: TextureRegion get() = atlasRegion12
    val ringCenter: TextureRegion get() = atlasRegion66
    val frameCenter: TextureRegion get() = atlasRegion75
    val bodyRight: TextureRegion get() = atlasRegion13
    val ringRight: TextureRegion get() = atlasRegion67
    val frameRight: TextureRegion get() = atlasRegion76
    val shadowRight: TextureRegion get() = atlasRegion85
    val bodyBottomLeft: TextureRegion get() = atlasRegion14
    val ringBottomLeft: TextureRegion get() = atlasRegion68
    val frameBottomLeft: TextureRegion get() = atlasRegion77
    val shadowBottomLeft: TextureRegion get() = atlasRegion86
    val bodyBottom: TextureRegion get() = atlasRegion15
    val ringBottom: TextureRegion get() = atlasRegion69
    val frameBottom: TextureRegion get() = atlasRegion78
    val shadowBottom: TextureRegion get() = atlasRegion87
    val bodyBottomRight: TextureRegion get() = atlasRegion16
    val ringBottomRight: TextureRegion get() = atlasRegion70
    val frameBottomRight: TextureRegion get() = atlasRegion79
    val shadowBottomRight: TextureRegion get() = atlasRegion88
    /**
     * topLeft to bottomRight read the grid at x 768 to 960 (entries 92 to 100) and skip its
     * center, 96. Each *Plain twin reads the 4-inset cells among entries 53 to 61 instead.
     */
    val topLeft: TextureRegion get() = atlasRegion92
    val topLeftPlain: TextureRegion get() = atlasRegion53
    val topEdge: TextureRegion get() = atlasRegion93
    val topEdgePlain: TextureRegion get() = atlasRegion54
    val topRight: TextureRegion get() = atlasRegion94
    val topRightPlain: TextureRegion get() = atlasRegion55
    val leftEdge: TextureRegion get() = atlasRegion95
    val leftEdgePlain: TextureRegion get() = atlasRegion56
    val rightEdge: TextureRegion get() = atlasRegion97
    val rightEdgePlain: TextureRegion get() = atlasRegion58
    val bottomLeft: TextureRegion get() = atlasRegion98
    /**
     * Entry 59 covers entry 53's area (388 to 452 by 0 to 64) from the opposite corner, so
     * bottomLeftPlain shares its area with topLeftPlain, not with a bottom-row cell.
     */
    val bottomLeftPlain: TextureRegion get() = atlasRegion59
    val bottomEdge: TextureRegion get() = atlasRegion99
    val bottomEdgePlain: TextureRegion get() = atlasRegion60
    val bottomRight: TextureRegion get() = atlasRegion100
    val bottomRightPlain: TextureRegion get() = atlasRegion61
    /**
     * Entry 110 again, the same object as bigButton.
     */
    val headerBackground: TextureRegion get() = atlasRegion110
    /**
     * Entries 184 and 185 are the last two cells of the 146 row at y 0 (x 1754 and 1900), and 186
     * to 188 are the first three of the row at y 146. The function forms further down return the
     * same objects.
     */
    val autoPencilmarkIcon: TextureRegion get() = atlasRegion184
    val checkMistakeIcon: TextureRegion get() = atlasRegion185
    /**
     * Entry 185, the same object as checkMistakeIcon and checkMistakeIcon().
     */
    val mistakeIcon: TextureRegion get() = atlasRegion185
    val techniqueHintIcon: TextureRegion get() = atlasRegion186
    val markerIcon: TextureRegion get() = atlasRegion187
    val tallyIcon: TextureRegion get() = atlasRegion188
    val kiraBrightTexture: TextureRegion get() = atlasRegion192
    val kiraDimTexture: TextureRegion get() = atlasRegion193
    val levelIconTexture: TextureRegion get() = atlasRegion196
    val menuButtonTexture: TextureRegion get() = atlasRegion197
    val nextButtonTexture: TextureRegion get() = atlasRegion202
    val cellTexture: TextureRegion get() = atlasRegion203
    /**
     * Entry 204 at (1024, 1536), also returned by cellHighlight(). highlightRegion() is its
     * neighbour 205 at (1280, 1536).
     */
    val cellHighlightTexture: TextureRegion get() = atlasRegion204
    val ratingStarTexture: TextureRegion get() = atlasRegion206
    val largeKeyIcon: TextureRegion get() = atlasRegion207
    /**
     * The three squares of the last row (214 to 216), at x 1280, 1536 and 1792.
     */
    val iconRegion: TextureRegion get() = atlasRegion214
    val region: TextureRegion get() = atlasRegion215
    val ringRegion: TextureRegion get() = atlasRegion216
    /**
     * Kotlin allows a property and a function to share a name, so closeRegion and closeRegion()
     * coexist and both return entry 111. autoPencilmarkIcon, checkMistakeIcon, techniqueHintIcon
     * and markerIcon work the same way with their function forms.
     */
    val closeRegion: TextureRegion get() = atlasRegion111
    /**
     * Entries 112 to 114 at x 512, 640 and 768 of the first 128 row.
     */
    val dismissIcon: TextureRegion get() = atlasRegion112
    val cancelIcon: TextureRegion get() = atlasRegion113
    val okIcon: TextureRegion get() = atlasRegion114
    /**
     * pauseIconRegion and pauseRegion are the neighbouring cells 120 and 121 at (512, 1152) and
     * (640, 1152); playRegion() is 122, just to their right.
     */
    val pauseIconRegion: TextureRegion get() = atlasRegion120
    val pauseRegion: TextureRegion get() = atlasRegion121
    /**
     * plusRegion is 123, the last cell of row 1152. hintRegion through uncheckedRegion are 124 to
     * 129, reading along row 1280 from x 0 to 640.
     */
    val plusRegion: TextureRegion get() = atlasRegion123
    val hintRegion: TextureRegion get() = atlasRegion124
    val infinityRegion: TextureRegion get() = atlasRegion125
    val jewelRegion: TextureRegion get() = atlasRegion126
    val starRegion: TextureRegion get() = atlasRegion127
    /**
     * checkedRegion and uncheckedRegion (128 and 129, at x 512 and 640 of row 1280) are different
     * entries from checkOnRegion() and checkOffRegion(), which read 134 and 135 in the row below.
     */
    val checkedRegion: TextureRegion get() = atlasRegion128
    val uncheckedRegion: TextureRegion get() = atlasRegion129
    /**
     * The four volume steps wrap across rows: 140 and 141 are the last two cells of row 1408 (x
     * 768 and 896), and 142 and 143 are the first two of row 1536 (x 0 and 128).
     */
    val VOLUME_ZERO: TextureRegion get() = atlasRegion140
    val VOLUME_LOW: TextureRegion get() = atlasRegion141
    val VOLUME_MID: TextureRegion get() = atlasRegion142
    val VOLUME_HIGH: TextureRegion get() = atlasRegion143
    /**
     * Entries 146 to 149 finish row 1536 at x 512, 640, 768 and 896.
     */
    val leftIconRegion: TextureRegion get() = atlasRegion146
    val localToCloudIconRegion: TextureRegion get() = atlasRegion147
    val cloudToLocalIconRegion: TextureRegion get() = atlasRegion148
    val exitRegion: TextureRegion get() = atlasRegion149
    val collectRegion: TextureRegion get() = atlasRegion150
    /**
     * rewardBadge is a function among properties; either form returns the stored entry, here 151
     * at (128, 1664). collectRegion is 150 at x 0 of the same row, and recordRegion is 152 at x
     * 256.
     */
    fun rewardBadge(): TextureRegion = atlasRegion151
    val recordRegion: TextureRegion get() = atlasRegion152
    /**
     * stripRegion is 164 at (384, 1792); smallKeyIcon is 166 at (640, 1792), the same object as
     * peekIcon.
     */
    val stripRegion: TextureRegion get() = atlasRegion164
    val smallKeyIcon: TextureRegion get() = atlasRegion166
    fun buttonBase(): TextureRegion = atlasRegion4
    fun buttonHighlight(): TextureRegion = atlasRegion5
    fun pressedButtonBase(): TextureRegion = atlasRegion6
    fun pressedButtonHighlight(): TextureRegion = atlasRegion7
    fun getButtonRegion(): TextureRegion = atlasRegion110
    fun getNormalRegion(): TextureRegion = atlasRegion4
    fun getSelectedRegion(): TextureRegion = atlasRegion6
    /**
     * panelBorder* reads the grid over entry 4 except its center, 30 (which midCenter uses).
     * panelFill* reads all nine cells of the grid over entry 5. The two sets interleave in this
     * listing by position.
     */
    fun panelBorderTopLeft(): TextureRegion = atlasRegion26
    fun panelFillTopLeft(): TextureRegion = atlasRegion35
    fun panelBorderTop(): TextureRegion = atlasRegion27
    fun panelFillTop(): TextureRegion = atlasRegion36
    fun panelBorderTopRight(): TextureRegion = atlasRegion28
    fun panelFillTopRight(): TextureRegion = atlasRegion37
    fun panelBorderLeft(): TextureRegion = atlasRegion29
    fun panelFillLeft(): TextureRegion = atlasRegion38
    fun panelFillCenter(): TextureRegion = atlasRegion39
    fun panelBorderRight(): TextureRegion = atlasRegion31
    fun panelFillRight(): TextureRegion = atlasRegion40
    fun panelBorderBottomLeft(): TextureRegion = atlasRegion32
    fun panelFillBottomLeft(): TextureRegion = atlasRegion41
    fun panelBorderBottom(): TextureRegion = atlasRegion33
    fun panelFillBottom(): TextureRegion = atlasRegion42
    fun panelBorderBottomRight(): TextureRegion = atlasRegion34
    fun panelFillBottomRight(): TextureRegion = atlasRegion43
    /**
     * getFrameRegion() and getTextureRegion() return 101 and 102, the same objects as nextArrowLtr
     * and finishIconLtr.
     */
    fun getFrameRegion(): TextureRegion = atlasRegion101
    fun getTextureRegion(): TextureRegion = atlasRegion102
    fun fullRegion(): TextureRegion = atlasRegion110
    /**
     * Function forms of the icon properties above; each returns the same object as its property
     * twin.
     */
    fun autoPencilmarkIcon(): TextureRegion = atlasRegion184
    fun checkMistakeIcon(): TextureRegion = atlasRegion185
    fun techniqueHintIcon(): TextureRegion = atlasRegion186
    fun markerIcon(): TextureRegion = atlasRegion187
    /**
     * Entries 106 and 107 cover one cell in opposite directions; arrowRight and arrowLeft return
     * these same objects.
     */
    fun arrowRightRegion(): TextureRegion = atlasRegion106
    fun arrowLeftRegion(): TextureRegion = atlasRegion107
    fun pulseFront(): TextureRegion = atlasRegion130
    fun pulseFrontInverted(): TextureRegion = atlasRegion131
    fun pulseBack(): TextureRegion = atlasRegion132
    fun pulseBackInverted(): TextureRegion = atlasRegion133
    /**
     * spinnerA() is also what the spinner property returns.
     */
    fun spinnerA(): TextureRegion = atlasRegion154
    fun spinnerAReverse(): TextureRegion = atlasRegion155
    fun spinnerB(): TextureRegion = atlasRegion156
    fun spinnerBReverse(): TextureRegion = atlasRegion157
    fun keypadIconLtr(): TextureRegion = atlasRegion158
    fun keypadIconRtl(): TextureRegion = atlasRegion159
    /**
     * hintArrow() returns 208, whose reversed partner 209 is reached through getAtlasRegion209.
     */
    fun hintArrow(): TextureRegion = atlasRegion208
    fun hintArrowRightAbove(): TextureRegion = atlasRegion210
    fun hintArrowLeftAbove(): TextureRegion = atlasRegion212
    fun hintArrowRightBelow(): TextureRegion = atlasRegion211
    fun hintArrowLeftBelow(): TextureRegion = atlasRegion213
    fun starburstRegion(): TextureRegion = atlasRegion194
    fun glowRegion(): TextureRegion = atlasRegion195
    fun cellHighlight(): TextureRegion = atlasRegion204
    fun highlightRegion(): TextureRegion = atlasRegion205
    /**
     * Entry 105 at (0, 1024), the same object frameRegion() returns.
     */
    fun jewelIcon(): TextureRegion = atlasRegion105
    fun starIcon(): TextureRegion = atlasRegion109
    /**
     * closeIcon() is entry 110, while closeRegion() is 111, the neighbouring cell to its right;
     * the two names do not read the same cell.
     */
    fun closeIcon(): TextureRegion = atlasRegion110
    fun closeRegion(): TextureRegion = atlasRegion111
    fun lifeIcon(): TextureRegion = atlasRegion115
    fun titleIcon(): TextureRegion = atlasRegion116
    fun titleBarIcon(): TextureRegion = atlasRegion117
    fun sparkIcon(): TextureRegion = atlasRegion118
    fun removeAdsIcon(): TextureRegion = atlasRegion119
    fun playRegion(): TextureRegion = atlasRegion122
    /**
     * Row 1408 in order: 134 and 135 at x 0 and 128, 136 and 137 (rating) at 256 and 384, and 138
     * and 139 (sound) at 512 and 640.
     */
    fun checkOnRegion(): TextureRegion = atlasRegion134
    fun checkOffRegion(): TextureRegion = atlasRegion135
    fun ratingOnRegion(): TextureRegion = atlasRegion136
    fun ratingOffRegion(): TextureRegion = atlasRegion137
    fun getSoundOnRegion(): TextureRegion = atlasRegion138
    fun getSoundOffRegion(): TextureRegion = atlasRegion139
    /**
     * getLanguageIconRegion() is 144 at (256, 1536). getHouseAdIconRegion() is 145 at (384, 1536),
     * the same object as houseIcon.
     */
    fun getLanguageIconRegion(): TextureRegion = atlasRegion144
    fun getHouseAdIconRegion(): TextureRegion = atlasRegion145
    /**
     * Entry 153 at (384, 1664), between recordRegion and spinnerA in that row.
     */
    fun markRegion(): TextureRegion = atlasRegion153
    fun lineRegion(): TextureRegion = atlasRegion160
    /**
     * Entries 161 to 163 are the first three cells of row 1792; debugButtonRegion() is 165 at
     * (512, 1792).
     */
    fun cursorRegion(): TextureRegion = atlasRegion161
    fun conflictRegion(): TextureRegion = atlasRegion162
    fun sliderRegion(): TextureRegion = atlasRegion163
    fun debugButtonRegion(): TextureRegion = atlasRegion165
    /**
     * The same object as smallKeyIcon.
     */
    val peekIcon: TextureRegion get() = atlasRegion166
    /**
     * Each Ltr/Rtl pair is an entry and its reversed counterpart over the same area: 178 and 180
     * over 1170 to 1316, 101 and 103 over 0 to 320, and 102 and 104 over 320 to 640, with 104
     * reversed on both axes.
     */
    val prevArrowLtr: TextureRegion get() = atlasRegion178
    val prevArrowRtl: TextureRegion get() = atlasRegion180
    val nextArrowLtr: TextureRegion get() = atlasRegion101
    val nextArrowRtl: TextureRegion get() = atlasRegion103
    val finishIconLtr: TextureRegion get() = atlasRegion102
    val finishIconRtl: TextureRegion get() = atlasRegion104
    // Level meter: a 9-slice bar, left cap (bar*), stretched middle (mid*) and right cap (end*),
    // each cut in top/center/bottom rows; the dim set is the disabled look.
    val barTop: TextureRegion get() = atlasRegion26
    /**
     * bar* is the left column of the grid over entry 4 (x 0, tops 0, 64 and 128), mid* is the
     * middle column at x 64, and end* is the right column at x 128. These are the same objects as
     * panelBorder*, and midCenter (30) is the one cell panelBorder* lacks.
     */
    val barCenter: TextureRegion get() = atlasRegion29
    val barBottom: TextureRegion get() = atlasRegion32
    val midTop: TextureRegion get() = atlasRegion27
    val midCenter: TextureRegion get() = atlasRegion30
    val midBottom: TextureRegion get() = atlasRegion33
    val endTop: TextureRegion get() = atlasRegion28
    val endCenter: TextureRegion get() = atlasRegion31
    val endBottom: TextureRegion get() = atlasRegion34
    /**
     * dim* repeats that layout on the grid over entry 5, 192 to the right, so dimTop is at (192,
     * 0) and is the same object as panelFillTopLeft.
     */
    val dimTop: TextureRegion get() = atlasRegion35
    val dimCenter: TextureRegion get() = atlasRegion38
    val dimBottom: TextureRegion get() = atlasRegion41
    val dimMidTop: TextureRegion get() = atlasRegion36
    val dimMidCenter: TextureRegion get() = atlasRegion39
    val dimMidBottom: TextureRegion get() = atlasRegion42
    val dimEndTop: TextureRegion get() = atlasRegion37
    val dimEndCenter: TextureRegion get() = atlasRegion40
    val dimEndBottom: TextureRegion get() = atlasRegion43
    // The level meter's untinted frame over the bar (9-slice), and its disabled look.
    val cornerTopLeft: TextureRegion get() = atlasRegion71
    /**
     * The same nine objects as frameTopLeft through frameBottomRight: entries 71 to 79, at x 384
     * to 576 and y 192 to 384.
     */
    val cornerTopCenter: TextureRegion get() = atlasRegion72
    val cornerTopRight: TextureRegion get() = atlasRegion73
    val cornerMidLeft: TextureRegion get() = atlasRegion74
    val cornerCenter: TextureRegion get() = atlasRegion75
    val cornerMidRight: TextureRegion get() = atlasRegion76
    val cornerBottomLeft: TextureRegion get() = atlasRegion77
    val cornerBottomCenter: TextureRegion get() = atlasRegion78
    val cornerBottomRight: TextureRegion get() = atlasRegion79
    /**
     * dimCorner* uses the grid 192 to the right (x 576 to 768) and matches shadow* object for
     * object, plus dimCornerCenter.
     */
    val dimCornerTopLeft: TextureRegion get() = atlasRegion80
    val dimCornerTopCenter: TextureRegion get() = atlasRegion81
    val dimCornerTopRight: TextureRegion get() = atlasRegion82
    val dimCornerMidLeft: TextureRegion get() = atlasRegion83
    val dimCornerCenter: TextureRegion get() = atlasRegion84
    val dimCornerMidRight: TextureRegion get() = atlasRegion85
    val dimCornerBottomLeft: TextureRegion get() = atlasRegion86
    val dimCornerBottomCenter: TextureRegion get() = atlasRegion87
    val dimCornerBottomRight: TextureRegion get() = atlasRegion88
    // The meter's arrow; the two are mirror images (as arrowRightRegion/arrowLeftRegion).
    val arrowRight: TextureRegion get() = atlasRegion106
    /**
     * arrowLeft is entry 107, which starts at 256 and runs back to 128; arrowRight, entry 106,
     * runs forward from 128 over that same cell.
     */
    val arrowLeft: TextureRegion get() = atlasRegion107
    /**
     * The same object as getHouseAdIconRegion(), entry 145 at (384, 1536).
     */
    val houseIcon: TextureRegion get() = atlasRegion145
    // Options rows: one 128 cell per row icon.
    val headerIcon: TextureRegion get() = atlasRegion167
    /**
     * Entries 167 and 168 close row 1792 at x 768 and 896, and 169 to 176 fill row 1920 from x 0
     * to 896, so the row icons follow reading order. navigationIcon and helpIcon come from the 128
     * cells in the right half (198 and 199).
     */
    val soundIcon: TextureRegion get() = atlasRegion168
    val onIcon: TextureRegion get() = atlasRegion169
    val offIcon: TextureRegion get() = atlasRegion170
    val musicIcon: TextureRegion get() = atlasRegion171
    val languageIcon: TextureRegion get() = atlasRegion172
    val resetIcon: TextureRegion get() = atlasRegion173
    val notificationOnIcon: TextureRegion get() = atlasRegion174
    val notificationOffIcon: TextureRegion get() = atlasRegion175
    val shareIcon: TextureRegion get() = atlasRegion176
    val navigationIcon: TextureRegion get() = atlasRegion198
    val helpIcon: TextureRegion get() = atlasRegion199
    // Play Games panel: header and back icons, and the spinner shown while a request runs.
    val homeIcon: TextureRegion get() = atlasRegion200
    /**
     * homeIcon is entry 200 at (1280, 1024) and backIcon is entry 201 at (1024, 1152). spinner is
     * entry 154, the same object spinnerA() returns.
     */
    val backIcon: TextureRegion get() = atlasRegion201
    val spinner: TextureRegion get() = atlasRegion154
    // Pre-game dialog: assist item frame, the badge behind an item's count and its mark, and the
    // icon of the left (assist) button.
    fun itemBackground(): TextureRegion = atlasRegion189
    /**
     * These are the inset 144 cells of the row at y 146, so neighbours are 2 apart (189 ends at
     * 1607 and 190 starts at 1609). leftButtonIcon is 181, the full 146 cell at (1316, 0).
     */
    fun badgeBackground(): TextureRegion = atlasRegion190
    fun badgeMark(): TextureRegion = atlasRegion191
    fun leftButtonIcon(): TextureRegion = atlasRegion181
    // Shop: the jewel drawn on the title and the packs, and the watch-ad icon.
    fun frameRegion(): TextureRegion = atlasRegion105
    /**
     * frameRegion() is entry 105, the same object as jewelIcon(). pressedRegion() is entry 182,
     * the full 146 cell at (1462, 0), directly above the inset cell that itemBackground() returns.
     */
    fun pressedRegion(): TextureRegion = atlasRegion182
}
