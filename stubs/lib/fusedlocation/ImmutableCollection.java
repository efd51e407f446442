// Stands in for the immutable-collection base class that the carried ImmutableList extends (a
// collection library's internals that Play services' location client bundles).
package fusedlocation;

import java.util.AbstractCollection;

public abstract class ImmutableCollection<E> extends AbstractCollection<E> {
    ImmutableCollection() {
    }

    public abstract UnmodifiableIterator<E> unmodifiableIterator();

    public abstract ImmutableList<E> asList();

    /** True when the collection shows only part of a larger backing array. */
    abstract boolean isPartialView();

    abstract int copyIntoArray(Object[] objects, int offset);

    /** The backing array, when the collection keeps its elements in one. */
    Object[] internalArray() {
        return null;
    }

    int internalArrayStart() {
        throw new UnsupportedOperationException();
    }

    int internalArrayEnd() {
        throw new UnsupportedOperationException();
    }
}
