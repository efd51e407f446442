// Stands in for Play services' location request update (location client internals): the request
// that removes a location listener or callback from the service.
package fusedlocation;

import android.os.IBinder;

import locationapi.LocationCallbackStub;
import locationapi.LocationListenerStub;

public final class LocationRequests {
    /** The listener or callback to remove. */
    public final IBinder listener;
    public final ProviderCallback providerCallback;

    private LocationRequests(IBinder listener, ProviderCallback providerCallback) {
        this.listener = listener;
        this.providerCallback = providerCallback;
    }

    static LocationRequests forListener(LocationListenerStub listener, ProviderCallback providerCallback) {
        return new LocationRequests(listener, providerCallback);
    }

    static LocationRequests forCallback(LocationCallbackStub callback, ProviderCallback providerCallback) {
        return new LocationRequests(callback, providerCallback);
    }
}
