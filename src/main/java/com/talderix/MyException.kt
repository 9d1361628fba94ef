/*
 * Makes FirebaseLog's three constructors public, so messages carry the date, zone and app summary.
 */
package com.talderix

class MyException : FirebaseLog {
    constructor(state: String) : super(state)
    constructor(state: String, message: String) : super(state, message)
    constructor(state: String, cause: Throwable) : super(state, cause)
}
