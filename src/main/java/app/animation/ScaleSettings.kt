package app.animation

import ranges.MathUtil

class ScaleSettings {
    companion object ScaleSettingsAccess {
        val state = ScaleState()

        // Counts from the current settings, rescaled by frameRate / 60 whenever frameRate is set.
        class ScaleState {
            // frameRate 60 gives a scale of 1, and 30 gives 0.5.
            val scale: Float get() = frameRate / 60f
            var frameRate: Int = 60
                set(value) {
                    field = value
                    val scale = scale
                    val settings = AnimationSettingsHolder.current
                    // The settings are reread on every set, e.g. with frameRate 30, 12 columns ×
                    // 0.5 = 6 before roundToStep with step 5.
                    scaledColumns = MathUtil.roundToStep(
                        (settings.columnCount * scale).toInt(),
                        5,
                    )
                    scaledRows = MathUtil.roundToStep(
                        (settings.rowCount * scale).toInt(),
                        5,
                    )
                    scaledFrames = MathUtil.roundToStep(
                        (settings.frameCount * scale).toInt(),
                        5,
                    )
                }

            var scaledColumns: Int
                private set
            var scaledRows: Int
                private set
            var scaledFrames: Int
                private set

            // The initial frameRate of 60 never runs the setter, so the unscaled counts are rounded
            // here directly.
            init {
                val settings = AnimationSettingsHolder.current
                scaledColumns = MathUtil.roundToStep(
                    settings.columnCount,
                    5,
                )
                scaledRows = MathUtil.roundToStep(
                    settings.rowCount,
                    5,
                )
                scaledFrames = MathUtil.roundToStep(
                    settings.frameCount,
                    5,
                )
            }

            fun scaleValue(frameCount: Int): Int {
                // toInt truncates, e.g. 7 × 50 / 60 = 5.83 becomes 5 before rounding.
                val result = (frameCount * frameRate / 60f).toInt()
                return MathUtil.roundToStep(result, 5)
            }
        }
    }
}
