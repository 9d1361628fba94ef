/*
 * Builds the whole main-menu GL scene once in init from the view size and padding: two stacked
 * textured blocks, a pulsing icon, two icon-and-label sprites side by side, and a particle layer.
 * SparkLabel spawns into the same particle pool that the particle layer is given. Later calls
 * recolour the labels, change animation speed in debug builds, refresh the pulse speed on resume,
 * and send a daily-retention analytics event from a play streak kept in SettingsStore.
 */
package gameview

import android.content.Context
import android.graphics.Typeface
import animation.Anchor
import app.atlas.Textures
import app.core.AnalyticsEvent
import app.core.App
import app.core.ReviewStatus
import app.core.SettingsStore
import app.deviceinfo.AppUtils
import language.Language
import app.sprite.SizeAxis
import app.ui.PoolCache
import app.ui.scroll.GlScreen
import com.talderix.easysudokuclassic.BuildConfig
import particles.ParticleView
import java.text.ParseException

class MainMenuPanel(
    context: Context,
    typeface: Typeface,
    lang: Language,
    width: Int,
    height: Int,
    paddingPx: Int,
) : GlScreen(context) {
    val titleLabel: TitleLabel
    val sparkLabel: SparkLabel
    val pulseIcon: PulseIcon

    init {
        val textures = App.getInstance().diContainer.openingScreenImg.invoke(lang)
        var gs = height.toFloat()
        val calc = gs - (paddingPx * 2)
        // The usable height (height minus twice the padding) is split into thirds, and these
        // thirds cap the sizes below. Example: height 1600 and padding 100 give calc 1400 and gs
        // of about 466.7.
        gs = calc / 3.0f
        val progressBarHeight = width.toFloat()
        val targetSize = progressBarHeight * 0.8f * textures.third.ratioHeightWidth
        // The block pair is twice the texture's scaled height, capped at one third of the usable
        // height. The two blocks are centred a quarter of that either side of labelYStart, which
        // lies three quarters down the usable height.
        val labelHeight = (targetSize * 2.0f).coerceAtMost(gs)

        // Example with width 900: labelDim = min(198, 373.3) = 198, progressBarHeight2 = 315, barH
        // = min(198, 210) = 198.
        val labelDim = (progressBarHeight * 0.22f).coerceAtMost(gs * 0.8f)
        val progressBarHeight2 = progressBarHeight * 0.35f
        val barH = labelDim.coerceAtMost(progressBarHeight2 / 1.5f)

        // The two labels, each 0.35 of the width, leave 0.3 of the width for three equal gaps.
        // Example with width 900: gaps of 90 and label centres at 247.5 and 652.5.
        val spacingX = (progressBarHeight - progressBarHeight2 * 2) / 3f
        val labelYStart = paddingPx + calc * 3.0f / 4.0f
        val blockOffset = labelHeight / 4
        val centerX = progressBarHeight / 2.0f
        val targetScale = paddingPx + calc / 2.0f
        val labelCenterX = progressBarHeight2 / 2.0f

        val labelMapA = TexturedBlock(
            context,
            width,
            height,
            centerX,
            labelYStart + blockOffset,
            SizeAxis.HEIGHT,
            labelHeight / 2f,
            textures.first,
            textures.third,
        )
        labelMapA.addFrameInput(Anchor.TOP)
        addChild(labelMapA)

        val texturedBlock2 = TexturedBlock(
            context,
            width,
            height,
            centerX,
            labelYStart - blockOffset,
            SizeAxis.HEIGHT,
            labelHeight / 2f,
            textures.second,
            textures.fourth,
        )
        texturedBlock2.addFrameInput(Anchor.TOP)
        addChild(texturedBlock2)

        pulseIcon = PulseIcon(context, width, height, centerX, targetScale, labelDim)
        pulseIcon.setDragThreshold(0.7f)
        pulseIcon.addFrameInput(Anchor.TOP)
        addChild(pulseIcon)

        // The shared y of both labels is the midpoint between the top padding and the icon's
        // centre minus half of getFrameAlpha(). This needs pulseIcon to be built before this line.
        val labelY = (paddingPx + (targetScale - pulseIcon.getFrameAlpha() / 2.0f)) / 2.0f

        titleLabel = TitleLabel(
            context,
            typeface,
            lang,
            width,
            height,
            labelCenterX + spacingX,
            labelY,
            progressBarHeight2,
            barH,
        )
        titleLabel.addFrameInput(Anchor.BOTTOM)
        addChild(titleLabel)

        sparkLabel = SparkLabel(
            context,
            typeface,
            lang,
            width,
            height,
            progressBarHeight - spacingX - labelCenterX,
            labelY,
            progressBarHeight2,
            barH,
        )
        sparkLabel.addFrameInput(Anchor.BOTTOM)
        addChild(sparkLabel)

        // Given PoolCache.largePoolA, the pool that SparkLabel spawns its sparks into.
        addChild(ParticleView(context, Textures.particles, PoolCache.largePoolA))
    }

    fun setTextColor(color: Int) {
        titleLabel.textColor = color
        sparkLabel.textColor = color
    }

    override fun onResume() {
        super.onResume()
        pulseIcon.updatePulse()
    }

    override fun onHide() {
        setVisible(false)
    }

    /**
     * Only in debug builds, sets every child's animation speed to 1 or to 0.05; in release builds
     * the call does nothing.
     */
    fun setItemsAnimated(animate: Boolean) {
        if (BuildConfig.DEBUG) {
            val f = if (animate) 1.0f else 0.05f
            for (item in this) {
                item.setAnimationSpeed(f)
            }
        }
    }

    /**
     * Reads the last play time (PrK1_J) and the streak (PrK1_I). When daysBetween is 1, the streak
     * grows and BlankDays is 0. At 2 or more the streak resets to 0 and BlankDays is days-1, or -1
     * when no time was stored; for example, 4 gives 3. At 0 or below, or on ParseException,
     * nothing is stored and BlankDays is 0.
     */
    fun reportDailyStats() {
        val nowMillis = System.currentTimeMillis()
        val lastMillis = SettingsStore.obtain(context).getLong("PrK1_J", 0)
        var dailyStreak = SettingsStore.obtain(context).getInt("PrK1_I", 0)

        val dayDiff = try {
            val days = AppUtils.daysBetween(nowMillis, lastMillis)
            if (days <= 0) {
                0
            } else {
                when {
                    days == 1L -> {
                        dailyStreak++
                        0
                    }

                    else -> {
                        dailyStreak = 0
                        if (lastMillis == 0L) -1 else days.toInt() - 1
                    }
                }.also {
                    SettingsStore.obtain(context).setLong("PrK1_J", nowMillis)
                    SettingsStore.obtain(context).setInt("PrK1_I", dailyStreak)
                }
            }
        } catch (ex: ParseException) {
            0
        }

        // Buckets are tested in order, so each 0.. range acts as the previous upper bound plus
        // one; a streak of 7 fails 0..5 and lands in "6~10".
        val dailyStreakGroup = when {
            dailyStreak == 0 -> "0"
            dailyStreak in 0..5 -> "1~5"
            dailyStreak in 0..10 -> "6~10"
            dailyStreak in 0..20 -> "11~20"
            dailyStreak in 0..30 -> "21~30"
            else -> "31~"
        }

        val params = mutableMapOf<String, String>()
        params["ContinuousPlayingDays"] = dailyStreak.toString()
        params["ContinuousPlayingDaysGroup"] = dailyStreakGroup
        params["BlankDays"] = dayDiff.toString()
        params["Reviewed"] = ReviewStatus.getStatus(context).name
        AnalyticsEvent.APP_Retention.send(params)
    }
}
