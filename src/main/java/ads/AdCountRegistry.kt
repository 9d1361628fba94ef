/*
 * Holds one process-wide AdCountListener; setListener replaces any earlier one, and getListener
 * returns null until one is set.
 */
package ads

object AdCountRegistry {
    private var adCountListener: AdCountListener? = null

    fun getListener(): AdCountListener? = adCountListener

    fun setListener(adCountListener: AdCountListener) {
        this.adCountListener = adCountListener
    }
}
