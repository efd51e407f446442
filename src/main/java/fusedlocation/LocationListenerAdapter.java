package fusedlocation;

import android.location.Location;

import com.google.android.gms.common.api.internal.ListenerHolder;

import locationapi.LocationListenerStub;

/**
 * Forwards location changes to the held listener.
 */
final class LocationListenerAdapter extends LocationListenerStub {
    private ListenerHolder<Object> listener;

    LocationListenerAdapter(ListenerHolder<Object> listener) {
        this.listener = listener;
    }

    @Override
    public final synchronized void onLocationChanged(Location location) {
        ListenerHolder<Object> holder = this.listener;
        LocationNotifier locationNotifier = new LocationNotifier(this, location);
        holder.notifyListener(locationNotifier);
    }
}
