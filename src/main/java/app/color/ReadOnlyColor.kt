package app.color

/**
 * Fixed four-channel colour. The components are not range-checked here.
 */
class ReadOnlyColor (
    val red: Float,
    val green: Float,
    val blue: Float,
    val alpha: Float,
)
{
    // Callers read the channels in getter form as well; the JVM names keep clear of the
    // properties' own getters.
    @JvmName("redValue") fun getRed(): Float = red
    @JvmName("greenValue") fun getGreen(): Float = green
    @JvmName("blueValue") fun getBlue(): Float = blue
    @JvmName("alphaValue") fun getAlpha(): Float = alpha
}
