// Helpers for the data tests: the App with its data loaders let go (as MainActivity's latch
// release does), a level's slots built as the level screen builds them, and a stored value read
// from a database file, and taps on the program's GL parts.
package data

import screens.field
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Typeface
import app.core.App
import app.font.FontFamily
import app.gamelevel.GameLevel
import app.gamelevel.GameLevelData
import app.level.LevelKind
import app.graphics.Rect2
import app.sprite.FixedSprite
import app.sprite.TouchableSprite
import graphics.sprites.FramePanel
import graphics.sprites.FrameView
import host.Host
import kotlinx.coroutines.runBlocking

/**
 * Counts the singleton's database latch down before handing it back, so the awaitPlayData and
 * awaitPropertyData calls that follow do not wait on it.
 */
fun readyApp(): App = App.getInstance().also { it.dbCountDownLatchCountDown() }

/** The slots of [kind] and the slot being tried, from GameLevelData as GameLevelScreen asks for them. */
fun slots(kind: LevelKind): Pair<List<GameLevel>, GameLevel?> {
    val list = ArrayList<GameLevel>()
    // setUpGameLevels fills list in place and returns the slot being tried, which may be null.
    val trying = runBlocking { GameLevelData().setUpGameLevels(App.getInstance(), Typeface.DEFAULT, FontFamily.STANDARD, kind, list, 0, 10f) }
    return list to trying
}

/** [read] over the rows of [sql] on the database file [name]. */
fun <T> query(name: String, sql: String, read: (Cursor) -> T): List<T> =
    SQLiteDatabase.openDatabase(App.getInstance().getDatabasePath(name).path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
        db.rawQuery(sql, null).use { c -> generateSequence { if (c.moveToNext()) read(c) else null }.toList() }
    }

/** The first row of [sql] on the database file [name], as longs. */
fun stored(name: String, sql: String): List<Long> =
    query(name, sql) { c -> (0 until c.columnCount).map { c.getLong(it) } }.firstOrNull() ?: emptyList()

/** Waits (the stores write on their own thread) until [read] gives [expected]. */
fun <T> awaitEquals(expected: T, read: () -> T): T {
    // The deadline is five seconds, polled every 20 ms.
    val end = System.currentTimeMillis() + 5000
    while (read() != expected && System.currentTimeMillis() < end) Thread.sleep(20)
    // read is called once more after the loop, so on a timeout the caller's assertEquals shows the
    // value actually found instead of failing inside the wait.
    return read()
}

/** A tap at the centre of GL-space (y up) bounds. */
fun Host.tapCentre(b: Rect2) = tap((b.left + b.right) / 2, height - (b.bottom + b.top) / 2)

/** A tap on the middle of a title view once it rests. */
fun Host.press(view: FrameView) {
    drawUntil(300) { !view.isFrameMoving() }
    // The horizontal mid-point is the mean of getFrameOffsetX and getFrameRotation, the vertical
    // one the mean of getFrameOffsetY and getFrameOffsetZ, turned from GL y-up into screen y-down
    // by subtracting from height.
    tap((view.getFrameOffsetX() + view.getFrameRotation()) / 2f, height - (view.getFrameOffsetY() + view.getFrameOffsetZ()) / 2f)
}

/** A tap on [button] of [panel] where the panel draws it, once the panel rests. */
fun Host.press(panel: FramePanel, button: TouchableSprite) {
    drawFrames(2)
    // Two frames are drawn on each side of the wait, and check throws if the panel still animates
    // when drawUntil gives up.
    check(drawUntil(300) { !panel.isFrameAnimating })
    drawFrames(2)
    // Button coordinates are in panel units, so they are multiplied by the panel's private scale
    // and added to its origin.
    val scale: Float = field(panel, "scale")
    // Only FixedSprite buttons are shifted by the panel's renderOffset; any other button gets no
    // shift.
    val scroll: Float = if (button is FixedSprite) field(panel, "renderOffset") else 0f
    // For example originY 100, button.y 20, scale 2 and scroll 10 give GL y 150, tapped at height
    // - 150.
    tap(panel.originX + button.x * scale, height - (panel.originY + button.y * scale + scroll))
}
