/*
 * Single-method contract: implementers supply refresh(), taking and returning nothing.
 */
package game

interface Refreshable {
    fun refresh()
}
