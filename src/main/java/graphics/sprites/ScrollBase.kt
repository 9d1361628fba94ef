/*
 * A ScrollContainer with the float arguments fixed at 0.0 and 1.0 and the flag at false, and its
 * origin reset to zero after the base constructor runs.
 */
package graphics.sprites

import android.content.Context
import app.texture.BitmapRes

abstract class ScrollBase protected constructor(
    context: Context,
    containerWidth: Int,
    containerHeight: Int,
    scrollDirection: ScrollContainer.Orientation,
    bitmapRes: Array<out BitmapRes> // every caller passes one array
) : ScrollContainer(
    context,
    containerWidth,
    containerHeight,
    0.0f,
    1.0f,
    false,
    scrollDirection,
    *bitmapRes
) {
    init {
        originX = 0.0f
        originY = 0.0f
    }
}
