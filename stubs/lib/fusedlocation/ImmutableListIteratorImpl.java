// Stands in for the list iterator of the carried ImmutableList (collection library internals):
// walks the list by index in both directions.
package fusedlocation;

import java.util.NoSuchElementException;

final class ImmutableListIteratorImpl<E> extends UnmodifiableListIterator<E> {
    private final ImmutableList<E> list;
    private int position;

    ImmutableListIteratorImpl(ImmutableList<E> list, int position) {
        this.list = list;
        this.position = position;
    }

    @Override
    public boolean hasNext() {
        return position < list.size();
    }

    @Override
    public E next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return list.get(position++);
    }

    @Override
    public boolean hasPrevious() {
        return position > 0;
    }

    @Override
    public E previous() {
        if (!hasPrevious()) {
            throw new NoSuchElementException();
        }
        return list.get(--position);
    }

    @Override
    public int nextIndex() {
        return position;
    }

    @Override
    public int previousIndex() {
        return position - 1;
    }
}
