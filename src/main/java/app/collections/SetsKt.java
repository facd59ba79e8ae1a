package app.collections;

import java.util.Set;

/**
 * Static facade over SetBuilding and SetFactories; arguments pass through unchanged.
 */
public final class SetsKt extends SetOperations {

	public static Set unmodifiableSet(Set set) {
		return SetBuilding.a(set);
	}

	public static Set emptySet() {
		return SetBuilding.b();
	}

	public static Set setOf(Object element) {
		return SetBuilding.c(element);
	}

	public static Set mutableSetOf() {
		return SetFactories.d();
	}

	/**
	 * A single non-array argument binds to setOf(Object) instead.
	 */
	public static Set setOf(Object... elements) {
		 return SetFactories.e(elements);
	}
}
