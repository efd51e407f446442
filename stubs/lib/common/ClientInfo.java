// Stands in for Play services' client identity (common internals): the app (uid and package) a
// request is made for, as a numbered-field parcelable.
package common;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Carries a uid and a package name, parcelled as numbered fields 1 and 2. The reader skips fields
 * it does not know, and equality compares both values.
 */
public final class ClientInfo extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ClientInfo> CREATOR = new Parcelable.Creator<ClientInfo>() {
        @Override
        public ClientInfo createFromParcel(Parcel in) {
            int end = SafeParcelReader.validateObjectHeader(in);
            int uid = 0;
            String packageName = null;
            while (in.dataPosition() < end) {
                int header = SafeParcelReader.readHeader(in);
                switch (SafeParcelReader.getFieldId(header)) {
                    case 1:
                        uid = SafeParcelReader.readInt(in, header);
                        break;
                    case 2:
                        packageName = SafeParcelReader.createString(in, header);
                        break;
                    default:
                        SafeParcelReader.skipUnknownField(in, header);
                }
            }
            SafeParcelReader.ensureAtEnd(in, end);
            return new ClientInfo(uid, packageName);
        }

        @Override
        public ClientInfo[] newArray(int size) {
            return new ClientInfo[size];
        }
    };

    public final int uid;
    public final String packageName;

    public ClientInfo(int uid, String packageName) {
        this.uid = uid;
        this.packageName = packageName;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ClientInfo)) {
            return false;
        }
        ClientInfo other = (ClientInfo) object;
        return uid == other.uid && java.util.Objects.equals(packageName, other.packageName);
    }

    @Override
    public int hashCode() {
        return uid * 31 + java.util.Objects.hashCode(packageName);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeInt(dest, 1, uid);
        SafeParcelWriter.writeString(dest, 2, packageName, false);
        SafeParcelWriter.finishObjectHeader(dest, start);
    }
}
