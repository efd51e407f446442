/*
 * Drives MessageActivity against the server from ServerTest. The open helper registers, logs in as
 * sender, activates a trigger with the chosen security code and images, fetches notifications and
 * starts the activity on the new instance id. The tests check the text, images, swiping and
 * recreation; audio clips playing one after another with the alarm volume restored and the player
 * released; and the reply options: one sent at once with a toast, a text form that confirms an
 * empty message, and a location form under a German locale. The audio field must be set before
 * open, which copies it into the message.
 */
package app.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.mivodor.mobileclient.ServerTest;
import com.mivodor.mobileclient.mitel.R;
import com.mivodor.mobileclient.models.ActivationMessage;
import com.mivodor.mobileclient.notifications.MessageActivity;
import com.google.gson.JsonObject;

import app.cloudapi.BroadcastHelper;
import app.cloudapi.CloudApi;
import app.store.NotificationStore;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

/** MessageActivity on a notification that a sender's activation sent to this device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageTest extends ServerTest {
    /**
     * Kept so a test can recreate or destroy the screen after open has started it.
     */
    private ActivityController<MessageActivity> controller;
    private MessageActivity activity;
    /**
     * Clip paths that open attaches to the activation; empty unless a test assigns it before
     * calling open.
     */
    private String[] audio = {};

    /** The sender activates a trigger; the device fetches the notification; it is opened. */
    private String open(String triggerId, String code, String... images) {
        registerUser();
        loginSender();
        ActivationMessage message = new ActivationMessage();
        message.TriggerId = triggerId;
        message.SecurityCode = code;
        message.Body = "Smoke near aisle 4";
        message.Images = Arrays.asList(images);
        message.Audio = Arrays.asList(audio);
        // Blocks until the activation-success broadcast, so the server has assigned the instance
        // id read next.
        awaitBroadcast(() -> CloudApi.getInstance().activate(message, false), BroadcastHelper.activationSuccessAction);
        String id = server.lastInstanceId();
        CloudApi.getInstance().updateNotifications();
        // Starting the activity before the notification is stored would leave it nothing to show.
        waitFor(() -> NotificationStore.hasNotification(id));

        Intent intent = new Intent(app, MessageActivity.class).putExtra("InstanceId", id);
        controller = Robolectric.buildActivity(MessageActivity.class, intent).setup();
        activity = controller.get();
        // The title is filled asynchronously, so a non-empty title marks the screen as loaded.
        waitFor(() -> text(R.id.message_title).length() > 0);
        return id;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The centre colour of what the image detail shows, once loaded (Picasso batches on a timer). */
    private int shownColour() {
        ImageView image = activity.findViewById(R.id.image_detail_image);
        waitFor(() -> {
            // Each poll moves the main looper clock on by 100 ms so delayed loader work can
            // deliver the bitmap.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return image.getDrawable() instanceof BitmapDrawable;
        });
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Masking off the alpha byte leaves plain RGB, so an opaque pixel 0xFFD32F2F compares as
        // 0xD32F2F.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xFFFFFF;
    }

    /** The device's last fix, which the respond form's map centres on. */
    private void deviceAt(double latitude, double longitude) {
        // Both location permissions are granted before the last known fix is placed on the GPS
        // provider.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    private void respond(int option) {
        activity.findViewById(R.id.message_reply).performClick();
        // The reply button opens a platform AlertDialog listing the options; the clicked index is
        // passed as both position and id.
        android.app.AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        options.getListView().performItemClick(null, option, option);
    }

    @Test
    public void messageShowsTextAndImagesSwipesBetweenThemAndIsMarkedViewed() {
        // Trigger 103 with no security code and two images, in the order the swipe test expects.
        String id = open("103", "", "icons/fire.png", "icons/medical.png");
        assertEquals("Incident Report", text(R.id.message_title));
        assertEquals("Harbour Valley Council", text(R.id.message_callerid));
        assertEquals("Smoke near aisle 4", text(R.id.message_body));
        // Opening the message is expected to set the stored notification's assisted flag.
        assertTrue(NotificationStore.getNotification(id).isAssistedFlag());

        RecyclerView images = activity.findViewById(R.id.messages_images);
        waitFor(() -> images.getChildCount() == 2);
        images.getChildAt(0).findViewById(R.id.compose_image_row_image).performClick();
        waitFor(() -> activity.findViewById(R.id.image_detail_image) != null);
        // The first image is shown first; its centre pixel identifies it.
        assertEquals(0xD32F2F, shownColour());

        // A swipe to the left shows the next image
        View image = activity.findViewById(R.id.image_detail_image);
        long t = SystemClock.uptimeMillis();
        // The finger goes from x 250 to x 50 over 100 ms, a 200 pixel leftward fling that should
        // advance to the second image.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 100, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150, 100, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 100, 0));
        waitFor(() -> shownColour() == 0x2E7D32);

        // The system can recreate the screen while an image is shown
        activity = controller.recreate().get();
        // The recreated activity has to load the message again from the same intent.
        waitFor(() -> text(R.id.message_title).length() > 0);
    }

    @Test
    public void audioClipsPlayInTurn() throws Exception {
        audio = new String[] {"uploads/first.wav", "uploads/second.wav"};
        for (String clip : audio) {
            // ShadowMediaPlayer only plays sources it knows; each clip URL is registered with a
            // 1000 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.mediaUrl() + "/" + clip),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The alarm stream starts at 2 so its return to that value can be checked after playback.
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        open("103", "");
        // MessageFragment keeps its player in a private field, read here from the fragment tagged
        // messageFragment.
        Field field = MessageFragment.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        ShadowMediaPlayer player = shadowOf((MediaPlayer) field.get(
                activity.getSupportFragmentManager().findFragmentByTag("messageFragment")));
        for (String clip : audio) {
            // Each clip must be the started data source in turn, first then second.
            waitFor(() -> player.getState() == ShadowMediaPlayer.State.STARTED
                    && player.getDataSource().equals(DataSource.toDataSource(server.mediaUrl() + "/" + clip)));
            // Advancing 1000 ms, the registered duration, lets the clip complete so the next can
            // start.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        }
        // After the last clip the alarm volume, raised while playing, is back where it was
        waitFor(() -> audioManager.getStreamVolume(AudioManager.STREAM_ALARM) == 2);
        // Closing the screen releases the player
        controller.pause().stop().destroy();
        // END is the shadow's state after the player is released.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void aPlainOptionIsSentAtOnceAndTheServersAnswerShown() {
        // Trigger 102 needs security code 4321; its first option is labelled Acknowledged.
        String id = open("102", "4321");
        assertEquals("Acknowledged", ((Button) activity.findViewById(R.id.message_reply)).getText().toString());
        respond(0);
        // Sending is asynchronous, so the test waits for the toast that starts with the trigger's
        // title.
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Lockdown"));
        assertEquals("Lockdown\n\nYour response \"Acknowledged\" was sent to Harbour Valley Council.",
                ShadowToast.getTextOfLatestToast());
        // Option index 0 reaches the server as response Id 1.
        assertEquals(1, server.responses(id).get(0).get("Id").getAsInt());
    }

    @Test
    public void anOptionAskingForTextOpensRespondFragmentWhichConfirmsAnEmptyMessage() {
        // A fix is set before opening, so the respond form has a location to centre on.
        deviceAt(51.5, -0.12);
        String id = open("103", "");
        respond(1);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("respondFragment") != null);
        assertEquals("Unavailable", text(R.id.respond_name));

        activity.findViewById(R.id.respond_send).performClick();
        // Sending with no text asks for confirmation first.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Send anyway?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("respondFragment") == null);
        JsonObject response = server.responses(id).get(0);
        // Option index 1 arrives as Id 2 with an empty Message rather than a missing one.
        assertEquals(2, response.get("Id").getAsInt());
        assertEquals("", response.get("Message").getAsString());
    }

    /**
     * The de-rDE qualifier makes the locale use comma decimals, so the dot-decimal coordinates
     * asserted below show the formatting ignores locale.
     */
    @Test
    @Config(qualifiers = "de-rDE")
    public void locationFormOpensBeforeAFixSurvivesRecreationAndSendsDotDecimals() {
        // No fix is set yet, so the form opens without a location.
        String id = open("103", "");
        respond(0);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("respondFragment") != null);
        // Runs the pending fragment work so the form is fully shown before recreation.
        shadowOf(Looper.getMainLooper()).idle();

        // The system recreates the screen (restoring the form), then the form opens again on a fix
        deviceAt(51.5, -0.12);
        // Recreation restores the open form; the option is then chosen again with a fix available.
        activity = controller.recreate().get();
        waitFor(() -> text(R.id.message_title).length() > 0);
        respond(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("On my way", text(R.id.respond_name));
        activity.findViewById(R.id.respond_send).performClick();
        waitFor(() -> !server.responses(id).isEmpty());
        JsonObject response = server.responses(id).get(0);
        assertEquals(1, response.get("Id").getAsInt());
        // 51.5 and -0.12 are sent with five decimals, dot separators and a comma between them.
        assertEquals("51.50000,-0.12000", response.get("Coordinates").getAsString());
    }
}
