/*
 * Holds a full generic Type, such as List<String>, together with its raw Class, using Gson's type
 * helpers. An anonymous subclass reads the type from its own generic superclass; the get factories
 * wrap a given Type instead. Both paths canonicalize first, so equal types compare equal, and the
 * hash is computed once.
 */
package app.reflect;

import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Objects;

public class TypeToken<T> {

	private final Type type;
	private final Class<? super T> rawType;
	private final int cachedHash;

	protected TypeToken() {
		this.type = this.resolveSuperclassType();
		this.rawType = (Class<? super T>)$Gson$Types.getRawType(this.type);
		this.cachedHash = this.type.hashCode();
	}

	public static <T> TypeToken<T> get(Class<T> type) {
		return new TypeToken<>(type);
	}

	public static TypeToken<?> get(Type type) {
		return new TypeToken<>(type);
	}

	private Type resolveSuperclassType() {
		Type superclass = this.getClass().getGenericSuperclass();
		if (superclass instanceof ParameterizedType) {
			ParameterizedType parameterized = (ParameterizedType)superclass;
			// e.g. new TypeToken<List<String>>() {} has TypeToken<List<String>> as its superclass,
			// which gives List<String>.
			if (parameterized.getRawType() == TypeToken.class) return $Gson$Types.canonicalize(parameterized.getActualTypeArguments()[0]);
		} else if (superclass == TypeToken.class) {
			throw new IllegalStateException("TypeToken must be created with a type argument: new TypeToken<...>() {}; When using code shrinkers (ProGuard, R8, ...) make sure that generic signatures are preserved.");
		}

		// Also reached when the parent is a TypeToken subclass rather than TypeToken itself.
		throw new IllegalStateException("Must only create direct subclasses of TypeToken");
	}

	public final Class<? super T> getRawType() {
		return this.rawType;
	}

	public final Type getType() {
		return this.type;
	}

	@Override
	public final boolean equals(Object o) {
		return o instanceof TypeToken && $Gson$Types.equals(this.type, ((TypeToken)o).type);
	}

	@Override
	public final int hashCode() {
		return this.cachedHash;
	}

	@Override
	public final String toString() {
		return $Gson$Types.typeToString(this.type);
	}

	private TypeToken(Type type) {
		// Rejects null with NullPointerException before canonicalize sees it.
		Objects.requireNonNull(type);
		this.type = $Gson$Types.canonicalize(type);
		this.rawType = (Class<? super T>)$Gson$Types.getRawType(this.type);
		this.cachedHash = this.type.hashCode();
	}
}
