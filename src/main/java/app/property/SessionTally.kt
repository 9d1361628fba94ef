/*
 * Holds a running count and an elapsed time in milliseconds, both mutable.
 */
package app.property

class SessionTally {
  var count = 0
  var elapsedMillis = 0L
}
