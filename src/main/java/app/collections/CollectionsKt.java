/*
 * Raw-typed static wrappers over Kotlin's Iterable, Collection and List extensions for Java
 * callers. The lookup helpers below throw on empty input, while their OrNull forms give null. Most
 * transforming helpers build a new collection rather than change their argument; addAll changes it
 * in place, and asReversed is a view.
 */
package app.collections;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Static facade: each method forwards its arguments unchanged to exactly one helper, in
 * kotlin.collections.CollectionsKt, and returns that helper's result without further work.
 */
public final class CollectionsKt {

	/**
	 * Returns whatever joinTo returns; each bit set in flags (2 separator ... 64 transform) leaves
	 * that argument at its default, as Kotlin's $default methods do.
	 */
	public static Appendable joinTo(Iterable iterable, Appendable buffer, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, kotlin.jvm.functions.Function1 transform, int flags, Object proxy) {
		// e.g. flags 18 (2 + 16) appends with separator ", " and no limit, but keeps the given
		// prefix, postfix, truncated and transform; the text goes into buffer.
		return kotlin.collections.CollectionsKt.joinTo(iterable, buffer, (flags & 2) != 0 ? ", " : separator, (flags & 4) != 0 ? "" : prefix, (flags & 8) != 0 ? "" : postfix,
				(flags & 16) != 0 ? -1 : limit, (flags & 32) != 0 ? "..." : truncated, (flags & 64) != 0 ? null : transform);
	}

	/**
	 * Same parameter order as joinTo, minus the buffer; the flags bits start at 1 for separator.
	 */
	public static String joinToString(Iterable iterable, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, kotlin.jvm.functions.Function1 transform, int flags, Object proxy) {
		// Each default needs the bit one lower than in joinTo, so separator plus limit is 9 here
		// against 18 there.
		return kotlin.collections.CollectionsKt.joinToString(iterable, (flags & 1) != 0 ? ", " : separator, (flags & 2) != 0 ? "" : prefix, (flags & 4) != 0 ? "" : postfix,
				(flags & 8) != 0 ? -1 : limit, (flags & 16) != 0 ? "..." : truncated, (flags & 32) != 0 ? null : transform);
	}

	/**
	 * Throws NoSuchElementException on an empty list, as does last.
	 */
	public static Object first(List list) {
		return kotlin.collections.CollectionsKt.first(list);
	}

	public static Object last(List list) {
		return kotlin.collections.CollectionsKt.last(list);
	}

	public static Comparable max(Iterable iterable) {
		// maxOrThrow throws NoSuchElementException on an empty iterable; the elements must be
		// comparable with each other.
		return kotlin.collections.CollectionsKt.maxOrThrow((Iterable<Comparable>) iterable);
	}

	public static List plus(Collection collection, Object element) {
		// Returns a new list with collection's elements followed by element; collection is left
		// unchanged.
		return kotlin.collections.CollectionsKt.plus(collection, element);
	}

	public static List toList(Iterable iterable) {
		return kotlin.collections.CollectionsKt.toList(iterable);
	}

	public static Object single(Iterable iterable) {
		// Throws when iterable is empty or holds more than one element.
		return kotlin.collections.CollectionsKt.single(iterable);
	}

	public static List toMutableList(Iterable iterable) {
		return kotlin.collections.CollectionsKt.toMutableList(iterable);
	}

	public static List sortedWith(Iterable iterable, Comparator comparator) {
		// Kotlin's sort here is stable, so elements the comparator ties keep their order in the
		// new list.
		return kotlin.collections.CollectionsKt.sortedWith(iterable, comparator);
	}

	public static List chunked(Iterable iterable, int size) {
		// The last chunk may be shorter; e.g. five elements with size 2 give chunks of 2, 2 and 1.
		// size must be positive.
		return kotlin.collections.CollectionsKt.chunked(iterable, size);
	}

	public static int[] toIntArray(Collection collection) {
		// Unboxes each element, so all elements must be non-null Integers.
		return kotlin.collections.CollectionsKt.toIntArray(collection);
	}

	public static List filterNotNull(Iterable iterable) {
		return kotlin.collections.CollectionsKt.filterNotNull(iterable);
	}

	public static List reversed(Collection collection) {
		// reversed copies into a new list, while asReversed below is a live view of list.
		return kotlin.collections.CollectionsKt.reversed(collection);
	}

	public static Set toSet(Iterable iterable) {
		// Keeps first-seen iteration order; toHashSet below gives no order guarantee.
		return kotlin.collections.CollectionsKt.toSet(iterable);
	}

	public static Set toHashSet(Iterable iterable) {
		return kotlin.collections.CollectionsKt.toHashSet(iterable);
	}

	public static Set union(Iterable iterable, Iterable other) {
		// Holds the distinct elements of iterable and then other, in that iteration order.
		return kotlin.collections.CollectionsKt.union(iterable, other);
	}

	public static List asReversed(List list) {
		return kotlin.collections.CollectionsKt.asReversed(list);
	}

	public static List emptyList() {
		return kotlin.collections.CollectionsKt.emptyList();
	}

	public static List listOf(Object element) {
		return kotlin.collections.CollectionsKt.listOf(element);
	}

	/**
	 * collectionSize comes first here, before the array, unlike the array helpers.
	 */
	public static Object[] terminateCollectionToArray(int collectionSize, Object[] array) {
		return kotlin.collections.CollectionsKt.terminateCollectionToArray(collectionSize, array);
	}

	public static List mutableListOf() {
		return kotlin.collections.CollectionsKt.mutableListOf();
	}

	public static int getLastIndex(List list) {
		// Size minus one, so -1 for an empty list.
		return kotlin.collections.CollectionsKt.getLastIndex(list);
	}

	public static List listOf(Object... elements) {
		return kotlin.collections.CollectionsKt.listOf(elements);
	}

	public static List listOfNotNull(Object... elements) {
		// Drops null arguments, so all nulls give an empty list.
		return kotlin.collections.CollectionsKt.listOfNotNull(elements);
	}

	public static void throwIndexOverflow() {
		kotlin.collections.CollectionsKt.throwIndexOverflow();
	}

	public static int collectionSizeOrDefault(Iterable iterable, int defaultSize) {
		// The size for a Collection, otherwise defaultSize; e.g. a plain Iterable passed with 10
		// gives 10.
		return kotlin.collections.CollectionsKt.collectionSizeOrDefault(iterable, defaultSize);
	}

	public static boolean addAll(Collection collection, Iterable elements) {
		// Adds to collection in place and returns true if it changed.
		return kotlin.collections.CollectionsKt.addAll(collection, elements);
	}

	public static boolean addAll(Collection collection, Object[] elements) {
		return kotlin.collections.CollectionsKt.addAll(collection, elements);
	}

	public static boolean none(Iterable iterable) {
		return kotlin.collections.CollectionsKt.none(iterable);
	}

	public static boolean contains(Iterable iterable, Object element) {
		return kotlin.collections.CollectionsKt.contains(iterable, element);
	}

	public static List distinct(Iterable iterable) {
		// Keeps the first occurrence of each element, in order.
		return kotlin.collections.CollectionsKt.distinct(iterable);
	}

	public static Object lastOrNull(List list) {
		return kotlin.collections.CollectionsKt.lastOrNull(list);
	}

	public static Object firstOrNull(List list) {
		return kotlin.collections.CollectionsKt.firstOrNull(list);
	}

	public static Object getOrNull(List list, int index) {
		return kotlin.collections.CollectionsKt.getOrNull(list, index);
	}
}
