/*
 * Supplies a Firebase ID string together with an Android Context.
 */
package app.analytics

import android.content.Context

interface FirebaseIdProvider {
  fun getFirebaseId(): String
  fun getContext(): Context
}
