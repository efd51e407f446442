package fusedlocation;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import locationapi.OrientationCallback;
import locationapi.OrientationCallbackStub;
import safeparcel.ParcelWriter;
import safeparcel.ParcelableBase;

/**
 * Parcelable request carrying a sequence number, an orientation request and two optional binders.
 */
public final class DeviceOrientationUpdateRequest extends ParcelableBase {
    public static final Parcelable.Creator<DeviceOrientationUpdateRequest> CREATOR;
    final int sequenceNumber;
    final DeviceOrientationRequestInternal request;
    final OrientationCallback listener;
    final ProviderCallback orientationListener;

    DeviceOrientationUpdateRequest(int sequenceNumber, DeviceOrientationRequestInternal request, IBinder listenerBinder, IBinder callbackBinder) {
        this.sequenceNumber = sequenceNumber;
        this.request = request;
        // A null binder gives a null listener, and writeToParcel writes it back as null.
        this.listener = listenerBinder == null ? null : OrientationCallbackStub.asInterface(listenerBinder);
        ProviderCallback callback;
        if (callbackBinder == null) {
            callback = null;
        } else {
            // Use the local implementation when the binder lives in this process, otherwise a proxy
            IInterface localInterface = callbackBinder.queryLocalInterface("com.google.android.gms.location.internal.IFusedLocationProviderCallback");
            // A binder in this process yields its local object directly, so no proxy is needed.
            if (localInterface instanceof ProviderCallback) {
                callback = (ProviderCallback) localInterface;
            } else {
                callback = new ProviderCallbackProxy(callbackBinder);
            }
        }

        this.orientationListener = callback;
    }

    static {
        CREATOR = new DeviceOrientationUpdateRequestCreator();
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int headerSize = ParcelWriter.beginObject(dest);
        ParcelWriter.writeInt(dest, 1, this.sequenceNumber);
        ParcelWriter.writeParcelable(dest, 2, this.request, flags, false);
        IInterface listener = this.listener;
        IBinder listenerBinder = listener == null ? null : listener.asBinder();
        ParcelWriter.writeBinder(dest, 3, listenerBinder, false);
        IInterface callback = this.orientationListener;
        ParcelWriter.writeBinder(dest, 4, callback == null ? null : callback.asBinder(), false);
        ParcelWriter.finishObject(dest, headerSize);
    }
}
