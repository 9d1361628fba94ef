/*
 * A plain exception whose message is the state alone, without the device summary.
 */
package com.talderix

class MonetizeException : Exception {
    constructor(state: String) : super(state)
    constructor(state: String, cause: Throwable) : super(state, cause)
}
