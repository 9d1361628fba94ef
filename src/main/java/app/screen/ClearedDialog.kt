/*
 * Draws and drives the result overlay for a cleared level on a 1280-wide design canvas. show4
 * fills the texts from the GameLevel, picks how many star phases will run, resets all kira state
 * and slides the frame in. drawScene then advances everything by one frame per call. All animation
 * hangs on animTick: it starts negative for a delay, walks phases one, two and three in turn over
 * animDuration ticks each, and for three stars restarts at zero for a final burst sequence. A
 * separate pulseTick dims and restores the whole dialog after restartPulse, and a touch-move or
 * Back during the pulse jumps it to its fade-back stage. Bursts and sparkles go into
 * PoolCache.largePoolB, which drawScene renders last.
 */
package app.screen

import android.content.Context
import android.graphics.Typeface
import app.analytics.Logging
import app.animation.ScaleSettings
import app.atlas.Textures
import app.deviceinfo.AppUtils
import animation.Anchor
import animation.Easing
import app.gamelevel.GameLevel
import language.Language
import app.level.LevelKind
import app.log.LogPriority
import com.talderix.easysudokuclassic.BuildConfig
import com.talderix.easysudokuclassic.R.string as Strings
import app.sound.SoundEffect
import app.sprite.SideSprite
import app.sprite.SizeAxis
import app.text.HorizontalAlign
import app.text.PlainTextAlt
import app.text.SimpleLanguageText
import app.text.TextDirection
import app.text.VerticalPosition
import app.ui.PoolCache
import com.talderix.MyFatalException
import graphics.sprites.FramePanel
import housead.HouseAd
import javax.microedition.khronos.opengles.GL10
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin
import particles.Particle
import sudoku.GameKind
import sudoku.StarRating
import ranges.MathUtil

/**
 * A full-screen overlay shown when a game level is cleared.
 *
 * It shows the level result and plays up to three "kira" (sparkle star)
 * animations, each finished by a particle burst.
 */
class ClearedDialog(context: Context, typeface: Typeface,
                    private val textSize: Float, lang: Language,
                    screenWidth: Int,
                    screenHeight: Int
) : FrameWidget(
    context,
    screenWidth,
    screenHeight,
    1280f,
    1920f,
    0.93f,
    0f,
    0f,
    arrayOf(
        Textures.common,
        // Particle sprites for the celebration burst.
        Textures.particles)) {

    /**
     * Frame counter of the dim-and-restore pulse; drawScene reads it only while pulseActive and
     * increments it each frame, ramping in over ticks 0–15 and out over 285–300.
     */
    private var pulseTick = 0
    /**
     * True while the pulse runs; set by restartPulse and cleared by drawScene once pulseTick
     * reaches 300.
     */
    private var pulseActive: Boolean
    /**
     * Shared frame clock for the kira phases, final bursts, periodic sparkles and the listener;
     * show4 sets it negative so nothing animates during the entry delay, and drawScene adds one
     * per frame.
     */
    private var animTick: Int
    /**
     * Length in ticks of each kira phase, set in show4 from a scaled 54; every timing in drawScene
     * is a fraction or multiple of it, and it stays 0 until show4 runs.
     */
    private var animDuration: Int

    /**
     * True while star one is flying in; show4 sets it for STAR_1, STAR_2 and STAR_3, and drawScene
     * clears it once animTick reaches animDuration.
     */
    private var phaseOneActive: Boolean
    /**
     * Selects whether slot one draws the bright landed texture instead of the dim one, and gates
     * its periodic sparkles.
     */
    private var starOneDone: Boolean
    /**
     * Current animated rect and alpha of kira one, recomputed each frame during its phase and left
     * at the last values afterwards; alpha 0, set by show4, keeps it from being drawn before its
     * phase.
     */
    private var kiraOneX: Float
    private var kiraOneY: Float
    private var kiraOneW: Float
    private var kiraOneH: Float
    private var kiraOneAlpha: Float


    /**
     * Same roles as the phase-one flags, but this phase covers animTick from animDuration to 2 ×
     * animDuration and is set only for STAR_2 and STAR_3.
     */
    private var phaseTwoActive: Boolean
    private var starTwoDone: Boolean
    /**
     * Current rect and alpha of kira two; its X is pinned to kiraTwoStartX every frame.
     */
    private var kiraTwoX: Float
    private var kiraTwoY: Float
    private var kiraTwoW: Float
    private var kiraTwoH: Float
    private var kiraTwoAlpha: Float

    /**
     * Third phase, animTick 2 × animDuration to 3 × animDuration, set for STAR_3 only; its end
     * switches on finalPhase and rewinds animTick to 0.
     */
    private var phaseThreeActive: Boolean
    private var starThreeDone: Boolean
    private var kiraThreeX: Float
    private var kiraThreeY: Float
    private var kiraThreeW: Float
    private var kiraThreeH: Float
    private var kiraThreeAlpha: Float

    /**
     * Draw X of the level number text, fixed by show4 at 575 (640 − 65).
     */
    private var levelNumberX: Float
    /**
     * Draw X of the level icon, placed by show4 to the right of the measured level text.
     */
    private var levelIconX: Float
    /**
     * Set when phase three ends; while true, drawScene fires three staggered bursts over the
     * landed stars, timed from the rewound animTick.
     */
    private var finalPhase: Boolean

    /**
     * Message body in the center area, picked at random from messageIds by star count; hidden when
     * show4 shows the rating box instead.
     */
    private val messageText: SimpleLanguageText
    private val titleText: PlainTextAlt
    private val subtitleText: PlainTextAlt
    /**
     * Level line, rewritten by show4 as the level label followed by the level number.
     */
    private val levelNumberText: PlainTextAlt
    private val ratingLabel: PlainTextAlt
    /**
     * Space between the rating icon and label, used on both sides: the icon is moved left by it
     * and the label right by it.
     */
    private val ratingLabelGap: Float
    /**
     * X offset of the rating icon inside ratingView, computed once at construction as minus half
     * the measured label value, minus the gap.
     */
    private val ratingIconX: Float
    /**
     * Retry and bottom labels get their text only here; show4 leaves them unchanged.
     */
    private val retryLabel: PlainTextAlt
    private val bottomLabel: PlainTextAlt

    // Localized message strings indexed by [star count][variant].
    private val messageIds: Array<IntArray>

    /** Starting and ending frame rect for the first animated kira. */
    private val kiraOneStartX: Float
    private val kiraOneStartY: Float
    private val kiraOneStartW: Float
    private val kiraOneStartH: Float

    private val kiraOneEndX: Float
    private val kiraOneEndY: Float
    private val kiraOneEndW: Float
    private val kiraOneEndH: Float

    /** Starting and ending frame rect for the second animated kira. */
    private val kiraTwoStartX: Float
    private val kiraTwoStartY: Float
    private val kiraTwoStartW: Float
    private val kiraTwoStartH: Float

    private val kiraTwoEndY: Float
    private val kiraTwoEndW: Float
    private val kiraTwoEndH: Float

    /** Starting and ending frame rect for the third animated kira. */
    private val kiraThreeStartX: Float
    private val kiraThreeStartY: Float
    private val kiraThreeStartW: Float
    private val kiraThreeStartH: Float

    private val kiraThreeEndX: Float
    private val kiraThreeEndY: Float
    private val kiraThreeEndW: Float
    private val kiraThreeEndH: Float

    /**
     * Replaced by each show4 call; when non-null the buttons start unpressable, and drawScene
     * calls onStarAnimEnd at the tick given on the interface.
     */
    private var starAnimListener : StarAnimListener? = null

    /**
     * Pressable regions registered with the base via addButton; the getters below hand them to the
     * host, and show4 and enableButtons switch their pressable state.
     */
    private val nextButton: SideSprite
    private val menuButton: SideSprite
    private val ratingView: SideSprite
    private val retryButton: SideSprite
    private val bottomButton: SideSprite

    /** The level being shown in this dialog. */
    var gameLevel: GameLevel? = null
        /**
         * Written only by show4, so it holds the last level shown, or null before the first call.
         */
        private set

    // ---------------------------------------------------------------
    // Construction
    // ---------------------------------------------------------------

    init {
        // Animated kira state starts empty; show4 resets the same kira fields again before each
        // showing.
        kiraOneX = 0f
        kiraOneY = 0f
        kiraOneW = 0f
        kiraOneH = 0f
        kiraOneAlpha = 0f

        kiraTwoX = 0f
        kiraTwoY = 0f
        kiraTwoW = 0f
        kiraTwoH = 0f
        kiraTwoAlpha = 0f

        kiraThreeX = 0f
        kiraThreeY = 0f
        kiraThreeW = 0f
        kiraThreeH = 0f
        kiraThreeAlpha = 0f

        levelNumberX = 0f
        levelIconX = 0f

        pulseTick = 0
        pulseActive = false
        animTick = 0
        animDuration = 0

        phaseOneActive = false
        starOneDone = false
        phaseTwoActive = false
        starTwoDone = false
        phaseThreeActive = false
        starThreeDone = false
        finalPhase = false

        // The size of the kira at the start of its animation
        kiraOneEndW = 700f
        kiraOneEndH = 700f

        // The size of the kira in its final place
        kiraOneStartW = 280f
        kiraOneStartH = 280f

        // The position of the kira at the start of its animation
        kiraOneEndX = 340f
        kiraOneEndY = 1460f

        // The position of the kira in its final place
        kiraOneStartX = 340f
        // End and Start positions are equal, so kira one stays at 340, 1460 through its phase and
        // only size and alpha vary; the OUT_BACK term in drawScene is multiplied by zero.
        kiraOneStartY = 1460f

        // Kira two shrinks from 700 to 280 like kira one; it has no end X because drawScene holds
        // it at 640.
        kiraTwoEndW = 700f
        kiraTwoEndH = 700f

        kiraTwoStartW = kiraOneStartW
        kiraTwoStartH = kiraOneStartH

        kiraTwoEndY = 1460f

        kiraTwoStartX = 640f
        kiraTwoStartY = 1460f

        kiraThreeEndW = 700f
        kiraThreeEndH = 700f

        kiraThreeStartW = kiraOneStartW
        kiraThreeStartH = kiraOneStartH

        // Kira three mirrors kira one at X 940; the three slots sit 300 apart at 340, 640 and 940,
        // centered on 640.
        kiraThreeEndX = 940f
        kiraThreeEndY = 1460f

        kiraThreeStartX = 940f
        kiraThreeStartY = 1460f

        // Create the view.
        titleText = createPlainString("", textSize, typeface)

        // Subtitle, message and level line use 80% of textSize; the title starts at full size and
        // show4 may shrink it.
        subtitleText = createPlainString("", textSize * 0.8f, typeface)
        messageText = createLocalizedString("", textSize * 0.8f, typeface, lang.settings, HorizontalAlign.CENTER, 1100f, 1.05f)

        levelNumberText = createPlainString(getString2(Strings.levelLabel), textSize * 0.8f, typeface)

        ratingLabel = createPlainString(getString2(Strings.ratingLabel), textSize, typeface)
        val ratingLabelWidth: Float = measureUglStringHeight(ratingLabel)
        ratingLabelGap = 20f
        // With a measured value of 200, for instance, the icon sits at −100 − 20 = −120 from
        // ratingView's center.
        ratingIconX = -ratingLabelWidth / 2f - ratingLabelGap

        retryLabel = createPlainString(getString2(Strings.retryLabel), textSize, typeface)
        bottomLabel = createPlainString(getString2(Strings.bottomLabel), textSize, typeface)

        // Row is the star count 0–3 and column a random index 0–13 from show4. In rows 0–2 the
        // first six messages each appear twice and the last two once, so each of the first six has
        // 2/14 odds and each of the last two 1/14; row 3 holds fourteen distinct messages.
        messageIds = arrayOf(
            intArrayOf(
                Strings.clearedMessage1, Strings.clearedMessage1,
                Strings.clearedMessage2, Strings.clearedMessage2,
                Strings.clearedMessage3, Strings.clearedMessage3,
                Strings.clearedMessage4, Strings.clearedMessage4,
                Strings.clearedMessage5, Strings.clearedMessage5,
                Strings.clearedMessage6, Strings.clearedMessage6,
                Strings.clearedMessage7, Strings.clearedMessage8),
            intArrayOf(
                Strings.clearedMessage9, Strings.clearedMessage9,
                Strings.clearedMessage10, Strings.clearedMessage10,
                Strings.clearedMessage11, Strings.clearedMessage11,
                Strings.clearedMessage12, Strings.clearedMessage12,
                Strings.clearedMessage13, Strings.clearedMessage13,
                Strings.clearedMessage14, Strings.clearedMessage14,
                Strings.clearedMessage15, Strings.clearedMessage16),
            intArrayOf(
                Strings.clearedMessage17, Strings.clearedMessage17,
                Strings.clearedMessage18, Strings.clearedMessage18,
                Strings.clearedMessage19, Strings.clearedMessage19,
                Strings.clearedMessage20, Strings.clearedMessage20,
                Strings.clearedMessage21, Strings.clearedMessage21,
                Strings.clearedMessage22, Strings.clearedMessage22,
                Strings.clearedMessage23, Strings.clearedMessage24),
            intArrayOf(
                Strings.clearedMessage25, Strings.clearedMessage26, Strings.clearedMessage27, Strings.clearedMessage28, Strings.clearedMessage29,
                Strings.clearedMessage30, Strings.clearedMessage31, Strings.clearedMessage32, Strings.clearedMessage33, Strings.clearedMessage34,
                Strings.clearedMessage35, Strings.clearedMessage36, Strings.clearedMessage37, Strings.clearedMessage38))

        // Fixed button positions within the frame.
        nextButton = SideSprite(1140f, 1780f, SizeAxis.HEIGHT, 200f, arrayOf(Textures.common.nextButtonTexture))
        menuButton = SideSprite(140f, 1780f, SizeAxis.HEIGHT, 200f, arrayOf(Textures.common.menuButtonTexture))

        // These buttons have no texture of their own; their content is drawn
        // by the dialog.
        ratingView = SideSprite(1280 / 2f, 770f, 1040f, 200f, emptyArray())

        // ratingView, retryButton and bottomButton are 1040 × 200 boxes centered at X 640 and
        // stacked at Y 770, 480 and 220; ratingView shares the message's Y of 770, and show4
        // chooses between the two by hiding the message and making ratingView touchable.
        retryButton = SideSprite(1280 / 2f, 480f, 1040f, 200f, emptyArray())

        bottomButton = SideSprite(1280 / 2f, 220f, 1040f, 200f, emptyArray())

        nextButton.scaleMultiplier = 0.8f
        menuButton.scaleMultiplier = 0.8f

        addButton(nextButton)
        addButton(menuButton)
        addButton(ratingView)
        addButton(retryButton)
        addButton(bottomButton)
    }

    // ---------------------------------------------------------------
    // Animation
    // ---------------------------------------------------------------

    /**
     * Spawns the particle burst shown when a star lands at the given point.
     */
    private fun spawnStarBurst(cx: Float, cy: Float) {
        // Every particle goes to PoolCache.largePoolB, which show4 flushes and drawScene draws
        // each frame; one burst adds 55 particles here plus 3 from emitSparkles.
        val random = AppUtils.random
        val radius = 200f

        // Circle sparks flying outward.
        for (i in 0 until 10) {
            // ang in [0, 2) times π gives a full-circle direction; range 200–400 is how far the
            // spark travels, split into vx and vy.
            val ang = random.nextFloat() * 2.0f

            val range = radius * (1f + random.nextFloat() * 1f)
            val a = (ang * Math.PI).toFloat()

            val vx = cos(a.toDouble()).toFloat() * range
            val vy = range * sin(a.toDouble()).toFloat()
            val z = 18f
            // Start is pushed out by one eighteenth of the travel, 11–22 units from center, so
            // sparks do not all start at one point.
            val sx = cx + vx / z
            val sy = cy + vy / z

            // Size is 30–60, doubled to 60–120 for the circle texture; lifetime is 72–107.
            val sz = 30 * (1f + random.nextFloat() * 1f)
            val lifetime = 72 + random.nextInt(36)
            Particle.spawnTextured(particles = PoolCache.largePoolB, texture = Textures.particles.circle,
                startX = sx, startY = sy,
                scale = sz * 2f,
                movementEasingX = Easing.OUT_CUBIC,
                movementEasingY = Easing.OUT_CUBIC,
                movementAmplitudeX = vx, movementAmplitudeY = vy,
                growth = 0.9f,
                fadeDelay = 20,
                rotation = 0f,
                rotationSpeed = 0f,
                alphaEasingFirstHalf = Easing.OUT_QUINT,
                alphaEasingSecondHalf = Easing.IN_CUBIC,
                fadeRate = 0.4f, spiralRadius = 1f, gravity = 1f,
                opacity = 0.9f,
                startTimeMs = 0,
                lifetimeMs = lifetime)
        }
        // Spinning ring sparks flying outward.
        for (i in 0 until 32) {
            val ang = random.nextFloat() * 2.0f
            val range = radius * (1f + random.nextFloat() * 1f)
            val a = (ang * Math.PI).toFloat()

            val vx = cos(a.toDouble()).toFloat() * range
            val vy = range * sin(a.toDouble()).toFloat()
            val z = 18f
            val sx = cx + vx / z
            val sy = cy + vy / z

            val sz = 30 * (1f + random.nextFloat() * 1f)
            // Rings get a random start angle 0–359 and a spin rate in [−20, 20).
            val rotation0 = random.nextInt(360).toFloat()
            val angularVelocity0 = 40 * (random.nextFloat() - 0.5f)
            val lifetime = 72 + random.nextInt(36)
            Particle.spawnTextured(particles = PoolCache.largePoolB, texture = Textures.particles.ring,
                startX = sx, startY = sy,
                scale = sz,
                movementEasingX = Easing.OUT_CUBIC,
                movementEasingY = Easing.OUT_CUBIC,
                movementAmplitudeX = vx, movementAmplitudeY = vy,
                growth = 0.95f,
                fadeDelay = 20,
                alphaEasingFirstHalf = Easing.OUT_QUINT,
                alphaEasingSecondHalf = Easing.IN_CUBIC,
                rotation = rotation0,
                rotationSpeed = angularVelocity0,
                fadeRate = 1f, spiralRadius = 1f, gravity = 1f,
                opacity = 1f,
                startTimeMs = 0,
                lifetimeMs = lifetime)
        }
        // Large dust puffs at the center.
        for (i in 0 until 5) {
            // Large puffs do not move: scale 400–800, short lifetime 6–17, opacity 0.4.
            val range = radius * (1f + random.nextFloat() * 1f) * 2f
            val lifetime = 6 + random.nextInt(12)
            val rotation0 = random.nextInt(360).toFloat()
            Particle.spawnTextured(particles = PoolCache.largePoolB,
                texture = Textures.particles.dust,
                startX = cx, startY = cy,
                scale = range,
                movementEasingX = Easing.ZERO,
                movementEasingY = Easing.ZERO,
                movementAmplitudeX = 0f, movementAmplitudeY = 0f,
                growth = 0.95f,
                fadeDelay = 3,
                alphaEasingFirstHalf = Easing.OUT_CUBIC,
                alphaEasingSecondHalf = Easing.OUT_CUBIC,
                rotation = rotation0,
                rotationSpeed = 8f,
                fadeRate = 1f, spiralRadius = 1f, gravity = 1f,
                opacity = 0.4f,
                startTimeMs = 0,
                lifetimeMs = lifetime)
        }
        // Smaller dust puffs at the center.
        for (i in 0 until 2) {
            // Smaller puffs: scale 200–400, lifetime 11–22, starting after 5, with opacity 0.3.
            val range = radius * (1f + random.nextFloat() * 1f)
            val lifetime = 11 + random.nextInt(12)
            val rotation0 = random.nextInt(360).toFloat()
            Particle.spawnTextured(particles = PoolCache.largePoolB,
                texture = Textures.particles.dust,
                startX = cx, startY = cy,
                scale = range,
                movementEasingX = Easing.OUT_QUAD,
                movementEasingY = Easing.OUT_QUAD,
                movementAmplitudeX = 0f, movementAmplitudeY = 0f,
                growth = 1.1f,
                fadeDelay = 4,
                alphaEasingFirstHalf = Easing.IN_CUBIC,
                alphaEasingSecondHalf = Easing.IN_CUBIC,
                rotation = rotation0,
                rotationSpeed = 6f,
                fadeRate = 1f, spiralRadius = 1f, gravity = 1f,
                opacity = 0.3f,
                startTimeMs = 5,
                lifetimeMs = lifetime)
        }
        // Star sparkles scattered around the burst.
        for (i in 0 until 6) {
            // Offsets lie in [−75, 75) on both axes around the center (a 0.5 spread times 150).
            val ang = random.nextFloat() - 0.5f
            val height = 150f
            val vy = height * (random.nextFloat() - 0.5f)

            val sx = cx + ang * height
            val sy = cy + vy

            val sz = (30 + random.nextInt(30)).toFloat()
            val rotation0 = random.nextInt(360).toFloat()
            val angularVelocity0 = 10 * (random.nextFloat() - 0.5f)
            // groupSize 0–19 delays each sparkle's start and pushes its fade delay to 5–24 by the
            // same amount.
            val groupSize = random.nextInt(20)
            val lifetime = 18 + random.nextInt(36)
            Particle.spawnTextured(particles = PoolCache.largePoolB,
                texture = Textures.particles.starSheet,
                fadeRate = 1f, spiralRadius = 1f, gravity = 1f,
                opacity = 1f,
                scale = sz,
                movementEasingX = Easing.ZERO,
                movementEasingY = Easing.ZERO,
                startX = sx, startY = sy,
                movementAmplitudeX = 0f, movementAmplitudeY = 0f,
                growth = 0.98f,
                fadeDelay = groupSize + 5,
                alphaEasingFirstHalf = Easing.OUT_QUINT,
                alphaEasingSecondHalf = Easing.OUT_CUBIC,
                rotation = rotation0,
                rotationSpeed = angularVelocity0,
                startTimeMs = groupSize,
                lifetimeMs = lifetime)
        }
        // Adds three more sparkles in a wider 200-unit square.
        emitSparkles(cx, cy, 3)
    }

    /**
     * particleScale is the number of sparkles spawned: drawScene passes 1 for the periodic glints
     * and spawnStarBurst passes 3.
     */
    private fun emitSparkles(x: Float, y: Float, particleScale: Int) {
        val random = AppUtils.random
        // Star sparkles scattered around the point.
        for (i in 0 until particleScale) {
            // Spread is ±100 on each axis; size 40–69, growth 1.00–1.01, spin ±6, opacity 0.5, 0.6
            // or 0.7 and life 40–59.
            val offsetRatio: Float = random.nextFloat() - 0.5f
            val spraySize: Float = 200f
            val offsetY: Float = y + (random.nextFloat() - 0.5f) * spraySize
            val size: Float = (40 + random.nextInt(30)).toFloat()
            val drag: Float = 1.0f + random.nextFloat() / 100f
            val rotVel: Float = (random.nextFloat() - 0.5f) * 12
            val alpha: Float = random.nextInt(3) / 10f + 0.5f
            val life: Int = 40 + (random.nextInt(20))
            Particle.spawnTextured(particles = PoolCache.largePoolB,
                texture = Textures.particles.starSheet,
                startX = x + offsetRatio * spraySize, startY = offsetY,
                scale = size,
                movementEasingX = Easing.ZERO,
                movementEasingY = Easing.ZERO,
                movementAmplitudeX = 0f, movementAmplitudeY = 0f,
                growth = drag,
                fadeDelay = 10,
                rotation = 0f,
                rotationSpeed = rotVel,
                alphaEasingFirstHalf = Easing.OUT_CUBIC,
                alphaEasingSecondHalf = Easing.OUT_CUBIC,
                fadeRate = 1f, spiralRadius = 1f, gravity = 1f,
                opacity = alpha,
                startTimeMs = 0,
                lifetimeMs = life)
        }
    }


    private fun logInfo(s: String) {
        Logging.logMessage(LogPriority.INFO, "ClearedDialog", s)
    }

    // ---------------------------------------------------------------
    // Inner types
    // ---------------------------------------------------------------

    /** Callback so the host can react to the end of a star animation. */
    interface StarAnimListener {
        /**
         * Called from drawScene on the frame where animTick equals animDuration × 3.7, truncated.
         */
        fun onStarAnimEnd()
    }

    // ---------------------------------------------------------------
    // Frame drawing
    // ---------------------------------------------------------------

    override fun drawScene(gl: GL10) {
        // Base frame is drawn first; everything below goes on top, mostly using the same pulse
        // opacity.
        super.drawScene(gl)

        val opacity: Float
        val p: Float
        // Pulse curve over pulseTick: ticks 0–15 ramp p up, 16–284 hold it at 1, 285–299 ramp it
        // down, and 300 ends the pulse. Opacity is 1 − 0.95p, so tick 8 gives p ≈ 0.533 and
        // opacity ≈ 0.49, and the lowest value reached is 0.05.
        if (!pulseActive) {
            opacity = 1.0f
        } else {
            if (pulseTick <= 15) {
                p = pulseTick.toFloat() / 15f
            } else if (pulseTick >= 300) {
                p = 0f
                pulseActive = false
            } else {
                // Tick 290 gives p = 1 − 5/15 ≈ 0.667 and opacity ≈ 0.37.
                p = if (pulseTick >= 285) 1f - ((pulseTick - 285).toFloat() / 15f) else 1.0f
            }
            opacity = 1.0f - p * 0.95f
            pulseTick++
        }
        // Applied to the base so the frame matches; the text and textures below pass the same
        // value explicitly.
        setOpacity(opacity)
        if (opacity <= 0.0f) {
            // Invisible, don't draw.
            return
        }
        gl.glEnable(GL10.GL_BLEND)
        // Source colors are added unscaled and the destination is weighted by 1 − source alpha,
        // the premultiplied-alpha blend.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)

        val tex = Textures.common.textureId
        var x: Float
        var y: Float
        var w: Float
        var h: Float

        // The title
        y = 1780f
        drawString(gl, this.titleText, 1280 / 2f, y, TextDirection.CENTER, 0f, 1f, 1f, 1f, opacity)

        // The "NEXT" button
        drawButtonImages(gl = gl, button = nextButton, r = 1f, g = 0.2f, b = 0.2f, textureId = tex, textureIndex = 0, scale = 0.7f)

        // The "MENU" button
        drawButtonImages(gl = gl, button = menuButton, r = 0.2f, g = 0.7f, b = 0.9f, textureId = tex, textureIndex = 0, scale = 0.7f)

        // The first box: message box.
        x = 1280 / 2f
        y = 1100f
        w = 900f
        h = 300f
        this.drawInsetFrame(gl, x, y, w, h)

        // Subtitle line
        y = 1160f
        drawStringMirrored(gl, subtitleText, 1280 / 2f, y, TextDirection.CENTER, 0f, 1f, 1f, 1f, opacity)

        // Level number line
        y = 1040f
        // Level text is drawn 5 units below the icon's Y, at the X that show4 set.
        drawStringMirrored(gl, levelNumberText, levelNumberX, y - 5, TextDirection.CENTER, 0f, 1f, 1f, 1f, opacity)

        w = 100f
        h = 100f

        drawTextureCenteredAnimated(gl, levelIconX, y, w, h, tex, Textures.common.levelIconTexture, 1f, 1f, 1f, opacity)


        // Message at center.
        x = 1280 / 2f
        y = 770f

        drawAlbString(gl, messageText, x, y, TextDirection.CENTER, VerticalPosition.CENTER, 0f, 1f, 1f, 1f, opacity)

        // Rating box.
        // draw background
        drawButtonBorder(gl, ratingView)

        // Draw rating icon.
        w = 140f
        h = 140f
        y = 0f
        // Icon and label are placed relative to ratingView, on either side of its center, and are
        // drawn at alpha 1 rather than at the pulse opacity.
        drawButtonTextureAnimated(gl, ratingView, ratingIconX, y, w, h, tex, Textures.common.ratingStarTexture, 1f, 1f, 1f, 1f)

        // Draw "Rating" label, offset by half the icon width plus the gap
        x = 70f + ratingLabelGap
        y = 0f
        drawButtonStringMirrored(gl, ratingLabel, ratingView, x, y, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)

        drawButtonBorder(gl, retryButton)
        drawButtonLabel(gl, retryLabel, retryButton, TextDirection.CENTER, 0f, 1f, 1f, 1f, opacity)

        drawButtonBorder(gl, bottomButton)
        drawButtonLabel(gl, bottomLabel, bottomButton, TextDirection.CENTER, 0f, 1f, 1f, 1f, opacity)

        // ---------------------------------------------------------------
        // Animate the kira stars one after another.
        if (animTick >= 0) {
            // Only one phase branch runs per frame; phase one is checked first, so phase two waits
            // until phase one's flag clears, and phase three waits for phase two.
            if (phaseOneActive) {
                // progress goes from 0 to 1 as animTick goes from 0 to animDuration; size moves
                // from the End value 700 toward the Start value 280, so halfway gives 490.
                val progress = animTick.toFloat() / animDuration

                kiraOneX = kiraOneEndX + (kiraOneStartX - kiraOneEndX) * progress
                kiraOneY = kiraOneEndY + (kiraOneStartY - kiraOneEndY) *
                        Easing.OUT_BACK.ease(progress)
                kiraOneW = kiraOneEndW + (kiraOneStartW - kiraOneEndW) * progress
                kiraOneH = kiraOneEndH + (kiraOneStartH - kiraOneEndH) * progress

                // Alpha starts at 0.5 and rises with progress.
                kiraOneAlpha = 0.5f + 1 * progress

                // Landing cue at 80% of the phase: with animDuration 54 this is tick 43 (43.2
                // truncated).
                if (animTick == (animDuration * 0.80f).toInt()) {
                    SoundEffect.KIRA_A.play()
                    spawnStarBurst(kiraOneStartX, kiraOneStartY)
                }
                // From here slot one draws the bright landed texture and starts its periodic
                // sparkles.
                if (animTick >= animDuration) {
                    phaseOneActive = false
                    starOneDone = true
                }
            } else if (phaseTwoActive) {
                // Progress counts from animDuration, so with 54 this phase runs over ticks 54–108
                // and its landing cue falls at 54 + 43 = 97.
                val progress = (animTick - animDuration).toFloat() / animDuration
                kiraTwoX = kiraTwoStartX
                kiraTwoY = kiraTwoEndY + (kiraTwoStartY - kiraTwoEndY) * Easing.OUT_BACK.ease(progress)
                kiraTwoW = kiraTwoEndW + (kiraTwoStartW - kiraTwoEndW) * progress
                kiraTwoH = kiraTwoEndH + (kiraTwoStartH - kiraTwoEndH) * progress

                kiraTwoAlpha = 0.5f + 1 * progress

                if (animTick == animDuration + (animDuration * 0.8f).toInt()) {
                    SoundEffect.KIRA_C.play()
                    spawnStarBurst(kiraTwoStartX, kiraTwoStartY)
                }
                if (animTick >= 2 * animDuration) {
                    phaseTwoActive = false
                    starTwoDone = true
                }
            } else if (phaseThreeActive) {
                // With 54 this phase runs over ticks 108–162, and its cue falls at 108 + 43 = 151.
                val progress = (animTick - animDuration * 2).toFloat() / animDuration
                kiraThreeX = kiraThreeEndX + (kiraThreeStartX - kiraThreeEndX) * progress
                kiraThreeY = kiraThreeEndY + (kiraThreeStartY - kiraThreeEndY) * Easing.OUT_BACK.ease(progress)
                kiraThreeW = kiraThreeEndW + (kiraThreeStartW - kiraThreeEndW) * progress
                kiraThreeH = kiraThreeEndH + (kiraThreeStartH - kiraThreeEndH) * progress

                kiraThreeAlpha = 0.5f + 1 * progress

                if (animTick == animDuration * 2 + (animDuration * 0.8f).toInt()) {
                    SoundEffect.KIRA_F.play()
                    spawnStarBurst(kiraThreeStartX, kiraThreeStartY)
                }
                if (animTick >= 3 * animDuration) {
                    phaseThreeActive = false
                    starThreeDone = true

                    finalPhase = true
                    // Rewinding restarts the clock for the final sequence and the periodic
                    // sparkles; the increment at the end of this call makes it 1 on the next
                    // frame.
                    animTick = 0
                }
            } else if (finalPhase) {
                // Final Phase
                if (animTick == animDuration) {
                    SoundEffect.STAR_THREE.play()
                    spawnStarBurst(kiraOneStartX, kiraOneStartY)
                } else if (animTick == animDuration + animDuration / 6) {
                    spawnStarBurst(kiraTwoStartX, kiraTwoStartY)
                } else if (animTick == animDuration + animDuration / 3) {
                    spawnStarBurst(kiraThreeStartX, kiraThreeStartY)
                }
            }
        }

        val listener = this.starAnimListener
        if (listener != null) {
            // An equality test on the running tick: with 54 this is tick 199. In the three-star
            // case animTick is rewound at 162 before reaching it, so the call comes 199 ticks into
            // the final sequence.
            if (animTick == (animDuration * 3.7).toInt()) {
                listener.onStarAnimEnd()
            }
        }

        // Draw dimmed kira stars that are not reached yet.
        if (!starOneDone) {
            drawTextureCenteredAnimated(gl, kiraOneStartX, kiraOneStartY,
                                        kiraOneStartW, kiraOneStartH,
                                        tex, Textures.common.kiraDimTexture,
                                        1f, 1f, 1f, opacity)
        }
        if (!starTwoDone) {
            drawTextureCenteredAnimated(gl, kiraTwoStartX, kiraTwoStartY,
                                        kiraTwoStartW, kiraTwoStartH,
                                        tex, Textures.common.kiraDimTexture,
                                        1f, 1f, 1f, opacity)
        }

        if (!starThreeDone) {
            drawTextureCenteredAnimated(gl, kiraThreeStartX, kiraThreeStartY,
                                        kiraThreeStartW, kiraThreeStartH,
                                        tex, Textures.common.kiraDimTexture,
                                        1f, 1f, 1f, opacity)
        }

        // Draw the animated kira stars.
        if (kiraOneAlpha > 0.0f) {
            drawTextureAnimated(gl, kiraOneX, kiraOneY, kiraOneW, kiraOneH, 0f, tex, Textures.common.kiraBrightTexture, 1f, 1f, 1f, kiraOneAlpha * opacity)
        }
        if (kiraTwoAlpha > 0.0f) {
            drawTextureCenteredAnimated(gl, kiraTwoX, kiraTwoY, kiraTwoW, kiraTwoH, tex,
                                        Textures.common.kiraBrightTexture, 1f, 1f, 1f, kiraTwoAlpha * opacity)
        }
        if (kiraThreeAlpha > 0.0f) {
            drawTextureAnimated(gl, kiraThreeX, kiraThreeY, kiraThreeW, kiraThreeH, 0f, tex, Textures.common.kiraBrightTexture, 1f, 1f, 1f, kiraThreeAlpha * opacity)
        }

        // Draw the kira stars that have landed.
        if (starOneDone) {
            drawTextureCenteredAnimated(gl, kiraOneStartX, kiraOneStartY,
                                        kiraOneStartW, kiraOneStartH, tex,
                                        Textures.common.kiraBrightTexture, 1f, 1f, 1f, opacity)
        }
        if (starTwoDone) {
            drawTextureCenteredAnimated(gl, kiraTwoStartX, kiraTwoStartY,
                                        kiraTwoStartW, kiraTwoStartH, tex,
                                        Textures.common.kiraBrightTexture, 1f, 1f, 1f, opacity)
        }
        if (starThreeDone) {
            drawTextureCenteredAnimated(gl, kiraThreeStartX, kiraThreeStartY,
                                        kiraThreeStartW, kiraThreeStartH, tex,
                                        Textures.common.kiraBrightTexture, 1f, 1f, 1f, opacity)
        }

        // ---------------------------------------------------------------
        // Periodic sparkles on the landed stars, staggered per star.
        if (starOneDone && animTick % (2 * animDuration) == 0) {
            emitSparkles(kiraOneStartX, kiraOneStartY, 1)
        }
        if (starTwoDone && (animTick + 2 * animDuration / 3) % (2 * animDuration) == 0) {
            emitSparkles(kiraTwoStartX, kiraTwoStartY, 1)
        }
        if (starThreeDone && (animTick + 4 * animDuration / 3) % (2 * animDuration) == 0) {
            emitSparkles(kiraThreeStartX, kiraThreeStartY, 1)
        }

        // ---------------------------------------------------------------
        // Advance the animation frame.
        animTick++

        // Draw the celebration particles.
        drawMirroredParticles(gl, PoolCache.largePoolB, Textures.particles.textureId, opacity)
        gl.glDisable(GL10.GL_BLEND)
    }

    /**
     * The five getters expose the registered sprites to the host.
     */
    fun getNextButton(): SideSprite {
        return nextButton
    }

    fun getMenuButton(): SideSprite {
        return menuButton
    }


    fun getRatingView(): SideSprite {
        return ratingView
    }

    fun getRetryButton(): SideSprite {
        return retryButton
    }

    fun getBottomButton(): SideSprite {
        return bottomButton
    }

    override fun onTouchMove(sx: Float, sy: Float): Boolean {
        if (isFrameAnimating) {
            // don't do anything during animations
        } else if (pulseActive) {
            if (pulseTick < 285) {
                pulseTick = 285
            }
        } else {
            super.onTouchMove(sx, sy)
        }
        // Always true, so the event counts as handled whichever branch ran.
        return true
    }

    /**
     * Delegates to hideFrom with the LEFT anchor; resetLeft makes the same call.
     */
    fun slideInFromLeft() {
        super.hideFrom(Anchor.LEFT)
    }

    /**
     * Delegates to hideFrom with the RIGHT anchor.
     */
    fun slideInFromRight() {
        super.hideFrom(Anchor.RIGHT)
    }
    
    fun resetLeft() {
        super.hideFrom(Anchor.LEFT)
    }

    /**
     * Restarts the dim-and-restore cycle from tick 0 even if one is already running; drawScene
     * ends it at tick 300.
     */
    fun restartPulse() {
        pulseActive = false
        pulseTick = 0
        pulseActive = true
    }

    /**
     * Handle the Back key by triggering the "Next" button action.
     */
    override fun onBackPressed(): Boolean {
        if (isFrameAnimating) {
            // don't do anything during animations
        } else if (pulseActive) {
            // As in onTouchMove, a pulse below tick 285 jumps straight to its fade-back.
            if (pulseTick < 285) {
                pulseTick = 285
            }
        } else {
            dispatchClick(nextButton)
        }
        // Consumed in every branch, including the one that does nothing during frame animation.
        return true
    }

    /**
     * Marks all seven text objects dirty without changing their text.
     */
    override fun clear() {
        this.titleText.markDirty()
        this.subtitleText.markDirty()
        this.messageText.markDirty()
        this.levelNumberText.markDirty()
        this.ratingLabel.markDirty()
        this.retryLabel.markDirty()
        this.bottomLabel.markDirty()
    }

    /**
     * Counterpart to show4, which makes all five unpressable when a listener is passed; this turns
     * them back on.
     */
    fun enableButtons() {
        nextButton.setPressable(true)
        menuButton.setPressable(true)

        retryButton.setPressable(true)
        bottomButton.setPressable(true)
        ratingView.setPressable(true)
    }

    /**
     * Must run before drawScene animates anything: it sets animDuration, the phase flags and the
     * negative animTick that drawScene depends on.
     */
    fun show4(gameLevel: GameLevel, starAnimListener: StarAnimListener?, justRated: Boolean) {

        var showRating = false

        // Scaled from 54; the timing examples in drawScene assume the unscaled 54.
        animDuration = ScaleSettings.state.scaleValue(54)

        // Clear out the particle pool for the new level.
        PoolCache.flushPools()

        // Save the level for buttons to refer to
        this.gameLevel = gameLevel
        this.starAnimListener = starAnimListener

        titleText.text = gameLevel.title()
        // Whatever getTextWidth returns for a 720 width becomes the title size, capped at
        // textSize.
        val textScale = FramePanel.getTextWidth(titleText.text, titleText.typeface, 720f)

        setAbstractStringSize(titleText, textScale.coerceAtMost(textSize))

        titleText.markDirty()

        val locale = Locale.getDefault()

        // Get number of stars the game was played.
        val starCount = gameLevel.clearRating.starCount
        // One random column 0–13 is drawn per showing, whichever row is then used.
        val n = AppUtils.random.nextInt(messageIds[0].size)

        // Tutorials below three stars show blank text, and a three-star tutorial uses row 0 with
        // the tutorial subtitle. Other levels index the row by starCount, which must lie in 0–3
        // for messageIds, and show the elapsed time.
        if (gameLevel.gameKind === GameKind.TUTORIAL) {
            if (starCount < 3) {
                messageText.setText(" ")
                subtitleText.setText(" ")
            } else {
                messageText.setText(getString2(messageIds[0][n]))
                subtitleText.setText(getString2(Strings.tutorialSubtitle))
            }
        } else {
            messageText.setText(getString2(messageIds[starCount][n]))
            subtitleText.setText(String.format(
                locale, "%s   %s", getString2(Strings.timeLabel),
                AppUtils.formatMinutesSecondsWithLocale(
                    locale, gameLevel.elapsedTime)))
        }

        messageText.markDirty()

        subtitleText.markDirty()

        levelNumberText.setText(String.format(locale, "%s  %d",
                                              getString2(Strings.levelLabel), gameLevel.levelNumber))
        levelNumberText.markDirty()

        // Place the level number and its icon.
        val levelW: Float = measureUglStringHeight(levelNumberText)
        // Text goes at 575 and the icon at 655 plus half the measured value; with 160 measured,
        // the icon sits at 735.
        levelNumberX =  1280 / 2f - 65f
        levelIconX = levelW / 2f + 640f + 15f

        // Buttons are pressable only when no listener is passed; when one is passed, enableButtons
        // turns them back on.
        val enabled: Boolean = (this.starAnimListener == null)
        nextButton.setPressable(enabled)
        menuButton.setPressable(enabled)

        ratingView.setPressable(enabled)
        retryButton.setPressable(enabled)
        bottomButton.setPressable(enabled)

        // Selects which phases will run: STAR_1 runs phase one only, STAR_2 phases one and two,
        // and STAR_3 all three. NOT_YET is reported and rethrown only in debug builds.
        when (gameLevel.clearRating) {
            StarRating.NOT_YET -> {
                val e = MyFatalException("Illegal error. GameLevel:" + gameLevel + " ClearLevel:" + gameLevel.clearRating )
                Logging.reportException(e)
                if (BuildConfig.debug) {
                    throw e
                }
            }

            StarRating.STAR_1 -> {
                starOneDone = true
                starTwoDone = false
                starThreeDone = false

                phaseOneActive = true // only first star
                phaseTwoActive = false
                phaseThreeActive = false
            }

            StarRating.STAR_2 -> {
                starOneDone = true
                starTwoDone = true
                starThreeDone = false

                phaseOneActive = true // first & second star
                phaseTwoActive = true
                phaseThreeActive = false
            }

            StarRating.STAR_3 -> {
                starOneDone = true
                starTwoDone = true
                starThreeDone = true

                phaseOneActive = true // 1, 2, 3 star
                phaseTwoActive = true
                phaseThreeActive = true
            }

            else -> {
            }
        }

        // All done flags and kira rects are cleared after the rating switch, so each slot starts
        // dim and each moving kira stays invisible at alpha 0 until its phase.
        finalPhase = false
        starOneDone = false
        starTwoDone = false
        starThreeDone = false

        kiraOneX = 0f
        kiraOneY = 0f
        kiraOneW = 0f
        kiraOneH = 0f
        kiraOneAlpha = 0f

        kiraTwoX = 0f
        kiraTwoY = 0f
        kiraTwoW = 0f
        kiraTwoH = 0f
        kiraTwoAlpha = 0f

        kiraThreeX = 0f
        kiraThreeY = 0f
        kiraThreeW = 0f
        kiraThreeH = 0f
        kiraThreeAlpha = 0f

        // ---------------------------------------------------------------
        setVisible(false)

        // Start the star animation after a delay.
        animTick = -ScaleSettings.state.scaledFrames

        resetButtons()


        // ---------------------------------------------------------------
        // Show the rating button instead of the message when suitable.
        if (!justRated
            && starAnimListener != null
            && HouseAd.getInstance(context).isShowAtRandom
                &&    gameLevel.levelKind !== LevelKind.TUTORIAL
                && gameLevel.levelNumber > 10) {
            // The rating box replaces the message only when all of these hold: not just rated, a
            // listener is present, the house ad check passes, the level is not a tutorial, and the
            // level number is above 10.
            showRating = true
        }

        // The message is hidden and ratingView made touchable together; otherwise the reverse
        // holds.
        messageText.setVisible(!showRating)
        ratingView.setTouchable(showRating)

        // Slides in only after the texts, flags and animTick are all set.
        super.showFrom(Anchor.LEFT)

        logInfo("show() gameLevel:" + this.gameLevel
                + " onStarAnimListener:" + (starAnimListener != null))
    }

    companion object
}
