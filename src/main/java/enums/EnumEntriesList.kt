/*
 * Exposes a fixed enum array as a read-only, serializable list. Membership and index lookups use
 * each constant's ordinal as a direct array index instead of scanning.
 */
package enums

import java.io.Serializable

import kotlin.collections.AbstractList

/**
 * Entries are looked up by their ordinal, so membership is an identity check.
 */
internal class EnumEntriesList<T : Enum<T>>(private val entries: Array<T>) : EnumEntries<T>,
    AbstractList<T>(), Serializable {
    override fun contains(element: T): Boolean {
        val target = entries.getOrNull(element.ordinal)
        return target === element
    }

    override val size: Int get() = entries.size

    override fun get(index: Int): T {
        checkElementIndex(index, entries.size)
        return entries[index]
    }

    override fun indexOf(element: T): Int {
        val ordinal = element.ordinal
        val target = entries.getOrNull(ordinal)
        return if (target === element) ordinal else -1
    }

    /**
     * The ordinal lookup yields at most one position, so the first and last index coincide.
     */
    override fun lastIndexOf(element: T): Int = indexOf(element)
}
