/*
 * Reads a DeviceOrientationUpdateRequest back from a safe parcel, collecting the operation,
 * request and two raw binders by field id until the object's end, then passing them to the
 * constructor, which converts the binders into interfaces.
 */
package fusedlocation;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class DeviceOrientationUpdateRequestCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int objectEnd = SafeParcelReader.validateObjectHeader(in);
        DeviceOrientationRequestInternal request = null;
        IBinder listenerBinder = null;
        IBinder callbackBinder = null;
        // Operation defaults to 1 when field 1 is absent; the request and both binders default to
        // null.
        int operation = 1;

        while (in.dataPosition() < objectEnd) {
            int fieldHeader = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(fieldHeader)) {
                case 1:
                    operation = SafeParcelReader.readInt(in, fieldHeader);
                    break;
                case 2:
                    request = SafeParcelReader.createParcelable(in, fieldHeader, DeviceOrientationRequestInternal.CREATOR);
                    break;
                case 3:
                    listenerBinder = SafeParcelReader.readIBinder(in, fieldHeader);
                    break;
                case 4:
                    callbackBinder = SafeParcelReader.readIBinder(in, fieldHeader);
                    break;
                default:
                    // Unknown ids are skipped by their declared size, so a parcel with extra
                    // fields still reads.
                    SafeParcelReader.skipUnknownField(in, fieldHeader);
            }
        }

        // A position not equal to objectEnd after the loop makes ensureAtEnd fail the read.
        SafeParcelReader.ensureAtEnd(in, objectEnd);
        return new DeviceOrientationUpdateRequest(operation, request, listenerBinder, callbackBinder);
    }

    @Override
    public final Object[] newArray(int size) {
        return new DeviceOrientationUpdateRequest[size];
    }
}
