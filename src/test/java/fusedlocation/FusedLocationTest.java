/*
 * Unit checks for the fusedlocation package, run under Robolectric for Parcel, Binder and Looper.
 * They cover ImmutableList's copy, equality, slicing and iteration rules. They cover orientation
 * requests through the safe-parcel format, including unknown, absent and truncated fields. They
 * cover the adapters that pass locations through a ListenerHolder to a listener or callback.
 * Finally, FusedLocationManager must refuse calls until its LocationServiceClient connects and
 * then forward them to the LocationService.
 */
package fusedlocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import com.google.android.gms.common.api.internal.ListenerHolders;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationResult;

import common.ClientInfo;
import locationapi.OrientationRequest;

@RunWith(RobolectricTestRunner.class)
public class FusedLocationTest {

    @Test
    public void immutableListCopiesComparesAndSlices() {
        List<String> source = new ArrayList<>(Arrays.asList("a", "b", "c", "b"));
        ImmutableList<String> list = ImmutableList.copyOf(source);
        // Changing the source after copyOf must not show through the copy.
        source.set(0, "z");
        List<String> expected = Arrays.asList("a", "b", "c", "b");
        assertEquals(expected, list);
        // Equality is checked both ways and against a LinkedList, so equals and hashCode have to
        // follow the List contract by element, not by class.
        assertEquals(list, expected);
        assertEquals(list, new LinkedList<>(expected));
        assertNotEquals(list, Arrays.asList("a", "b", "c", "z"));
        assertEquals(expected.hashCode(), list.hashCode());
        assertEquals(1, list.indexOf("b"));
        assertEquals(3, list.lastIndexOf("b"));
        // Looking up null answers -1 and false rather than throwing.
        assertEquals(-1, list.indexOf(null));
        assertFalse(list.contains(null));

        ImmutableList<String> middle = list.subList(1, 3);
        assertEquals(Arrays.asList("b", "c"), middle);
        assertEquals(Collections.singletonList("c"), middle.subList(1, 2));
        // The full range returns the list itself, an empty range returns the shared empty list,
        // and copyOf of an ImmutableList returns it unchanged.
        assertSame(list, list.subList(0, 4));
        assertSame(ImmutableList.emptyList(), list.subList(2, 2));
        assertSame(list, ImmutableList.copyOf(list));
        assertEquals(middle, ImmutableList.copyOf(middle));
        // The slice has size 2, so get(2) throws even though the backing list has an element at
        // the matching index 3.
        assertThrows(IndexOutOfBoundsException.class, () -> middle.get(2));
        // The end 5 is past the size 4, so the range is refused.
        assertThrows(IndexOutOfBoundsException.class, () -> list.subList(3, 5));
        assertThrows(UnsupportedOperationException.class, () -> list.add("d"));

        NullPointerException rejected = assertThrows(NullPointerException.class, () -> ImmutableList.copyOf(Arrays.asList("a", "b", null)));
        // The message names the index of the null, here 2.
        assertEquals("at index 2", rejected.getMessage());
    }

    @Test
    public void immutableListIteratorWalksBothWays() {
        // listIterator(1) starts between "a" and "b".
        ListIterator<String> iterator = ImmutableList.copyOf(Arrays.asList("a", "b", "c")).listIterator(1);
        assertEquals("b", iterator.next());
        assertEquals("c", iterator.next());
        assertFalse(iterator.hasNext());
        assertThrows(NoSuchElementException.class, iterator::next);
        // Past the end, previousIndex is 2, the last element's index, and previous then walks back
        // through every element.
        assertEquals(2, iterator.previousIndex());
        assertEquals("c", iterator.previous());
        assertEquals("b", iterator.previous());
        assertEquals("a", iterator.previous());
        assertFalse(iterator.hasPrevious());
        // The iterator is read-only: set and remove are both refused.
        assertThrows(UnsupportedOperationException.class, () -> iterator.set("x"));
        assertThrows(UnsupportedOperationException.class, iterator::remove);
        assertFalse(ImmutableList.emptyList().iterator().hasNext());
    }

    private static <T extends Parcelable> T roundTrip(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it is rewound to 0 before the creator reads.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void orientationRequestsSurviveAParcel() {
        DeviceOrientationRequestInternal request = new DeviceOrientationRequestInternal(new OrientationRequest(),
                Arrays.asList(new ClientInfo(10001, "com.example.first"), new ClientInfo(10002, "com.example.second")), "geofence");
        // Equality covers the orientation request, the client list and the tag, so all three must
        // survive the parcel.
        assertEquals(request, roundTrip(request, DeviceOrientationRequestInternal.CREATOR));

        OrientationListenerAdapter listener = new OrientationListenerAdapter();
        Binder remoteCallback = new Binder();
        DeviceOrientationUpdateRequest update = roundTrip(new DeviceOrientationUpdateRequest(5, request, listener, remoteCallback),
                DeviceOrientationUpdateRequest.CREATOR);
        assertEquals(5, update.operation);
        assertEquals(request, update.request);
        // The listener comes back as the same object, not one rebuilt from bytes. The callback's
        // binder is likewise the one written.
        assertSame(listener, update.listener);
        assertSame(remoteCallback, update.callback.asBinder());

        // A field this version does not know is skipped; absent fields keep their defaults.
        Parcel parcel = Parcel.obtain();
        // Two objects are built by hand. The first holds an unknown field 9 and the tag in field
        // 3. The second holds an unknown field 7 and operation 2 in field 1.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 9, 42);
        SafeParcelWriter.writeString(parcel, 3, "geofence", false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
        start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 7, "newer", false);
        SafeParcelWriter.writeInt(parcel, 1, 2);
        SafeParcelWriter.finishObjectHeader(parcel, start);
        parcel.setDataPosition(0);
        assertEquals(new DeviceOrientationRequestInternal(new OrientationRequest(), Collections.emptyList(), "geofence"),
                DeviceOrientationRequestInternal.CREATOR.createFromParcel(parcel));
        // Reading continues at the end of the first object's header, so objects can sit back to
        // back in one parcel.
        DeviceOrientationUpdateRequest removal = DeviceOrientationUpdateRequest.CREATOR.createFromParcel(parcel);
        // Field 7 is skipped and the operation comes from field 1. The request and listener were
        // never written, so they stay null.
        assertEquals(2, removal.operation);
        assertNull(removal.request);
        assertNull(removal.listener);

        // A parcel cut short is refused.
        Parcel shortParcel = Parcel.obtain();
        request.writeToParcel(shortParcel, 0);
        // Cutting the last 4 bytes leaves the header's declared size past the end of the data, so
        // reading throws ParseException.
        shortParcel.setDataSize(shortParcel.dataSize() - 4);
        shortParcel.setDataPosition(0);
        assertThrows(SafeParcelReader.ParseException.class, () -> DeviceOrientationRequestInternal.CREATOR.createFromParcel(shortParcel));
    }

    @Test
    public void adaptersHandLocationsToTheListenerTheirHolderKeeps() {
        Location fix = new Location("fused");
        LocationResult result = LocationResult.create(Collections.singletonList(fix));
        List<Object> heard = new ArrayList<>();
        LocationListener listener = heard::add;
        new LocationListenerAdapter(ListenerHolders.<Object>createListenerHolder(listener, Looper.getMainLooper(), "listener"))
                .onLocationChanged(fix);
        LocationCallback callback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                heard.add(locationResult);
            }
        };
        new LocationCallbackAdapter(ListenerHolders.<Object>createListenerHolder(callback, Looper.getMainLooper(), "callback"))
                .onLocationResult(result);
        // The holder delivers through the main looper, so the test idles it before checking what
        // was heard.
        shadowOf(Looper.getMainLooper()).idle();
        // Each adapter reached its own target, in call order: the location to the listener, then
        // the result to the callback.
        assertEquals(Arrays.asList(fix, result), heard);
    }

    @Test
    public void fusedLocationManagerAsksTheConnectedService() throws Exception {
        Location fix = new Location("fused");
        List<String> calls = new ArrayList<>();
        // The fake service records each call by name, so the list shows which manager calls
        // reached it and in what order.
        LocationServiceClient client = new LocationServiceClient(new LocationService() {
            @Override
            public Location getLastLocation() {
                calls.add("last");
                return fix;
            }

            @Override
            public Location getLastLocation(String tag) {
                calls.add("last " + tag);
                return fix;
            }

            @Override
            public void setEnabled(boolean enabled) {
                calls.add("enabled " + enabled);
            }

            @Override
            public void updateLocationRequest(LocationRequests request) {
                calls.add("remove listener");
            }

            @Override
            public void updateDeviceOrientation(DeviceOrientationUpdateRequest request) {
                calls.add("remove orientation callback");
            }
        });
        FusedLocationManager manager = new FusedLocationManager(RuntimeEnvironment.getApplication(), new ClientHolder(client));
        // Before connect, the manager refuses with IllegalStateException.
        assertThrows(IllegalStateException.class, manager::getLastKnownLocation);

        client.connect();
        assertSame(fix, manager.getLastKnownLocation());
        assertSame(fix, manager.getLastLocationByTag("geofence"));
        // Tracing the list: this first disable records nothing, and setEnabled(true) records
        // "enabled true". removeAllListeners records no removal, and the next disable records
        // "enabled false". The last disable records nothing, so only a change of state is passed
        // on.
        manager.disable();
        manager.setEnabled(true);
        manager.removeAllListeners();
        manager.disable();
        manager.disable();
        assertEquals(Arrays.asList("last", "last geofence", "enabled true", "enabled false"), calls);
    }
}
