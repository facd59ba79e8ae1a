package app.collections

import java.util.NoSuchElementException

/**
 * Returns the value for [key], throwing [NoSuchElementException] if the map has no such key.
 */
internal fun <K, V> Map<K, V>.getOrFail(key: K): V =
    when (this) {
        is LookupMap<K, V> -> lookup(key)
        else -> getOrElse(key) {
            // A key present with a null value returns null instead of throwing.
            if (!this.containsKey(key)) throw NoSuchElementException("Key $key is missing in the map.")
            null as V
        }
    }
