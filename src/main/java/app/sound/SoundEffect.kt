/*
 * Lists each sound effect with its raw resource and plays it through SoundPlayer, using the sample
 * id obtained when it was loaded. preload must run before any sound plays. On one background
 * thread it creates the pool, applies the stored volume, then loads every entry and stores the
 * returned id. A completion listener counts the loads and logs one summary after the last one. The
 * volume setting is read from preferences on first use of the companion and written back whenever
 * applyVolumeSetting changes it.
 */
package app.sound

import android.content.Context
import android.media.SoundPool
import androidx.annotation.RawRes
import app.analytics.Logging
import app.audio.SoundPlayer
import app.core.App
import app.log.LogPriority
import com.talderix.easysudokuclassic.R.raw as SoundIds
import com.talderix.MyException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import logging.LibsLog
import java.util.concurrent.Executors

/** 効果音一覧 */
enum class SoundEffect(@RawRes private val resId: Int) {
    BUTTON_PUSH02(SoundIds.button_push02),

    KIRA_A(SoundIds.kira_a),
    KIRA_C(SoundIds.kira_c),
    KIRA_F(SoundIds.kira_f),
    STAR_THREE(SoundIds.star_three),

    DIALOG_SLIDE01(SoundIds.dialog_slide01),
    PI01(SoundIds.pi01),
    PICO01(SoundIds.pico01),
    CHIME_A01(SoundIds.chime_a01),
    CHIME_A05(SoundIds.chime_a05),
    FLASHING03(SoundIds.flashing03),

    SYARA01(SoundIds.syara01),
    SYARA02(SoundIds.syara02),
    SYARA03(SoundIds.syara03),
    SYARA04(SoundIds.syara04),
    SYARA05(SoundIds.syara05),
    SYARA06(SoundIds.syara06),
    SYARA07(SoundIds.syara07),
    SYARA08(SoundIds.syara08),
    SYARA09(SoundIds.syara09);

    /**
     * Holds 0 until loadIntoPool stores the id returned by SoundPlayer.loadSound.
     */
    private var soundId: Int = 0

    fun play() {
        SoundPlayer.play(soundId)
    }

    private fun loadIntoPool(context: Context) {
        soundId = SoundPlayer.loadSound(context, resId)
    }

    companion object {
        /**
         * One thread runs both preload and release in launch order, so a release launched after
         * preload runs only once the whole load loop has finished.
         */
        private val soundScope = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

        /**
         * A stored index outside the enum's range falls back to ZERO through fromIndex.
         */
        var volumeSetting = VolumeSetting.fromIndex(App.getInstance().diContainer.prefLoadSeVolume())
            private set

        fun applyVolumeSetting(volumeSetting: VolumeSetting) {
            this.volumeSetting = volumeSetting
            SoundPlayer.applyLevel(volumeSetting.level)
            App.getInstance().diContainer.prefSaveSeVolume(volumeSetting.index)
        }

        fun preload(context: Context) {
            CoroutineScope(soundScope).launch {
                val effects = SoundEffect.entries.toTypedArray()
                var loadedCount = 0
                var errorMsg: String? = null
                // The pool and its listener must exist before loadIntoPool runs below.
                SoundPlayer.createPool(
                    8,
                    SoundPool.OnLoadCompleteListener { soundPool, sampleId, status ->
                        if (status != 0) {
                            errorMsg = (errorMsg ?: "") + "Id:$sampleId status:$status, "
                        }
                        loadedCount += 1
                        // With 20 entries, the twentieth completion writes the summary. Any
                        // nonzero status switches it to "some loading failed" and also logs a
                        // MyException listing each failed id.
                        if (loadedCount == effects.size) {
                            val m =
                                "SoundPool.OnLoadCompleteListener ${if (errorMsg == null) "all success" else "some loading failed"} ${soundPool.toString().split(".").last()}"
                            logDebug(m)
                            errorMsg?.let { Logging.logThrowable(MyException("SoundPool.load Not success. $errorMsg")) }
                        }
                    }
                )
                SoundPlayer.applyLevel(volumeSetting.level)
                effects.forEach { effect -> effect.loadIntoPool(context) }
            }
        }

        fun release() {
            CoroutineScope(soundScope).launch {
                SoundPlayer.release()
            }
        }

        private fun logDebug(m: String) {
            LibsLog.log(LogPriority.DEBUG, "Se", m)
        }
    }
}
