package app.collections

/**
 * Base mutable collection whose [size] is supplied by subclasses.
 */
public abstract class SizedCollection<E> protected constructor() : java.util.AbstractCollection<E>(), MutableCollection<E> {

    /**
     * Returns the size of the collection.
     */
    public abstract override val size: Int
}
