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
