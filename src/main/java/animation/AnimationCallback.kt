package animation

// Callback for the [Animation] class
interface AnimationCallback {
    //Should change the object's visibility
    fun setVisible(state: Boolean)

    //Called when the "frame-in" animation ends
    fun onFrameInEnd()

    //Called when the "frame-out" animation ends
    fun onFrameOutEnd()
}
