package ads

/**
 * Pairs an app id with its signature. Both are kept private.
 */
internal class AppIdentity(private val appId: String, private val appSignature: String)
