/*
 * Returns the context's package name through a kept static method.
 */
package com.talderix.easysudokuclassic.core

import android.content.Context
import androidx.annotation.Keep

@Keep
object Pref {
    @JvmStatic
    fun packageName(context: Context): String = context.packageName
}
