package app.color

class ColorValues (
    var red: Float = 1f,
    var green: Float = 1f,
    var blue: Float = 1f,
    var alpha: Float = 1f,
) {
    // Callers read the channels in getter form as well; the JVM names keep clear of the
    // properties' own getters.
    @JvmName("redValue") fun getRed(): Float = red
    @JvmName("greenValue") fun getGreen(): Float = green
    @JvmName("blueValue") fun getBlue(): Float = blue

    /**
     * Same ARGB conversion as MutableColor, so channels land in 0 to 1.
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
