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
