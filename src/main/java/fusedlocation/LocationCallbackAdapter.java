package fusedlocation;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

import locationapi.LocationCallbackStub;

/**
 * Forwards provider location and availability events to the listener held in listener.
 */
final class LocationCallbackAdapter extends LocationCallbackStub {
    private ListenerHolder<Object> listener;

    LocationCallbackAdapter(ListenerHolder<Object> listener) {
        this.listener = listener;
    }

    @Override
    public final void onLocationResult(LocationResult locationResult) {
        // Each event is wrapped in a notifier and handed to the holder for delivery.
        this.listener.notifyListener(new LocationResultNotifier(this, locationResult));
    }

    @Override
    public final void onLocationAvailability(LocationAvailability locationAvailability) {
        this.listener.notifyListener(new AvailabilityNotifier(this, locationAvailability));
    }
}
