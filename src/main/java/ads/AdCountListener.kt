package ads

/**
 * Notified with a key when its count is updated or reset.
 */
interface AdCountListener {
    fun onCountUpdated(key: String)
    fun onCountReset(key: String)
}
