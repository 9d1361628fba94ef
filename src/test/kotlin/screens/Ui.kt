// Test helpers for the screens tests: reach the dialog screen's dialogs (private fields, as the
// renderer holds them) and tap their buttons at the place they are drawn.
package screens

import android.content.Context
import org.robolectric.RuntimeEnvironment
import app.screen.DialogScreen
import app.gamelevel.GameLevel
import app.gamelevel.GameLevelScreen
import app.graphics.Rect2
import app.level.LevelKind
import app.level.LevelMeter
import app.level.LevelScreen
import app.overlay.OverlayScene
import app.screen.PlayDialog
import app.screen.TutorialScene
import app.sprite.FixedSprite
import app.sprite.TouchableSprite
import gameview.MainMenuPanel
import graphics.sprites.FrameView
import graphics.sprites.FramePanel
import graphics.sprites.ScrollContainer
import host.Host
import host.LocalServer

/**
 * The renderer's dialog screen; the !! makes a test fail at once if the renderer has none.
 */
val Host.dialogs: DialogScreen get() = activity.screenRender.dialogScreen!!

/**
 * The Robolectric application, used as the context for preferences, strings and the package name.
 */
val appContext: Context get() = RuntimeEnvironment.getApplication()

/** A private field of [obj] (or of its superclasses). */
@Suppress("UNCHECKED_CAST")
fun <T> field(obj: Any, name: String): T {
    // Walks up from the runtime class, so fields declared in a superclass are found too. The cast
    // to T is unchecked, so a wrong type only fails where the value is used.
    var c: Class<*>? = obj.javaClass
    while (c != null) {
        try {
            return c.getDeclaredField(name).apply { isAccessible = true }.get(obj) as T
        } catch (e: NoSuchFieldException) {
            c = c.superclass
        }
    }
    // Reached only when no class in the chain declares the name.
    throw NoSuchFieldException(name)
}

/** One of the dialog screen's dialogs, by its field name. */
fun <T : FramePanel> Host.dialog(name: String): T = field(dialogs, name)

/** A tap at a point in GL space (y up). */
fun Host.tapGl(x: Float, y: Float) = tap(x, height - y)

/** Waits until [panel] has finished sliding in or out. */
fun Host.settle(panel: FramePanel) {
    // The first two frames let a press or a back start its animation, so the wait cannot pass
    // before the slide begins. The last two let the final state draw.
    drawFrames(2)
    check(drawUntil(300) { !panel.isFrameAnimating }) { "$panel still animating" }
    drawFrames(2)
}

/** Taps [button] of [panel] where the panel draws it (scrolled rows with their scroll), once the panel rests. */
fun Host.press(panel: ScrollContainer, button: TouchableSprite) {
    // Only frame panels slide, so only they are settled before the tap.
    if (panel is FramePanel) settle(panel)
    val scale: Float = field(panel, "scale")
    // FixedSprite rows move with the panel's scroll, so renderOffset is added; other buttons stay
    // put. For example, origin (100, 200), a button at (40, 30), scale 2 and offset 15 give a tap
    // at (180, 275).
    val scroll: Float = if (button is FixedSprite) field(panel, "renderOffset") else 0f
    tapGl(panel.originX + button.x * scale, panel.originY + button.y * scale + scroll)
}

/** Plain remote configs, so no fetch fails over to https (whose handshake with the plain local server hangs a worker). */
private val configs = mapOf("esc1_config.txt" to "# none\n", "esc1_adn.txt" to "# none\n", "esc1_more_games.json" to """{"items":[]}""")

/** Serves the plain remote configs where a test put none of its own. */
fun serveConfigs() {
    // putIfAbsent keeps any file a test served earlier, such as its own more-games list or config.
    for ((name, body) in configs) LocalServer.files.putIfAbsent("/apps/config/easysudokuclassic/$name", body)
}

/** The program started and its level menu data loaded (the loading overlay gone). */
fun startReady(): Host {
    serveConfigs()
    val host = Host.start()
    val loading: OverlayScene = field(host.activity.screenRender, "loadingScreen")
    // Allows up to 600 frames for the textures to load and the loading overlay to go; if that does
    // not happen, the check throws with this message.
    check(host.drawUntil(600) { host.renderer.texturesLoaded && !loading.isVisible }) { "level menu not loaded" }
    return host
}

/** The device's back key. */
fun Host.back() {
    // Calls the activity's back handling directly, then draws two frames so the result shows.
    @Suppress("DEPRECATION")
    activity.onBackPressed()
    drawFrames(2)
}

/** Taps a level menu meter or a level slot (GL-space bounds). */
fun Host.tapBounds(b: Rect2) = tapGl((b.left + b.right) / 2, (b.bottom + b.top) / 2)

/** The title's play: the tutorial prompt it asks first (while its box is ticked) is answered with play without. */
fun Host.openLevelMenu() {
    press(field<MainMenuPanel>(activity.screenRender, "mainMenuPanel").pulseIcon)
    val prompt: TutorialScene = dialog("tutorialPromptDialog")
    // The prompt shows only while its box is ticked, so it is closed only if visible; either way
    // the level menu is then open.
    if (prompt.isVisible) { press(prompt, prompt.closeButton); settle(prompt) }
}

/** Title → level menu → a level kind → its first slot: the play dialog for that slot is open. */
fun Host.openFirstSlot(kind: LevelKind = LevelKind.L01): GameLevel {
    val render = activity.screenRender
    openLevelMenu()
    val levels: LevelScreen = field(render, "levelScreen")
    // Taps the centre of the meter whose level matches kind.
    tapBounds((levels.first { it is LevelMeter && it.level == kind } as LevelMeter).getBounds())
    val slots: GameLevelScreen = field(render, "gameLevelScreen")
    val loading: OverlayScene = field(render, "loadingScreen")
    // The slots only count as open once the loading overlay is gone.
    check(drawUntil(600) { slots.isVisible && !loading.isVisible })
    val level = slots.gameLevels.first()
    tapBounds(level.bounds)
    return level
}

/** A game of the first slot started from its play dialog. */
fun Host.playFirstSlot(): GameLevel {
    val level = openFirstSlot()
    val play: PlayDialog = dialog("playDialog")
    press(play, play.playButton)
    check(drawUntil(300) { activity.screenRender.gameScreen.isVisible })
    // Sixty more frames let the game screen finish opening before the caller acts.
    drawFrames(60)
    return level
}

/** Taps the middle of a title view. */
fun Host.press(view: FrameView) {
    // Waits for the view to stop moving; unlike settle, it does not fail if the view keeps moving.
    drawUntil(300) { !view.isFrameMoving() }
    tapGl((view.getFrameOffsetX() + view.getFrameRotation()) / 2f, (view.getFrameOffsetY() + view.getFrameOffsetZ()) / 2f)
}

/** Records the screen messages the dialog screen sends to the renderer, and still passes them on. */
fun Host.recordMessages(): MutableList<Int> {
    // A CopyOnWriteArrayList lets the test iterate the list while another thread adds to it.
    val seen = java.util.concurrent.CopyOnWriteArrayList<Int>()
    // The current listener is kept so that every message is forwarded after being recorded.
    val renderer: app.input.EventDispatcher = field(dialogs, "backListener")
    dialogs.setBackListener(object : app.input.EventDispatcher {
        override fun dispatch(handler: app.input.TouchHandler, type: Int) {
            seen.add(type)
            renderer.dispatch(handler, type)
        }
    })
    return seen
}

/** A slow finger drag in GL space from (x, y1) to (x, y2), so the scroll stops where the finger stops. */
fun Host.dragGl(x: Float, y1: Float, y2: Float) {
    val view = glView()
    val t = android.os.SystemClock.uptimeMillis()
    fun send(action: Int, y: Float, dt: Long) {
        // Every event shares the down time t, has event time t + dt, and has y flipped from GL
        // into view coordinates.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + dt, action, x, height - y, 0))
        drawFrames(1)
    }
    send(android.view.MotionEvent.ACTION_DOWN, y1, 0)
    // Twenty moves 50 ms apart cover the distance. The last move and the lift come seconds later
    // at y2, so no speed is left to carry the scroll past the finger.
    for (i in 1..20) send(android.view.MotionEvent.ACTION_MOVE, y1 + (y2 - y1) * i / 20, 50L * i)
    send(android.view.MotionEvent.ACTION_MOVE, y2, 2000)
    send(android.view.MotionEvent.ACTION_UP, y2, 3000)
    drawFrames(30)
}

/** Puts [value] into a private Int field of [obj] (the player's stock, as a saved game would hold it). */
fun setInt(obj: Any, name: String, value: Int) = obj.javaClass.getDeclaredField(name).apply { isAccessible = true }.setInt(obj, value)

/** Drags a scrolled row of [panel] into its window first when it lies outside, then taps it. */
fun Host.pressRow(panel: FramePanel, row: FixedSprite) {
    settle(panel)
    val scale: Float = field(panel, "scale")
    // low and high bound the visible window of rows, in GL space.
    val low = panel.originY + field<Float>(panel, "verticalStart")
    val high = panel.originY + field<Float>(panel, "verticalEnd")
    val y = panel.originY + row.y * scale + field<Float>(panel, "renderOffset")
    val half = row.height * scale / 2f
    // A row that sticks out is dragged from the window's middle by (middle - y), which brings it
    // to the middle. For example, with a window from 100 to 500 and a row at 700, the drag goes
    // from 300 to -100 and moves the row 400 down to 300.
    if (y - half < low || y + half > high) dragGl(width / 2f, (low + high) / 2f, (low + high) / 2f + (low + high) / 2f - y)
    press(panel, row)
}

/** The options dialog, opened by the bottom menu's settings button. */
fun Host.openOptions(): app.screen.OptionsScreen {
    val render = activity.screenRender
    // The settings button is the centre of the fifth of five menu columns, at 4.5/5 of the width
    // and half the menu height.
    tapGl(field<Int>(render, "screenWidth") * 4.5f / 5f, field<Int>(render, "menuHeight") / 2f)
    val options: app.screen.OptionsScreen = dialog("mainDialog")
    // Both the dialog screen and the options must be visible; otherwise the tap missed.
    check(dialogs.isVisible && options.isVisible)
    return options
}
