/*
 * Holds one pooled particle and its per-frame motion. Arrays come from createParticles, and spawn
 * fills the first dead slot with timing converted from milliseconds to frames. Each update() then
 * ages the particle, fades alpha in and out, grows and rotates it, and moves it from its start
 * point until it passes its lifetime. isStarted and isAlive tell the renderer which slots to draw.
 * Particles are never removed, only flagged dead and reused.
 */
package particles

import animation.Easing
import app.texture.TextureRegion
import app.timing.TimeConverter
import app.animation.ScaleSettings
import kotlin.math.cos
import kotlin.math.sin

class Particle {

    /**
     * Frame counter. spawn sets it negative so the particle waits out its start delay before
     * update treats it as started.
     */
    private var age = 0
    private var lifetime = 0
    private var circular = false
    private var angle = 0f
    private var radius = 0f
    private var drop = 0f

    /**
     * False for new particles, so a fresh pool from createParticles is entirely free for spawn.
     */
    var isAlive = false
    var isStarted = false
    var x = 0f
        private set
    var y = 0f
        private set
    var scale = 0f
    var rotation = 0f

    var startAlpha = 0f
    var startSize = 0f
    var startAngle = 0f
    var rotationRate = 0f
    var fadeRate = 0f
    var spiralRadius = 0f
    var gravity = 0f

    var alpha = 0f
        private set
    private var startX = 0f
    private var startY = 0f
    private var movementAmplitudeX = 0f
    private var movementAmplitudeY = 0f
    private var growth = 0f
    private var fadeDelay = 0
    private var rotationSpeed = 0f
    private var movementEasingX = Easing.FULL
    private var movementEasingY = Easing.FULL
    private var alphaEasingFirstHalf = Easing.LINEAR
    private var alphaEasingSecondHalf = Easing.LINEAR
    private var alphaScale = 1.0f

    // Update the particle's age, position and other properties. Is called
    // every frame
    fun update() {
        // Increments before testing. A particle spawned with a 3-frame delay has age -4, so the
        // fourth update brings it to 0 and starts it.
        if (++age >= 0) {
            isStarted = true

            // Once age passes lifetime the slot is freed, and x, y and alpha keep their last
            // values.
            if (age > lifetime) {
                isAlive = false

                return
            }

            // Once the fade delay is reached, the scale is multiplied by the growth factor each frame
            if (age >= fadeDelay) {
                // Compounding growth: growth 1.02 applied over 30 frames multiplies the scale by
                // about 1.81.
                scale *= growth
            }

            rotation += rotationSpeed

            // Runs from 0 at start to 1 at the final living frame.
            val progress = age / lifetime.toFloat()

            // Alpha eases up over the first half of the life and back down over the second. At
            // progress 0.75 the second-half easing gets 1 - 0.25*2 = 0.5.
            alpha = if (progress <= 0.5f) {
                alphaEasingFirstHalf.ease(2.0f * progress)
            } else {
                alphaEasingSecondHalf.ease(1.0f - (progress - 0.5f) * 2.0f)
            }
            alpha *= alphaScale

            if (circular) {
                this.x =
                    startX + (radius * progress * cos(angle.toDouble())).toFloat()

                // Motion along the launch angle with a quadratic drop over time
                this.y =
                    startY +
                            (-drop * progress * progress + radius * progress * sin(angle.toDouble()))
                        .toFloat()
            } else {
                // Each axis is startX or startY plus its amplitude times its own easing of
                // progress, so x and y can follow different curves.
                this.x = (startX + movementAmplitudeX * movementEasingX.ease(progress))
                this.y = startY + movementAmplitudeY * movementEasingY.ease(progress)
            }
        }
    }

    companion object ParticleFactory {
        /**
         * Scans the pool in order and initializes the first dead particle. It returns false when
         * every slot is alive, so a full pool drops the request and no live particle is
         * overwritten. u, v, u2 and v2 are stored as startAlpha, startSize, startAngle and
         * rotationRate.
         */
        fun spawn(particles: Array<Particle>, u: Float, v: Float, u2: Float, v2: Float, startX: Float, startY: Float,
                            scale: Float, movementEasingX: Easing, movementEasingY: Easing,
                            movementAmplitudeX: Float, movementAmplitudeY: Float, growth: Float,
                            fadeDelay: Int, rotation: Float, rotationSpeed: Float,
                            alphaEasingFirstHalf: Easing, alphaEasingSecondHalf: Easing,
                            fadeRate: Float, spiralRadius: Float, gravity: Float, opacity: Float,
                            startTimeMs: Int, lifetimeMs: Int): Boolean {
            for (particle in particles) {
                if (!particle.isAlive) {
                    particle.circular = false
                    particle.startAlpha = u
                    particle.startSize = v
                    particle.startAngle = u2
                    particle.rotationRate = v2
                    particle.startX = startX
                    particle.startY = startY
                    particle.scale = scale
                    particle.movementEasingX = movementEasingX
                    particle.movementEasingY = movementEasingY
                    particle.movementAmplitudeX = movementAmplitudeX
                    particle.movementAmplitudeY = movementAmplitudeY
                    particle.growth = growth
                    // Converts the millisecond delay into frames so it can be compared with age
                    // directly.
                    particle.fadeDelay = TimeConverter.state.toFrames(fadeDelay)
                    particle.rotation = rotation
                    // Rescales a per-frame speed given at 60 fps to the actual frame rate, keeping
                    // the rotation per second the same. At 30 fps a speed of 2 becomes 60*2/30 = 4
                    // per frame.
                    particle.rotationSpeed = 60f * rotationSpeed / ScaleSettings.state.frameRate
                    particle.alphaEasingFirstHalf = alphaEasingFirstHalf
                    particle.alphaEasingSecondHalf = alphaEasingSecondHalf
                    particle.fadeRate = fadeRate
                    particle.spiralRadius = spiralRadius
                    particle.gravity = gravity
                    particle.alphaScale = opacity
                    // Keeps the renderer from drawing the particle until its delay has run out.
                    particle.isStarted = false
                    particle.isAlive = true
                    // The extra -1 balances the increment at the top of update, so the particle
                    // starts after exactly the converted number of delay frames.
                    particle.age = -1 - TimeConverter.state.toFrames(startTimeMs)
                    particle.lifetime = TimeConverter.state.toFrames(lifetimeMs)

                    return true
                }
            }

            return false
        }

        /**
         * Passes the region's u0, v0, u1 and v1 into spawn's first four values. All other
         * arguments go through unchanged.
         */
        fun spawnTextured(particles: Array<Particle>, texture: TextureRegion,
                                    startX: Float, startY: Float, scale: Float,
                                    movementEasingX: Easing, movementEasingY: Easing,
                                    movementAmplitudeX: Float, movementAmplitudeY: Float,
                                    growth: Float, fadeDelay: Int, rotation: Float,
                                    rotationSpeed: Float, alphaEasingFirstHalf: Easing,
                                    alphaEasingSecondHalf: Easing, fadeRate: Float,
                                    spiralRadius: Float, gravity: Float, opacity: Float,
                                    startTimeMs: Int, lifetimeMs: Int): Boolean {
            return spawn(particles, texture.u0, texture.v0, texture.u1,
                texture.v1, startX, startY, scale, movementEasingX, movementEasingY,
                movementAmplitudeX, movementAmplitudeY, growth, fadeDelay, rotation,
                rotationSpeed, alphaEasingFirstHalf, alphaEasingSecondHalf, fadeRate,
                spiralRadius, gravity, opacity, startTimeMs, lifetimeMs)
        }

        /**
         * Only clears the flags. The next spawn reuses slots from the start of the array.
         */
        fun releaseAll(particles: Array<Particle>) {
            for (particle in particles) {
                particle.isAlive = false
            }
        }

        fun createParticles(count: Int): Array<Particle> {
            return Array(count) { Particle() }
        }
    }
}
