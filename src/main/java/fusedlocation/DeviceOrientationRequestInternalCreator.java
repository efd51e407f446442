package fusedlocation;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import common.ClientInfo;
import locationapi.OrientationRequest;
import safeparcel.ParcelReader;

/**
 * Reads fields by id, so their order in the parcel does not matter.
 */
public final class DeviceOrientationRequestInternalCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int headerSize = ParcelReader.validateHeader(in);
        // These locals start as the shared defaults and are replaced only when field 1 or field 2
        // is present.
        OrientationRequest DEFAULT_REQUEST = DeviceOrientationRequestInternal.DEFAULT_REQUEST;
        List<ClientInfo> EMPTY_CLIENTS = DeviceOrientationRequestInternal.EMPTY_CLIENTS;
        String tag = null;

        // headerSize marks the end of the object's data, and fields are read until that point.
        while (in.dataPosition() < headerSize) {
            int fieldHeader = ParcelReader.readFieldHeader(in);
            switch (ParcelReader.getFieldId(fieldHeader)) {
                case 1:
                    OrientationRequest request = ParcelReader.readParcelable(in, fieldHeader, OrientationRequest.CREATOR);
                    DEFAULT_REQUEST = request;
                    break;
                case 2:
                    List<ClientInfo> emptyClients = ParcelReader.readTypedList(in, fieldHeader, ClientInfo.CREATOR);
                    EMPTY_CLIENTS = emptyClients;
                    break;
                case 3:
                    String value = ParcelReader.readString(in, fieldHeader);
                    tag = value;
                    break;
                default:
                    // Unknown field ids are skipped, so parcels carrying extra fields still load.
                    ParcelReader.skipField(in, fieldHeader);
            }
        }

        // Throws if reading stopped at any position other than the recorded end.
        ParcelReader.ensureAtEnd(in, headerSize);
        return new DeviceOrientationRequestInternal(DEFAULT_REQUEST, EMPTY_CLIENTS, tag);
    }

    @Override
    public final Object[] newArray(int size) {
        return new DeviceOrientationRequestInternal[size];
    }
}
