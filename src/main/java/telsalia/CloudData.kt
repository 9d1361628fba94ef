/*
 * Wraps a JSONObject holding updateTime and updateUUID next to subclass fields. Subclasses either
 * parse an existing object through the protected constructor, which reads both stamps with lenient
 * getters, or build a fresh object from the stamps and add fields with the put helpers. The put
 * helpers refuse the two reserved keys, so the stamp properties and the JSON stay consistent.
 * toJsonString serializes the whole object.
 */
package telsalia

import org.json.JSONException
import org.json.JSONObject

/**
 * CloudData
 *
 * A simple JSONObject based data saving
 */

abstract class CloudData {

    abstract fun isValid(): Boolean
    abstract fun hasSameData(other : CloudData?): Boolean

    val updateTime : Long
    val updateUUID: String?
    private val json :JSONObject

    /**
     * Keeps a reference to the given object, so later put calls change the caller's JSONObject. A
     * missing or unreadable stamp becomes 0 or null.
     */
    protected constructor(jsonObject: JSONObject) {
        this.updateTime = getLong(jsonObject, "updateTime", 0L)
        this.updateUUID = getString(jsonObject, "updateUUID", null)
        json = jsonObject
    }

    /**
     * Writes both stamps into a new object. With org.json, putting a null UUID leaves that key
     * absent.
     */
    constructor(updateTime : Long, updateUUID : String?) {
        this.updateTime = updateTime
        this.updateUUID = updateUUID
        json = JSONObject()
        json.put("updateTime", updateTime)
        json.put("updateUUID", updateUUID)
    }

    fun matchesUuid(uuid:String) = uuid == updateUUID
    fun matchesTimeAndUuid(l:Long, uuid:String) = l == updateTime && matchesUuid(uuid)
    /**
     * Each getter returns the default on any exception, such as a missing key or a value that
     * cannot be coerced.
     */
    protected fun getBoolean(jsonObject: JSONObject, key: String, def: Boolean) = try { jsonObject.getBoolean(key) } catch (e : Exception) {def}
    protected fun getInt(jsonObject: JSONObject, key: String, def: Int) = try { jsonObject.getInt(key) } catch (e : Exception) {def}
    fun toJsonString():String = json.toString()

    protected fun getLong(jsonObject: JSONObject, key: String, def: Long) =
            try {
                jsonObject.getLong(key)
            } catch (e: Exception) {
                def
            }

    protected fun getString(jsonObject: JSONObject, key: String, def: String?) = try { jsonObject.getString(key) } catch (e : Exception) {def}
    /**
     * Rejecting the reserved keys stops the JSON from drifting away from the immutable stamp
     * properties. Each put helper applies the same check.
     */
    @Throws(JSONException::class)
    protected fun putInt(key:String, value:Int) { if(key=="updateTime" || key=="updateUUID") throw IllegalArgumentException("key:$key value:$value") else json.put(key, value) }
    @Throws(JSONException::class)
    protected fun putLong(key:String, value:Long) { if(key=="updateTime" || key=="updateUUID") throw IllegalArgumentException("key:$key value:$value") else json.put(key, value) }
    @Throws(JSONException::class)
    protected fun putObject(key:String, value:Any?) { if(key=="updateTime" || key=="updateUUID") throw IllegalArgumentException("key:$key value:$value") else json.put(key, value) }
    @Throws(JSONException::class)
    protected fun putBoolean(key:String, value:Boolean) { if(key=="updateTime" || key=="updateUUID") throw IllegalArgumentException("key:$key value:$value") else json.put(key, value) }
    override fun toString() = toJsonString()

    companion object
}
