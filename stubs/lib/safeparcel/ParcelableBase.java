// Stands in for Play services' base class of numbered-field parcelables (safe-parcel internals).
package safeparcel;

import android.os.Parcelable;

public abstract class ParcelableBase implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }
}
