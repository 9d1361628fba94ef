/*
 * Declares JNI entry points with no Kotlin bodies; each call goes to native code, so the native
 * library must already be loaded or the call throws UnsatisfiedLinkError.
 */
package com.talderix.easysudokuclassic.core

import android.content.Context
import androidx.annotation.Keep

@Keep
object Native {
    external fun dec(context: Context, apiKey: String): String
    external fun base64enc(apiKey: String): String
    external fun base64dec(enc: String): String
    external fun a(context: Context): String
    external fun b(context: Context): String
    external fun c(context: Context): String
    external fun publicKey(context: Context): String
}
