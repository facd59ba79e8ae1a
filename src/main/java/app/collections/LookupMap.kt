package app.collections

/**
 * Map that supplies its own value lookup, used by [getOrFail].
 */
internal interface LookupMap<K, out V> : Map<K, V> {
    /**
     * getOrFail calls this directly, so missing-key handling is up to the implementer.
     */
    fun lookup(key: K): V
}
