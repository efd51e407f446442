// Stands in for the sub-list view of the carried ImmutableList (collection library internals): a
// window of another immutable list, sharing its elements.
package fusedlocation;

final class ImmutableSubList<E> extends ImmutableList<E> {
    private final ImmutableList<E> list;
    private final int offset;
    private final int length;

    ImmutableSubList(ImmutableList<E> list, int offset, int length) {
        this.list = list;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public E get(int index) {
        IndexChecks.checkElementIndex(index, length, "index");
        return list.get(offset + index);
    }

    @Override
    public int size() {
        return length;
    }

    @Override
    boolean isPartialView() {
        return true;
    }
}
