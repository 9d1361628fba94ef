package app.color

/**
 * Channels are floats from 0 to 1. The defaults give opaque white.
 */
class MutableColor(
    var red: Float = 1f, var green: Float = 1f,
    var blue: Float = 1f, var alpha: Float = 1f,
) {
    // Callers read the channels in getter form as well; the JVM names keep clear of the
    // properties' own getters.
    @JvmName("redValue") fun getRed(): Float = red
    @JvmName("greenValue") fun getGreen(): Float = green
    @JvmName("blueValue") fun getBlue(): Float = blue
    @JvmName("alphaValue") fun getAlpha(): Float = alpha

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
