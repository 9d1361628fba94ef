package game

import graphics.sprites.GlScene
import animation.FrameState

/**
 * An interface for scene renderers
 */
interface TourRenderer {
    fun render(scene: GlScene, state: FrameState)
}
