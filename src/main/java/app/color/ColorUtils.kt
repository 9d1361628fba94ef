package app.color

import android.graphics.Color

/**
 * Splits packed ARGB ints into 0 to 1 floats, e.g. a channel byte of 0x80 gives 128/255 ≈ 0.502.
 */
class ColorUtils {
    companion object {
        // A value without an alpha byte (0xRRGGBB) is treated as opaque.
        fun alphaOf(i: Int) = if (i < 0 || i > 0xffffff) Color.alpha(i) / 255.0f else 1f
        fun blueOf(i: Int) = Color.blue(i) / 255.0f
        fun greenOf(i: Int) = Color.green(i) / 255.0f
        fun redOf(i: Int) = Color.red(i) / 255.0f
    }
}
