/*
 * Lets objects advance one animation step per drawn frame, doing nothing by default.
 */
package animation

/**
 * Something that advances one step of its animation per drawn frame. The default has nothing
 * to advance.
 */
interface Frameable {
    fun update() {}
}
