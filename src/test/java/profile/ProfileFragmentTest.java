/*
 * Drives MainActivity's Profile tab under Robolectric against the ServerTest server. Each test
 * registers a user, opens the last tab and finds the ProfileFragment among the activity's
 * fragments. It then reads or clicks that fragment's views through text and click, so openProfile
 * must run before either helper. The assertions check the visible texts, the local state in
 * PreferenceStore and NotificationStore, and the server's device list.
 */
package profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.cloudapi.BroadcastHelper;
import app.cloudapi.CloudApi;
import app.cloudapi.PreferenceStore;
import app.store.NotificationStore;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;
import com.mivodor.mobileclient.MainActivity;
import com.mivodor.mobileclient.ServerTest;
import com.mivodor.mobileclient.mitel.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Profile tab of MainActivity: login state and logouts, geofence status and map, support, debug menu. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest extends ServerTest {
    /**
     * Set by openProfile and read by text and click. It stays null until a profile has been
     * opened.
     */
    private ProfileFragment profile;

    private ProfileFragment openProfile() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // The Profile tab is taken to be the last tab in the bar.
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        waitForCalls();
        // If more than one ProfileFragment is attached, the last one in the list wins. If none is
        // attached, profile keeps its earlier value.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ProfileFragment) profile = (ProfileFragment) f;
        }
        return profile;
    }

    private String text(int id) {
        return ((TextView) profile.getView().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        profile.getView().findViewById(id).performClick();
    }

    /**
     * Acts on the most recent dialog Robolectric recorded, so it must follow the click that opens
     * the confirmation.
     */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    @Test
    public void showsTheFencesAndStepsThroughThem() {
        // Grants location permissions and sets a last known GPS fix before the geofence calls, so
        // the fence status check has a position to work from.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5074);
        fix.setLongitude(-0.1278);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        registerUser();
        // Each call is awaited through the broadcast it is expected to cause:
        // geofenceChangedAction after the fence update and locationChangedAction after the status
        // check.
        awaitBroadcast(() -> CloudApi.getInstance().updateGeofence(), BroadcastHelper.geofenceChangedAction);
        awaitBroadcast(() -> CloudApi.getInstance().checkFenceStatus(), BroadcastHelper.locationChangedAction);

        openProfile();
        // A one-element array lets the map callback lambda pass the GoogleMap out. waitFor then
        // polls until the map shows both fence circles.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) profile.getChildFragmentManager().findFragmentById(R.id.profile_map)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null && map[0].getCircles().size() == 2);
        // The first circle is the office fence: its centre latitude is 51.50735, its radius 150
        // and its stroke the blue colour resource.
        Circle office = map[0].getCircles().get(0);
        assertEquals(51.50735, office.getCenter().latitude, 1e-9);
        assertEquals(150, office.getRadius(), 0);
        assertEquals(ContextCompat.getColor(app, R.color.blue), office.getStrokeColor());
        assertEquals("You are currently inside Geofence 1 of 2.", text(R.id.profile_location_text));

        View next = profile.getView().findViewById(R.id.profile_fence_location_button);
        assertEquals(View.VISIBLE, next.getVisibility());
        // Each tap moves to the next fence and wraps round: the first tap shows fence 1, the
        // second fence 2, and the third fence 1 again. The camera target is compared within 1e-4
        // degrees.
        double[][] centres = {{51.50735, -0.12776}, {51.51550, -0.09220}, {51.50735, -0.12776}};
        String[] texts = {"inside Geofence 1 of 2.", "outside Geofence 2 of 2.", "inside Geofence 1 of 2."};
        for (int i = 0; i < 3; i++) {
            next.performClick();
            assertEquals("You are currently " + texts[i], text(R.id.profile_location_text));
            LatLng target = map[0].getCameraPosition().target;
            assertEquals(centres[i][0], target.latitude, 1e-4);
            assertEquals(centres[i][1], target.longitude, 1e-4);
        }
    }

    @Test
    public void logsOutOfBothRoles() {
        registerUser();
        loginSender();
        // Saves a fence so the receiving logout has one to clear, which getFences being empty
        // confirms at the end.
        NotificationStore.saveFenceLocation("fence-main-office", 51.50735, -0.12776, 150);
        openProfile();
        assertEquals("Logout", text(R.id.profile_sending_button));
        assertEquals("Logout", text(R.id.profile_receiving_button));

        click(R.id.profile_sending_button);
        // The sending logout asks for confirmation first. After it, AdminEnabled is false, trigger
        // 101 is gone and the button offers Login again.
        confirm();
        assertFalse(PreferenceStore.getBooleanSetting(app, "AdminEnabled"));
        assertEquals(null, NotificationStore.getTrigger("101"));
        assertEquals("Login", text(R.id.profile_sending_button));

        String device = PreferenceStore.getUniqueId(app);
        // The device must be on the server before the receiving logout, so its absence afterwards
        // shows that the logout unregistered it.
        assertTrue(server.devices().contains(device));
        click(R.id.profile_receiving_button);
        // confirm runs inside awaitBroadcast, so the test waits for the unregisterSuccessAction
        // broadcast that the confirmed logout leads to.
        awaitBroadcast(ProfileFragmentTest::confirm, BroadcastHelper.unregisterSuccessAction);
        assertFalse(server.devices().contains(device));
        assertFalse(PreferenceStore.getBooleanSetting(app, "UserEnabled"));
        assertEquals("", PreferenceStore.getStringSetting(app, "UserInvitation"));
        assertTrue(NotificationStore.getFences().isEmpty());
    }

    @Test
    public void supportLinkAndDebugMenu() throws Exception {
        registerUser();
        openProfile();
        click(R.id.profile_support_button);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(app.getString(R.string.support_url), browser.getDataString());

        // Ten taps on the support image open the debug menu; the server choice sets the endpoint.
        PreferenceStore.setStringSetting(app, "ServerUrl", "");
        for (int i = 0; i < 10; i++) click(R.id.profile_support_image);
        // Item 1 picks the QA server: DebugModeKey becomes -QA, the version text gains the same
        // suffix, and CloudApi's private host field, read through reflection, holds the QA host.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("-QA", PreferenceStore.getStringSetting(app, "DebugModeKey"));
        assertTrue(text(R.id.profile_support_version).endsWith(" -QA"));
        Field host = CloudApi.class.getDeclaredField("host");
        host.setAccessible(true);
        assertEquals("cloud-host-QA.example", host.get(CloudApi.getInstance()));

        for (int i = 0; i < 10; i++) click(R.id.profile_support_image);
        // The menu is opened again, and clicking item 3 in it is expected to fail with a
        // RuntimeException.
        assertThrows(RuntimeException.class, () -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3));
    }
}
