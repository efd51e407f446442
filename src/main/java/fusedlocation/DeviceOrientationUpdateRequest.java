/*
 * Carries an orientation update between processes as a safe parcel: an operation code, an optional
 * internal request, and two binders that the constructor turns into interfaces and writeToParcel
 * turns back into binders with asBinder. DeviceOrientationUpdateRequestCreator reads fields 1 to 4
 * and feeds them into the constructor, and FusedLocationManager builds one to remove an
 * orientation listener.
 */
package fusedlocation;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import locationapi.OrientationCallback;
import locationapi.OrientationCallbackStub;

/**
 * Parcelable request carrying an operation, an orientation request and two optional binders.
 */
public final class DeviceOrientationUpdateRequest extends AbstractSafeParcelable {
    public static final Parcelable.Creator<DeviceOrientationUpdateRequest> CREATOR;
    final int operation;
    final DeviceOrientationRequestInternal request;
    final OrientationCallback listener;
    final ProviderCallback callback;

    DeviceOrientationUpdateRequest(int operation, DeviceOrientationRequestInternal request, IBinder listenerBinder, IBinder callbackBinder) {
        this.operation = operation;
        this.request = request;
        // A null binder stays null; otherwise OrientationCallbackStub.asInterface wraps it.
        this.listener = listenerBinder == null ? null : OrientationCallbackStub.asInterface(listenerBinder);
        ProviderCallback callback;
        if (callbackBinder == null) {
            callback = null;
        } else {
            // Use the local implementation when the binder lives in this process, otherwise a proxy
            IInterface localInterface = callbackBinder.queryLocalInterface("com.google.android.gms.location.internal.IFusedLocationProviderCallback");
            // The descriptor string must match the one the callback's stub registered; on a
            // mismatch queryLocalInterface finds nothing and a proxy is built even for a local
            // object.
            if (localInterface instanceof ProviderCallback) {
                callback = (ProviderCallback) localInterface;
            } else {
                callback = new ProviderCallbackProxy(callbackBinder);
            }
        }

        this.callback = callback;
    }

    static {
        CREATOR = new DeviceOrientationUpdateRequestCreator();
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int objectStart = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeInt(dest, 1, this.operation);
        SafeParcelWriter.writeParcelable(dest, 2, this.request, flags, false);
        IInterface listener = this.listener;
        // Null interfaces are written as null binders, matching the null checks in the constructor
        // when the parcel is read back.
        SafeParcelWriter.writeIBinder(dest, 3, listener == null ? null : listener.asBinder(), false);
        IInterface callback = this.callback;
        SafeParcelWriter.writeIBinder(dest, 4, callback == null ? null : callback.asBinder(), false);
        SafeParcelWriter.finishObjectHeader(dest, objectStart);
    }
}
