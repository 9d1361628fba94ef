/*
 * Callback that receives each forwarded event name with its string parameters.
 */
package app.analytics2

interface AnalyticsListener {
    fun onEvent( event: String, params: Map<String, String>)
}
