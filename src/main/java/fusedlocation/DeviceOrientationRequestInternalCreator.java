/*
 * Rebuilds a DeviceOrientationRequestInternal from a safe parcel: it validates the header to learn
 * where the object ends, reads field headers until that point and dispatches on field id. It
 * starts from defaults, so absent fields fall back to the shared default request, the empty client
 * list and a null tag.
 */
package fusedlocation;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import common.ClientInfo;
import locationapi.OrientationRequest;

public final class DeviceOrientationRequestInternalCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int objectEnd = SafeParcelReader.validateObjectHeader(in);
        OrientationRequest deviceOrientationRequest = DeviceOrientationRequestInternal.DEFAULT_REQUEST;
        List<ClientInfo> clients = DeviceOrientationRequestInternal.EMPTY_CLIENTS;
        String tag = null;

        // objectEnd marks the end of the object's data, and fields are read until that point.
        while (in.dataPosition() < objectEnd) {
            int fieldHeader = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(fieldHeader)) {
                case 1:
                    deviceOrientationRequest = SafeParcelReader.createParcelable(in, fieldHeader, OrientationRequest.CREATOR);
                    break;
                case 2:
                    clients = SafeParcelReader.createTypedList(in, fieldHeader, ClientInfo.CREATOR);
                    break;
                case 3:
                    tag = SafeParcelReader.createString(in, fieldHeader);
                    break;
                default:
                    // Unknown ids are skipped by their declared size, so a parcel carrying extra
                    // fields still reads.
                    SafeParcelReader.skipUnknownField(in, fieldHeader);
            }
        }

        // ensureAtEnd fails the read when the position after the loop differs from objectEnd.
        SafeParcelReader.ensureAtEnd(in, objectEnd);
        return new DeviceOrientationRequestInternal(deviceOrientationRequest, clients, tag);
    }

    @Override
    public final Object[] newArray(int size) {
        return new DeviceOrientationRequestInternal[size];
    }
}
