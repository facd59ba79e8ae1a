package app.collections;

import java.util.List;
import java.util.Map;

/**
 * Static facade: every method forwards its arguments unchanged to one helper in
 * kotlin.collections.MapsKt and returns that helper's result as is.
 */
public final class MapsKt {

	public static Map toMap(Map map) {
		return kotlin.collections.MapsKt.toMap(map);
	}

	public static Map emptyMap() {
		return kotlin.collections.MapsKt.emptyMap();
	}

	public static int mapCapacity(int expectedSize) {
		return kotlin.collections.MapsKt.mapCapacity(expectedSize);
	}

	public static Map mapOf(kotlin.Pair pair) {
		return kotlin.collections.MapsKt.mapOf(pair);
	}

	public static Map mutableMapOf() {
		return kotlin.collections.MapsKt.mutableMapOf();
	}

	public static Object getValue(Map map, Object key) {
		return kotlin.collections.MapsKt.getValue(map, key);
	}

	/**
	 * For a single Pair argument Java picks mapOf(kotlin.Pair) instead of this varargs overload.
	 */
	public static Map mapOf(kotlin.Pair... pairs) {
		return kotlin.collections.MapsKt.mapOf(pairs);
	}

	public static Map plus(Map map, kotlin.Pair pair) {
		return kotlin.collections.MapsKt.plus(map, pair);
	}

	public static Map toMap(Iterable iterable) {
		return kotlin.collections.MapsKt.toMap(iterable);
	}

	public static Map toMutableMap(Map map) {
		return kotlin.collections.MapsKt.toMutableMap(map);
	}

	public static Map toSortedMap(Map map) {
		return kotlin.collections.MapsKt.toSortedMap(map);
	}

	public static List toList(Map map) {
		return kotlin.collections.MapsKt.toList(map);
	}
}
