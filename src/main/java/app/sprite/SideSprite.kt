package app.sprite

import app.texture.TextureRegion

/**
 * Sized either directly or from one side scaled by the first texture.
 */
open class SideSprite : TouchableSprite {
    constructor(
        x: Float, y: Float, side: SizeAxis, length: Float,
        vararg textures: TextureRegion
    ) : super(x, y, side, length, *textures)

    constructor(
        x: Float, y: Float, width: Float, height: Float,
        vararg textures: TextureRegion
    ) : super(x, y, width, height, *textures)
}

// Most callers hand the textures over as one array (arrayOf(...) / emptyArray()); subclasses spread
// theirs into the vararg constructors above.
fun SideSprite(x: Float, y: Float, side: SizeAxis, length: Float, textures: Array<out TextureRegion>): SideSprite =
    SideSprite(x, y, side, length, *textures)

fun SideSprite(centerX: Float, centerY: Float, width: Float, height: Float, regions: Array<out TextureRegion>): SideSprite =
    SideSprite(centerX, centerY, width, height, *regions)
