package game

/**
 * The classes implementing this interface can be dismissed
 */
interface Dismissible {
    /**
     * @return dismissed state of this item
     */
    val isDismissed: Boolean

    /**
     * Dismiss this item
     */
    fun dismiss()
}
