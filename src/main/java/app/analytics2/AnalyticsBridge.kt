/*
 * Forwards tracked events to the single most recently registered listener; events sent before any
 * register call are silently dropped.
 */
package app.analytics2

class AnalyticsBridge {

    companion object {
        private var listener: AnalyticsListener? = null
        fun register(libsAnalyticsListener: AnalyticsListener) {
            listener = libsAnalyticsListener
        }

         fun track(event:String,params: Map<String, String>) {
            listener?.onEvent(event,params)
        }
    }
}
