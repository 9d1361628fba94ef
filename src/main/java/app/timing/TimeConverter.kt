/*
 * Multiplies before dividing, and integer division truncates: at 60 fps, 25 ms gives 1500 / 1000 =
 * 1 frame and 10 ms gives 0. state is the shared instance.
 */
package app.timing

import app.animation.ScaleSettings

/**
 * Turns milliseconds into frame counts at the current frame rate (ScaleSettings.state.frameRate).
 * Unlike ScaleSettings.scaleValue it does not round to steps, so 0 ms stays 0 frames.
 */
class TimeConverter {
    fun toFrames(ms: Int): Int = ms * ScaleSettings.state.frameRate / 1000

    companion object {
        val state = TimeConverter()
    }
}
