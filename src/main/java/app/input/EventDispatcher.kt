package app.input

/**
 * Dispatches input events to an input handler.
 */
interface EventDispatcher {
    /**
     * Sends an event of the given type to the given handler.
     *
     * @param handler The handler that receives the event.
     * @param type The type of the event.
     */
    fun dispatch(handler: TouchHandler, type: Int)
}
