package app.collections

/**
 * Subclasses supply size and iterator; AbstractSet derives equals and hashCode from them.
 */
public abstract class SizedSet<E> protected constructor() : java.util.AbstractSet<E>(), MutableSet<E> {

    /**
     * Returns the size of this set.
     */
    public abstract override val size: Int
}
