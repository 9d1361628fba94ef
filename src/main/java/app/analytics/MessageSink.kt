/*
 * Receives text messages through a single callback that listeners implement.
 */
package app.analytics

interface MessageSink {
  fun onMessage(message: String)
}
