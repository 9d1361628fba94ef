package telsalia

import android.content.Context

import org.json.JSONException
import org.json.JSONObject

/**
 * CloudListenerBase
 *
 * To determine abstracted callback Interface for each platform.
 * This class is the bridge Interface from Callback API calls from
 * the service to the GS class. Each of services will determine the real
 * implementation of these methods. Rather, GameServices API Consumer must
 * determine the real implementation through GameServicesCloudListener interface
 * to be part of GameServices handling and its instance
 */

abstract class CloudListenerBase protected constructor(private val listener: GameServicesCloudListener) {
    /**
     * Each platform implements the abstract members. parseData may throw JSONException on input it
     * cannot read.
     */
    abstract fun createData(context: Context, sync: Boolean, message:String): CloudData?
    @Throws(JSONException::class)
    abstract fun parseData(json: JSONObject): CloudData
    abstract fun isConflicting(context: Context, data: CloudData): Boolean
    abstract fun getCloudToLocal(context: Context, data: CloudData): String
    abstract fun isEnabled(context: Context): Boolean
    abstract fun getFileName(context: Context, limit: Long): String
    /**
     * The remaining methods pass straight through to the GameServicesCloudListener given at
     * construction, so results reach the API consumer unchanged.
     */
    fun checkSync(loggable:Boolean) = listener.shouldSync(loggable)
    fun onSyncFlag(syncFlag:Boolean) = listener.onSyncFlag(syncFlag)
    fun notifyReset() = listener.onReset()
    fun deliverResult(cloudToLocal:String, localToCloud:String, newLocalSave: CloudData) =
            listener.onResult(cloudToLocal, localToCloud, newLocalSave)
}
