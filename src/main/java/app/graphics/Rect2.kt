/*
 * A mutable rectangle stored as four edges; width and height are worked out from those edges each
 * time they are read.
 */
package app.graphics

class Rect2(
    var left: Float = 0f,
    var top: Float = 0f,
    var right: Float = 0f,
    var bottom: Float = 0f
) {
    /**
     * Positive only when top lies above bottom, as with y growing upward: top 10 and bottom 2 give
     * 8.
     */
    val height: Float
        get() = top - bottom

    val width: Float
        get() = right - left

    // Callers also read the edges and sizes in getter form (getLeft(), getWidth(), ...); the JVM
    // names keep clear of the properties' own getters.
    @JvmName("leftValue") fun getLeft(): Float = left
    @JvmName("topValue") fun getTop(): Float = top
    @JvmName("rightValue") fun getRight(): Float = right
    @JvmName("bottomValue") fun getBottom(): Float = bottom
    @JvmName("widthValue") fun getWidth(): Float = width
    @JvmName("heightValue") fun getHeight(): Float = height

    /**
     * A null source leaves this rectangle unchanged and returns false.
     */
    fun copyFrom(other: Rect2?): Boolean {
        if (other == null)
            return false
        this.left = other.left
        this.top = other.top
        this.right = other.right
        this.bottom = other.bottom
        return true
    }

    /**
     * Exact float equality on all four edges.
     */
    fun isSameAs(coordinate: Rect2): Boolean {
        return this.left == coordinate.left && this.top == coordinate.top &&
                this.right == coordinate.right && this.bottom == coordinate.bottom
    }

    companion object{
        /**
         * Its edges are vars, so a change made to EMPTY is seen wherever EMPTY is used.
         */
        val EMPTY = Rect2()
    }
}
