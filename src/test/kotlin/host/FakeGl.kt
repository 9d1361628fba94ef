// Stand-in for the device's OpenGL ES 1.x driver: a GL10/GL11/GL11Ext that hands out texture ids
// and draws nothing (Robolectric has no GL). Every other call returns its type's zero value.
package host

import java.lang.reflect.Proxy
import java.util.concurrent.atomic.AtomicInteger
import javax.microedition.khronos.opengles.GL10
import javax.microedition.khronos.opengles.GL11
import javax.microedition.khronos.opengles.GL11Ext

object FakeGl {
    fun create(): GL10 {
        // Each created GL numbers its textures from 1, so 0 is never handed out and stays free to
        // mean no texture.
        val nextId = AtomicInteger(1)
        return Proxy.newProxyInstance(
            FakeGl::class.java.classLoader,
            arrayOf(GL10::class.java, GL11::class.java, GL11Ext::class.java)
        ) { proxy, method, args ->
            when (method.name) {
                "glGenTextures" -> {
                    val ids = args[1] as IntArray
                    val offset = args[2] as Int
                    // Fills count ids into the caller's array starting at offset, as
                    // glGenTextures(n, ids, offset) expects.
                    for (i in 0 until args[0] as Int) ids[offset + i] = nextId.getAndIncrement()
                    null
                }
                "glGetString" -> "GL stand-in"
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> proxy === args[0]
                "toString" -> "FakeGl"
                else -> when (method.returnType) {
                    // Zero values for primitive returns, because a null returned for a primitive
                    // type makes the proxy throw NullPointerException.
                    Boolean::class.javaPrimitiveType -> false
                    Int::class.javaPrimitiveType -> 0
                    Float::class.javaPrimitiveType -> 0f
                    else -> null
                }
            }
        } as GL10
    }
}
