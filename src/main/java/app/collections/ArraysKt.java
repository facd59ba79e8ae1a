package app.collections;

import java.io.IOException;
import java.util.List;

/**
 * Static facade: each method forwards to one helper in ArrayPlatformOps or ArrayOperations without
 * checking or changing arguments.
 */
public final class ArraysKt extends ArrayOperations {

	public static List asList(Object[] array) {
		return ArrayPlatformOps.c(array);
	}

	/**
	 * Arguments pass through in this exact order; destinationOffset comes before the source range.
	 */
	public static Object[] copyInto(Object[] source, Object[] destination, int destinationOffset, int startIndex, int endIndex) {
		return ArrayPlatformOps.d(source, destination, destinationOffset, startIndex, endIndex);
	}

	public static Object[] copyOfRange(Object[] array, int fromIndex, int toIndex) {
		return ArrayPlatformOps.f(array, fromIndex, toIndex);
	}

	public static void fill(int[] array, int element, int fromIndex, int toIndex) {
		ArrayPlatformOps.g(array, element, fromIndex, toIndex);
	}

	public static List toList(Object[] array) {
		return ArrayOperations.l(array);
	}

	public static Object first(Object[] array) {
		return ArrayOperations.n(array);
	}

	public static Object last(Object[] array) {
		return ArrayOperations.o(array);
	}

	public static Object elementAt(Object[] array, int index) {
		return ArrayOperations.q(array, index);
	}

	/**
	 * Declares IOException, unlike the Iterable overload; flags and proxy are passed along
	 * untouched.
	 */
	public static String joinToString(Object[] array, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, functions.Function1 transform, int flags, Object proxy) throws IOException {
		return ArrayOperations.u(array, separator, prefix, postfix, limit, truncated, transform, flags, proxy);
	}

	/**
	 * Only overload here for char[]; Object arrays use singleOrNull.
	 */
	public static char single(char[] array) {
		return ArrayOperations.v(array);
	}

	public static Object singleOrNull(Object[] array) {
		return ArrayOperations.w(array);
	}
}
