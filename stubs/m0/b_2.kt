// Stand-in for the app's obfuscated Application base class (androidx.multidex's MultiDexApplication,
// which is not served as a jar): on API 21+ the platform loads every dex itself, so a plain
// Application is all that class adds.
package m0

import android.app.Application

open class b_2 : Application()
