/*
 * Case conversions between snake_case and camel case, compiled into the static class UtilKt.
 */
@file:JvmName("UtilKt")

package com.talderix.util

import androidx.annotation.Keep

/**
 * Example: "level_count" becomes "LevelCount"; an underscore not followed by a lowercase letter is
 * simply dropped.
 */
@Keep
fun String.toUpperCamelCase(): String
        = replace(Regex("_[a-z]")) { it.value.uppercase() }.replace("_", "").replace(Regex("^.")) { it.value.uppercase() }

@Keep
fun String.toCamelCase(): String
        = replace(Regex("_[a-z]")) { it.value.uppercase() }.replace("_", "").replace(Regex("^.")) { it.value.lowercase() }

/**
 * Example: "LevelCount" becomes "level_count"; a capital at index 0 gets no underscore.
 */
@Keep
fun String.toSnakeCase(): String
        = replace(Regex("[A-Z]")) { if (it.range.first == 0) it.value.lowercase() else "_${it.value.lowercase()}" }
