/*
 * Binder-side callback that wraps each incoming result or availability change in a new notifier
 * and hands it to the ListenerHolder, which invokes the notifier with the held listener.
 */
package fusedlocation;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

import locationapi.LocationCallbackStub;

/**
 * Forwards provider location and availability events to the listener held in listenerHolder.
 */
final class LocationCallbackAdapter extends LocationCallbackStub {
    private ListenerHolder<Object> listenerHolder;

    LocationCallbackAdapter(ListenerHolder<Object> listenerHolder) {
        this.listenerHolder = listenerHolder;
    }

    @Override
    public final void onLocationResult(LocationResult locationResult) {
        // Each event gets its own notifier, so no event data is shared between deliveries.
        this.listenerHolder.notifyListener(new LocationResultNotifier(this, locationResult));
    }

    @Override
    public final void onLocationAvailability(LocationAvailability locationAvailability) {
        this.listenerHolder.notifyListener(new AvailabilityNotifier(this, locationAvailability));
    }
}
