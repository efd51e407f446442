/*
 * Runs as a background intent worker that turns each geofence event into a map from geofence
 * request id to "Inside" or "Outside", then passes that map to the cloud API's location update and
 * sends a location-changed broadcast. An event with an error is only logged, and transitions other
 * than enter or exit are ignored.
 */
package com.mivodor.mobileclient;

import android.app.IntentService;
import android.content.Intent;

import app.logging.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import app.cloudapi.BroadcastHelper;
import app.cloudapi.CloudApi;

public class GeofenceTransitionService extends IntentService {
	private static final String TAG = GeofenceTransitionService.class.getSimpleName();

	public GeofenceTransitionService() {
		super(TAG);
	}

	private static String describeError(int errorCode) {
		switch (errorCode) {
		case 1000:
			return "GeoFence not available";
		case 1001:
			return "Too many GeoFences";
		case 1002:
			return "Too many pending intents";
		default:
			return "Unknown error.";
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		GeofencingEvent event = GeofencingEvent.fromIntent(intent);
		Logger.log("geofence event");
		if (event.hasError()) {
			Logger.log(describeError(event.getErrorCode()));
			return;
		}
		
		int transitionType = event.getGeofenceTransition();
		if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER || transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) {
			List<Geofence> triggerList = event.getTriggeringGeofences();
			// Keyed by request id, so a geofence listed twice keeps only its last status; one
			// event carries a single transition type, so every entry gets the same status.
			Map<String,String> updates = new HashMap<String,String>();	
			for (Geofence geofence: triggerList) {
				String id = geofence.getRequestId();
				String status = "Unknown";
				// The dwell transition is treated as being inside
				if (transitionType==Geofence.GEOFENCE_TRANSITION_ENTER || transitionType==Geofence.GEOFENCE_TRANSITION_DWELL)
					status = "Inside";
				else if (transitionType==Geofence.GEOFENCE_TRANSITION_EXIT)
					status = "Outside";
				Logger.log("geofence update: " + id + " - " + status);	
				updates.put(id, status);
			}
			// An event with no triggering geofences leaves the map empty, so no update or
			// broadcast is sent.
			if (!updates.isEmpty()) {
				CloudApi.getInstance().updateLocation(updates);
				BroadcastHelper.sendBroadcast(BroadcastHelper.locationChangedAction);
			}	
		}
	}
}
