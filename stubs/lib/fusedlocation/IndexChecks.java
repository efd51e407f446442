// Stands in for the index preconditions of the collection library that the carried ImmutableList
// uses.
package fusedlocation;

final class IndexChecks {
    private IndexChecks() {
    }

    /** An element index: 0 <= index < size. */
    static int checkElementIndex(int index, int size, String description) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException(description + " (" + index + ") must be in [0, " + size + ")");
        }
        return index;
    }

    /** A position between elements: 0 <= index <= size. */
    static int checkPositionIndex(int index, int size, String description) {
        if (index < 0 || index > size) {
            throw new IndexOutOfBoundsException(description + " (" + index + ") must be in [0, " + size + "]");
        }
        return index;
    }

    static void checkPositionIndexes(int start, int end, int size) {
        if (start < 0 || end < start || end > size) {
            throw new IndexOutOfBoundsException("[" + start + ", " + end + ") must lie in [0, " + size + "]");
        }
    }
}
