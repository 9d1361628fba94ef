/*
 * Pairs a key name with the typed default.
 */
package appconfig

/**
 * KeyValueにより設定を得るときのKey
 */
class ConfigKey<T : Any>(val key: String, val defaultValue: T) {
    override fun toString(): String = key
}
