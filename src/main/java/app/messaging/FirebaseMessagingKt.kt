/*
 * Exposes the default FirebaseMessaging instance as a property on any a_2 receiver.
 */
package app.messaging

import app.firebase.a_2
import com.google.firebase.messaging.FirebaseMessaging

val a_2.messaging: FirebaseMessaging
    get() = FirebaseMessaging.getInstance()
