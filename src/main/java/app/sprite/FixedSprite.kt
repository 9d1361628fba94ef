/*
 * A TouchableSprite sized by width and height, with no added behaviour.
 */
package app.sprite

import app.texture.TextureRegion

open class FixedSprite(
    x: Float,
    y: Float,
    width: Float,
    height: Float,
    vararg textures: TextureRegion
) : TouchableSprite(x, y, width, height, *textures)
