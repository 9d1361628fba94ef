package particles

import android.content.Context
import app.graphics.TextRenderer
import app.texture.BitmapRes
import app.texture.GlLifecycle
import app.texture.TextureGroup
import graphics.sprites.GlScene
import javax.microedition.khronos.opengles.GL10

/**
 * Draws a particle pool shared with the code that spawns into it, as a GL scene. Each drawScene
 * call first advances every live particle by one frame, then draws the started ones with additive
 * blending using the bitmap held by a TextureGroup. load, unload and clear hand the texture
 * lifecycle to that group, so load must run before drawing.
 */
class ParticleView(context: Context, bitmapRes: BitmapRes, _particles: Array<Particle>) :
    GlScene(context), GlLifecycle {
    private val particles = _particles
    private val renderer = TextureGroup(bitmapRes)

    /**
     * Updating happens inside drawing, so particle speed is tied to how often the scene is drawn.
     */
    override fun drawScene(gl: GL10) {
        // Update all particles
        for (particle in particles) {
            if (particle.isAlive) {
                particle.update()
            }
        }

        // Enable blending
        gl.glEnable(GL10.GL_BLEND)
        // Source-alpha by one gives additive blending, so overlapping particles brighten instead
        // of covering each other.
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE)

        for (particle in particles) {
            // Skips dead slots and particles still waiting out their start delay.
            if (!particle.isAlive || !particle.isStarted) {
                continue
            }

            // Always binds texture id 0. The final alpha is the scene opacity times the particle's
            // eased alpha.
            TextRenderer.drawTexturedQuad(
                gl, particle.x, particle.y,
                particle.scale, particle.scale, particle
                    .rotation, this.resolveTile(0), particle.startAlpha, particle.startSize,
                particle.startAngle, particle.rotationRate,
                particle.fadeRate, particle.spiralRadius, particle
                    .gravity, opacity * particle.alpha)
        }

        // disable blend
        gl.glDisable(GL10.GL_BLEND)
    }

    fun resolveTile(idx: Int): Int {
        return renderer.getTextureId(idx)
    }

    override fun unload(gl: GL10) {
        renderer.unload(gl)
    }

    override fun load(context: Context, gl: GL10) {
        renderer.load(context, gl)
    }

    override fun clear() {
        renderer.clear()
    }
}
