/*
 * Fills in ComposeActivity for trigger "103" as a logged-in sender and presses send. It then reads
 * back what the test server received: the activation's title, body and location fields, and the
 * instance's image and audio paths. Those files are downloaded from the server's media URL and
 * checked by their leading bytes. The camera and the recorder are played by the test itself.
 * waitFor(activity::isFinishing) marks a completed send.
 */
package com.mivodor.mobileclient.triggers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.cloudapi.CloudApi;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivodor.mobileclient.ServerTest;
import com.mivodor.mobileclient.mitel.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import recording.AudioRecorderActivity;

/** Compose: title, body, a photo and a recording are uploaded, then the trigger is activated. */
@RunWith(RobolectricTestRunner.class)
public class ComposeTest extends ServerTest {

    private Activity compose(String title, String body) {
        // The sender has to be logged in before ComposeActivity opens, so every compose starts
        // with loginSender.
        loginSender();
        Intent intent = new Intent(app, ComposeActivity.class).putExtra("TriggerId", "103");
        Activity activity = Robolectric.buildActivity(ComposeActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.compose_title)).setText(title);
        ((EditText) activity.findViewById(R.id.compose_body)).setText(body);
        return activity;
    }

    private static byte[] media(String url) throws Exception {
        // A plain URL stream reads the whole uploaded file from the server's media endpoint.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoAndRecordingAreUploadedAndActivatedWithTheirPaths() throws Exception {
        // Permissions are granted up front, so the add buttons go straight to the camera and the
        // recorder instead of asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.RECORD_AUDIO);
        Activity activity = compose("Spill", "Chemical spill in aisle 4");

        // The camera writes its photo into the file it was given
        activity.findViewById(R.id.compose_add_image).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        // The app created the target file before starting the camera. The test takes the first
        // file in the pictures directory as that file.
        File[] photos = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        try (FileOutputStream out = new FileOutputStream(photos[0])) {
            // A 40 by 30 bitmap compressed to JPEG gives real image bytes, which are checked after
            // upload by their first two bytes.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data, so the app must pick the photo up from the file it handed
        // out.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);

        // The recorder records the microphone until Stop
        activity.findViewById(R.id.compose_add_audio).performClick();
        Intent record = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A fake microphone: each read sleeps 10 ms and reports the whole buffer as filled, so the
        // recorder gets data at a steady pace without a device.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean block) {
                SystemClock.sleep(10);
                return size;
            }
        });
        AudioRecorderActivity recorder = Robolectric.buildActivity(AudioRecorderActivity.class, record).setup().get();
        ViewGroup content = recorder.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(1).performClick();
        // The recorder's own result code is handed back, so compose sees whatever the recorder
        // reported on stop.
        shadowOf(activity).receiveResult(record, shadowOf(recorder).getResultCode(), null);

        activity.findViewById(R.id.compose_send).performClick();
        // Compose finishes once the uploads and the activation have been answered, so the server
        // checks below come after it.
        waitFor(activity::isFinishing);

        assertEquals("Spill", server.lastActivation().get("Title").getAsString());
        Map<String, String> instance = server.pushData(server.lastInstanceId());
        JsonArray images = JsonParser.parseString(instance.get("images")).getAsJsonArray();
        JsonArray audio = JsonParser.parseString(instance.get("audio")).getAsJsonArray();
        assertEquals(1, images.size());
        assertEquals(1, audio.size());
        byte[] jpeg = media(server.mediaUrl() + "/" + images.get(0).getAsString());
        // 0xFF 0xD8 is the start-of-image marker every JPEG file begins with.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        // A WAV file begins with the four ASCII bytes RIFF, so the upload holds a real recording
        // file.
        assertEquals("RIFF", new String(media(server.mediaUrl() + "/" + audio.get(0).getAsString()), 0, 4));
    }

    @Test
    public void emptyTitleAsksSendAnyway() {
        Activity activity = compose("", "Body only");
        // Opened from the main screen, which is still behind it
        shadowOf(activity).setIsTaskRoot(false);
        activity.findViewById(R.id.compose_send).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Send anyway?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button sends nothing; the assertion below shows no activation reached the
        // server.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNull(server.lastActivation());
        activity.findViewById(R.id.compose_send).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
        assertEquals("", server.lastActivation().get("Title").getAsString());
        assertEquals("Body only", server.lastActivation().get("Body").getAsString());
        // Because compose was not the task root, finishing it starts no other screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void deviceLocationIsSentWithDotDecimals() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        fix.setAccuracy(4);
        fix.setAltitude(12.5);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // The location is refreshed before compose opens, and the idle below lets it land before
        // send is pressed.
        CloudApi.getInstance().refreshLastLocation();
        Activity activity = compose("Spill", "Aisle 4");
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.compose_send).performClick();
        waitFor(activity::isFinishing);
        JsonObject sent = server.lastActivation();
        // Each value has five decimals, so 51.5 is sent as 51.50000 and the accuracy of 4 as
        // 4.00000.
        assertEquals("51.50000,-0.12000", sent.get("Coordinates").getAsString());
        assertEquals("4.00000,0.00000", sent.get("Accuracy").getAsString());
        assertEquals("12.50000", sent.get("Elevation").getAsString());
    }
}
