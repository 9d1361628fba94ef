/*
 * Maps each of the four volume steps to a player level, a texture and string resources; its
 * ordinal doubles as the index saved in preferences.
 */
package app.sound

import androidx.annotation.StringRes
import app.atlas.Textures
import app.audio.VolumeLevel
import com.talderix.easysudokuclassic.R.string as Strings
import app.texture.TextureRegion

enum class VolumeSetting(
    val level: VolumeLevel,
    val config: TextureRegion,
    @StringRes private val labelRes: Int,
    @StringRes val iconRes: Int,
) {
    ZERO(VolumeLevel.ZERO, Textures.common.VOLUME_ZERO, Strings.volumeZeroLabel, Strings.volumeZeroIcon),
    LOW(VolumeLevel.LOW, Textures.common.VOLUME_LOW, Strings.volumeLowLabel, Strings.volumeLowIcon),
    MID(VolumeLevel.MID, Textures.common.VOLUME_MID, Strings.volumeMidLabel, Strings.volumeMidIcon),
    HIGH(VolumeLevel.HIGH, Textures.common.VOLUME_HIGH, Strings.volumeHighLabel, Strings.volumeHighIcon);

    /**
     * Saved values depend on declaration order, so reordering the entries changes what stored
     * indices mean.
     */
    val index: Int get() = this.ordinal

    /**
     * Wraps around: from ZERO, prev is -1, so it returns index 3, which is HIGH.
     */
    fun previous(): VolumeSetting {
        val prev = index - 1
        val res = if (prev < 0) VolumeSetting.entries.toTypedArray().size - 1 else prev
        return VolumeSetting.entries.toTypedArray()[res]
    }

    companion object {
        /**
         * Any index outside 0..3 throws and yields ZERO.
         */
        fun fromIndex(index: Int): VolumeSetting = try {
            VolumeSetting.entries.toTypedArray()[index]
        } catch (e: Exception) {
            ZERO
        }
    }
}
