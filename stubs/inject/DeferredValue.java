// Stand-in for Firebase's inject.Deferred, which can't be had here: a value that may arrive later.
package inject;

public interface DeferredValue<T> {

    /** Calls the handler once the value is available, at once if it already is. */
    void whenAvailable(DeferredHandler<T> handler);

    interface DeferredHandler<T> {
        void handle(ValueProvider<T> provider);
    }
}
