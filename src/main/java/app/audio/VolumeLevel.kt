/*
 * Fixed steps that SoundPlayer passes to both stereo channels.
 */
package app.audio

/**
 * The loudness of sound effects, as the SoundPool volume (0.0 silent .. 1.0 full) each play uses.
 */
enum class VolumeLevel(val volume: Float) {
    ZERO(0.0f),
    LOW(0.25f),
    MID(0.5f),
    HIGH(1.0f)
}
