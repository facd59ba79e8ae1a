package app.collections

/**
 * Subclasses supply size, get and removeAt; add and set still throw unless overridden.
 */
public abstract class SizedList<E> protected constructor() : java.util.AbstractList<E>(), MutableList<E> {

    /**
     * Returns the size of the list.
     */
    public abstract override val size: Int

    /**
     * Removes the element at the specified [index] and returns it.
     */
    public abstract override fun removeAt(index: Int): E
}
