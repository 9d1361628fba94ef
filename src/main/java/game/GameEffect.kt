/*
 * Plays a full-screen clear effect on top of the game board and reports back when it is time to
 * move on. start() resets all counters and picks one, two or three star phases from the level's
 * clear rating; after that drawScene(), called once per GL frame, drives everything through two
 * counters. `tick` brings in a row of nine images one per step, with sounds and particle bursts,
 * then one white flash. After thirteen steps, `frame` runs the star phases one after another, each
 * moving a star into place and setting off an explosion. When `frame` reaches a count set by the
 * mode, the end listener is called, and a little later the scene finishes.
 */
package game

import android.content.Context
import app.analytics.Logging
import app.atlas.Textures
import app.deviceinfo.AppUtils
import animation.Easing
import app.animation.ScaleSettings
import app.gamelevel.GameLevel
import app.graphics.TextRenderer
import app.input.TouchHandler
import app.log.LogPriority
import app.sound.SoundEffect
import app.texture.GlLifecycle
import app.texture.TextureGroup
import app.ui.PoolCache
import com.talderix.easysudokuclassic.BuildConfig
import com.talderix.MyFatalException
import graphics.sprites.GlScene
import javax.microedition.khronos.opengles.GL10
import particles.Particle
import sudoku.StarRating
import kotlin.math.cos
import kotlin.math.sin

class GameEffect(context: Context, _gameBoard: GameBoard) : GlScene(context), GlLifecycle, TouchHandler {

    private val gameBoard: GameBoard = _gameBoard

    /**
     * Groups the effect and particle textures so that load(), unload() and clear() can handle both
     * together.
     */
    private val renderer: TextureGroup = run {
        val textures = arrayOf(Textures.effect, Textures.particles)
        TextureGroup(*textures)
    }

    /**
     * Starts as SCREEN_LOCK, which makes drawScene() return at once, so nothing is drawn until
     * start() is called with another mode.
     */
    private var mode = EffectMode.SCREEN_LOCK
    /** Effect speed factor; start() sets it back to normal speed. */
    private var gSpeed = 1.0f

    /**
     * Board geometry is read once at construction; every size and position below scales from these
     * values.
     */
    private val boardWidth = gameBoard.boardRight - gameBoard.boardLeft
    private val centerX = (gameBoard.boardLeft + gameBoard.boardRight) / 2f
    private val centerY = (gameBoard.boardTop + gameBoard.boardBottom) / 2f

    // ---------------------------------------------------------------------------------
    // score表示に関する変数達
    // ---------------------------------------------------------------------------------
    private var alphaA = 0f
    /**
     * Each star phase has a running flag, set by start(), and a done flag, set by drawScene() when
     * the phase ends; the done flag keeps the star drawn at rest.
     */
    private var phaseTwo = false
    private var phaseTwoDone = false
    private var secondX = 0f
    private var secondY = 0f
    private var secondScale = 0f
    /**
     * The second star moves from these end values to its rest values (secondY, secondScale); the
     * end values are filled in by init.
     */
    private var secondEndY = 0f
    private var secondEndScale = 0f
    /**
     * Current animated position, scale and alpha of the second star, recomputed each frame while
     * phaseTwo runs.
     */
    private var xC = 0f
    private var yC = 0f
    private var scaleC = 0f
    private var alphaC = 0f
    private var phaseThree = false
    private var phaseThreeDone = false
    private var thirdX = 0f
    private var thirdY = 0f
    private var thirdScale = 0f
    private var thirdEndX = 0f
    private var thirdEndY = 0f
    private var thirdEndScale = 0f
    private var xF = 0f
    private var yF = 0f
    private var scaleF = 0f
    private var alphaF = 0f
    /**
     * Set only after the third phase ends; it drives the closing explosions that run over all
     * three stars.
     */
    private var starThreeActive = false

    /**
     * Must be set through setOnGameEndListener() before `frame` reaches the end count, because a
     * Kotlin lateinit property throws if it is read while unset.
     */
    private lateinit var gameEndListener: TourEventSink
    /**
     * True from start() until the end event fires; if the finish point is reached while it is
     * still true, drawScene() reports an exception.
     */
    private var pending = false
    /**
     * Time of the last start(), used only to log how many milliseconds passed before the end
     * event.
     */
    private var startNanos: Long? = null

    // ---------------------------------------------------------------------------------
    // platform性能に依存しない様に調整する変数群。
    //
    // ScaleSettingsの値から算出している
    // ---------------------------------------------------------------------------------
    private var tick = 0
    /**
     * Number of ticks each image takes to come in; derived from ScaleSettings in start().
     */
    private var framesPerStep = 0

    /**
     * Star-phase counter. It advances only once tick is past thirteen steps, and it is also
     * compared against the end and finish counts.
     */
    private var frame = 0
    /**
     * Length of one star phase in frames; phase n covers roughly frames (n-1)*totalFrames through
     * n*totalFrames.
     */
    private var totalFrames = 0
    /**
     * phaseOne is true while the first star animates; starOneReady is true once the first star
     * rests at the path start.
     */
    private var phaseOne = false
    private var starOneReady = false

    /**
     * pathStart is where the first star comes to rest, and pathEnd is where it starts moving from;
     * init sets both.
     */
    private val pathStartX: Float
    private val pathStartY: Float
    private val pathStartScale: Float
    private val pathEndX: Float
    private val pathEndY: Float
    private val pathEndScale: Float
    private var starX = 0f
    private var starY = 0f
    private var starScale = 0f

    // 画像の出現時に放射状にパーティクルを飛ばす
    private fun emitBurst(x: Float, y: Float) {

        // パーティクルの基準サイズ。ボード幅から決める
        val baseSize = boardWidth * 0.1f

        val r = AppUtils.random

        // 48 particles per burst; even indices and odd indices get different textures, sizes and
        // speeds.
        val count = 48
        for (i in 0 until count) {
            // -------------------------------------------------------------------------------------------------
            // rx(0～2) * πで角度（rx = (0,2)の一様乱数)
            // 強さsは1.2～2.2倍の範囲
            // ------------------------------------------------------------------------------------------------
            val rx = r.nextFloat() * 2f
            val s = (r.nextFloat() + 1.2f) * baseSize
            // rx runs over [0,2), so rx·π covers the full circle and the burst spreads evenly in
            // all directions.
            val t = rx.toDouble() * Math.PI
            val angle = t.toFloat()
            val vx = s * kotlin.math.cos(angle)
            val vy = s * kotlin.math.sin(angle)

            val lifespan = 18f
            // Each particle starts 1/18 of its velocity away from the centre, in its direction of
            // travel. For example, vx = 36 puts it 2 units off x.
            val originX = x + vx / lifespan
            val originY = y + vy / lifespan
            // Gives sizes between baseSize/6 and baseSize/3; for example, a 1000-wide board gives
            // 16.7 to 33.3.
            val partSize = baseSize * (1.0f + r.nextFloat() * 1.0f) / 6.0f
            // スピン（-15～+15の範囲）
            val baseSpin = (r.nextFloat() - 0.5f) * 30f

            // 寿命
            val lifeSpan = r.nextInt(10) + 30

            // 偶数番目は大きめの粒、奇数番目は青を抑えた粒
            val isEven = i % 2 == 0
            val tex = if (isEven) Textures.particles.region else Textures.particles.group
            val sizeFactor = if (isEven) 1.25f * partSize else partSize
            val sizeEasing = Easing.OUT_CUBIC
            val sizeAmplitude = Easing.OUT_CUBIC
            val fallGravity = 0.95f
            val rotationEasing = Easing.OUT_QUINT
            val gravityEasing = Easing.IN_CUBIC
            val zEasing = 1.0f
            val sizeJitter = 1.0f
            // Odd particles get half the speed factor of even ones, so the burst has a fast outer
            // ring and a slower inner one.
            val speedFactor = if (isEven) 1.0f else 0.5f
            val dim = 1.0f
            val offset = 0
            Particle.spawnTextured(
                PoolCache.largePoolA,
                tex,
                originX,
                originY,
                sizeFactor,
                sizeEasing,
                sizeAmplitude,
                vx,
                vy,
                fallGravity,
                20,
                0.0f,
                baseSpin,
                rotationEasing,
                gravityEasing,
                zEasing,
                sizeJitter,
                speedFactor,
                dim, offset, lifeSpan
            )
        }
    }

    //　キラキラのパーティクルを1つ、シアン・マゼンタ・黄色・白のいずれかの色でランダムな位置に出す
    private fun emitTwinkle(x: Float, y: Float) {
        val spread = 0.2f * boardWidth
        val r = AppUtils.random
        // The range 0..0 makes this body run exactly once per call.
        for (i in 0..0) {
            // originX,originY
            val originX = x + (r.nextFloat() - 0.5f) * spread
            val originY = y + (r.nextFloat() - 0.5f) * spread
            // size
            val size = spread * (1f + r.nextFloat()) / 4f
            // 微妙に伸びる感じ 1.0～1.005
            val scaleEnd = 1f + r.nextFloat() * 5f / 1000f
            // 回転（-7.5～+7.5の範囲）
            val baseSpin = (r.nextFloat() - 0.5f) * 15f
            // nextInt(6) gives 0 to 5, so alpha is one of 0.3, 0.4 and so on up to 0.8.
            val alpha = 0.3f + r.nextInt(6) / 10.0f
            //
            val temp = 2 * 10 + 20
            // Lifetime is 40 plus 0 to 19, that is 40 to 59 frames.
            val life = temp + r.nextInt(2 * 10)

            var red = 1f
            var green = 1f
            var blue = 1f
            // Only results 0 to 2 change the colour; the other five of the eight cases keep white,
            // so about 62% of twinkles are white.
            when (r.nextInt(8)) {
                0 -> { // cyan
                    red = 0f
                    green = 1f
                    blue = 1f
                }

                1 -> { //magenta
                    red = 1f
                    green = 0f
                    blue = 1f
                }
                2 -> {  // yellow
                    red = 1f
                    green = 1f
                    blue = 0f
                }
            }

            val texture = Textures.particles.group
            val fallGravity = 0f
            val offset = 0
            Particle.spawnTextured(
                PoolCache.largePoolA,
                texture,
                originX,
                originY,
                size,
                Easing.ZERO,
                Easing.ZERO,
                fallGravity,
                fallGravity,
                scaleEnd,
                //
                2 * 5,
                0.0f,
                baseSpin,
                Easing.OUT_CUBIC,
                Easing.OUT_CUBIC,
                red,
                green,
                blue,
                alpha, offset, life
            )
        }
    }

    // 星の周りに白いキラキラをcount個出す
    private fun emitSparkles(x: Float, y: Float, count: Int) {
        val spread = boardWidth * 0.2f
        val r = AppUtils.random
        for (i in 0 until count) {
            val originX = x + (r.nextFloat() - 0.5f) * spread
            val originY = y + (r.nextFloat() - 0.5f) * spread

            // With spread at 0.2 of the board width, sizes run from about 0.029 to 0.057 of the
            // board width.
            val size = spread * (1f + r.nextFloat()) / 7f
            val scaleEnd = 1f + r.nextFloat() / 100f

            val baseSpin = (r.nextFloat() - 0.5f) * 12f

            // nextInt(3) gives alphas of 0.5, 0.6 or 0.7; lifetimes below are 40 to 59 frames.
            val alpha = 0.5f + r.nextInt(3) / 10.0f

            val temp = 2 * 10 + 20
            val life = temp + r.nextInt((2 * 10))


            val texture = Textures.particles.group
            val fallGravity = 0f
            val offset = 0
            Particle.spawnTextured(
                PoolCache.largePoolA,
                texture,
                originX,
                originY,
                size,
                Easing.ZERO,
                Easing.ZERO,
                fallGravity,
                fallGravity,
                scaleEnd,
                //
                2 * 5,
                0.0f,
                baseSpin,
                Easing.OUT_CUBIC,
                Easing.OUT_CUBIC,
                1.0f,
                1.0f,
                1.0f,
                alpha, offset, life
            )
        }
    }

    private fun logDebug(msg: String) {
        Logging.logMessage(LogPriority.INFO, "GameEffect", msg)
    }


    // 星が付いた時に、x,yを中心にキラキラを破裂させる。
    private fun emitExplosion(x: Float, y: Float) {
        // Every size and distance in the explosion scales with this; a 1000-wide board gives
        // spread 200.
        val spread = boardWidth * 0.2f

        val r = AppUtils.random

        // ---------------------------------------------------------------------------------
        // 放射状に飛ぶ水色の光 : 10個
        // ---------------------------------------------------------------------------------
        for (i in 0 until 10) {
            val rx = r.nextFloat() * 2f
            val s = spread * (1f + r.nextFloat())
            val angle = (rx * Math.PI).toFloat()
            val vx = cos(angle) * s
            val vy = sin(angle) * s
            val lifespan = spread / 10f
            // Because s is spread×(1..2) and the divisor is spread/10, the start offset is
            // 10×cos(angle)×(1..2). That is 10 to 20 units from the centre whatever the board
            // size.
            val originX = x + vx / lifespan
            val originY = y + vy / lifespan
            val size = (1f + r.nextFloat()) * (spread / 7f)

            val temp = 2 * 18
            // nextInt(36) + 72 gives 72 to 107 frames.
            val life = r.nextInt(temp) + 2 * temp


            Particle.spawnTextured(
                PoolCache.largePoolA,
                Textures.particles.glowRegion,
                originX,
                originY,
                2 * size,
                Easing.OUT_CUBIC,
                Easing.OUT_CUBIC,
                vx,
                vy,
                0.9f,
                2 * 10,
                0.0f,
                0.0f,
                Easing.OUT_QUINT,
                Easing.IN_CUBIC,
                0.4f,
                1.0f,
                1.0f,
                0.9f, 0, life
            )
        }

        // ---------------------------------------------------------------------------------
        // 放射状に回転しながら飛ぶ粒 : 32個
        // ---------------------------------------------------------------------------------
        for (i in 0 until 32) {
            val rx = r.nextFloat() * 2f
            val s = spread * (1f + r.nextFloat())
            val angle = (rx * Math.PI).toFloat()
            val vx = cos(angle) * s
            val vy = sin(angle) * s
            val lifespan = spread / 10f
            val originX = x + vx / lifespan
            val originY = y + vy / lifespan
            val psize = (1f + r.nextFloat()) * (spread / 7f)
            // Random starting angle from 0 to 359, and a spin offset of ±20, for each spinning
            // particle.
            val dim = r.nextInt(360).toFloat()
            val offset = (r.nextFloat() - 0.5f) * 40f
            val temp = 2 * 18
            val life = r.nextInt(temp) + 2 * temp

            Particle.spawnTextured(
                PoolCache.largePoolA,
                Textures.particles.sparkRegion,
                originX,
                originY,
                psize,
                Easing.OUT_CUBIC,
                Easing.OUT_CUBIC,
                vx,
                vy,
                0.95f,
                2 * 10,
                dim,
                offset,
                Easing.OUT_QUINT,
                Easing.IN_CUBIC,
                1.0f,
                1.0f,
                1.0f,
                1.0f, 0, life
            )
        }

        // ---------------------------------------------------------------------------------
        // 中心の光 : 5個
        // ---------------------------------------------------------------------------------
        for (i in 0 until 5) {
            // Flares are 2 to 4 times spread in size and short-lived, at 6 to 17 frames.
            val psize = (spread / 2) * 4 * (1f + r.nextFloat())
            val temp = 3 * 4
            val life = r.nextInt(temp) + 6
            val dim = r.nextInt(360).toFloat()
            Particle.spawnTextured(
                PoolCache.largePoolA, Textures.particles.flareRegion,
                x, y, psize, Easing.ZERO, Easing.ZERO, 0.0f, 0.0f,
                0.95f, 3, dim, 8f, Easing.OUT_CUBIC, Easing.OUT_CUBIC,
                1.0f, 1.0f, 1.0f, 0.4f,
                0, life
            )
        }

        // -----------------------------------------------------------
        // 少し遅れて広がる中心の光 : 2個
        // -----------------------------------------------------------
        for (i in 0 until 2) {
            // Half the size of the first flares, with lifetimes of 11 to 22 frames.
            val psize = (spread / 2) * 2 * (1f + r.nextFloat())
            val temp = 3 * 4
            val life = 11 + r.nextInt(temp)
            val dim = r.nextInt(360).toFloat()
            Particle.spawnTextured(
                PoolCache.largePoolA,
                Textures.particles.flareRegion,
                x, y, psize, Easing.OUT_QUAD, Easing.OUT_QUAD, 0.0f, 0.0f,
                1.1f, 4, dim,
                6f, Easing.IN_CUBIC, Easing.IN_CUBIC,
                1.0f, 1.0f, 1.0f, 0.3f, 5, life
            )
        }

        // ---------------------------------------------------------------------------------
        // 周辺に散らばるキラキラ : 6個
        // ---------------------------------------------------------------------------------
        for (i in 0 until 6) {
            // Scattered within ±0.375·spread of the centre on each axis.
            val px = x + ((r.nextFloat() - 0.5f) * spread * 0.75f)
            val py = y + ((r.nextFloat() - 0.5f) * spread * 0.75f)
            val psize = spread * (1f + r.nextFloat()) / 7f
            val dim = r.nextInt(360).toFloat()
            val offset = (r.nextFloat() - 0.5f) * 10f
            // One random value from 0 to 19 feeds two arguments, so they stay linked per particle;
            // the first gets 5 added.
            val r1 = r.nextInt(20)
            val tex = Textures.particles.group
            val life = r.nextInt(36) + 18
            Particle.spawnTextured(
                PoolCache.largePoolA, tex,
                px, py, psize, Easing.ZERO, Easing.ZERO,
                0.0f, 0.0f, 0.98f, r1 + 5, dim, offset,
                Easing.OUT_QUINT, Easing.OUT_CUBIC,
                1.0f, 1.0f, 1.0f, 1.0f, r1, life
            )
        }
        // Each explosion ends with three extra white sparkles at the same point.
        emitSparkles(x, y, 3)
    }

    /**
     * Synchronized with start(), so a restart from another thread can't change the counters and
     * flags halfway through a frame.
     */
    @Synchronized
    override fun drawScene(gl: GL10) {
        val currentMode = mode
        // SCREEN_LOCK has zero height and extents, so returning here also keeps the size maths
        // below from dividing by zero.
        if (currentMode == EffectMode.SCREEN_LOCK) return

        tick += 1
        // End event: with COMPLETE_CLEARED (multiplier 4), it fires at frame 4·totalFrames. A
        // three-star run resets frame to 0 after its third phase, so it reaches this count later
        // than a one- or two-star run.
        if (frame == totalFrames * currentMode.multiplier) {
            // Shows "n/a" if start() was never called.
            val ms = startNanos?.let { s -> (System.nanoTime() - s) / 1_000_000L } ?: "n/a"
            logDebug("draw -> call onGameEffectEnd [${ms}ms]=Ads Loading Length")
            gameEndListener.onEvent(mode)
            pending = false
        } else if (frame == totalFrames * mode.multiplier + ScaleSettings.state.scaledFrames) {
            logDebug("draw -> set GameEffect invisible.")
            // Getting here with pending still true means the end event was not delivered since the
            // last start(); this is reported, and rethrown only in debug builds.
            if (pending) {
                val ex = MyFatalException("race condition occurred !")
                Logging.reportException(ex)
                if (BuildConfig.debug) {
                    throw ex
                }
            }
            onFinish()
        }

        val blurNumber = GL10.GL_ONE
        gl.glEnable(GL10.GL_BLEND)
        // With source factor ONE and destination ONE_MINUS_SRC_ALPHA, colours are expected with
        // alpha already multiplied in.
        gl.glBlendFunc(blurNumber, GL10.GL_ONE_MINUS_SRC_ALPHA)

        // ------------------------------------------------------------------------------------------------------
        // 画像を1枚ずつframesPerStep毎に出現させる
        // ------------------------------------------------------------------------------------------------------
        val particleNum = mode.xOffsets.size

        // 画像の描画サイズ計算
        var boardRect = boardWidth * 0.8f * mode.extentX / mode.height

        // For COMPLETE_CLEARED this works out to boardWidth·0.8·256/884 ≈ 0.23·boardWidth per
        // image, with equal height because both extents are 256.
        var extentY = mode.extentY * boardRect / mode.extentX
        var flash = false

        // Image i shows once tick passes i·framesPerStep. For example, with framesPerStep 18,
        // image 0 comes in over ticks 1 to 17 and image 1 over ticks 19 to 35.
        for (i in 0 until particleNum) {

            // Tick starts negative in start(), so no image shows until the initial delay has
            // passed.
            if (tick > framesPerStep * i) {

                // テクスチャ上の切り出し位置
                val oy = mode.yOffsets[i]
                val ow = mode.frameCounts[i]

                // The offset maps the 884-unit row to 0.8 of the board width. For example, -433
                // puts image 0 about 0.39·boardWidth left of centre.
                var ox = centerX + mode.xOffsets[i] * boardRect / mode.extentX
                var oy2 = centerY

                var alpha = 1f
                // 出現中のアニメーション
                if (tick < framesPerStep * (i + 1)) {
                    // anim rises from 0 toward 1 over the step; alpha starts at 0.6 and can exceed
                    // 1 near the end.
                    val anim = (tick % framesPerStep).toFloat() / framesPerStep
                    alpha = 0.6f + anim

                    // 外側の上方から縮小しながら定位置へ移動する
                    ox += (1f - anim) * mode.xOffsets[i] * boardRect / mode.extentX
                    oy2 -= (1f - Easing.OUT_BACK.ease(anim)) * boardWidth / 2f
                    // Size goes from 3× at anim 0 toward 1× at anim 1. Changing boardRect here
                    // affects only this image, because later images are not drawn until this one
                    // has settled.
                    val d = 3.0f - anim * 2.0f
                    val result = boardRect * d
                    boardRect = result
                    extentY = mode.extentY * boardRect / mode.extentX

                    // 出現の最終フレームで効果音とパーティクル
                    if ((i + 1) * framesPerStep - 1 == tick) {
                        mode.sounds[i].play()
                        emitBurst(ox, oy2)
                    }
                } else if (tick == (particleNum + 1) * framesPerStep) {
                    alpha = 1f
                    flash = true
                }
                val t = Textures.effect.textureId

                TextRenderer.drawer.drawTextureRect(
                    gl, ox, oy2, boardRect, extentY, t,
                    oy, ow, mode.extentX, mode.extentY,
                    1f, 1f, 1f, alpha * opacity
                )

                // Each visible image adds one twinkle every scaleValue(30) ticks.
                if (tick % ScaleSettings.state.scaleValue(30) == 0) {
                    emitTwinkle(ox, oy2)
                }
            }
        }

        if (flash) gameBoard.flashWhiteEffect()

        // Stars wait 13 steps, four steps longer than the nine images take to come in.
        val firstTickIndex = 13
        // 画像が出揃った後に星を表示する
        if (tick > framesPerStep * firstTickIndex) {

            if (frame >= 0) {

                if (phaseOne) {
                    // Moves the star from pathEnd to pathStart as frame goes from 0 to
                    // totalFrames. Alpha goes from 0.5 to 1.5, and the scale shrinks from 700 to
                    // 280 layout units.
                    val frameAlpha = frame / totalFrames.toFloat()
                    starX = pathEndX + (pathStartX - pathEndX) * frameAlpha
                    starY = pathEndY + (pathStartY - pathEndY) * Easing.LINEAR.ease(frameAlpha)
                    starScale = pathEndScale + (pathStartScale - pathEndScale) * frameAlpha
                    alphaA = frameAlpha + 0.5f
                    // The explosion and sound come at 80% of the phase; with totalFrames 54 that
                    // is frame 43.
                    if (frame == (totalFrames * 0.8f).toInt()) {
                        SoundEffect.KIRA_A.play()
                        emitExplosion(pathStartX, pathStartY)
                    }

                    // The else-if chain means the second phase starts only on the frame after this
                    // one clears phaseOne.
                    if (frame >= totalFrames) {
                        phaseOne = false
                        starOneReady = true
                    }
                } else if (phaseTwo) {
                    // Offset by one phase length, so frameAlpha again runs from 0 to 1. This star
                    // moves only vertically, because x stays at secondX.
                    val frameAlpha = (frame - totalFrames) / totalFrames.toFloat()
                    xC = secondX
                    yC = secondEndY + (secondY - secondEndY) * Easing.LINEAR.ease(frameAlpha)
                    scaleC = secondEndScale + (secondScale - secondEndScale) * frameAlpha
                    alphaC = frameAlpha + 0.5f

                    if (frame == totalFrames + (totalFrames * 0.8f).toInt()) {
                        SoundEffect.KIRA_C.play()
                        emitExplosion(secondX, secondY)
                    }

                    if (frame >= totalFrames * 2) {
                        phaseTwo = false
                        phaseTwoDone = true
                    }
                } else if (phaseThree) {
                    val frameAlpha = (frame - 2 * totalFrames) / totalFrames.toFloat()
                    xF = thirdEndX + (thirdX - thirdEndX) * frameAlpha
                    yF = thirdEndY + (thirdY - thirdEndY) * Easing.LINEAR.ease(frameAlpha)
                    scaleF = thirdEndScale + (thirdScale - thirdEndScale) * frameAlpha
                    alphaF = frameAlpha + 0.5f

                    if (frame == totalFrames * 2 + (totalFrames * 0.8f).toInt()) {
                        SoundEffect.KIRA_F.play()
                        emitExplosion(thirdX, thirdY)
                    }

                    // Resetting frame to 0 restarts the count for the closing explosions and for
                    // the end event check.
                    if (frame >= totalFrames * 3) {
                        phaseThree = false
                        phaseThreeDone = true
                        starThreeActive = true
                        frame = 0
                    }
                } else if (starThreeActive) {
                    // Closing explosions on all three stars, spaced totalFrames/6 apart, starting
                    // one phase after the third star lands.
                    if (frame == totalFrames) {
                        SoundEffect.STAR_THREE.play()
                        emitExplosion(pathStartX, pathStartY)
                    } else if (frame == totalFrames + totalFrames / 6) {
                        emitExplosion(secondX, secondY)
                    } else if (frame == totalFrames + totalFrames / 3) {
                        emitExplosion(thirdX, thirdY)
                    }


                }
            }
            // Advances on every frame after the star delay, even when no phase is running, so the
            // end and finish counts are still reached.
            frame += 1

            // Each star is drawn while its alpha is above zero. start() zeroes the alphas, so no
            // star shows before its phase begins.
            if (alphaA > 0f) {
                TextRenderer.drawer.drawTextureRegionAt(
                    gl, starX, starY, starScale,
                    starScale, Textures.common.textureId,
                    Textures.common.region, 1.0f, 1.0f, 1.0f, alphaA * opacity
                )
            }

            if (alphaC > 0f) {
                TextRenderer.drawer.drawTextureRegionAt(
                    gl, xC, yC, scaleC, scaleC,
                    Textures.common.textureId, Textures.common.region,
                    1.0f, 1.0f, 1.0f, alphaC * opacity
                )

            }

            if (alphaF > 0f) {
                TextRenderer.drawer.drawTextureRegionAt(
                    gl, xF, yF, scaleF, scaleF,
                    Textures.common.textureId, Textures.common.region,
                    1.0f, 1.0f, 1.0f, alphaF * opacity
                )
            }

            // Rest copies of finished stars, drawn at full opacity at their final positions.
            if (starOneReady) {
                TextRenderer.drawer.drawTextureRegionAt(
                    gl, pathStartX, pathStartY, pathStartScale, pathStartScale,
                    Textures.common.textureId, Textures.common.region,
                    1.0f, 1.0f, 1.0f, opacity
                )
            }

            if (phaseTwoDone) {
                TextRenderer.drawer.drawTextureRegionAt(
                    gl, secondX, secondY, secondScale, secondScale,
                    Textures.common.textureId, Textures.common.region,
                    1.0f, 1.0f, 1.0f, opacity
                )
            }

            if (phaseThreeDone) {
                TextRenderer.drawer.drawTextureRegionAt(
                    gl, thirdX, thirdY, thirdScale, thirdScale,
                    Textures.common.textureId, Textures.common.region,
                    1.0f, 1.0f, 1.0f, opacity
                )
            }

            // The three stars sparkle on a period of 2·totalFrames, staggered by a third of that
            // period. With totalFrames 54, they sparkle at frames 0 and 108, 72 and 180, and 36
            // and 144.
            if (starOneReady && frame % (totalFrames * 2) == 0) {
                emitSparkles(pathStartX, pathStartY, 1)
            }

            if (phaseTwoDone && (frame + totalFrames * 2 / 3) % (totalFrames * 2) == 0) {
                emitSparkles(secondX, secondY, 1)
            }

            if (phaseThreeDone && (frame + totalFrames * 4 / 3) % (totalFrames * 2) == 0) {
                emitSparkles(thirdX, thirdY, 1)
            }
        }

        // Blending is turned off again so later scenes don't inherit this blend state.
        gl.glDisable(GL10.GL_BLEND)
    }

    /**
     * Must be called before the end event can fire; see gameEndListener.
     */
    fun setOnGameEndListener(endListener: TourEventSink) {
        gameEndListener = endListener
    }

    /**
     * Resets every counter from ScaleSettings, so the effect runs for about the same time whatever
     * the platform's frame rate.
     */
    @Synchronized
    fun start(mode: EffectMode, gameLevel: GameLevel?) {
        startNanos = System.nanoTime()
        pending = true
        this.mode = mode

        // platform性能に合わせてtick / frame数を決める
        val state = ScaleSettings.state
        framesPerStep = state.scaleValue(18)
        // A negative tick gives scaleValue(20) ticks of delay before the first image appears.
        tick = -state.scaleValue(20)
        totalFrames = state.scaleValue(3 * 18)
        gSpeed = 1.0f
        // Flushes the particle pools, so particles left over from an earlier run are not carried
        // into this one.
        PoolCache.flushPools()

        // A null level skips the star reset below; only SCREEN_LOCK, as used by stop(), is
        // expected to arrive here this way.
        if (gameLevel == null) {
            if (mode != EffectMode.SCREEN_LOCK) {
                val ex = MyFatalException(
                    "GameEffect start " + mode + "(" + mode + ") " +
                            "but GameLevel is null. This is not expected!!"
                )
                Logging.reportException(ex)
                if (BuildConfig.debug) {
                    throw ex
                }
            }
        } else {
            val res = gameLevel.clearRating

            // The rating decides which star phases run; each higher rating adds one more phase
            // after the previous one.
            when (res) {
                StarRating.STAR_1 -> {
                    phaseOne = true
                    phaseTwo = false
                    phaseThree = false
                }

                StarRating.STAR_2 -> {
                    phaseOne = true
                    phaseTwo = true
                    phaseThree = false
                }

                StarRating.STAR_3 -> {
                    phaseOne = true
                    phaseTwo = true
                    phaseThree = true
                }

                // NOT_YET is reported and rethrown in debug builds; in release builds the phase
                // flags keep their values from the previous run.
                StarRating.NOT_YET -> {
                    val ex = MyFatalException(
                        "Illegal error. GameLevel:" +
                                gameLevel + " ClearLevel:" + gameLevel.clearRating
                    )
                    Logging.reportException(ex)
                    if (BuildConfig.debug) {
                        throw ex
                    }
                }
            }
            // Clears the done flags and the animated star state, so stars from a previous run are
            // not drawn.
            starThreeActive = false
            starOneReady = false
            phaseTwoDone = false
            phaseThreeDone = false
            starX = 0f
            starY = 0f
            starScale = 0f

            alphaA = 0f
            xC = 0f
            yC = 0f
            scaleC = 0f
            alphaC = 0f
            xF = 0f
            yF = 0f
            scaleF = 0f
            alphaF = 0f

            frame = 0
        }

        // Set even when the mode is SCREEN_LOCK; in that case drawScene() still returns early.
        isVisible = true
    }

    /**
     * Switches to SCREEN_LOCK by way of start(), so the counters are reset and drawing stops; star
     * state stays as it was.
     */
    fun stop() {
        start(EffectMode.SCREEN_LOCK, null)
    }

    /**
     * An inactive effect is hidden and lets touches through; start() makes it active again.
     */
    fun setEffectActive(active: Boolean) {
        isVisible = active
    }

    /**
     * Every touch, fling and back press is reported as handled, so nothing passes through while
     * this handler is asked.
     */
    override fun onTouchDown(x: Float, y: Float) = true
    override fun onTouchMove(x: Float, y: Float) = true
    override fun onTouchUp(x: Float, y: Float) = true
    override fun onBackPressed() = true

    /**
     * Always enabled; whether touches are passed on depends on visibility (see setEffectActive).
     */
    override fun isEnabled(): Boolean
        = true

    override fun onFling(x: Float, y: Float) = true


    /**
     * Texture lifecycle is passed straight to the grouped textures.
     */
    override fun unload(gl: GL10) {
        renderer.unload(gl)
    }

    override fun load(context: Context, gl: GL10) {
        renderer.load(context, gl)
    }

    override fun clear() {
        renderer.clear()
    }

    companion object {

        // 各画像の中心からのx方向オフセット
        private val xOffsets = intArrayOf(-433, -320, -176, -31, 53, 134, 225, 316, 451)

        // テクスチャ上の切り出し位置
        private val yOffsets = intArrayOf(0, 256, 512, 768, 0, 256, 512, 256, 768)

        /**
         * The values are passed to drawTextureRect() beside yOffsets for the same image.
         */
        private val frameCounts = intArrayOf(0, 0, 0, 0, 256, 256, 256, 256, 256)

        /**
         * One sound per image, played in order as each image settles.
         */
        private val sounds = arrayOf(
            SoundEffect.SYARA01, SoundEffect.SYARA02,
            SoundEffect.SYARA03, SoundEffect.SYARA04, SoundEffect.SYARA05,
            SoundEffect.SYARA06, SoundEffect.SYARA07, SoundEffect.SYARA08,
            SoundEffect.SYARA09,
        )

    }

    /**
     * Each mode bundles its end-count multiplier and layout. The row height is 884 units and each
     * image spans extentX by extentY units; all modes share the same offset, texture and sound
     * arrays.
     */
    enum class EffectMode(
        val multiplier: Int,
        val height: Int,
        val xOffsets: IntArray,
        val yOffsets: IntArray,
        val frameCounts: IntArray,
        val extentX: Int,
        val extentY: Int,
        val sounds: Array<SoundEffect>
    ) {
        /**
         * All-zero sizes are fine only because drawScene() returns before using them.
         */
        SCREEN_LOCK(
            0, 0, GameEffect.xOffsets, GameEffect.yOffsets, GameEffect.frameCounts,
            0, 0, GameEffect.sounds
        ),
        /**
         * The two cleared modes differ only in multiplier: 4 or 6 phase lengths before the end
         * event.
         */
        COMPLETE_CLEARED(
            4, 884, GameEffect.xOffsets, GameEffect.yOffsets, GameEffect.frameCounts,
            256, 256, GameEffect.sounds
        ),
        COMPLETE_CLEARED_ADS(
            6, 884, GameEffect.xOffsets, GameEffect.yOffsets, GameEffect.frameCounts,
            256, 256, GameEffect.sounds
        );
    }

    /**
     * The score area is laid out in a 1280-unit-wide space and scaled to the board width.
     */
    init {
        // For example, a board 640 wide gives scoreScale 0.5, so the stars rest 500 units from
        // boardBottom at scale 140.
        val scoreScale = boardWidth / 1280f
        val scoreY = gameBoard.boardBottom + 1000f * scoreScale
        val scoreEndY = gameBoard.boardBottom + 1160f * scoreScale
        val leftX = gameBoard.boardLeft + 340f * scoreScale
        val rightX = gameBoard.boardLeft + 940f * scoreScale

        // The first and third stars are mirrored between the 340 and 940 positions, depending on
        // GlScene.isDefaultEnabled(); the second star sits at 640.
        pathStartX = if (GlScene.isDefaultEnabled()) rightX else leftX
        pathStartY = scoreY
        pathStartScale = 280f * scoreScale
        pathEndX = pathStartX
        pathEndY = scoreEndY
        pathEndScale = 700f * scoreScale

        secondX = gameBoard.boardLeft + 640f * scoreScale
        secondY = pathStartY
        secondScale = pathStartScale
        secondEndY = pathEndY
        secondEndScale = pathEndScale

        // Always on the side opposite the first star.
        thirdX = if (!GlScene.isDefaultEnabled()) rightX else leftX
        thirdY = secondY
        thirdScale = secondScale
        thirdEndX = thirdX
        thirdEndY = secondEndY
        thirdEndScale = secondEndScale

        // Hidden until start() makes the scene visible.
        isVisible = false
    }
}
