/*
 * A token exception built from a state and a message, carrying the current token line.
 */
package com.talderix

class FirebaseToken2 internal constructor(state: String, message: String) : FirebaseToken(state, message)
