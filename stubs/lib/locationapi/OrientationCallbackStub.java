// Stands in for Play services' device orientation listener binder stub (location client internals).
package locationapi;

import android.os.IBinder;
import android.os.IInterface;

import fusedlocation.BinderStub;

public abstract class OrientationCallbackStub extends BinderStub implements OrientationCallback {
    private static final String DESCRIPTOR = "locationapi.OrientationCallback";

    protected OrientationCallbackStub() {
        super(DESCRIPTOR);
    }

    /** The local callback behind the binder, or a proxy when it lives in another process. */
    public static OrientationCallback asInterface(IBinder binder) {
        // Null binder throws; AIDL asInterface returns null.
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        if (local instanceof OrientationCallback) {
            return (OrientationCallback) local;
        }
        return () -> binder;
    }
}
