package app.text

import android.graphics.Typeface
import java.util.concurrent.atomic.AtomicBoolean

abstract class TextModel(
    string: String,
    var size: Float,
    var typeface: Typeface?,
) {
    var text: String = string
    var isVisible: Boolean = true

    // Callers set the text in setter form as well (setText(..)); the JVM name keeps clear of the
    // property's own setter.
    @JvmName("updateText")
    fun setText(value: String) {
        text = value
    }

    // ... and the visibility too (setVisible(..)).
    @JvmName("updateVisible")
    fun setVisible(value: Boolean) {
        isVisible = value
    }
    /**
     * Starts true, so a new model counts as dirty before any change.
     */
    val dirty = AtomicBoolean(true)
    var charIndex: Int = 0
    var totalWidth = 0
    var totalHeight = 0
    var frameWidth: Float = 0f
        private set
    var frameHeight: Float = 0f
        private set
    var drawOffset = 0
    private var frameCount = 0

    /**
     * n <= 0 is ignored and the old frame sizes are kept; with totalWidth 300 and n 4, frameWidth
     * is 75f.
     */
    fun setFrameCount(n: Int) {
        if (n > 0) {
            frameCount = n
            frameWidth = totalWidth.toFloat() / n
            frameHeight = totalHeight.toFloat() / n
        }
    }

    fun markDirty() { dirty.set(true) }
}
