// Stand-in for Firebase's inject.Provider, which can't be had here.
package inject;

public interface ValueProvider<T> {
    T get();
}
