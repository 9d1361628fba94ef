package animation

//State for the [Fade] class
enum class FadeState {
    /**
     * NONE is idle; update() returns before touching alpha.
     */
    NONE,
    FADE_IN,
    FADE_OUT
}
