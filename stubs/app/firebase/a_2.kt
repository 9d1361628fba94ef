// Stand-in for the Firebase KTX entry object (com.google.firebase.ktx.Firebase), under the
// obfuscated name app.firebase.a_2 the code uses. It carries nothing: the extensions written on
// it hand out the main modules' instances (FirebaseApp, FirebaseMessaging).
package app.firebase

object a_2
