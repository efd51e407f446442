// Stands in for Play services' location listener binder stub (location client internals): the
// service delivers location fixes to it.
package locationapi;

import android.location.Location;

import fusedlocation.BinderStub;

public abstract class LocationListenerStub extends BinderStub {
    protected LocationListenerStub() {
        super("locationapi.LocationListener");
    }

    public abstract void onLocationChanged(Location location);
}
