// Stands in for Play services' notifier of a location result (location client internals): hands the
// result to the held LocationCallback.
package fusedlocation;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

final class LocationResultNotifier implements ListenerHolder.Notifier<Object> {
    private final LocationResult result;

    LocationResultNotifier(LocationCallbackAdapter adapter, LocationResult result) {
        this.result = result;
    }

    @Override
    public void notifyListener(Object listener) {
        ((LocationCallback) listener).onLocationResult(result);
    }

    @Override
    public void onNotifyListenerFailed() {
    }
}
