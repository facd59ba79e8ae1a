package app.collections;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Static facade: each method forwards its arguments unchanged to exactly one helper, in
 * IterableOperations, ListBuilding, ListFactories, IterableSizing or MutableCollectionOps, and
 * returns that helper's result without further work.
 */
public final class CollectionsKt extends IterableOperations {

	/**
	 * Returns whatever B returns; buffer, separator, prefix, postfix, limit, truncated, transform,
	 * flags and proxy keep their order.
	 */
	public static Appendable joinTo(Iterable iterable, Appendable buffer, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, functions.Function1 transform, int flags, Object proxy) {
		return IterableOperations.B(iterable, buffer, separator, prefix, postfix, limit, truncated, transform, flags, proxy);
	}

	/**
	 * Same parameter order as joinTo, minus the buffer.
	 */
	public static String joinToString(Iterable iterable, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, functions.Function1 transform, int flags, Object proxy) {
		return IterableOperations.D(iterable, separator, prefix, postfix, limit, truncated, transform, flags, proxy);
	}

	public static Object first(List list) {
		return IterableOperations.E(list);
	}

	public static Object last(List list) {
		return IterableOperations.F(list);
	}

	public static Comparable max(Iterable iterable) {
		return IterableOperations.G(iterable);
	}

	public static List plus(Collection collection, Object element) {
		return IterableOperations.H(collection, element);
	}

	public static List toList(Iterable iterable) {
		return IterableOperations.I(iterable);
	}

	public static Object single(Iterable iterable) {
		return IterableOperations.J(iterable);
	}

	public static List toMutableList(Iterable iterable) {
		return IterableOperations.L(iterable);
	}

	public static List sortedWith(Iterable iterable, Comparator comparator) {
		return IterableOperations.M(iterable, comparator);
	}

	public static List chunked(Iterable iterable, int size) {
		return IterableOperations.N(iterable, size);
	}

	public static int[] toIntArray(Collection collection) {
		return IterableOperations.P(collection);
	}

	public static List filterNotNull(Iterable iterable) {
		return IterableOperations.Q(iterable);
	}

	/**
	 * Takes a Collection, while asReversed takes a List; the two call different helpers.
	 */
	public static List reversed(Collection collection) {
		return IterableOperations.S(collection);
	}

	public static Set toSet(Iterable iterable) {
		return IterableOperations.T(iterable);
	}

	public static Set toHashSet(Iterable iterable) {
		return IterableOperations.U(iterable);
	}

	public static List union(Iterable iterable, Iterable other) {
		return IterableOperations.V(iterable, other);
	}

	public static List asReversed(List list) {
		return ListBuilding.a(list);
	}

	public static List emptyList() {
		return ListBuilding.c();
	}

	public static List listOf(Object element) {
		return ListBuilding.d(element);
	}

	/**
	 * maxSize comes first here, before the array, unlike the array helpers.
	 */
	public static Object[] copyOf(int maxSize, Object[] array) {
		return ListBuilding.e(maxSize, array);
	}

	public static List mutableListOf() {
		return ListFactories.f();
	}

	public static int getLastIndex(List list) {
		return ListFactories.g(list);
	}

	/**
	 * One non-array argument binds to listOf(Object) instead of this overload.
	 */
	public static List listOf(Object... elements) {
		return ListFactories.h(elements);
	}

	public static List listOfNotNull(Object... elements) {
		return ListFactories.i(elements);
	}

	/**
	 * Returns void, so callers cannot use it as an expression.
	 */
	public static void throwIndexOverflow() {
		ListFactories.k();
	}

	/**
	 * The second argument is an int, passed as is to IterableSizing.l.
	 */
	public static int count(Iterable iterable, int predicate) {
		return IterableSizing.l(iterable, predicate);
	}

	public static boolean addAll(Collection collection, Iterable elements) {
		return MutableCollectionOps.o(collection, elements);
	}

	/**
	 * Overload for arrays; the Iterable version is chosen when the static type is Iterable.
	 */
	public static boolean addAll(Collection collection, Object[] elements) {
		return MutableCollectionOps.p(collection, elements);
	}

	public static boolean none(Iterable iterable) {
		return IterableOperations.r(iterable);
	}

	public static boolean contains(Iterable iterable, Object element) {
		return IterableOperations.s(iterable, element);
	}

	public static List distinct(Iterable iterable) {
		return IterableOperations.t(iterable);
	}

	public static Object lastOrNull(List list) {
		return IterableOperations.w(list);
	}

	public static Object firstOrNull(List list) {
		return IterableOperations.x(list);
	}

	public static Object elementAt(List list, int index) {
		return IterableOperations.y(list, index);
	}
}
