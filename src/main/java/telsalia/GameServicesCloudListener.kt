package telsalia

/** Host Cloud Listener Interface Class.  */

interface GameServicesCloudListener {
    fun onSyncFlag(syncFlags: Boolean)
    /**
     * @param cloudToLocal Attributed Cloud data string for correspondent game.
     *
     * @param localToCloud Attributed Local data string for correspondent game.
     *
     * @param newLocalSave The new data relative to the downloaded or local data.
     */
    fun onResult(cloudToLocal: String, localToCloud: String, newLocalSave: CloudData)
    /**
     * checkSync passes its loggable argument here and returns this result unchanged.
     */
    fun shouldSync(currentValue: Boolean): Boolean
    fun onReset()
}
