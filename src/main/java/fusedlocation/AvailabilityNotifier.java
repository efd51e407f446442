/*
 * Delivers one LocationAvailability value: when ListenerHolder calls notifyListener, the held
 * listener is cast to LocationCallback and given the value, and a failed notification is ignored.
 */
package fusedlocation;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;

final class AvailabilityNotifier implements ListenerHolder.Notifier<Object> {
    private final LocationAvailability locationAvailability;

    /**
     * The adapter argument is accepted but not stored; only the availability value is kept.
     */
    AvailabilityNotifier(LocationCallbackAdapter locationCallbackAdapter, LocationAvailability locationAvailability) {
        this.locationAvailability = locationAvailability;
    }

    @Override
    public void notifyListener(Object listener) {
        ((LocationCallback) listener).onLocationAvailability(locationAvailability);
    }

    @Override
    public void onNotifyListenerFailed() {
    }
}
