/*
 * Plays the push service's side through MessagingService against the test server. A logged-in
 * sender activates a trigger, and the server's push data for that instance reaches the app in one
 * of three ways: as a data message, as an OPEN_NOTIFICATION intent, or fetched with the token the
 * device registered. Each test first registers the device, then activates. It then checks that the
 * message ends up in NotificationStore or that MainActivity forwards to MessageActivity with the
 * instance id.
 */
package com.mivodor.mobileclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.mivodor.mobileclient.models.ActivationMessage;
import com.mivodor.mobileclient.notifications.MessageActivity;

import app.cloudapi.BroadcastHelper;
import app.cloudapi.CloudApi;
import app.store.Notification;
import app.store.NotificationStore;

import io.realm.Realm;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The push service's part (a token, a data message) played through MessagingService. */
@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest extends ServerTest {

    /** A sender activates a trigger for the registered devices; returns the new instance's id. */
    private String activate() {
        // activate() needs a logged-in sender. loginSender blocks until the triggers broadcast
        // arrives, so the activation below is sent after login has finished.
        loginSender();
        ActivationMessage message = new ActivationMessage();
        message.TriggerId = "101";
        // The call answers on another thread. awaitBroadcast runs the main looper until
        // activationSuccessAction arrives, so lastInstanceId afterwards reads the instance this
        // activation created.
        awaitBroadcast(() -> CloudApi.getInstance().activate(message, false), BroadcastHelper.activationSuccessAction);
        return server.lastInstanceId();
    }

    /** Asserts that MainActivity, started by this intent, opens the message of that instance. */
    private void assertOpensMessage(Intent intent, String id) {
        // setup() takes the activity through create, start and resume, so MainActivity has handled
        // the intent before its started activities are read.
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        Intent opened = shadowOf(app).getNextStartedActivity();
        // (permission requests come first)
        while (opened.getComponent() == null) opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(id, opened.getStringExtra("InstanceId"));
    }

    @Test
    public void aPushedMessageIsStoredOnceAndOpensMainActivityOnIt() {
        registerUser();
        String id = activate();
        Bundle data = new Bundle();
        // Copies the server's push payload for this instance into a Bundle, the form a
        // RemoteMessage is built from, so the service sees the keys a real push would carry.
        for (Map.Entry<String, String> e : server.pushData(id).entrySet()) data.putString(e.getKey(), e.getValue());

        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));
        // The identical message is delivered twice. The Realm query below must still find exactly
        // one Notification row for this instance id.
        service.onMessageReceived(new RemoteMessage(data));
        assertEquals(1, Realm.getDefaultInstance().where(Notification.class).equalTo("instanceId", id).findAll().size());
        // The stored title and the two inputs show the payload itself was parsed and kept, not
        // only the instance id.
        assertEquals("Fire Alarm", NotificationStore.getNotification(id).getTitleText());
        assertEquals(2, NotificationStore.getNotification(id).getInputList().size());

        // Receiving the message started MainActivity. That intent is then replayed into a built
        // MainActivity to check it goes on to the message.
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertOpensMessage(main, id);
    }

    @Test
    public void aNewTokenIsSentByRegistrationAndNotificationsAreFetchedWithIt() {
        // The token arrives before registration, so registerClient can send it. The later fetch by
        // token only finds this device if the server recorded that token.
        Robolectric.buildService(MessagingService.class).create().get().onNewToken("token-2");
        awaitBroadcast(() -> CloudApi.getInstance().registerClient(INVITATION), BroadcastHelper.registrationSuccessAction);
        String id = activate();
        // GET /Notification/{token}: the server finds this device by the token it registered with
        CloudApi.getInstance().updateNotifications();
        // Nothing is pushed here: only the fetch started above can store the notification, and
        // waitFor polls the main looper until it does.
        waitFor(() -> NotificationStore.hasNotification(id));
    }

    @Test
    public void anOpenNotificationIntentStoresAndOpensThatMessage() {
        registerUser();
        String id = activate();
        // An OPEN_NOTIFICATION intent carrying the payload as plain string extras is handled by
        // MainActivity alone, with no MessagingService involved.
        Intent intent = new Intent(app, MainActivity.class).setAction("OPEN_NOTIFICATION");
        for (Map.Entry<String, String> e : server.pushData(id).entrySet()) intent.putExtra(e.getKey(), e.getValue());
        assertOpensMessage(intent, id);
        // Checked after opening: handling the intent must also leave the message in
        // NotificationStore.
        assertTrue(NotificationStore.hasNotification(id));
    }
}
