/*
 * Parcelable value holding an orientation request, a list of client entries and a tag, written as
 * a safe parcel with field ids 1 to 3 that DeviceOrientationRequestInternalCreator reads back.
 * Equality covers all three fields, while the hash uses only the request; this stays consistent
 * with equals because equal objects share an equal request.
 */
package fusedlocation;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.List;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import common.ClientInfo;
import locationapi.OrientationRequest;

public final class DeviceOrientationRequestInternal extends AbstractSafeParcelable {
    public static final Parcelable.Creator<DeviceOrientationRequestInternal> CREATOR;
    /**
     * EMPTY_CLIENTS and DEFAULT_REQUEST are the values the creator keeps when a parcel lacks field
     * 2 or field 1.
     */
    static final List<ClientInfo> EMPTY_CLIENTS;
    static final OrientationRequest DEFAULT_REQUEST;
    final OrientationRequest deviceOrientationRequest;
    final List<ClientInfo> clients;
    final String tag;

    DeviceOrientationRequestInternal(OrientationRequest request, List<ClientInfo> clients, String tag) {
        this.deviceOrientationRequest = request;
        this.clients = clients;
        this.tag = tag;
    }

    @Override
    public final boolean equals(Object object) {
        if (object instanceof DeviceOrientationRequestInternal) {
            DeviceOrientationRequestInternal request = (DeviceOrientationRequestInternal) object;
            // All three fields take part in equality, and each comparison goes through
            // ObjectsUtil.equal.
            return ObjectsUtil.equal(this.deviceOrientationRequest, request.deviceOrientationRequest) && ObjectsUtil.equal(this.clients, request.clients) && ObjectsUtil.equal(this.tag, request.tag);
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // Hashing just the request keeps hashCode agreeing with equals; two objects that differ
        // only in clients or tag get the same hash, which the contract allows.
        return this.deviceOrientationRequest.hashCode();
    }

    @Override
    public final String toString() {
        String deviceOrientationRequestString = String.valueOf(this.deviceOrientationRequest);
        String clientsString = String.valueOf(this.clients);
        String tagValue = this.tag;
        // 77 is the total length of the four literal pieces (58 + 10 + 7 + 2), so the initial
        // capacity fits the whole string.
        return new StringBuilder(77 + deviceOrientationRequestString.length() + clientsString.length() + String.valueOf(tagValue).length()).append("DeviceOrientationRequestInternal{deviceOrientationRequest=").append(deviceOrientationRequestString).append(", clients=").append(clientsString).append(", tag=\'").append(tagValue).append("\'}").toString();
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The returned header position is needed by finishObjectHeader to write the object's length.
        int objectStart = SafeParcelWriter.beginObjectHeader(dest);
        // Field ids here must match the case labels in DeviceOrientationRequestInternalCreator; a
        // changed id would be skipped as unknown on read and the default used instead.
        SafeParcelWriter.writeParcelable(dest, 1, this.deviceOrientationRequest, flags, false);
        SafeParcelWriter.writeTypedList(dest, 2, this.clients, false);
        SafeParcelWriter.writeString(dest, 3, this.tag, false);
        SafeParcelWriter.finishObjectHeader(dest, objectStart);
    }

    static {
        EMPTY_CLIENTS = Collections.emptyList();
        DEFAULT_REQUEST = new OrientationRequest();
        CREATOR = new DeviceOrientationRequestInternalCreator();
    }
}
