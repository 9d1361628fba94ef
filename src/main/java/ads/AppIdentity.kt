/*
 * Holds an app id and a signature as private constructor values.
 */
package ads

class AppIdentity(private val appId: String, private val appSignature: String)
