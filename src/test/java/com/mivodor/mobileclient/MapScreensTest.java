/*
 * Tests three map screens under Robolectric with a stubbed location: the result detail map, the
 * compose map and the respond map. Before each test, location permissions are granted and a
 * last-known GPS fix is set, and the compose map is expected to start on that fix. Helpers get
 * each screen's GoogleMap through its SupportMapFragment, pan it with touch events and format the
 * new centre to five decimals, the form in which the app must send Coordinates. The respond test
 * first makes an activation on the test server and fetches notifications, so that a stored message
 * with a real instance id exists.
 */
package com.mivodor.mobileclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.cloudapi.BroadcastHelper;
import app.cloudapi.CloudApi;
import app.messaging.MessageFragment;
import app.store.NotificationStore;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.mivodor.mobileclient.mitel.R;
import com.mivodor.mobileclient.models.ActivationMessage;
import com.mivodor.mobileclient.models.ResultDetailResponse;
import com.mivodor.mobileclient.notifications.MessageActivity;
import com.mivodor.mobileclient.results.ResultDetailMapActivity;
import com.mivodor.mobileclient.triggers.ComposeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The result map, and the compose and respond maps whose centre is sent after a camera move. */
@RunWith(RobolectricTestRunner.class)
public class MapScreensTest extends ServerTest {
    /**
     * The GPS fix used as the last known location, and the centre the compose map is expected to
     * show before any drag.
     */
    private static final double LATITUDE = 51.5033, LONGITUDE = -0.1196;

    @Before
    public void device() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LATITUDE);
        fix.setLongitude(LONGITUDE);
        // The fix is stored as the last known location for the GPS provider only.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /**
     * The getMapAsync callback fills a one-element array; the wait lasts until the map exists and
     * is zoomed past 2, so assertions see the camera the screen set rather than the map's starting
     * view.
     */
    private static GoogleMap map(Fragment parent, int id) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) parent.getChildFragmentManager().findFragmentById(id)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null && map[0].getCameraPosition().zoom > 2);
        return map[0];
    }

    /**
     * A tolerance of 1e-9 accepts only rounding in the stored coordinates.
     */
    private static void assertAt(double latitude, double longitude, LatLng at) {
        assertEquals(latitude, at.latitude, 1e-9);
        assertEquals(longitude, at.longitude, 1e-9);
    }

    /** Drags a finger across the map's view, as a user pans the map; returns the new centre. */
    private static String drag(Fragment parent, int id, GoogleMap map) {
        View view = parent.getChildFragmentManager().findFragmentById(id).getView();
        long t = SystemClock.uptimeMillis();
        // The drag starts at the view's centre and ends 40 px left and 30 px down, enough to move
        // the camera target.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x - 40, y + 30, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x - 40, y + 30, 0));
        waitFor(() -> true);
        LatLng centre = map.getCameraPosition().target;
        // Formats to five decimals, so the fix would read "51.50330,-0.11960", the same form the
        // tests compare with Coordinates.
        return String.format("%.5f,%.5f", centre.latitude, centre.longitude);
    }

    @Test
    public void resultMapShowsTheResponseAndRecentres() {
        ResultDetailResponse response = new ResultDetailResponse();
        response.Name = "Carla Diaz";
        response.Response = "On my way";
        response.Latitude = 51.5155;
        response.Longitude = -0.0922;
        Intent intent = new Intent(app, ResultDetailMapActivity.class).putExtra("Response", response);
        FragmentActivity activity = Robolectric.buildActivity(ResultDetailMapActivity.class, intent).setup().get();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.result_detail_map_fragment_container);
        GoogleMap map = map(fragment, R.id.result_detail_map_fragment_map);

        Marker marker = map.getMarkers().get(0);
        assertAt(51.5155, -0.0922, marker.getPosition());
        assertEquals("Carla Diaz", marker.getTitle());
        assertEquals("On my way", marker.getSnippet());
        assertAt(51.5155, -0.0922, map.getCameraPosition().target);

        // Moves away to the fix at zoom 10; the location button must bring the camera back to the
        // response at zoom 14.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LATITUDE, LONGITUDE), 10));
        fragment.getView().findViewById(R.id.result_detail_map_location).performClick();
        assertAt(51.5155, -0.0922, map.getCameraPosition().target);
        assertEquals(14, map.getCameraPosition().zoom, 0);
    }

    @Test
    public void composeSendsTheMapCentreAfterAMove() {
        loginSender();
        ComposeActivity activity = Robolectric.buildActivity(ComposeActivity.class,
                new Intent(app, ComposeActivity.class).putExtra("TriggerId", "103")).setup().get();
        Fragment compose = activity.getSupportFragmentManager().findFragmentById(R.id.compose_activity_fragment_container);
        GoogleMap map = map(compose, R.id.compose_map);
        assertAt(LATITUDE, LONGITUDE, map.getCameraPosition().target);
        String centre = drag(compose, R.id.compose_map, map);
        // The drag must have moved the centre off the GPS fix, or the check on Coordinates below
        // would not show that the dragged centre was used.
        assertNotEquals(String.format("%.5f,%.5f", LATITUDE, LONGITUDE), centre);

        ((EditText) activity.findViewById(R.id.compose_title)).setText("Spill");
        ((EditText) activity.findViewById(R.id.compose_body)).setText("Aisle 4");
        activity.findViewById(R.id.compose_send).performClick();
        waitFor(() -> server.lastActivation() != null);
        JsonObject sent = server.lastActivation();
        // Coordinates must be the centre after the drag, not the device fix, and Accuracy is sent
        // as a string with five decimals.
        assertEquals(centre, sent.get("Coordinates").getAsString());
        assertEquals("3.00000", sent.get("Accuracy").getAsString());
    }

    @Test
    public void respondSendsTheMapCentreAfterAMove() {
        registerUser();
        loginSender();
        ActivationMessage activation = new ActivationMessage();
        activation.TriggerId = "103";
        // awaitBroadcast runs the activation and waits for activationSuccessAction, so the server
        // has an instance id to return next.
        awaitBroadcast(() -> CloudApi.getInstance().activate(activation, false), BroadcastHelper.activationSuccessAction);
        String instanceId = server.lastInstanceId();
        CloudApi.getInstance().updateNotifications();
        // updateNotifications fetches the new instance into the store, and MessageActivity can
        // only open it once it is stored.
        waitFor(() -> NotificationStore.getNotification(instanceId) != null);

        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class,
                new Intent(app, MessageActivity.class).putExtra("InstanceId", instanceId)).setup().get();
        waitFor(() -> true);
        ((MessageFragment) activity.getSupportFragmentManager().findFragmentByTag("messageFragment")).onClick(null, 0);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("respondFragment") != null);
        Fragment respond = activity.getSupportFragmentManager().findFragmentByTag("respondFragment");
        GoogleMap map = map(respond, R.id.respond_map);
        String centre = drag(respond, R.id.respond_map, map);

        respond.getView().findViewById(R.id.respond_send).performClick();
        waitFor(() -> !server.responses(instanceId).isEmpty());
        // The first response stored for the instance must carry the centre left by the drag.
        assertEquals(centre, server.responses(instanceId).get(0).get("Coordinates").getAsString());
    }
}
