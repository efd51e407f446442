/*
 * Read-only random-access list base: copyOf and asImmutableList produce RegularImmutableList
 * instances, sharing one EMPTY instance for zero elements, and the index-based mutators here throw
 * UnsupportedOperationException. Lookups, equality, hashing and iteration are built on size and
 * get, so subclasses supply those. copyOf rejects nulls from ordinary collections, which is why
 * indexOf and lastIndexOf treat a null argument as absent.
 */
package fusedlocation;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;

public abstract class ImmutableList<E> extends ImmutableCollection<E> implements List<E>, RandomAccess {
    /**
     * Returned by listIterator for every empty list, so iterating an empty list allocates nothing.
     */
    private static final UnmodifiableListIterator<Object> emptyListIterator = new ImmutableListIteratorImpl<Object>(RegularImmutableList.EMPTY, 0);

    ImmutableList() {
    }

    public static <E> ImmutableList<E> emptyList() {
        return (ImmutableList<E>) RegularImmutableList.EMPTY;
    }

    public static <E> ImmutableList<E> copyOf(Collection<? extends E> input) {
        if (input instanceof ImmutableCollection) {
            ImmutableList<E> list = ((ImmutableCollection<E>) input).asList();

            // An immutable source that is not a partial view is returned as is; a partial view is
            // copied into its own array.
            if (!list.isPartialView()) {
                return list;
            } else {
                final Object[] objects = list.toArray();
                return asImmutableList(objects, objects.length);
            }
        } else {
            final Object[] objects = input.toArray();
            // Only a default branch exists, so every length goes through the null scan;
            // asImmutableList then maps length 0 to EMPTY.
            switch (objects.length) {
                default:
                    final int objectsLength = objects.length;
                    for (int i = 0; i < objectsLength; i++) {
                        if (objects[i] == null) {
                            // For input [a, null] this throws with the message "at index 1"; the
                            // first null found decides the index.
                            throw new NullPointerException(new StringBuilder(20).append("at index ").append(i).toString());
                        }
                    }
                    return asImmutableList(objects, objectsLength);
            }
        }
    }

    static <E> ImmutableList<E> asImmutableList(Object[] objects, int length) {
        switch (length) {
            case 0:
                return (ImmutableList<E>) RegularImmutableList.EMPTY;

            default:
                // The array is kept, not copied; the callers here pass arrays obtained from
                // toArray.
                return new RegularImmutableList<E>(objects, length);
        }
    }

    @Override
    public final UnmodifiableIterator<E> unmodifiableIterator() {
        return listIterator(0);
    }

    @Override
    @Deprecated
    public final void add(int index, E element) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public final boolean addAll(int index, Collection<? extends E> newElements) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean contains(@NullableDecl Object object) {
        return indexOf(object) >= 0;
    }

    @Override
    public final boolean equals(@NullableDecl Object object) {
        if (object == this) {
            return true;
        } else if (object instanceof List) {
            final List list = (List) object;
            final int size = size();
            if (size == list.size()) {
                // RandomAccess lists are compared by index; others are walked with two iterators.
                // For [a, b] against a LinkedList [a, b], the iterator branch matches both pairs,
                // then finds the other iterator exhausted and returns true.
                if (list instanceof RandomAccess) {
                    for (int i = 0; i < size; i++) {
                        if (!ObjectsUtil.equal(get(i), list.get(i))) {
                            return false;
                        }
                    }
                    return true;
                } else {
                    final Iterator<E> ownIterator = iterator();
                    final Iterator otherIterator = list.iterator();
                    while (ownIterator.hasNext()) {
                        if (!otherIterator.hasNext() || !ObjectsUtil.equal(ownIterator.next(), otherIterator.next())) {
                            return false;
                        }
                    }
                    if (otherIterator.hasNext()) {
                        return false;
                    } else {
                        return true;
                    }
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        final int size = size();
        int hash = 1;

        for (int i = 0; i < size; i++) {
            // Same formula as List.hashCode, so equal lists of any implementation hash alike; for
            // one element with hash 5, 31 * 1 + 5 gives 36.
            hash = hash * 31 + get(i).hashCode();
        }

        return hash;
    }

    @Override
    public final int indexOf(@NullableDecl Object object) {
        // Null is never an element, so the answer is -1 without scanning.
        if (null == object) return -1;

        final int size = size();

        for (int i = 0; i < size; i++) {
            if (object.equals(get(i))) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public final Iterator iterator() {
        return listIterator(0);
    }

    @Override
    public final int lastIndexOf(@NullableDecl Object object) {
        if (object == null) return -1;

        for (int i = size() - 1; i >= 0; i--) {
            if (object.equals(get(i))) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public final ListIterator listIterator() {
        return listIterator(0);
    }

    @Override
    public final ImmutableList<E> asList() {
        return this;
    }

    // Copies into the start of the array; the offset argument is not applied.
    @Override
    int copyIntoArray(Object[] objects, int offset) {
        int size = size();

        for (int i = 0; i < size; i++) {
            objects[i] = get(i);
        }

        return size;
    }

    @Override
    @Deprecated
    public final E remove(int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ImmutableList<E> subList(int start, int end) {
        IndexChecks.checkPositionIndexes(start, end, size());
        int length = end - start;
        // With size 5, subList(0, 5) returns this, subList(2, 2) returns EMPTY, and subList(1, 3)
        // builds a view starting at 1 with length 2.
        return length == size() ? this : (length == 0 ? (ImmutableList<E>) RegularImmutableList.EMPTY : new ImmutableSubList(this, start, length));
    }

    @Override
    @Deprecated
    public final E set(int index, E element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final UnmodifiableListIterator<E> listIterator(int start) {
        // start may equal size; for an empty list only 0 passes the check before the shared
        // iterator is returned.
        IndexChecks.checkPositionIndex(start, size(), "index");

        if (isEmpty()) {
            return (UnmodifiableListIterator<E>) emptyListIterator;
        } else {
            return new ImmutableListIteratorImpl<E>(this, start);
        }
    }
}
