/*
 * Array-backed immutable list whose first count slots of elements hold the contents; get checks
 * the index against count, and the internal range methods report 0 to count.
 */
package fusedlocation;

final class RegularImmutableList<E> extends ImmutableList<E> {
    static final ImmutableList<Object> EMPTY = new RegularImmutableList<Object>(new Object[0], 0);
    final transient Object[] elements;
    private final transient int count;

    RegularImmutableList(Object[] elements, int count) {
        this.elements = elements;
        this.count = count;
    }

    @Override
    final Object[] internalArray() {
        return this.elements;
    }

    @Override
    public final E get(int index) {
        // The index is bounded by count, not by the array's length.
        IndexChecks.checkElementIndex(index, this.count, "index");
        return (E) this.elements[index];
    }

    @Override
    final int internalArrayStart() {
        return 0;
    }

    @Override
    final int internalArrayEnd() {
        return this.count;
    }

    @Override
    final boolean isPartialView() {
        // Reporting false lets ImmutableList.copyOf return this instance instead of copying it.
        return false;
    }

    // Copies into the start of the array; the offset argument is not applied.
    @Override
    final int copyIntoArray(Object[] objects, int offset) {
        System.arraycopy(this.elements, 0, objects, 0, this.count);
        return this.count;
    }

    @Override
    public final int size() {
        return this.count;
    }
}
