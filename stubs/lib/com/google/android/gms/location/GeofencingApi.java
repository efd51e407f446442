// Stands in for Play services' geofence monitoring (GeofencingApi, play-services-location): the
// fences registered on this device are kept per PendingIntent and every call is answered through
// PendingResults. The device's transitions are played with sendTransition.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class GeofencingApi {
    /** The registered fences of each device (application), by PendingIntent and request id. */
    private static final Map<Context, Map<PendingIntent, Map<String, Geofence>>> devices = new WeakHashMap<>();

    GeofencingApi() {
    }

    private static synchronized Map<PendingIntent, Map<String, Geofence>> fences(Context context) {
        return devices.computeIfAbsent(context.getApplicationContext(), device -> new LinkedHashMap<>());
    }

    private static Map<PendingIntent, Map<String, Geofence>> connectedFences(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return fences(client.getContext());
    }

    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        Map<PendingIntent, Map<String, Geofence>> fences = connectedFences(client);
        synchronized (fences) {
            Map<String, Geofence> registered = fences.remove(pendingIntent);
            if (registered == null) {
                registered = new LinkedHashMap<>();
            }
            // A request id already registered under another PendingIntent stays there too; Play
            // services replaces that fence, and the new PendingIntent then reports it.
            for (Geofence geofence : request.getGeofences()) {
                registered.put(geofence.getRequestId(), geofence);
            }
            fences.put(pendingIntent, registered);
        }
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
        Map<PendingIntent, Map<String, Geofence>> fences = connectedFences(client);
        synchronized (fences) {
            for (Map<String, Geofence> registered : fences.values()) {
                registered.keySet().removeAll(requestIds);
            }
        }
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    /**
     * Plays the device crossing the given fences: each registered PendingIntent that monitors this
     * transition for some of them is sent the event of those fences, as Play services would send
     * it. Returns how many fences the sent events name (0: nothing was sent).
     */
    public static int sendTransition(Context context, int transition, String... requestIds) {
        int triggered = 0;
        Map<PendingIntent, Map<String, Geofence>> fences = fences(context);
        synchronized (fences) {
            for (Map.Entry<PendingIntent, Map<String, Geofence>> registered : fences.entrySet()) {
                ArrayList<String> triggering = new ArrayList<>();
                for (String requestId : requestIds) {
                    Geofence geofence = registered.getValue().get(requestId);
                    if (geofence != null && (geofence.transitionTypes & transition) != 0) {
                        triggering.add(requestId);
                    }
                }
                if (triggering.isEmpty()) {
                    continue;
                }
                Intent event = new Intent()
                        .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                        .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, triggering);
                try {
                    registered.getKey().send(context, 0, event);
                    triggered += triggering.size();
                } catch (PendingIntent.CanceledException ex) {
                    registered.getValue().clear();
                }
            }
        }
        return triggered;
    }
}
