package app.sprite

import app.texture.TextureRegion
import kotlin.math.abs

enum class SizeAxis {
    WIDTH,
    HEIGHT;

    companion object {
        /** Calculates a height from the length of [side], using the texture's aspect ratio.  */
        fun scaleHeight(side: SizeAxis, height: Float, texture: TextureRegion): Float {
            return when (side) {
                // Length 100 and ratioWidthHeight 0.5 give 50; abs keeps the result non-negative.
                WIDTH -> abs((height * texture.ratioWidthHeight).toDouble()).toFloat()
                HEIGHT -> height
            }
        }

        /** Calculates a width from the length of [side], using the texture's aspect ratio.  */
        fun scaleWidth(side: SizeAxis, width: Float, texture: TextureRegion): Float {
            return when (side) {
                // The length times ratioHeightWidth is made non-negative.
                HEIGHT -> abs((width * texture.ratioHeightWidth).toDouble()).toFloat()
                WIDTH -> width
            }
        }
    }
}
