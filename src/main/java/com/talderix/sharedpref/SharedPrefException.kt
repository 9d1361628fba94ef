/*
 * Unchecked exception type that carries only a message.
 */
package com.talderix.sharedpref

class SharedPrefException(message: String) : RuntimeException(message)
