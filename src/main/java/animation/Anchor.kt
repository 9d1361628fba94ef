package animation

//Used to express the direction of the animations
enum class Anchor {
    NONE,
    LEFT,
    LEFT_TOP,
    TOP,
    RIGHT_TOP,
    RIGHT,
    RIGHT_BOTTOM,
    BOTTOM,
    LEFT_BOTTOM;

    //Get the opposite direction
    fun getOpposite(): Anchor {
        // The when must stay exhaustive, so a new entry fails to compile until its opposite is
        // mapped.
        return when (this) {
            NONE -> NONE
            LEFT -> RIGHT
            LEFT_TOP -> RIGHT_BOTTOM
            TOP -> BOTTOM
            RIGHT_TOP -> LEFT_BOTTOM
            RIGHT -> LEFT
            RIGHT_BOTTOM -> LEFT_TOP
            BOTTOM -> TOP
            LEFT_BOTTOM -> RIGHT_TOP
        }
    }
}
