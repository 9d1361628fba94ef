/*
 * Declares the load, unload and clear steps by which a GL resource follows the app lifecycle.
 */
package app.texture

import android.content.Context
import javax.microedition.khronos.opengles.GL10

/**
 * OpenGL のリソースをライフサイクルに合わせて個別に読み込んだり解放したりするためのインターフェイス
 */
interface GlLifecycle {

    fun unload(gl: GL10)

    fun load(context: Context, gl: GL10)

    fun clear()
}
