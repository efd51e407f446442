package app.cloudapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import app.store.Fence;
import app.store.NotificationStore;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingApi;
import com.mivodor.mobileclient.GeofenceTransitionService;
import com.mivodor.mobileclient.ServerTest;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The geofence jobs of CloudApi, GeofenceTransitionService and LocationProviderChangedReceiver. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTest extends ServerTest {
    private static final String OFFICE = "fence-main-office";
    private static final String WAREHOUSE = "fence-warehouse";

    @Before
    public void device() {
        // Both location permissions are granted before each test.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Sets the GPS provider's last known location, which the fence status check reads.
     */
    private void fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    private String status(String fence) {
        return server.fenceStatus(PreferenceStore.getUniqueId(app), fence);
    }

    /**
     * Looks a stored fence up by identifier; null when none matches.
     */
    private static Fence stored(String id) {
        for (Fence fence : NotificationStore.getFences()) if (fence.getIdentifier().equals(id)) return fence;
        return null;
    }

    private void storeServerFences() {
        awaitBroadcast(() -> CloudApi.getInstance().updateGeofence(), BroadcastHelper.geofenceChangedAction);
    }

    @Test
    public void updateGeofenceStoresRegistersAndRemovesStaleFences() {
        NotificationStore.saveFenceLocation("fence-old", 51.0, -0.1, 100);
        registerUser();
        // Connected during registration: the stored fence is registered.
        waitFor(() -> GeofencingApi.sendTransition(app, Geofence.GEOFENCE_TRANSITION_EXIT, "fence-old") == 1);

        storeServerFences();
        List<Fence> fences = NotificationStore.getFences();
        assertEquals(2, fences.size());
        assertEquals(OFFICE, fences.get(0).getIdentifier());
        assertEquals(150, fences.get(0).getRadius(), 0);
        // Fences fresh from the server have the status Unknown until one is computed.
        assertEquals("Unknown", fences.get(0).getMessage());
        // The stale fence is unregistered as well as deleted.
        assertEquals(0, GeofencingApi.sendTransition(app, Geofence.GEOFENCE_TRANSITION_EXIT, "fence-old"));

        // The new set is registered by the next call, once Play services is connected again.
        CloudApi.getInstance().disconnectGoogleApi();
        CloudApi.getInstance().updateGeofence();
        // Right after a disconnect nothing is registered; registration waits for the reconnection.
        assertEquals(0, GeofencingApi.sendTransition(app, Geofence.GEOFENCE_TRANSITION_ENTER, OFFICE, WAREHOUSE));
        waitFor(() -> GeofencingApi.sendTransition(app, Geofence.GEOFENCE_TRANSITION_ENTER, OFFICE, WAREHOUSE) == 2);
    }

    @Test
    public void checkFenceStatusPostsInsideAndOutside() {
        registerUser();
        storeServerFences();
        // The fix lies exactly on the office fence's edge (radius = its distance) and far from
        // the warehouse.
        double latitude = 51.50870, longitude = -0.12776;
        float[] distance = new float[1];
        Location.distanceBetween(latitude, longitude, 51.50735, -0.12776, distance);
        NotificationStore.saveFenceLocation(OFFICE, 51.50735, -0.12776, distance[0]);
        fix(latitude, longitude);

        // The post fails: the statuses are kept inactive.
        PreferenceStore.setStringSetting(app, "ServerUrl", "http://127.0.0.1:9");
        CloudApi.getInstance().resetEndpoint();
        CloudApi.getInstance().checkFenceStatus();
        // Statuses are stored before the post is tried; waitForCalls then lets the failed call
        // finish before checking.
        waitFor(() -> "Outside".equals(stored(WAREHOUSE).getMessage()));
        waitForCalls();
        assertEquals("Inside", stored(OFFICE).getMessage());
        // A failed post leaves both fences inactive, and the server has no status.
        assertFalse(stored(OFFICE).isActive() || stored(WAREHOUSE).isActive());
        assertEquals(null, status(OFFICE));

        // reportAllFences sends them again.
        PreferenceStore.setStringSetting(app, "ServerUrl", server.url());
        CloudApi.getInstance().resetEndpoint();
        // With the server reachable again, reportAllFences posts both stored statuses and marks
        // them active.
        awaitBroadcast(() -> CloudApi.getInstance().reportAllFences(), BroadcastHelper.locationChangedAction);
        assertEquals("Inside", status(OFFICE));
        assertEquals("Outside", status(WAREHOUSE));
        assertTrue(stored(OFFICE).isActive() && stored(WAREHOUSE).isActive());

        // checkFenceStatus itself posts, and marks the fences active.
        fix(51.51550, -0.09220);
        awaitBroadcast(() -> CloudApi.getInstance().checkFenceStatus(), BroadcastHelper.locationChangedAction);
        assertEquals("Outside", status(OFFICE));
        assertEquals("Inside", status(WAREHOUSE));
        assertTrue(stored(OFFICE).isActive() && stored(WAREHOUSE).isActive());
    }

    @Test
    public void transitionsReachTheServerThroughTheService() {
        registerUser();
        storeServerFences();
        // Registers the stored fences so transitions can be delivered.
        CloudApi.getInstance().setGeofences();
        for (int transition : new int[] {Geofence.GEOFENCE_TRANSITION_ENTER, Geofence.GEOFENCE_TRANSITION_EXIT}) {
            waitFor(() -> GeofencingApi.sendTransition(app, transition, OFFICE) == 1);
            Intent event = shadowOf(app).getNextStartedService();
            assertEquals(GeofenceTransitionService.class.getName(), event.getComponent().getClassName());
            // Each transition starts the service; running it by hand posts the status to the
            // server.
            Robolectric.buildService(GeofenceTransitionService.class, event).create().startCommand(0, 1);
            String expected = transition == Geofence.GEOFENCE_TRANSITION_ENTER ? "Inside" : "Outside";
            waitFor(() -> expected.equals(status(OFFICE)));
        }
        // Only the office received transitions, so the warehouse was never reported.
        assertEquals(null, status(WAREHOUSE));
    }

    @Test
    public void providersChangedRegistersAgainWithAProviderOn() {
        registerUser();
        storeServerFences();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With both providers off, the provider-change broadcast leads to no registration.
        app.sendBroadcast(new Intent("android.location.PROVIDERS_CHANGED"));
        // Gives pending work one chance to run before checking that nothing was registered.
        waitFor(() -> true);
        assertEquals(0, GeofencingApi.sendTransition(app, Geofence.GEOFENCE_TRANSITION_ENTER, OFFICE));

        // Turning one provider back on is enough for the fences to be registered again.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        app.sendBroadcast(new Intent("android.location.PROVIDERS_CHANGED"));
        waitFor(() -> GeofencingApi.sendTransition(app, Geofence.GEOFENCE_TRANSITION_ENTER, OFFICE) == 1);
    }
}
