/*
 * Posts in-process broadcasts. Every helper funnels into sendBroadcastWithExtras, which builds an
 * Intent named by the action string, copies each map entry in as a string extra, and hands it to
 * the LocalBroadcastManager for the application context. sendBroadcast passes an empty map, and
 * sendBroadcastWithValue passes a one-entry map under the key "Value". The static action strings
 * are the names receivers filter on; they are public and not final, so senders and receivers must
 * read the same current value.
 */
package app.cloudapi;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mivodor.mobileclient.MyApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers that post app-wide intents through LocalBroadcastManager, using the application
 * context so callers need no Context of their own.
 */
public class BroadcastHelper {
	/**
	 * A receiver's IntentFilter matches only if its action string equals the one passed to a send
	 * helper at send time.
	 */
	static public String geofenceChangedAction = "com.syn-apps.mobileclient.GeofenceChanged";
	static public String locationChangedAction = "com.syn-apps.mobileclient.LocationChanged";
	static public String assistanceChangedAction = "com.syn-apps.mobileclient.AssistanceChanged";
	static public String activationSuccessAction = "com.syn-apps.mobileclient.ActivationSuccess";
	static public String activationFailureAction = "com.syn-apps.mobileclient.ActivationFailure";
	static public String loginSuccessAction = "com.syn-apps.mobileclient.LoginSuccess";
	static public String loginFailureAction = "com.syn-apps.mobileclient.LoginFailure";
	static public String registrationSuccessAction = "com.syn-apps.mobileclient.RegistrationSuccess";
	static public String registrationFailureAction = "com.syn-apps.mobileclient.RegistrationFailure";
	static public String registrationLicenseAction = "com.syn-apps.mobileclient.RegistrationLicense";
	static public String contactNotFoundAction = "com.syn-apps.mobileclient.ContactNotFound";
	static public String unregisterSuccessAction = "com.syn-apps.mobileclient.UnregisterSuccess";
	static public String unregisterFailureAction = "com.syn-apps.mobileclient.UnregisterFailure";
	static public String uploadSuccessAction = "com.syn-apps.mobileclient.UploadSuccess";
	static public String uploadFailureAction = "com.syn-apps.mobileclient.UploadFailure";
	static public String showNotificationAction = "com.syn-apps.mobileclient.ShowNotification";
	static public String triggerUpdateFailedAction = "com.syn-apps.mobileclient.TriggerUpdateFailed";
	static public String triggersUpdatedAction = "com.syn-apps.mobileclient.TriggersUpdated";
	static public String assistanceUpdateFailedAction = "com.syn-apps.mobileclient.AssistanceUpdateFailed";
	static public String respondSuccessAction = "com.syn-apps.mobileclient.RespondSuccess";
	static public String respondFailureAction = "com.syn-apps.mobileclient.RespondFailure";
	static public String authChangedAction = "com.syn-apps.mobileclient.AuthChanged";
	static public String resultsUpdateFailedAction = "com.syn-apps.mobileclient.ResultsUpdateFailed";
	static public String resultsUpdatedAction = "com.syn-apps.mobileclient.ResultsUpdated";
	static public String resultDetailFetchFailedAction = "com.syn-apps.mobileclient.ResultDetailFetchFailed";
	static public String resultDetailFetchedAction = "com.syn-apps.mobileclient.ResultDetailFetched";

	public static void sendBroadcast(String action) {
		// An empty map yields an Intent with no extras, so getStringExtra returns null on the
		// receiving side for any key.
		sendBroadcastWithExtras(action, new HashMap<String, String>());
	}
	
	public static void sendBroadcastWithValue(String action, String value) {
		HashMap<String, String> extras = new HashMap<String, String>();
		// Receivers must read this single extra under the literal key "Value".
		extras.put("Value", value);
		
		sendBroadcastWithExtras(action, extras);
	}
	
	public static void sendBroadcastWithExtras(String action, HashMap<String, String> extras) {
		// Requires MyApplication's instance to exist before any send; the application context
		// keeps the LocalBroadcastManager lookup independent of any activity.
		Context context = MyApplication.getInstance().getApplicationContext();
		
		Intent broadcast = new Intent(action);
		// HashMap order is irrelevant here because extras are looked up by key.
		for (Map.Entry <String,String> e : extras.entrySet()) {
			broadcast.putExtra(e.getKey(), e.getValue());
		}
		// Delivery reaches only receivers registered with the same LocalBroadcastManager in this
		// process.
		LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
	}
}
