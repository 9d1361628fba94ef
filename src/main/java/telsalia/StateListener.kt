package telsalia

/** Host Cloud State Listener Interface Class.  */

interface StateListener {
    /**
     * Host hooks for state changes, closing and reset.
     */
    fun onStateChanged(state: Boolean)
    fun onClose()
    fun onReset()
}
