/*
 * Holds one SoundPool and a volume level in volatile fields, so a value written on one thread is
 * seen by the others. Sounds are loaded into the current pool, and play reads the level at call
 * time, so applyLevel affects the next play, not a sound already playing. Releasing the pool makes
 * every later call a no-op until createPool runs again.
 */
package app.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import androidx.annotation.RawRes

/**
 * Plays short sound effects through one shared SoundPool at the current [VolumeLevel].
 * createPool must come before loadSound; until then loads give 0 and plays do nothing.
 */
object SoundPlayer {
    @Volatile
    private var soundPool: SoundPool? = null

    @Volatile
    private var level: VolumeLevel = VolumeLevel.ZERO

    /**
     * Replaces any earlier pool (releasing it), so the listener hears every load made after this.
     */
    fun createPool(maxStreams: Int, listener: SoundPool.OnLoadCompleteListener) {
        // Game usage with sonification content, so the system routes these sounds as game effects.
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val pool = SoundPool.Builder()
            .setMaxStreams(maxStreams)
            .setAudioAttributes(attributes)
            .build()
        pool.setOnLoadCompleteListener(listener)
        // The old pool is released only after the new one is built; ids loaded into the released
        // pool must be loaded again.
        soundPool?.release()
        soundPool = pool
    }

    /**
     * Returns the pool's sound id, or 0 when there is no pool yet.
     */
    fun loadSound(context: Context, @RawRes resId: Int): Int =
        soundPool?.load(context, resId, 1) ?: 0

    /**
     * Does nothing for sound id 0 (not loaded) or at level ZERO.
     */
    fun play(soundId: Int) {
        val pool = soundPool ?: return
        // Read once, so both channels get the same value even if the level changes meanwhile.
        val volume = level.volume
        if (soundId == 0 || volume <= 0f) return
        // Priority 1, no loop, normal rate.
        pool.play(soundId, volume, volume, 1, 0, 1.0f)
    }

    fun applyLevel(volumeLevel: VolumeLevel) {
        level = volumeLevel
    }

    fun release() {
        soundPool?.release()
        // Later loads return 0 and plays do nothing until createPool.
        soundPool = null
    }
}
