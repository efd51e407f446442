/*
 * Fronts a location service reached through a client supplier: each query first checks that the
 * client is connected, then forwards to the service, and setEnabled records the last value the
 * service accepted so disable can skip a needless call. Three maps hold the adapters registered
 * for location listeners, location callbacks and orientation listeners; removeAllListeners sends a
 * removal for every adapter and empties the maps, each under its own lock.
 */
package fusedlocation;

import android.content.Context;
import android.location.Location;
import android.os.RemoteException;

import com.google.android.gms.common.api.internal.ListenerHolder;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class FusedLocationManager {
    private final ClientSupplier<LocationService> clientSupplier;
    private boolean enabled;
    private final Map<ListenerHolder.ListenerKey<Object>, LocationListenerAdapter> locationListeners;
    private final Map<ListenerHolder.ListenerKey, OrientationListenerAdapter> orientationListeners;
    private final Map<ListenerHolder.ListenerKey<Object>, LocationCallbackAdapter> locationCallbacks;

    public FusedLocationManager(Context context, ClientSupplier<LocationService> fusedClientSupplier) {
        this.enabled = false;
        this.locationListeners = new HashMap<>();
        this.orientationListeners = new HashMap<>();
        this.locationCallbacks = new HashMap<>();
        this.clientSupplier = fusedClientSupplier;
    }

    /**
     * Requires the supplier to be a ClientHolder, since checkConnected is reached through that
     * cast; any other supplier type throws ClassCastException.
     */
    public final Location getLastLocationByTag(String tag) {
        ((ClientHolder) this.clientSupplier).client.checkConnected();
        return this.clientSupplier.get().getLastLocation(tag);
    }

    @Deprecated
    public final Location getLastKnownLocation() {
        ((ClientHolder) this.clientSupplier).client.checkConnected();
        return this.clientSupplier.get().getLastLocation();
    }

    public final void setEnabled(boolean enabled) throws RemoteException {
        ((ClientHolder) this.clientSupplier).client.checkConnected();
        this.clientSupplier.get().setEnabled(enabled);
        // The flag changes only after the remote call returns, so a RemoteException leaves it at
        // the previous value.
        this.enabled = enabled;
    }

    public final void removeAllListeners() throws RemoteException {
        synchronized (locationListeners) {
            Collection<LocationListenerAdapter> locationListenerCollection = this.locationListeners.values();
            for (LocationListenerAdapter listener : locationListenerCollection) {
                if (listener != null) this.clientSupplier.get().updateLocationRequest(LocationRequests.forListener(listener, null));
            }

            // Clearing comes after the loop, so if a removal call throws, this map keeps all its
            // entries and the later maps are not touched.
            this.locationListeners.clear();
        }

        synchronized (locationCallbacks) {
            Collection<LocationCallbackAdapter> locationCallbackCollection = this.locationCallbacks.values();
            for (LocationCallbackAdapter locationCallback : locationCallbackCollection) {
                if (locationCallback != null) this.clientSupplier.get().updateLocationRequest(LocationRequests.forCallback(locationCallback, null));
            }

            this.locationCallbacks.clear();
        }

        synchronized (orientationListeners) {
            Collection<OrientationListenerAdapter> orientationListenerCollection = this.orientationListeners.values();
            for (OrientationListenerAdapter orientationListener : orientationListenerCollection) {
                // Operation 2 sent with a null request is used here to remove the
                // orientation callback.
                if (orientationListener != null) this.clientSupplier.get().updateDeviceOrientation(new DeviceOrientationUpdateRequest(2, null, orientationListener, null));
            }

            this.orientationListeners.clear();
        }
    }

    public final void disable() throws RemoteException {
        // Only calls the service when the last accepted setEnabled value was true, so repeated
        // calls send at most one request until enabling again.
        if (this.enabled) this.setEnabled(false);
    }
}
