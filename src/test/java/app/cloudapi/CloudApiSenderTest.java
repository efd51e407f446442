/*
 * Runs the sender side of CloudApi against the test server: login, activation, results and media
 * upload. Login stores the sender's settings and fetches the triggers into Realm, which activation
 * and results need. Replies to the device come as local broadcasts, awaited with awaitBroadcast,
 * and the store and server records are checked afterwards.
 */
package app.cloudapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.store.NotificationStore;
import app.store.SiteResult;
import app.ui.MediaItem;

import com.mivodor.mobileclient.ServerTest;
import com.mivodor.mobileclient.models.ActivationMessage;
import com.mivodor.mobileclient.models.ResponseMessage;
import com.mivodor.mobileclient.models.ResultDetail;
import com.mivodor.mobileclient.models.ResultDetailResponseStats;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sender's requests through CloudApi against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class CloudApiSenderTest extends ServerTest {
    private final CloudApi api = CloudApi.getInstance();

    private String setting(String key) {
        return PreferenceStore.getStringSetting(app, key);
    }

    /**
     * Activates a trigger and returns the broadcast's Value extra, which holds the server's
     * outcome on success or failure.
     */
    private String activate(String triggerId, String securityCode) {
        ActivationMessage message = new ActivationMessage();
        message.TriggerId = triggerId;
        message.SecurityCode = securityCode;
        return awaitBroadcast(() -> api.activate(message, false), BroadcastHelper.activationSuccessAction,
                BroadcastHelper.activationFailureAction).getStringExtra("Value");
    }

    @Test
    public void loginStoresTheSenderAndFetchesTriggers() {
        loginSender();
        assertTrue(PreferenceStore.getBooleanSetting(app, "AdminEnabled"));
        assertEquals("Alice Morgan", setting("AdminName"));
        assertEquals("Harbour Valley Council", setting("AdminOrganization"));
        assertEquals("3c0f9a1e5b7d4f2a8e6c1b9d0a7f5e3c", setting("AdminAccountKeyKey"));
        assertEquals(server.mediaUrl(), setting("MediaBaseURIKey"));
        // The triggers were fetched with the key, which replaced the stored password
        assertEquals("", setting("AdminPassword"));
        assertEquals("Fire Alarm", NotificationStore.getTrigger("101").getName());
        assertTrue(NotificationStore.getTrigger("102").requiresSecurityCode());
        assertTrue(NotificationStore.getTrigger("103").supportsAudio());
    }

    @Test
    public void wrongPasswordWipesTheCredentials() {
        // A failed login clears the username, password and account key, so no stale credentials
        // stay stored.
        awaitBroadcast(() -> api.adminLogin(ACCOUNT_ID, SENDER, "wrong"), BroadcastHelper.loginFailureAction);
        assertFalse(PreferenceStore.getBooleanSetting(app, "AdminEnabled"));
        assertEquals("", setting("AdminUsername"));
        assertEquals("", setting("AdminPassword"));
        assertEquals("", setting("AdminAccountKeyKey"));
    }

    @Test
    public void activationChecksTheSecurityCode() {
        loginSender();
        // Trigger 102 requires a code: the wrong one is refused, the right one activates it.
        assertEquals("IncorrectSecurityCode", activate("102", "1234"));
        assertEquals("Activated", activate("102", "4321"));
        assertEquals("102", server.lastActivation().get("TriggerId").getAsString());
    }

    @Test
    public void resultsListAndDetail() throws Exception {
        registerUser();
        loginSender();
        // A second recipient registered with the test server's invitation.
        assertEquals(200, postAsOtherPhone("/Client", "{\"Invitation\":\"b94f2e61-0a7c-4d3f-1a2b-5c2e9b7a4f08\",\"Identifier\":\"other\",\"Token\":\"t\"}"));
        activate("103", "");
        String id = server.lastInstanceId();
        ResponseMessage response = new ResponseMessage(id, 1);
        response.coordinates = "51.5,-0.12";
        // This device answers with response 1 and coordinates.
        awaitBroadcast(() -> api.sendResponse(response), BroadcastHelper.respondSuccessAction);
        // The other phone answers with response 1 and a message and no coordinates, sending its
        // account, invitation and identifier as the extra values.
        assertEquals(200, postAsOtherPhone("/Response", "{\"NotificationInstanceId\":\"" + id + "\",\"Id\":1,\"Message\":\"late\",\"Coordinates\":\"\"}",
                "AccountId", ACCOUNT_ID, "Invitation", "b94f2e61-0a7c-4d3f-1a2b-5c2e9b7a4f08", "Identifier", "other"));

        // The results list must be fetched before the detail; the result row is then read from the
        // store.
        awaitBroadcast(api::updateResults, BroadcastHelper.resultsUpdatedAction);
        SiteResult result = NotificationStore.getResult(id);
        assertEquals("Incident Report", result.getName());
        assertTrue(result.isDisclosed());
        assertEquals("Warehouse", result.getSite());

        // A one-element array lets the listener set the detail from inside the callback.
        ResultDetail[] detail = new ResultDetail[1];
        api.fetchResultDetail(id, new ResultDetailListener() {
            @Override
            public void onResultDetail(ResultDetail result) {
                detail[0] = result;
            }

            @Override
            public void onFinished() {
            }
        });
        waitFor(() -> detail[0] != null);
        ResultDetailResponseStats push = detail[0].Stats.get(0);
        assertEquals("Push", push.Name);
        // Order is success, busy, error, warning: two deliveries succeeded and one got a warning.
        assertArrayEquals(new int[] {2, 0, 0, 1}, new int[] {push.Success, push.Busy, push.Error, push.Warning});
        // On my way 2, Unavailable 0, Need assistance 0, No Response 1
        assertEquals(2, detail[0].Summaries.get(0).Count);
        // Two of three recipients answered: 2 / 3 = 66.67 percent, and the one without a response
        // gives 1 / 3 = 33.33.
        assertEquals(66.67, detail[0].Summaries.get(0).Percentage, 0.01);
        assertTrue(detail[0].Summaries.get(2).Emergency);
        assertEquals("No Response", detail[0].Summaries.get(3).Name);
        assertEquals(33.33, detail[0].Summaries.get(3).Percentage, 0.01);
        assertEquals("Carla Diaz", detail[0].Responses.get(0).Name);
        assertEquals(51.5, detail[0].Responses.get(0).Latitude, 0);
        assertEquals(-0.12, detail[0].Responses.get(0).Longitude, 0);
        // A response with a message shows its text, a colon and the message; empty coordinates
        // read as latitude 0.0.
        assertEquals("On my way: late", detail[0].Responses.get(1).Response);
        assertEquals(0.0, detail[0].Responses.get(1).Latitude, 0);
    }

    @Test
    public void uploadReturnsPathsInPartOrder() throws Exception {
        // Each item's bytes are its content type, so the downloaded file can be checked against
        // that type below.
        ArrayList<MediaItem> items = new ArrayList<>();
        String[] types = {"image/jpeg", "audio/x-wav"};
        for (String type : types) {
            MediaItem item = new MediaItem();
            item.label = type;
            item.data = type.getBytes();
            items.add(item);
        }
        awaitBroadcast(() -> api.uploadMedia(items), BroadcastHelper.uploadSuccessAction, BroadcastHelper.uploadFailureAction);
        // After upload each item's path is set, with an extension matching its content type.
        assertTrue(items.get(0).path.endsWith(".jpg"));
        assertTrue(items.get(1).path.endsWith(".wav"));
        // The second upload is fetched back from the media URL and must match the bytes sent.
        try (InputStream in = new URL(server.mediaUrl() + "/" + items.get(1).path).openStream()) {
            assertArrayEquals("audio/x-wav".getBytes(), in.readAllBytes());
        }
    }
}
