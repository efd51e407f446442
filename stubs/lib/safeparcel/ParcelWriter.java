// Stands in for Play services' safe-parcel writer: an object is a header (the object id and its
// length in bytes) followed by numbered fields; each field is a header (its id in the low 16 bits,
// its size in the high 16 bits, or 0xFFFF there and the size in the next int) and its data.
package safeparcel;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public final class ParcelWriter {
    static final int OBJECT_ID = 0x0B1E;
    static final int SIZE_FOLLOWS = 0xFFFF;

    private ParcelWriter() {
    }

    /** Writes a field header whose size follows; returns where the field's data starts. */
    private static int beginField(Parcel dest, int id) {
        dest.writeInt(SIZE_FOLLOWS << 16 | id);
        dest.writeInt(0);
        return dest.dataPosition();
    }

    private static void finishField(Parcel dest, int start) {
        int end = dest.dataPosition();
        dest.setDataPosition(start - 4);
        dest.writeInt(end - start);
        dest.setDataPosition(end);
    }

    public static int beginObject(Parcel dest) {
        return beginField(dest, OBJECT_ID);
    }

    public static void finishObject(Parcel dest, int start) {
        finishField(dest, start);
    }

    public static void writeInt(Parcel dest, int id, int value) {
        dest.writeInt(4 << 16 | id);
        dest.writeInt(value);
    }

    public static void writeString(Parcel dest, int id, String value, boolean writeNull) {
        if (value != null || writeNull) {
            int start = beginField(dest, id);
            if (value != null) {
                dest.writeString(value);
            }
            finishField(dest, start);
        }
    }

    public static void writeBinder(Parcel dest, int id, IBinder value, boolean writeNull) {
        if (value != null || writeNull) {
            int start = beginField(dest, id);
            if (value != null) {
                dest.writeStrongBinder(value);
            }
            finishField(dest, start);
        }
    }

    public static void writeParcelable(Parcel dest, int id, Parcelable value, int flags, boolean writeNull) {
        if (value != null || writeNull) {
            int start = beginField(dest, id);
            if (value != null) {
                value.writeToParcel(dest, flags);
            }
            finishField(dest, start);
        }
    }

    public static <T extends Parcelable> void writeTypedList(Parcel dest, int id, List<T> value, boolean writeNull) {
        if (value != null || writeNull) {
            int start = beginField(dest, id);
            if (value != null) {
                dest.writeTypedList(value);
            }
            finishField(dest, start);
        }
    }
}
