package fusedlocation;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelReader;

public final class DeviceOrientationUpdateRequestCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int headerSize = ParcelReader.validateHeader(in);
        DeviceOrientationRequestInternal request = null;
        IBinder listenerBinder = null;
        IBinder callbackBinder = null;
        // A parcel without field 1 gets the default of 1.
        int sequenceNumber = 1;

        while (in.dataPosition() < headerSize) {
            int fieldHeader = ParcelReader.readFieldHeader(in);
            switch (ParcelReader.getFieldId(fieldHeader)) {
                case 1:
                    sequenceNumber = ParcelReader.readInt(in, fieldHeader);
                    break;
                case 2:
                    DeviceOrientationRequestInternal parsedRequest = ParcelReader.readParcelable(in, fieldHeader, DeviceOrientationRequestInternal.CREATOR);
                    request = parsedRequest;
                    break;
                case 3:
                    IBinder parsedListener = ParcelReader.readBinder(in, fieldHeader);
                    listenerBinder = parsedListener;
                    break;
                case 4:
                    IBinder parsedCallback = ParcelReader.readBinder(in, fieldHeader);
                    callbackBinder = parsedCallback;
                    break;
                default:
                    // Unknown fields are skipped so that newer senders stay readable.
                    ParcelReader.skipField(in, fieldHeader);
            }
        }

        // Throws if the data does not end exactly at the object boundary.
        ParcelReader.ensureAtEnd(in, headerSize);
        return new DeviceOrientationUpdateRequest(sequenceNumber, request, listenerBinder, callbackBinder);
    }

    @Override
    public final Object[] newArray(int size) {
        return new DeviceOrientationUpdateRequest[size];
    }
}
