/*
 * Carries one Location to a held listener: when ListenerHolder calls notifyListener, the listener
 * is cast to LocationListener and given the location, and a failed notification is ignored.
 */
package fusedlocation;

import android.location.Location;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationListener;

final class LocationNotifier implements ListenerHolder.Notifier<Object> {
    private final Location location;

    LocationNotifier(LocationListenerAdapter locationListenerAdapter, Location location) {
        this.location = location;
    }

    @Override
    public void notifyListener(Object listener) {
        ((LocationListener) listener).onLocationChanged(location);
    }

    @Override
    public void onNotifyListenerFailed() {
    }
}
