package fusedlocation;

import android.location.Location;

import com.google.android.gms.common.api.internal.ListenerHolder;

final class LocationNotifier implements ListenerHolder.Notifier<Object> {
    LocationNotifier(LocationListenerAdapter locationListenerAdapter, Location location) {
    }
}
