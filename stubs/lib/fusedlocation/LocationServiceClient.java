// Stands in for Play services' location service client (location client internals): hands out its
// service once connected.
package fusedlocation;

public class LocationServiceClient {
    private final LocationService service;
    private boolean connected;

    public LocationServiceClient(LocationService service) {
        this.service = service;
    }

    public void connect() {
        connected = true;
    }

    public void checkConnected() {
        if (!connected) {
            throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
        }
    }

    public LocationService getService() {
        checkConnected();
        return service;
    }
}
