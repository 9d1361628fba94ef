/*
 * An unchecked counterpart of FirebaseLog: it appends the same summary to the state but takes no
 * separate message.
 */
package com.talderix

class MyFatalException : RuntimeException {
    constructor(state: String) : super(state + " | " + FirebaseLog.Summary.describe())
    constructor(state: String, cause: Throwable) : super(
        state + " | " + FirebaseLog.Summary.describe(), cause
    )
}
