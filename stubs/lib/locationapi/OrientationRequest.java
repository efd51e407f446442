// Stands in for Play services' device orientation request (location client internals): a
// numbered-field parcelable; the callers set none of its options, so it carries none.
package locationapi;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelReader;
import safeparcel.ParcelWriter;
import safeparcel.ParcelableBase;

public final class OrientationRequest extends ParcelableBase {
    public static final Parcelable.Creator<OrientationRequest> CREATOR = new Parcelable.Creator<OrientationRequest>() {
        @Override
        public OrientationRequest createFromParcel(Parcel in) {
            int end = ParcelReader.validateHeader(in);
            while (in.dataPosition() < end) {
                ParcelReader.skipField(in, ParcelReader.readFieldHeader(in));
            }
            ParcelReader.ensureAtEnd(in, end);
            return new OrientationRequest();
        }

        @Override
        public OrientationRequest[] newArray(int size) {
            return new OrientationRequest[size];
        }
    };

    @Override
    public boolean equals(Object object) {
        return object instanceof OrientationRequest;
    }

    @Override
    public int hashCode() {
        return OrientationRequest.class.hashCode();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelWriter.finishObject(dest, ParcelWriter.beginObject(dest));
    }
}
