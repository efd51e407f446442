/*
 * Receives location changes on its stub and relays each one through the ListenerHolder as a
 * LocationNotifier.
 */
package fusedlocation;

import android.location.Location;

import com.google.android.gms.common.api.internal.ListenerHolder;

import locationapi.LocationListenerStub;

final class LocationListenerAdapter extends LocationListenerStub {
    private ListenerHolder<Object> listenerHolder;

    LocationListenerAdapter(ListenerHolder<Object> listenerHolder) {
        this.listenerHolder = listenerHolder;
    }

    @Override
    public final synchronized void onLocationChanged(Location location) {
        this.listenerHolder.notifyListener(new LocationNotifier(this, location));
    }
}
