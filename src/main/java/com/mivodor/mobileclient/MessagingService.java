/*
 * Handles Firebase Cloud Messaging pushes and token refreshes. onMessageReceived passes a
 * non-empty data map to parseInstanceId, which copies each entry into a JSON object, stores it
 * through NotificationStore and returns the instanceID value. A non-null id then opens
 * MainActivity with that id as an extra. createEmergencyChannel is a static helper that rebuilds a
 * high-importance, alarm-sound channel on Android 8.0 and later, and onNewToken keeps the latest
 * push token in PreferenceStore.
 */
package com.mivodor.mobileclient;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import app.cloudapi.PreferenceStore;
import app.store.NotificationStore;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mivodor.mobileclient.mitel.R;

import com.google.gson.Gson;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagingService extends FirebaseMessagingService {

    /**
     * Returns the value under the exact, case-sensitive key "instanceID", or null when that key is
     * absent or any step throws; the notification is stored even when no id is found.
     */
    public static String parseInstanceId(Map<String,String> dataMessage) {
        // Parses the "data" map of a Firebase push notification message and saves a notification and returns the
        // associated instanceId if relevant
        try {
            String instanceId = null;

            JSONObject dataObject = new JSONObject();
            // Get data as JSON and save it as a notification
            for (String key : dataMessage.keySet()) {
                String value = dataMessage.get(key);
                if ( key.equals("instanceID") ) {
                    instanceId = value;
                }
                try {
                    // Each value is first tried as a JSON array so list payloads keep their
                    // structure: "["a","b"]" becomes a two-element JSONArray, while "abc" fails to
                    // parse and is stored as a plain string.
                    JSONArray arrayValue = new JSONArray(value);
                    dataObject.put(key,arrayValue);
                } catch (Exception exception) {
                    dataObject.put(key,value);
                }
            }

            // A failure here is caught below, so the method returns null and nothing opens even if
            // an instanceID was present.
            NotificationStore.saveNotification(dataObject);
            return instanceId;

        } catch (Exception e) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("Error parsing notification payload");
            crashlytics.log(e.toString());
        }
        return null;
    }

    private void openMainActivity(Map<String,String> data){

        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.putExtra("InstanceId", data.get("instanceID"));
        // NEW_TASK is required because a Service is not an Activity context, and CLEAR_TOP reuses
        // a running MainActivity and drops the activities above it. The extra key is "InstanceId",
        // unlike the payload key "instanceID".
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainIntent);
    }

    public static void createEmergencyChannel(Context context) {

        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.votacion_1230);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();

            // Clean any remaining Emergency Alert channels
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The system keeps a channel's sound and importance once it is created, so any channel
            // with id "Emergency" is deleted before the channel named by
            // default_notification_channel_id is created.
            notificationManager.deleteNotificationChannel("Emergency");
            // Create the emergency notification channel
            String channelId = context.getString(R.string.default_notification_channel_id);
            NotificationChannel channel = new NotificationChannel(channelId, "Emergency Notification", NotificationManager.IMPORTANCE_HIGH);
            channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setLightColor(Color.RED);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setSound(sound,audioAttributes);

            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log("From: " + remoteMessage.getFrom());
        crashlytics.log("Message: " + remoteMessage.toString());

        Boolean hasData = (remoteMessage.getData().size() > 0) ? true : false;
        Boolean hasNotification = (remoteMessage.getNotification() != null) ? true : false;

        // Messages with an empty data map are only logged: nothing is stored and nothing opens.
        if ( hasData ) {
            crashlytics.log("Message data payload: " + new Gson().toJson(remoteMessage.getData()));

            Map<String, String> data = remoteMessage.getData();
            String instanceId = parseInstanceId(data);

            // The notification was saved by the parse above; one that carries an instanceID is
            // then opened.
            if ( instanceId != null ) {
                openMainActivity(data);
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        FirebaseCrashlytics.getInstance().log("Firebase token refreshed");

        // Overwrites the stored token under "UserToken" each time Firebase issues a new one.
        PreferenceStore.setStringSetting(this, "UserToken", token);
    }
}
