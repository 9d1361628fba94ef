/*
 * Bundles a button's item kind, highlight flag and texture region; buttons read itemKind to pick
 * badges, colors and offsets.
 */
package game

import app.texture.BitmapRes
import app.texture.TextureRegion

class GameButtonPict(
    val itemKind: ItemKind,
    val isHighlightable: Boolean,
    val bitmapRes: BitmapRes,
    val texture: TextureRegion
) {

    enum class ItemKind {
        NOT_ITEM, AUTO_PENCILMARK,
        CHECK_MISTAKE,
        MARKER_OFF, MARKER_LEVEL1, MARKER_LEVEL2, MARKER_PAUSE,
        TECHNIQUE_HINT
    }
}
