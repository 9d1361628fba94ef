package animation

// Callback for the [Fade] class
interface FadeCallback {
    //Should change the object's visibility
    fun setVisible(state: Boolean)

    //Called when the "fade-in" animation ends
    fun onFadeInEnd()

    //Called when the "fade-out" animation ends
    fun onFadeOutEnd()
}
