/*
 * Supplies the LocationService by asking the wrapped client on every get call, so no service
 * reference is cached here.
 */
package fusedlocation;

final class ClientHolder implements ClientSupplier<LocationService> {
    final LocationServiceClient client;

    ClientHolder(LocationServiceClient client) {
        this.client = client;
    }

    public final LocationService get() {
        return this.client.getService();
    }
}
