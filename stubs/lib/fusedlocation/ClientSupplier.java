// Stands in for Play services' supplier of a connected client's service (location client internals).
package fusedlocation;

public interface ClientSupplier<T> {
    T get();
}
