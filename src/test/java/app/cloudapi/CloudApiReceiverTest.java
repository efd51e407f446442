/*
 * Runs the receiver side of CloudApi against the test server from ServerTest, where each call is
 * asynchronous and finishes with a local broadcast or a store change. Tests wait with
 * awaitBroadcast for the named actions, or with waitFor for stored data, and then check the
 * preferences, the Realm store and the server's own records. Registration through registerUser
 * comes first wherever the server must know the device.
 */
package app.cloudapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import app.store.Fence;
import app.store.Notification;
import app.store.NotificationStore;

import com.mivodor.mobileclient.ServerTest;
import com.mivodor.mobileclient.models.ActivationMessage;
import com.mivodor.mobileclient.models.ResponseMessage;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The receiver's requests through CloudApi against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class CloudApiReceiverTest extends ServerTest {
    private final CloudApi api = CloudApi.getInstance();

    /**
     * Reads a string preference from the test application's store.
     */
    private String setting(String key) {
        return PreferenceStore.getStringSetting(app, key);
    }

    @Test
    public void registrationStoresTheUserAndRegistersTheDevice() {
        registerUser();
        assertTrue(PreferenceStore.getBooleanSetting(app, "UserEnabled"));
        assertEquals(INVITATION, setting("UserInvitation"));
        assertEquals("Carla Diaz", setting("UserName"));
        assertEquals("Harbour Valley Council", setting("UserOrganization"));
        assertEquals(server.mediaUrl(), setting("MediaBaseURIKey"));
        assertEquals(ACCOUNT_ID, setting("UserAccountId"));
        assertEquals("3c0f9a1e5b7d4f2a8e6c1b9d0a7f5e3c", setting("UserAccountKeyKey"));
        // The device is known to the server by the app's unique id, not by the push token.
        assertTrue(server.devices().contains(PreferenceStore.getUniqueId(app)));
    }

    @Test
    public void failedRegistrationsBroadcastWhy() {
        // A non-empty push token is needed for these registrations to reach the server, unlike the
        // last case below.
        PreferenceStore.setStringSetting(app, "UserToken", "push-token");
        // An unknown invitation of this account, opened as a link, names the organisation
        Intent notFound = awaitBroadcast(() -> api.registerClient("https://invite.example/r/00000000-0000-0000-1a2b-000000000000"),
                BroadcastHelper.contactNotFoundAction, BroadcastHelper.registrationSuccessAction);
        assertEquals(BroadcastHelper.contactNotFoundAction, notFound.getAction());
        assertEquals("Harbour Valley Council", notFound.getStringExtra("Value"));
        // One of another account does not
        notFound = awaitBroadcast(() -> api.registerClient("00000000-0000-0000-00ff-000000000000"),
                BroadcastHelper.contactNotFoundAction);
        assertEquals("your administrator", notFound.getStringExtra("Value"));

        // With an empty token the registration fails before any device is stored, and the user
        // stays disabled.
        PreferenceStore.setStringSetting(app, "UserToken", "");
        awaitBroadcast(() -> api.registerClient(INVITATION), BroadcastHelper.registrationFailureAction);
        assertTrue(server.devices().isEmpty());
        assertFalse(PreferenceStore.getBooleanSetting(app, "UserEnabled"));
    }

    @Test
    public void backgroundRegistrationPastTheDeviceLimitGivesTheLicenseBroadcast() throws Exception {
        // The invitation and token an earlier registration left; three other phones take the slots
        PreferenceStore.setStringSetting(app, "UserInvitation", INVITATION);
        PreferenceStore.setStringSetting(app, "UserToken", "push-token");
        // Each other phone registers with the same invitation and a distinct identifier; the
        // server answers 200 for all three.
        for (int i = 0; i < 3; i++) {
            assertEquals(200, postAsOtherPhone("/Client", "{\"Invitation\":\"" + INVITATION
                    + "\",\"Identifier\":\"other-" + i + "\",\"Token\":\"t" + i + "\"}"));
        }
        // No invitation is passed here, so the call relies on the invitation and token stored
        // above; the server refuses past the limit and the license broadcast is awaited.
        awaitBroadcast(() -> api.registerClient(""), BroadcastHelper.registrationLicenseAction);
        assertFalse(server.devices().contains(PreferenceStore.getUniqueId(app)));
    }

    @Test
    public void notificationsForTheDeviceAreFetchedAndAnswered() {
        registerUser();
        loginSender();
        ActivationMessage message = new ActivationMessage();
        message.TriggerId = "101";
        awaitBroadcast(() -> api.activate(message, false), BroadcastHelper.activationSuccessAction);
        // The id of the notification the activation just created, used to find it on this device.
        String id = server.lastInstanceId();

        // updateNotifications stores results asynchronously, so the test waits until the row
        // exists before reading it.
        api.updateNotifications();
        waitFor(() -> NotificationStore.hasNotification(id));
        Notification stored = NotificationStore.getNotification(id);
        assertEquals("Fire Alarm", stored.getTitleText());
        assertEquals("Leave the building by the nearest exit.", stored.getBodyText());
        // The sender sends with the account key once logged in, so the account is the caller
        assertEquals("Harbour Valley Council", stored.getCallerIdValue());
        assertEquals("I need help", stored.getInputList().get(1).getLabel());
        assertTrue(stored.getInputList().get(1).isWithLocation());

        // Response id 2 is the second input, at list index 1, the one the body below quotes.
        ResponseMessage response = new ResponseMessage(id, 2);
        response.coordinates = "51.5,-0.12";
        Intent answer = awaitBroadcast(() -> api.sendResponse(response),
                BroadcastHelper.respondSuccessAction, BroadcastHelper.respondFailureAction);
        assertEquals("Fire Alarm", answer.getStringExtra("Title"));
        assertEquals("Your response \"I need help\" was sent to Harbour Valley Council.", answer.getStringExtra("Body"));
        // The server saw the coordinates exactly as set on the response.
        assertEquals("51.5,-0.12", server.responses(id).get(0).get("Coordinates").getAsString());
    }

    @Test
    public void geofencesAreStoredAndTheirStatusPosted() {
        // A fence stored before the update that the server does not return, so it must be gone
        // afterwards.
        NotificationStore.saveFenceLocation("fence-closed", 51.0, -1.0, 100);
        registerUser();
        awaitBroadcast(api::updateGeofence, BroadcastHelper.geofenceChangedAction);
        List<Fence> fences = NotificationStore.getFences();
        // Only the two server fences remain, in the order checked below.
        assertEquals(2, fences.size());
        assertEquals("fence-main-office", fences.get(0).getIdentifierText());
        assertEquals(150, fences.get(0).getRadiusValue(), 0);
        assertEquals("fence-warehouse", fences.get(1).getIdentifierText());
        // A fence stays inactive until its status has been posted.
        assertFalse(fences.get(0).isActiveValue());

        // Posting one fence's status marks it active and stores its message, and the server
        // records the same status for this device.
        awaitBroadcast(() -> api.updateLocation(Collections.singletonMap("fence-main-office", "Inside")),
                BroadcastHelper.locationChangedAction);
        Fence fence = NotificationStore.getFences().get(0);
        assertTrue(fence.isActiveValue());
        assertEquals("Inside", fence.getMessageText());
        assertEquals("Inside", server.fenceStatus(PreferenceStore.getUniqueId(app), "fence-main-office"));
    }

    @Test
    public void unregisterRemovesTheDevice() {
        registerUser();
        awaitBroadcast(api::unregisterClient, BroadcastHelper.unregisterSuccessAction);
        assertTrue(server.devices().isEmpty());
    }

    /**
     * The account id is the invitation's fourth dash-separated part read as hex, in decimal: "1F"
     * gives "31".
     */
    @Test
    public void accountIdIsTheInvitationsFourthPartInHex() {
        assertEquals(ACCOUNT_ID, api.toAccountId(INVITATION));
        assertEquals("31", api.toAccountId("a-b-c-1F-e"));
        // An invitation with fewer than four parts throws rather than returning a value.
        try {
            api.toAccountId("a-b-c");
            fail();
        } catch (ArrayIndexOutOfBoundsException expected) {
            assertNotNull(expected);
        }
    }
}
