package app.color

class ColorValues (
    var red: Float = 1f,
    var green: Float = 1f,
    var blue: Float = 1f,
    var alpha: Float = 1f,
) {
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
