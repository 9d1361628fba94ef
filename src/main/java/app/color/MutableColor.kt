package app.color

/**
 * Channels are floats from 0 to 1. The defaults give opaque white.
 */
class MutableColor(
    var red: Float = 1f, var green: Float = 1f,
    var blue: Float = 1f, var alpha: Float = 1f,
) {
    fun setRgba(r: Float, g: Float, b: Float, a: Float) {
        red = r
        green = g
        blue = b
        alpha = a
    }

    /**
     * All four channels are overwritten. A value with no alpha byte becomes opaque.
     */
    fun setArgb(argb: Int) {
        with(ColorUtils) {
            red = redOf(argb)
            green = greenOf(argb)
            blue = blueOf(argb)
            alpha = alphaOf(argb)
        }
    }
}
