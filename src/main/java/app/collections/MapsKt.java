package app.collections;

import java.util.List;
import java.util.Map;

/**
 * Static facade: every method forwards its arguments unchanged to one helper and returns that
 * helper's result as is.
 */
public final class MapsKt extends MapConversions {

	public static Map toMap(Map map) {
		return MapBuilding.b(map);
	}

	public static Map emptyMap() {
		return MapBuilding.c();
	}

	public static int mapCapacity(int expectedSize) {
		return MapBuilding.d(expectedSize);
	}

	public static Map mapOf(core.Pair pair) {
		return MapBuilding.e(pair);
	}

	public static Map mutableMapOf() {
		return MapOperations.g();
	}

	public static Object getValue(Map map, Object key) {
		return MapOperations.h(map, key);
	}

	/**
	 * For a single Pair argument Java picks mapOf(core.Pair) instead of this varargs overload.
	 */
	public static Map mapOf(core.Pair... pairs) {
		return MapOperations.i(pairs);
	}

	public static Map plus(Map map, core.Pair pair) {
		return MapOperations.k(map, pair);
	}

	public static Map toMap(Iterable iterable) {
		return MapOperations.n(iterable);
	}

	public static Map toMutableMap(Map map) {
		return MapOperations.p(map);
	}

	public static Map toSortedMap(Map map) {
		return MapOperations.r(map);
	}

	public static List toList(Map map) {
		return MapConversions.s(map);
	}
}
