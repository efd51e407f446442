// Stands in for the collection library's null-safe equality helper.
package fusedlocation;

final class ObjectsUtil {
    private ObjectsUtil() {
    }

    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
