// A GL that records each call (name and arguments) and passes it on to the host's GL stand-in.
package graphics

import host.FakeGl
import java.lang.reflect.Proxy
import javax.microedition.khronos.opengles.GL10
import javax.microedition.khronos.opengles.GL11
import javax.microedition.khronos.opengles.GL11Ext

/**
 * Wraps a GL so every call is forwarded to target and then logged in calls, oldest first.
 */
class RecordingGl(private val target: GL10 = FakeGl.create()) {
    val calls = mutableListOf<Pair<String, List<Any?>>>()

    /**
     * The proxy implements GL11 and GL11Ext too, so code that casts the GL to them still reaches
     * the recorder.
     */
    val gl: GL10 = Proxy.newProxyInstance(
        RecordingGl::class.java.classLoader,
        arrayOf(GL10::class.java, GL11::class.java, GL11Ext::class.java)
    ) { _, method, args ->
        val result = method.invoke(target, *(args ?: emptyArray()))
        // Array arguments are copied after the call, so glGenTextures shows the ids it gave.
        calls.add(method.name to (args ?: emptyArray()).map { if (it is IntArray) it.toList() else it })
        result
    } as GL10

    /** The texture ids bound to GL_TEXTURE_2D, in order (0 = unbind left out). */
    fun boundTextures(): List<Int> =
        calls.filter { it.first == "glBindTexture" }.map { it.second[1] as Int }.filter { it != 0 }

    /**
     * Reads only the first id written per glGenTextures call; deleted() does the same for
     * glDeleteTextures.
     */
    fun generated(): List<Int> = calls.filter { it.first == "glGenTextures" }.map { (it.second[1] as List<*>)[0] as Int }

    fun deleted(): List<Int> = calls.filter { it.first == "glDeleteTextures" }.map { (it.second[1] as List<*>)[0] as Int }
}
