package animation

//State for the [Animation] class
enum class FrameState {
    /**
     * NONE is idle; isRunning is false and update() does nothing.
     */
    NONE,
    FRAME_IN,
    FRAME_OUT
}
