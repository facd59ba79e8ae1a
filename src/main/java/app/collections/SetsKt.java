/*
 * Raw-typed Java entry points to Kotlin's set builders.
 */
package app.collections;

import java.util.Set;

/**
 * Static facade over kotlin.collections.SetsKt; arguments pass through unchanged.
 */
public final class SetsKt {

	/**
	 * For size 0 or 1 returns Kotlin's compact empty or single-element set; larger sets come back
	 * as given.
	 */
	public static Set optimizeReadOnlySet(Set set) {
		return kotlin.collections.SetsKt.optimizeReadOnlySet(set);
	}

	public static Set emptySet() {
		return kotlin.collections.SetsKt.emptySet();
	}

	public static Set setOf(Object element) {
		return kotlin.collections.SetsKt.setOf(element);
	}

	public static Set mutableSetOf() {
		return kotlin.collections.SetsKt.mutableSetOf();
	}

	/**
	 * A single argument picks setOf(Object) above.
	 */
	public static Set setOf(Object... elements) {
		 return kotlin.collections.SetsKt.setOf(elements);
	}
}
