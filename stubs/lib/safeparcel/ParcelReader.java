// Stands in for Play services' safe-parcel reader: reads the format ParcelWriter writes, and refuses
// a parcel whose object or field runs past its end or past the object's length.
package safeparcel;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class ParcelReader {
    public static class ParseException extends RuntimeException {
        ParseException(String message) {
            super(message);
        }
    }

    private ParcelReader() {
    }

    /** Reads the object header; returns the position where the object's data ends. */
    public static int validateHeader(Parcel in) {
        int header = readFieldHeader(in);
        if (getFieldId(header) != ParcelWriter.OBJECT_ID) {
            throw new ParseException("Expected object header. Got 0x" + Integer.toHexString(header));
        }
        int size = readSize(in, header);
        return in.dataPosition() + size;
    }

    public static int readFieldHeader(Parcel in) {
        return in.readInt();
    }

    public static int getFieldId(int header) {
        return header & 0xFFFF;
    }

    private static int readSize(Parcel in, int header) {
        int size = header >>> 16;
        if (size == ParcelWriter.SIZE_FOLLOWS) {
            size = in.readInt();
        }
        if (size < 0 || in.dataPosition() + size > in.dataSize()) {
            throw new ParseException("Field " + getFieldId(header) + " of " + size + " bytes runs past the parcel's end");
        }
        return size;
    }

    public static void skipField(Parcel in, int header) {
        int size = readSize(in, header);
        in.setDataPosition(in.dataPosition() + size);
    }

    public static int readInt(Parcel in, int header) {
        int size = readSize(in, header);
        if (size != 4) {
            throw new ParseException("Expected 4 bytes for field " + getFieldId(header) + ", got " + size);
        }
        return in.readInt();
    }

    public static String readString(Parcel in, int header) {
        int size = readSize(in, header);
        int start = in.dataPosition();
        String value = size == 0 ? null : in.readString();
        in.setDataPosition(start + size);
        return value;
    }

    public static IBinder readBinder(Parcel in, int header) {
        int size = readSize(in, header);
        int start = in.dataPosition();
        IBinder value = size == 0 ? null : in.readStrongBinder();
        in.setDataPosition(start + size);
        return value;
    }

    public static <T extends Parcelable> T readParcelable(Parcel in, int header, Parcelable.Creator<T> creator) {
        int size = readSize(in, header);
        int start = in.dataPosition();
        T value = size == 0 ? null : creator.createFromParcel(in);
        in.setDataPosition(start + size);
        return value;
    }

    public static <T> ArrayList<T> readTypedList(Parcel in, int header, Parcelable.Creator<T> creator) {
        int size = readSize(in, header);
        int start = in.dataPosition();
        ArrayList<T> value = size == 0 ? null : in.createTypedArrayList(creator);
        in.setDataPosition(start + size);
        return value;
    }

    /** Refuses an object whose fields did not end exactly at its recorded length. */
    public static void ensureAtEnd(Parcel in, int end) {
        if (in.dataPosition() != end) {
            throw new ParseException("Overread allowed size end=" + end);
        }
    }
}
