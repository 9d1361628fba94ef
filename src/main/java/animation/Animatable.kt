package animation

//Interface for animation sequences
interface Animatable : Frameable {

    //Start the "animate in" routine
    fun animateIn(frameCount: Int)

    //Start the "animate out" routine
    fun animateOut(frameCount: Int)

    //Whether the object should be drawn
    fun isVisible(): Boolean

    //Whether the object should be processed
    fun isActive(): Boolean

}
