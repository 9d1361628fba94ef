package telsalia

/** Sync operation callback Interface.  */

interface SyncCallback {
    /**
     * Host callbacks around a sync: start, finish and progress messages.
     */
    fun onStart()
    fun onFinish2()
    fun onMessage(message: String?)
}
