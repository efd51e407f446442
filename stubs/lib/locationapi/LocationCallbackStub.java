// Stands in for Play services' location callback binder stub (location client internals): the
// service delivers location results and availability to it.
package locationapi;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

import fusedlocation.BinderStub;

public abstract class LocationCallbackStub extends BinderStub {
    protected LocationCallbackStub() {
        super("locationapi.LocationCallback");
    }

    public abstract void onLocationResult(LocationResult locationResult);

    public abstract void onLocationAvailability(LocationAvailability locationAvailability);
}
