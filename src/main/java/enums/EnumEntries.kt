/*
 * checkElementIndex guards list access: for size 3, indexes 0 to 2 pass, and 3 or -1 throw.
 */
package enums

/**
 * Read-only list of an enum's constants in ordinal order.
 */
interface EnumEntries<E : Enum<E>> : List<E>

/**
 * Throws [IndexOutOfBoundsException] unless [index] is in 0 until [size].
 */
internal fun checkElementIndex(index: Int, size: Int) {
    if (index < 0 || index >= size) {
        throw IndexOutOfBoundsException("index: $index, size: $size")
    }
}
