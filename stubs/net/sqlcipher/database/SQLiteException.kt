// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteException. The stand-in
// database layer turns android.database.sqlite.SQLiteException into this one.
package net.sqlcipher.database

open class SQLiteException : RuntimeException {
    constructor() : super()
    constructor(message: String?) : super(message)
    constructor(message: String?, cause: Throwable?) : super(message, cause)
}
