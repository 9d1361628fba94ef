package telsalia

/** Host Error Listener Interface Class.  */

interface ErrorListener {
    /**
     * Implemented by the host to receive errors with a tag and a numeric code.
     */
    fun onError(tag:String, errorCode:Int, error:Exception?)
}
