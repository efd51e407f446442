// Stands in for Play services' remote location service interface (location client internals): the
// calls that FusedLocationManager makes on it.
package fusedlocation;

import android.location.Location;
import android.os.RemoteException;

public interface LocationService {
    Location getLastLocation();

    Location getLastLocation(String tag);

    void setEnabled(boolean enabled) throws RemoteException;

    void updateLocationRequest(LocationRequests request) throws RemoteException;

    void updateDeviceOrientation(DeviceOrientationUpdateRequest request) throws RemoteException;
}
