/*
 * Raw-typed static wrappers that let Java code call Kotlin's array extensions on plain arrays
 * without generic casts.
 */
package app.collections;

import java.io.IOException;
import java.util.List;

/**
 * Static facade: each method forwards to one helper in kotlin.collections.ArraysKt without
 * checking or changing arguments.
 */
public final class ArraysKt {

	public static List asList(Object[] array) {
		// The list is backed by the array, so writes to the array show through; toList below
		// returns a separate copy.
		return kotlin.collections.ArraysKt.asList(array);
	}

	/**
	 * Copies source from startIndex up to endIndex (exclusive) into destination at
	 * destinationOffset and returns destination; e.g. offset 2 with range 0 to 3 fills
	 * destination[2..4].
	 */
	public static Object[] copyInto(Object[] source, Object[] destination, int destinationOffset, int startIndex, int endIndex) {
		return kotlin.collections.ArraysKt.copyInto(source, destination, destinationOffset, startIndex, endIndex);
	}

	/**
	 * toIndex is exclusive, so 1 and 3 give a two-element array.
	 */
	public static Object[] copyOfRange(Object[] array, int fromIndex, int toIndex) {
		return kotlin.collections.ArraysKt.copyOfRange(array, fromIndex, toIndex);
	}

	public static void fill(int[] array, int element, int fromIndex, int toIndex) {
		kotlin.collections.ArraysKt.fill(array, element, fromIndex, toIndex);
	}

	public static List toList(Object[] array) {
		return kotlin.collections.ArraysKt.toList(array);
	}

	/**
	 * Both first and last throw NoSuchElementException on an empty array.
	 */
	public static Object first(Object[] array) {
		return kotlin.collections.ArraysKt.first(array);
	}

	public static Object last(Object[] array) {
		return kotlin.collections.ArraysKt.last(array);
	}

	/**
	 * Null for any index outside the array, negative ones included.
	 */
	public static Object getOrNull(Object[] array, int index) {
		return kotlin.collections.ArraysKt.getOrNull(array, index);
	}

	/**
	 * Declares IOException, unlike the Iterable overload; each bit set in flags (1 separator ...
	 * 32 transform) leaves that argument at its default, as Kotlin's $default methods do.
	 */
	public static String joinToString(Object[] array, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, kotlin.jvm.functions.Function1 transform, int flags, Object proxy) throws IOException {
		// e.g. flags 9 (1 + 8) uses the separator ", " and no limit, while keeping the given
		// prefix, postfix, truncated and transform.
		return kotlin.collections.ArraysKt.joinToString(array, (flags & 1) != 0 ? ", " : separator, (flags & 2) != 0 ? "" : prefix, (flags & 4) != 0 ? "" : postfix,
				(flags & 8) != 0 ? -1 : limit, (flags & 16) != 0 ? "..." : truncated, (flags & 32) != 0 ? null : transform);
	}

	public static char single(char[] array) {
		return kotlin.collections.ArraysKt.single(array);
	}

	public static Object singleOrNull(Object[] array) {
		return kotlin.collections.ArraysKt.singleOrNull(array);
	}
}
