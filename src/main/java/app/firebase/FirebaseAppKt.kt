/*
 * Adds to the imported App type an extension that returns the default FirebaseApp from
 * FirebaseApp.getInstance().
 */
package app.firebase

import app.firebase.a_2 as App
import com.google.firebase.FirebaseApp

fun App.firebaseApp(): FirebaseApp {
    return FirebaseApp.getInstance()
}
