package telsalia

/**
 * CloudCallbackBase
 *
 * To determine abstracted callback Interface for each platform.
 * This class is the abstracted Interface representing a Callback
 * for Cloud API operation from the service.
 */

abstract class CloudCallbackBase(private val gameServices: GameServices) {
    abstract fun onSaveRequested(cloudSaveFileName: String, fileContent: String)
    abstract fun onLoadRequested(cloudSaveFileName:String, loggable: Boolean)
    /**
     * These helpers only forward to the GameServices given at construction, so the platform
     * subclass can report back through them.
     */
    fun closeServices() = gameServices.acquireCloudLock(false)
    fun reportError(e:Exception?, details: String, loggable: Boolean) = gameServices.handleException(e, details, loggable)
    fun logMessage(message:String?, system:Boolean) = gameServices.onLoadFromCloud2(message, system)
    fun setLoading(loading:Boolean) = gameServices.onSaveCompleted(loading)
}
