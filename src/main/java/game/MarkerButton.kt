/*
 * Shows the marker tool as a numeric button whose badge carries a colored progress ring and, in
 * the pause state, a small pause glyph. Assigning gameButtonPict goes through setPict, which
 * copies the matching MarkerMode color into the active channels. onMarkerUpdated turns a fraction
 * into an arc angle. The underlay and overlay hooks called by NumericButton then draw with those
 * stored values.
 */
package game

import android.content.Context
import app.analytics.Logging
import app.atlas.Textures
import app.font.FontFamily
import app.graphics.TextRenderer
import com.talderix.MyFatalException
import game.GameButtonPict.ItemKind
import sudoku.MarkerMode as MarkerColor
import javax.microedition.khronos.opengles.GL10

class MarkerButton(
    context: Context, zOrder: Int, wrapper: Int,
    x: Float, y: Float, width: Float, height: Float, gameButtonPict: GameButtonPict, numericType: FontFamily
) : NumericButton(context, zOrder, wrapper, x, y, width, height, gameButtonPict, numericType),
    GameBoard.OnMarkerUpdateListener {

    /**
     * Angle in radians taken away from the full circle of the ring.
     */
    private var progress = 0f
    private var activeR = 0f
    private var activeG = 0f
    private var activeB = 0f
    private var activeA = 0f
    /**
     * Backing store for the overridden gameButtonPict. The active color channels stay at zero
     * until setPict runs, because this initializer does not call it.
     */
    private var currentPict: GameButtonPict = super.gameButtonPict

    override var gameButtonPict: GameButtonPict
        get() = currentPict
        set(value) = setPict(value)

    /**
     * Any kind other than the four marker kinds is reported through Logging. In that case the
     * previous colors stay in place, while currentPict still takes the new value.
     */
    fun setPict(gameButtonPict: GameButtonPict) {
        currentPict = gameButtonPict
        when (gameButtonPict.itemKind) {
            ItemKind.MARKER_OFF -> {
                activeR = 0f
                activeG = 0f
                activeB = 0f
                activeA = 0f
            }
            ItemKind.MARKER_LEVEL1 -> {
                val markerColor = MarkerColor.MARKER_LEVEL1
                activeR = markerColor.red
                activeG = markerColor.green
                activeB = markerColor.blue
                activeA = markerColor.alpha
            }
            ItemKind.MARKER_LEVEL2 -> {
                val markerColor = MarkerColor.MARKER_LEVEL2
                activeR = markerColor.red
                activeG = markerColor.green
                activeB = markerColor.blue
                activeA = markerColor.alpha
            }
            ItemKind.MARKER_PAUSE -> {
                val markerColor = MarkerColor.MARKER_PAUSE
                activeR = markerColor.red
                activeG = markerColor.green
                activeB = markerColor.blue
                activeA = markerColor.alpha
            }
            else -> Logging.reportException(MyFatalException("GameButtonMarker set GameButtonPict Unexpected. $gameButtonPict"))
        }
    }

    /**
     * NumericButton passes the badge center and badge size here. The white arc is drawn first and
     * the marker-colored arc over it with the same geometry, so a translucent marker color lands
     * on white. The ring texture goes on top of both. MARKER_OFF draws nothing.
     */
    override fun drawUnderlay(gl: GL10, centerX: Float, centerY: Float, width: Float, opacity: Float) {
        if (gameButtonPict.itemKind == ItemKind.MARKER_LEVEL1 ||
            gameButtonPict.itemKind == ItemKind.MARKER_LEVEL2 ||
            gameButtonPict.itemKind == ItemKind.MARKER_PAUSE
        ) {
            // 6.2831855 is 2π, so a progress of 0 draws a full circle and the arc shrinks as
            // progress grows.
            val endAngle = 6.2831855f - progress
            TextRenderer.drawer.drawColorArc(
                gl, centerX, centerY, 90, width * 0.4f,
                0f, endAngle,
                90f,
                1f, 1f, 1f, getOpacity()
            )
            TextRenderer.drawer.drawColorArc(
                gl, centerX, centerY, 90, width * 0.4f,
                0f, 6.2831855f - progress,
                90f,
                activeR * opacity, activeG * opacity, activeB * opacity, activeA * getOpacity()
            )

            TextRenderer.drawer.drawTextureRegionAt(
                gl, centerX, centerY, width, width,
                Textures.common.textureId,
                Textures.common.ringRegion,
                opacity, opacity, opacity, getOpacity()
            )
        }
    }

    /**
     * Receives the button center and the full icon size. The pause glyph is half that size, offset
     * by a fifth of it on each axis, and its color is not scaled by opacity.
     */
    override fun drawOverlay(gl: GL10, centerX: Float, centerY: Float, width: Float, opacity: Float) {
        if (gameButtonPict.itemKind == ItemKind.MARKER_PAUSE) {
            TextRenderer.drawer.drawTextureRegionAt(
                gl, centerX + width / 5, centerY - width / 5,
                width / 2, width / 2,
                Textures.common.textureId,
                Textures.common.pauseRegion,
                activeR, activeG, activeB, activeA * getOpacity()
            )
        }
    }

    /**
     * n is a fraction of a turn: n = 0.25 gives progress π/2, which leaves three quarters of the
     * ring drawn.
     */
    override fun onMarkerUpdated(n: Float) {
        progress = n * 6.2831855f
    }
}
