/*
 * Acts as the app's single client for its REST server and for Play services geofencing. Each
 * server call builds its URL from the scheme, host and port set by resetEndpoint and is sent
 * asynchronously through an OkHttp client. That client's interceptor rereads identity values from
 * PreferenceStore on every request. Request outcomes reach the rest of the app as BroadcastHelper
 * broadcasts or NotificationStore writes, not as return values. Fences downloaded by
 * updateGeofence are stored, then registered by setGeofences once the GoogleApiClient connects;
 * onConnected re-enters setGeofences, and the geofencesAdded flag limits registration to once per
 * fence list. Fused-provider locations are turned into per-fence Inside or Outside reports, and a
 * Geocoder made on connection turns locations into address text.
 */
package app.cloudapi;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.mivodor.mobileclient.GeofenceTransitionService;
import com.mivodor.mobileclient.MyApplication;
import com.mivodor.mobileclient.models.ActivationMessage;
import com.mivodor.mobileclient.models.ResponseMessage;
import com.mivodor.mobileclient.models.ResultDetail;
import com.mivodor.mobileclient.models.ResultDetailResponse;
import com.mivodor.mobileclient.models.ResultDetailResponseStats;
import com.mivodor.mobileclient.models.ResultDetailResponseSummary;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import app.device.DeviceInfo;
import app.logging.Logger;
import app.store.Fence;
import app.store.NotificationStore;
import app.ui.MediaItem;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Implements the result callback and both connection listeners itself. The GoogleApiClient built
 * in createGoogleApi therefore reports back to onConnected and onConnectionFailed, and each
 * addGeofences outcome arrives in onResult.
 */
public class CloudApi implements
        ResultCallback<Status>,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener
{
    /**
     * Sends requests as the receiving user, because its interceptor adds AccountId, Invitation and
     * Identifier headers. Used by sendResponse, registerClient, unregisterClient, the panic,
     * geofence and notification calls, and by activate in fallback mode.
     */
    private OkHttpClient userClient;
    /**
     * Sends requests as the administrator, because its interceptor adds Basic authorization built
     * from a stored account key or from the stored username and password. Used by the admin calls,
     * uploadMedia and non-fallback activate.
     */
    private OkHttpClient adminClient;
    /**
     * Assigned only by getInstance; the public constructor does not set it, so constructing
     * CloudApi directly yields a separate object with its own clients and Play services
     * connection.
     */
    private static CloudApi instance;

    private GoogleApiClient googleApi;
    /**
     * Cached by createGeofencePendingIntent, so every fence registration shares one PendingIntent
     * aimed at GeofenceTransitionService.
     */
    private PendingIntent geofencePendingIntent;
    /**
     * Cleared after the first accuracy toast in onResult, so that hint appears at most once per
     * CloudApi object.
     */
    private boolean showAccuracyHint = true;
    /**
     * Set by setGeofences after each stored fence has been passed to addGeofence. Cleared by
     * updateGeofence after a non-empty fence list is saved, so the next setGeofences registers the
     * new list instead of returning early.
     */
    private boolean geofencesAdded = false;

    private final Context context;

    /**
     * Shared content type for the JSON bodies posted by sendResponse, updateLocation, activate and
     * registerClient.
     */
    private final MediaType jsonMediaType =
            MediaType.parse("application/json; charset=utf-8");

    /**
     * These initial values are replaced by resetEndpoint inside the constructor before any request
     * is built. Each method that calls the API server reads these three fields when it assembles
     * its URL.
     */
    private String scheme = "https";
    private String host = "cloud-host.example";
    private int port = 443;

    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Most recent non-null fix from the fused provider, written by checkFenceStatus and
     * refreshLastLocation in their success callbacks. Stays null until the first fix arrives.
     */
    private Location lastLocation;
    /**
     * Created in onConnected, so reverseGeocode returns an empty string until Play services has
     * connected.
     */
    private Geocoder geocoder;
    /**
     * Plain client without the auth interceptor, so fetchNotification sends none of the identity
     * headers.
     */
    private OkHttpClient mediaClient;

    private FirebaseAnalytics analytics;

    /**
     * The context must be assigned first, because analytics, the location client, createGoogleApi
     * and resetEndpoint all use it. createGoogleApi starts connecting at once, and that connection
     * later triggers onConnected and the first setGeofences.
     */
    public CloudApi()
    {
        // Keeps the application context rather than an activity, because this object lives on as a
        // shared singleton.
        context = MyApplication.getInstance().getApplicationContext();
        analytics = FirebaseAnalytics.getInstance(context);

        userClient = createHttpClient(false);
        adminClient = createHttpClient(true);
        mediaClient = new OkHttpClient();
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);

        createGoogleApi();
        resetEndpoint();
    }

    /**
     * The two API clients differ only in the admin flag passed to the interceptor. The method
     * returns null if building fails, and later newCall uses would then throw.
     */
    private OkHttpClient createHttpClient(boolean forAdmin)
    {
        try
        {
            return new OkHttpClient.Builder()
                    .addInterceptor(createAuthInterceptor(forAdmin))
                    .build();
        }
        catch (Exception ex)
        {
            Logger.error("OkHttpClient error: " + ex);
        }

        return null;
    }

    /**
     * Creates the shared object on the first call and returns that same object on every later
     * call, including the call made inside adminLogin's callback.
     */
    public static CloudApi getInstance()
    {
        if (null == instance)
        {
            instance = new CloudApi();
        }

        return instance;
    }

    /**
     * Both API clients use an interceptor built here, differing only in the flag. It runs for each
     * request and reads PreferenceStore at that moment, so a login or registration that changes
     * stored values affects the next request without rebuilding any client.
     */
    private Interceptor createAuthInterceptor(final boolean forAdmin)
    {
        return new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException
            {
                Request request = chain.request();

                String debugModeKey = PreferenceStore.getStringSetting(context, "DebugModeKey");
                String userAgent = String.format(Locale.US, "Android; %s (%d) %s", "2024.1.1", 4013, debugModeKey);
                // header() replaces any User-Agent already on the request, while addHeader appends
                // ClientToken beside any existing value.
                Request.Builder builder = request.newBuilder()
                        .header("User-Agent", userAgent)
                        .addHeader("ClientToken", "YOUR_CLIENT_TOKEN");

                if (forAdmin)
                {
                    String accountId = PreferenceStore.getStringSetting(context, "AdminAccountId");
                    String accountKey = PreferenceStore.getStringSetting(context, "AdminAccountKeyKey");
                    String authHeader;

                    // A non-empty stored account key takes precedence. The stored username and
                    // password are blanked on each such request, and the key follows "Basic "
                    // exactly as stored, without further encoding.
                    if (accountKey.equals("") == false)
                    {
                        PreferenceStore.setStringSetting(context, "AdminUsername", "");
                        PreferenceStore.setStringSetting(context, "AdminPassword", "");
                        authHeader = "Basic " + accountKey;
                    }
                    else
                    {
                        // With no account key, Credentials.basic base64-encodes the trimmed
                        // "username:password". adminLogin clears the key before its request so
                        // that this branch carries the newly entered credentials.
                        String userName = PreferenceStore.getStringSetting(context, "AdminUsername");
                        String password = PreferenceStore.getStringSetting(context, "AdminPassword");
                        authHeader = Credentials.basic(userName.trim(), password.trim());
                    }

                    // Both admin branches end with the same Authorization header and a trimmed
                    // AccountId.
                    builder.header("Authorization", authHeader)
                            .addHeader("AccountId", accountId.trim());
                }
                else
                {
                    // The user branch trims only the invitation; AccountId and Identifier are sent
                    // as stored.
                    String accountId = PreferenceStore.getStringSetting(context, "UserAccountId");
                    String invitation = PreferenceStore.getStringSetting(context, "UserInvitation");
                    String identifier = PreferenceStore.getUniqueId(context);

                    builder.addHeader("AccountId", accountId)
                            .addHeader("Invitation", invitation.trim())
                            .addHeader("Identifier", identifier);
                }

                // The rebuilt request replaces the original one for the rest of the chain, so
                // servers see the added headers.
                return chain.proceed(builder.build());
            }
        };
    }

    /**
     * Posts the user's answer to a received notification. The caller learns the outcome only
     * through respondSuccessAction, carrying Title and Body extras, or through
     * respondFailureAction.
     */
    public void sendResponse(ResponseMessage response)
    {
        HttpUrl url = new HttpUrl.Builder()
                .scheme(scheme)
                .host(host)
                .port(port)
                .addPathSegment("Response")
                .build();

        try
        {
            String identifier = PreferenceStore.getUniqueId(context);
            String invitation = PreferenceStore.getStringSetting(context, "UserInvitation");

            JSONObject json = new JSONObject();
            // ContactId carries the stored invitation, and DeviceId carries the same unique id
            // that the interceptor sends as Identifier.
            json.put("NotificationInstanceId", response.notificationId);
            json.put("ContactId", invitation);
            json.put("DeviceId", identifier);
            json.put("Id", response.responseId);
            json.put("Message", response.message);
            json.put("Coordinates", response.coordinates);
            json.put("Location", response.location);
            json.put("Elevation", response.elevation);
            Logger.debug("sendResponse (" + response.notificationId + ") id: " + response.responseId);

            RequestBody body = RequestBody.create(jsonMediaType, json.toString());

            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

            // enqueue returns at once; the callback methods run later on an OkHttp worker thread,
            // not on the caller's thread.
            userClient.newCall(request).enqueue(new Callback()
            {
                @Override
                public void onFailure(Call call, IOException e)
                {
                    Logger.error("sendResponse exception: " + e.toString());
                    BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.respondFailureAction, "");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException
                {
                    // A non-2xx reply returns here with no broadcast, so listeners receive neither
                    // success nor failure.
                    if (response.isSuccessful() == false) { return; }

                    String responseString = response.body().string();
                    int statusCode = response.code();
                    Logger.debug("sendResponse: " + statusCode + " - " + responseString);

                    // Only an exact 200 counts as success. Another 2xx code such as 204 reaches
                    // the else branch and broadcasts failure.
                    if (statusCode == 200)
                    {
                        try
                        {
                            // A body lacking Title or Body makes getString throw, which turns a
                            // 200 reply into a failure broadcast.
                            JSONObject jsonObject = new JSONObject(responseString);
                            HashMap<String, String> extras = new HashMap<>();
                            extras.put("Title", jsonObject.getString("Title"));
                            extras.put("Body", jsonObject.getString("Body"));

                            BroadcastHelper.sendBroadcastWithExtras(BroadcastHelper.respondSuccessAction, extras);
                        }
                        catch (Exception ex)
                        {
                            BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.respondFailureAction, "");
                        }
                    }
                    else
                    {
                        BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.respondFailureAction, "");
                    }
                }
            });
        }
        catch (Exception ex)
        {
            // Reached when building the JSON or the call throws, before anything is sent.
            Logger.error("sendResponse exception");
            Logger.logException(ex);
            BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.respondFailureAction, "");
        }
    }

    //region Geofence
    public void setGeofences()
    {
        // Registers each stored fence with Play services. If the client is not connected, this
        // call only starts connecting and returns; onConnected then calls back into this method
        // once the connection is up.
        Logger.debug("setGeofences");
        if (googleApi.isConnected() == false)
        {
            googleApi.connect();
            return;
        }
        // Because of this flag, repeated calls (such as the one at the end of each updateGeofence)
        // do nothing until updateGeofence clears it.
        if (geofencesAdded) { return; }

        try
        {
            // Each fence gets its own single-fence GeofencingRequest and its own addGeofences
            // call, all sharing one PendingIntent. Their outcomes reach onResult one at a time.
            for (Fence fence : NotificationStore.getFences())
            {
                addGeofence(createGeofenceRequest(
                        createGeofence(fence.getIdentifierText(),
                                fence.getLatitudeValue(),
                                fence.getLongitudeValue(),
                                fence.getRadiusValue())));
            }
            // Set only after the whole loop finishes. If a fence throws partway, the flag stays
            // false and the next call passes every fence again, including those already added.
            geofencesAdded = true;
        }
        catch (Exception ex)
        {
            Logger.error("setGeofences: " + ex);
            Logger.logException(ex);
        }
    }

    public void resetEndpoint()
    {
        // Recomputes the target server from settings; only requests built after this call use the
        // new values. The debug key is placed inside the default host name between its two fixed
        // parts.
        String debugModeKey = PreferenceStore.getStringSetting(context, "DebugModeKey");
        scheme = "https";
        port = 443;
        host = "cloud-host" + debugModeKey + ".example";
        // A ServerUrl setting ("scheme://host:port") points the app at another server.
        HttpUrl serverUrl = HttpUrl.parse(PreferenceStore.getStringSetting(context, "ServerUrl"));
        if (serverUrl != null)
        {
            scheme = serverUrl.scheme();
            host = serverUrl.host();
            port = serverUrl.port();
        }
    }

    private void addGeofence(GeofencingRequest request)
    {
        // Submits one request with the shared PendingIntent; the outcome arrives later in
        // onResult, since this object is the result callback. A connect started here is itself
        // asynchronous, and addGeofences is called without waiting for it to finish.
        Logger.debug("addGeofence");
        if (checkLocationPermission() && !googleApi.isConnected())
        {
            googleApi.connect();
        }
        PendingResult<Status> result = LocationServices.GeofencingApi.addGeofences(
                googleApi,
                request,
                createGeofencePendingIntent()
        );
        result.setResultCallback(this);
    }

    private Geofence createGeofence(String identifier, double latitude, double longitude, double radius)
    {
        // Radii below 100 meters are raised to 100: a stored radius of 40 yields a 100 m circle,
        // while 250 stays 250.
        final float MIN_RADIUS = 100f;
        double radiusInMeters = Math.max(radius, MIN_RADIUS);

        Logger.debug("createGeofence");
        // Fences never expire and fire on both entry and exit. The request id is the fence
        // identifier, which removeGeofence later uses to remove the fence.
        return new Geofence.Builder()
                .setRequestId(identifier)
                .setCircularRegion(latitude, longitude, (float) radiusInMeters)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();
    }

    private GeofencingRequest createGeofenceRequest(Geofence geofence)
    {
        Logger.debug("createGeofenceRequest");
        // These initial triggers make Play services fire at registration time when the device is
        // already inside or already outside, so a fresh registration reports the current state.
        return new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_EXIT)
                .addGeofence(geofence)
                .build();
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    private PendingIntent createGeofencePendingIntent()
    {
        // The intent is built once and then reused. Request code 0 identifies it to the system,
        // and GeofenceTransitionService receives every transition from every registered fence.
        Logger.debug("createGeofencePendingIntent");
        if(geofencePendingIntent !=  null)
        {
            return geofencePendingIntent;
        }

        Intent intent = new Intent(context, GeofenceTransitionService.class);

        // Play services fills the geofencing event into the intent, so from API 31, where the
        // mutability must be given, it is FLAG_MUTABLE. Older versions get FLAG_UPDATE_CURRENT
        // alone, which the lint suppression above covers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            geofencePendingIntent = PendingIntent.getService(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
            );
        }
        else
        {
            geofencePendingIntent = PendingIntent.getService(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
        }

        return geofencePendingIntent;
    }

    private void createGoogleApi()
    {
        // The client is built only once, but connect runs on every call. Play services ignores
        // connect when the client is already connected or connecting.
        Logger.debug("createGoogleApi()");
        if (googleApi == null)
        {
            googleApi = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        googleApi.connect();
    }

    private void removeGeofence(String identifier)
    {
        // Removes one registration by fence identifier. Any exception is swallowed without
        // logging, and the returned pending result is not observed, so a failed removal goes
        // unnoticed here.
        try
        {
            // removeGeofences is still called when connect has only just started, because connect
            // does not wait for the connection.
            if (googleApi.isConnected() == false)
            {
                googleApi.connect();
            }

            Logger.debug("delGeofence");
            LocationServices.GeofencingApi.removeGeofences(googleApi, Collections.singletonList(identifier));
        }
        catch (Exception ex)
        {
        }
    }
    //endregion

    public void disconnectGoogleApi()
    {
        // Disconnects only a connected client. Afterwards, setGeofences and removeGeofence start
        // connecting again when they are next used.
        if (googleApi.isConnected())
        {
            googleApi.disconnect();
        }
    }

    //region Client
    public void unregisterClient()
    {
        // Sends a DELETE with the invitation and device identifier as query parameters, in
        // addition to the same values in the user headers.
        try
        {
            String identifier = PreferenceStore.getUniqueId(context);
            String invitation = PreferenceStore.getStringSetting(context, "UserInvitation");

            Logger.debug("unregisterClient");

            HttpUrl url = new HttpUrl.Builder()
                    .scheme(scheme)
                    .host(host)
                    .port(port)
                    .addPathSegment("Client")
                    .addQueryParameter("Invitation", invitation)
                    .addQueryParameter("Identifier", identifier)
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .delete()
                    .build();

            userClient.newCall(request).enqueue(new Callback()
            {
                @Override
                public void onFailure(Call call, IOException e)
                {
                    BroadcastHelper.sendBroadcast(BroadcastHelper.unregisterFailureAction);
                    Logger.error("unregisterClient exception: " + e.toString());
                }

                @Override
                public void onResponse(Call call, Response response)
                {
                    // Any completed HTTP exchange counts as success here, whatever its status
                    // code. Only a transport failure or an exception while building the request
                    // produces unregisterFailureAction.
                    BroadcastHelper.sendBroadcast(BroadcastHelper.unregisterSuccessAction);
                    Logger.debug("unregisterClient");
                }
            });
        }
        catch (Exception ex)
        {
            BroadcastHelper.sendBroadcast(BroadcastHelper.unregisterFailureAction);
            Logger.error("unregisterClient exception");
            Logger.logException(ex);
        }
    }
    //endregion

    //region Panic
    public void updatePanic()
    {
        // Fetches the panic buttons for the registered user. Returns before sending, with no
        // broadcast, when no UserAccountId is stored.
        try
        {
            HttpUrl url = new HttpUrl.Builder()
                    .scheme(scheme)
                    .host(host)
                    .port(port)
                    .addPathSegment("Panic")
                    .build();

            String userAccountId = PreferenceStore.getStringSetting(context, "UserAccountId");
            if ("".equals(userAccountId))
            {
                return;
            }

            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();

            userClient.newCall(request).enqueue(new Callback()
            {
                @Override
                public void onFailure(Call call, IOException e)
                {
                    Logger.error("updatePanic exception: " + e.toString());
                    BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.assistanceUpdateFailedAction, "");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException
                {
                    if (response.isSuccessful() == false)
                    {
                        BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.assistanceUpdateFailedAction, "");
                        return;
                    }

                    String responseString = response.body().string();
                    int statusCode = response.code();

                    try
                    {
                        JSONArray jsonArray = new JSONArray(responseString);
                        // Old buttons are deleted only after the body parses as an array, so
                        // malformed JSON keeps them, while an empty array deletes them all and
                        // saves none. saveTrigger receives true here and false in updateTriggers.
                        NotificationStore.deleteAssistanceButtons();

                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            // If an item fails to save partway through, buttons saved before it
                            // stay, the remaining items are skipped, and
                            // assistanceUpdateFailedAction is sent.
                            NotificationStore.saveTrigger(jsonObject, true);
                        }
                        BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.assistanceChangedAction, "");
                    }
                    catch (Exception ex)
                    {
                        BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.assistanceUpdateFailedAction, "");
                        Logger.logException(ex);
                    }

                    Logger.debug("updatePanic: " + statusCode + " - " + responseString);
                }
            });
        }
        catch (Exception ex)
        {
            Logger.error("updatePanic: " + ex);
            Logger.logException(ex);
            BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.assistanceUpdateFailedAction, "");
        }
    }
    //endregion

    //region Fence
    public void checkFenceStatus()
    {
        // Reports Inside or Outside for each stored fence, based on the fused provider's cached
        // last location. Nothing is sent without location permission or when that location is
        // null.
        if (checkLocationPermission())
        {
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(new OnSuccessListener<Location>()
                    {
                        @Override
                        public void onSuccess(Location location)
                        {
                            if (location != null)
                            {
                                lastLocation = location;

                                Map<String, String> statuses = new HashMap<>();
                                for (Fence fence : NotificationStore.getFences())
                                {
                                    // distanceBetween writes the distance in meters at index 0 and
                                    // the initial bearing at index 1, which is why the array has
                                    // two slots.
                                    float[] distanceResult = new float[2];
                                    Location.distanceBetween(
                                            location.getLatitude(), location.getLongitude(),
                                            fence.getLatitudeValue(), fence.getLongitudeValue(),
                                            distanceResult);

                                    // The two tests cover every distance, and a distance equal to
                                    // the radius counts as Inside: with radius 100, a distance of
                                    // 100.0 gives Inside and 100.5 gives Outside. The comparison
                                    // uses the stored radius, not the 100 m minimum applied in
                                    // createGeofence.
                                    if (distanceResult[0] <= fence.getRadiusValue())
                                    {
                                        statuses.put(fence.getIdentifierText(), "Inside");
                                    }
                                    if (distanceResult[0] > fence.getRadiusValue())
                                    {
                                        statuses.put(fence.getIdentifierText(), "Outside");
                                    }
                                }
                                // The map holds one status per fence identifier. When no fences
                                // are stored it is empty, and updateLocation returns without a
                                // request.
                                updateLocation(statuses);
                            }
                        }
                    });
        }
    }

    public void updateGeofence()
    {
        // Downloads the fence list and reconciles it with NotificationStore: fences in the reply
        // are saved, and stored fences absent from it are unregistered and deleted. Without a
        // stored UserAccountId the method returns before sending and before the setGeofences call
        // below.
        try
        {
            HttpUrl url = new HttpUrl.Builder()
                    .scheme(scheme)
                    .host(host)
                    .port(port)
                    .addPathSegment("Geofence")
                    .build();

            String userAccountId = PreferenceStore.getStringSetting(context, "UserAccountId");
            if ("".equals(userAccountId))
            {
                return;
            }

            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();

            userClient.newCall(request).enqueue(new Callback()
            {
                @Override
                public void onFailure(Call call, IOException e)
                {
                    Logger.error("updateGeofence exception: " + e.toString());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException
                {
                    if (response.isSuccessful() == false) { return; }

                    final String responseString = response.body().string();
                    final int statusCode = response.code();

                    try
                    {
                        JSONArray jsonArray = new JSONArray(responseString);
                        Logger.debug("Updating Fences " + jsonArray.length());

                        // An empty list removes every registration and every stored fence. This
                        // branch sends no geofenceChangedAction and leaves geofencesAdded
                        // unchanged.
                        if (jsonArray.length() == 0)
                        {
                            for (Fence fence : NotificationStore.getFences())
                            {
                                removeGeofence(fence.getIdentifierText());
                            }

                            NotificationStore.deleteFences();
                        }
                        else
                        {
                            // Starts with every stored identifier and crosses off each one found
                            // in the reply, leaving only stale fences. Example: stored A, B and C
                            // with a reply of B and D leaves A and C to remove, while B is updated
                            // and D is saved. A duplicate identifier in the reply is saved twice,
                            // and removing it from the set twice changes nothing.
                            HashSet<String> staleFenceIds = new HashSet<>();
                            for (Fence fence : NotificationStore.getFences())
                            {
                                staleFenceIds.add(fence.getIdentifierText());
                            }
                            for (int i = 0; i < jsonArray.length(); i++)
                            {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                String identifier = jsonObject.getString("identifier");
                                double radius = jsonObject.getDouble("radius");
                                NotificationStore.saveFenceLocation(
                                        identifier,
                                        jsonObject.getDouble("latitude"),
                                        jsonObject.getDouble("longitude"),
                                        radius);
                                staleFenceIds.remove(identifier);
                            }
                            Logger.debug("Removing Fences " + staleFenceIds.size());
                            for (String fenceId : staleFenceIds)
                            {
                                removeGeofence(fenceId);
                                NotificationStore.deleteFence(fenceId);
                            }

                            // Cleared so that the next setGeofences registers the updated list;
                            // this callback does not call setGeofences itself.
                            geofencesAdded = false;
                            BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.geofenceChangedAction, "");
                        }
                    }
                    catch (Exception ex)
                    {
                        Logger.error("Error creating geofence: ");
                        Logger.logException(ex);
                    }
                    Logger.debug("updateGeofence: " + statusCode + " - " + responseString);
                }
            });
        }
        catch (Exception ex)
        {
            Logger.error("updateGeofence: " + ex);
            Logger.logException(ex);
        }
        // Runs as soon as the request is enqueued, before the reply is handled, so it acts on the
        // fences that were stored before this update.
        setGeofences();
    }

    public void refreshLastLocation()
    {
        // Updates lastLocation from the fused provider's cached fix. A null result leaves the
        // previous value in place, and a missing permission is only logged.
        if (checkLocationPermission())
        {
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(new OnSuccessListener<Location>()
                    {
                        @Override
                        public void onSuccess(Location location)
                        {
                            if (location != null)
                            {
                                lastLocation = location;
                            }
                        }
                    });
        }
        else
        {
            Logger.debug("No permission to get last location");
        }
    }

    public void updateLocation(final Map<String, String> statuses)
    {
        // Posts one entry per fence, and afterwards records each status in NotificationStore: true
        // after a 2xx reply, false after a failure. Example: {F1: Inside} becomes [{"DeviceId":
        // id, "FenceId": "F1", "Status": "Inside"}]. The map is read again in the callbacks on
        // another thread.
        if (statuses.isEmpty()) { return; }

        HttpUrl url = new HttpUrl.Builder()
                .scheme(scheme)
                .host(host)
                .port(port)
                .addPathSegment("Geofence")
                .build();
        try
        {
            String identifier = PreferenceStore.getUniqueId(context);
            JSONArray jsonArray = new JSONArray();
            for (Map.Entry<String, String> entry : statuses.entrySet())
            {
                String fence = entry.getKey();
                String status = entry.getValue();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("DeviceId", identifier);
                jsonObject.put("FenceId", fence);
                jsonObject.put("Status", status);
                jsonArray.put(jsonObject);
                Logger.debug("updateLocation " + fence + " - " + status);
            }

            RequestBody body = RequestBody.create(jsonMediaType, jsonArray.toString());

            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

            userClient.newCall(request).enqueue(new Callback()
            {
                @Override
                public void onFailure(Call call, IOException e)
                {
                    Logger.error("updateLocation exception: " + e.toString());
                    for (Map.Entry<String, String> entry : statuses.entrySet())
                    {
                        String fence = entry.getKey();
                        String status = entry.getValue();
                        NotificationStore.saveFence(fence, status, false);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException
                {
                    // A non-2xx reply returns without saving any status and without
                    // locationChangedAction, so neither the true nor the false record is written.
                    if (response.isSuccessful() == false) { return; }

                    String responseString = response.body().string();
                    int statusCode = response.code();
                    for (Map.Entry<String, String> entry : statuses.entrySet())
                    {
                        String fence = entry.getKey();
                        String status = entry.getValue();
                        NotificationStore.saveFence(fence, status, true);
                    }
                    Logger.debug("updateLocation: " + statusCode + " - " + responseString);
                    BroadcastHelper.sendBroadcast(BroadcastHelper.locationChangedAction);
                }
            });
        }
        catch (Exception ex)
        {
            // Reached when building the JSON or the call fails before sending. The statuses are
            // stored with false, as after a network failure.
            for (Map.Entry<String, String> entry : statuses.entrySet())
            {
                String fence = entry.getKey();
                String status = entry.getValue();
                NotificationStore.saveFence(fence, status, false);
            }
            Logger.error("updateLocation exception");
        }
    }

    /**
     * Shows a toast for a failed geofence registration and ignores successes. Codes 1000, 1001,
     * 1002 and 1005 each have their own message; any other failure code except 1004 gets the
     * generic one.
     */
    @Override
    public void onResult(final Status status)
    {
        String message;

        if (status.isSuccess() == false)
        {
            if (status.getStatusCode() == 1000)
            {
                message = "Location is not enabled for geofence";
            }
            else if (status.getStatusCode() == 1001)
            {
                message = "Too many geofences";
            }
            else if (status.getStatusCode() == 1002)
            {
                message = "Too many pending intents for geofence";
            }
            else if (status.getStatusCode() == 1004)
            {
                // Code 1004 shows its settings hint only the first time and afterwards returns
                // silently for the life of this object. The other codes show a toast for every
                // failure.
                if (showAccuracyHint)
                {
                    Toast.makeText(context, "Please enable 'Improve Location Accuracy' in Settings", Toast.LENGTH_SHORT).show();
                    showAccuracyHint = false;
                }
                return;
            }
            else if (status.getStatusCode() == 1005)
            {
                message = "Geofences added too frequently";
            }
            else
            {
                message = "Error adding geofence";
            }

            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
    //endregion

    public void updateNotifications()
    {
        try
        {
            // Needs both a push token and a user account id. The token becomes the last path
            // segment, so token T requests /Notification/T.
            String token = PreferenceStore.getStringSetting(context, "UserToken");
            String userAccountId = PreferenceStore.getStringSetting(context, "UserAccountId");
            if ("".equals(userAccountId) || "".equals(token))
            {
                return;
            }

            HttpUrl url = new HttpUrl.Builder()
                    .scheme(scheme)
                    .host(host)
                    .port(port)
                    .addPathSegment("Notification")
                    .addPathSegment(token)
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();

            userClient.newCall(request).enqueue(new Callback()
            {
                @Override
                public void onFailure(Call call, IOException e)
                {
                    Logger.error("updateNotifications exception: " + e.toString());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException
                {
                    if (response.isSuccessful() == false) { return; }

                    String responseString = response.body().string();
                    int statusCode = response.code();

                    try
                    {
                        // The body is read as an array of notification id strings, and each id
                        // goes to fetchNotification. Because fetchNotification skips ids already
                        // stored, repeated polling downloads only new notifications. Parse errors
                        // are dropped without logging, though the debug line below still prints
                        // the body.
                        JSONArray jsonArray = new JSONArray(responseString);

                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            fetchNotification(jsonArray.getString(i));
                        }
                    }
                    catch (Exception ex) { }
                    Logger.debug("updateNotifications: " + statusCode + " - " + responseString);
                }
            });
        }
        catch (Exception ex)
        {
            Logger.error("updateNotifications: " + ex);
        }
    }

    public void reportAllFences()
    {
        // Collects fences whose isActiveValue is false and resends them through updateLocation,
        // using each fence's getMessageText as its status value.
        final Map<String, String> statuses = new HashMap<>();
        for (Fence fence : NotificationStore.getFences())
        {
            if (fence.isActiveValue() == false)
            {
                statuses.put(fence.getIdentifierText(), fence.getMessageText());
            }
        }

        if (statuses.isEmpty() == false)
        {
            updateLocation(statuses);
        }
    }

    public void updateResults()
    {
        try
        {
            HttpUrl url = new HttpUrl.Builder()
                    .scheme(scheme)
                    .host(host)
                    .port(port)
                    .addPathSegment("ActivationResults")
                    .build();

            // Admin-only: without AdminEnabled the method returns before sending, with no
            // broadcast.
            boolean isAdmin = PreferenceStore.getBooleanSetting(context, "AdminEnabled");
            if (!isAdmin)
            {
                return;
            }

            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();

            adminClient.newCall(request).enqueue(new Callback()
            {
                @Override
                public void onFailure(Call call, IOException e)
                {
                    Logger.error("updateResults exception: " + e.toString());
                    BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.resultsUpdateFailedAction, "");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException
                {
                    if (response.isSuccessful() == false)
                    {
                        BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.resultsUpdateFailedAction, "");
                        return;
                    }

                    String responseString = response.body().string();
                    int statusCode = response.code();

                    try
                    {
                        // Each result object is saved as received, and nothing stored earlier is
                        // removed here. A parse failure partway keeps the results already saved
                        // and sends resultsUpdateFailedAction.
                        JSONArray jsonArray = new JSONArray(responseString);

                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            NotificationStore.saveResult(jsonObject);
                        }
                        BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.resultsUpdatedAction, "");
                    }
                    catch (Exception ex)
                    {
                        Logger.logException(ex);
                        BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.resultsUpdateFailedAction, "");
                    }
                    Logger.debug("updateResults: " + statusCode + " - " + responseString);
                }
            });
        }
        catch (Exception ex)
        {
            Logger.error("updateResults: " + ex);
            Logger.logException(ex);
            BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.resultsUpdateFailedAction, "");
        }
    }

    public void updateTriggers()
    {
        try
        {
            HttpUrl url = new HttpUrl.Builder()
                    .scheme(scheme)
                    .host(host)
                    .port(port)
                    .addPathSegment("Trigger")
                    .build();

            // Admin-only in the same way as updateResults: without AdminEnabled it returns
            // silently before sending.
            boolean isAdmin = PreferenceStore.getBooleanSetting(context, "AdminEnabled");
            if (!isAdmin) { return; }

            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();

            adminClient.newCall(request).enqueue(new Callback()
            {
                @Override
                public void onFailure(Call call, IOException e)
                {
                    Logger.error("updateTriggers exception: " + e.toString());
                    BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.triggerUpdateFailedAction, "");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException
                {
                    if (response.isSuccessful() == false)
                    {
                        BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.triggerUpdateFailedAction, "");
                        return;
                    }

                    String responseString = response.body().string();
                    int statusCode = response.code();

                    try
                    {
                        JSONArray jsonArray = new JSONArray(responseString);
                        // The order of these calls matters: setTriggersRemove runs before any
                        // trigger is saved, and deleteTriggers runs after all are saved. If
                        // parsing fails partway, deleteTriggers is skipped and the failure
                        // broadcast is sent instead.
                        NotificationStore.setTriggersRemove();

                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            NotificationStore.saveTrigger(jsonObject, false);
                        }
                        NotificationStore.deleteTriggers();
                        BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.triggersUpdatedAction, "");
                    }
                    catch (Exception ex)
                    {
                        Logger.logException(ex);
                        BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.triggerUpdateFailedAction, "");
                    }

                    Logger.debug("updateTriggers: " + statusCode + " - " + responseString);
                }
            });
        }
        catch (Exception ex)
        {
            Logger.error("updateTriggers: " + ex);
            Logger.logException(ex);
            BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.triggerUpdateFailedAction, "");
        }
    }

    //region Media Uploads
    public void uploadMedia(ArrayList<MediaItem> mediaItems)
    {
        // Uploads all items as one multipart form through the admin client, then writes the
        // returned server paths back into the same MediaItem objects. Callers learn of completion
        // only through uploadSuccessAction or uploadFailureAction.
        HttpUrl url = new HttpUrl.Builder()
                .scheme(scheme)
                .host(host)
                .port(port)
                .addPathSegment("Upload")
                .build();

        MultipartBody.Builder multipartBody = new MultipartBody.Builder().setType(MultipartBody.FORM);
        int i = 0;
        for(MediaItem mediaItem : mediaItems)
        {
            // Parts are named by position and use that name as both field name and file name:
            // three items give media-0, media-1 and media-2. The paths in the reply are matched
            // back to the items by the same order.
            String name = "media-" + i;
            multipartBody.addFormDataPart(name, name,
                    RequestBody.create(MediaType.parse(mediaItem.label), mediaItem.data));
            i++;
        }

        Request request = new Request.Builder()
                .url(url)
                .post(multipartBody.build())
                .build();

        Logger.debug("uploadMedia");
        // Sent with the admin client, so an upload carries the admin Authorization header.
        adminClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.error("upload exception: " + e.toString());
                BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.uploadFailureAction, "");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String responseString = response.body().string();
                    int statusCode = response.code();

                    try {
                        // Paths are assigned by index. A shorter array leaves the later items
                        // unchanged; a longer one makes get throw after the earlier paths are
                        // already set, which sends uploadFailureAction.
                        JSONArray paths = new JSONArray(responseString);
                        for(int i = 0; i < paths.length(); i++)
                        {
                            mediaItems.get(i).path = paths.getString(i);
                        }
                        BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.uploadSuccessAction, "");
                    } catch (Exception ex) {
                        Logger.error("uploadMedia exception" + ex);
                        BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.uploadFailureAction, "");
                    }
                }
                else {
                    BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.uploadFailureAction, "");
                }
            }
        });
    }
    //endregion

    //region Account Activation Messages
    public String toAccountId(String invitation)
    {
        // Reads the fourth dash-separated part as hexadecimal and returns it in decimal, so
        // "a-b-c-1f-e" gives "31". Fewer than four parts, or a part that is not hex, makes this
        // throw.
        String accountIdHex = invitation.split("-")[3];
        return String.valueOf(Integer.parseInt(accountIdHex, 16));
    }

    public void activate(ActivationMessage payload, boolean isFallbackMode)
    {
        // Fallback mode posts to the Panic path with the user client; otherwise the request goes
        // to Activation with the admin client.
        HttpUrl url = new HttpUrl.Builder()
                .scheme(scheme)
                .host(host)
                .port(port)
                .addPathSegment(isFallbackMode ? "Panic" : "Activation")
                .build();

        OkHttpClient client = isFallbackMode ? userClient : adminClient;
        // newBuilder keeps the interceptor and shares the connection pool, changing only the read
        // timeout for this call to 30 seconds.
        client = client.newBuilder()
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        // Gson turns the payload's fields into the JSON body as they stand.
        String activationMessage = new Gson().toJson(payload);
        RequestBody body = RequestBody.create(jsonMediaType, activationMessage);

        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        Logger.debug("activate req: " + activationMessage);

        client.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                Logger.error("activate failure exception: " + e.toString());
                BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.activationFailureAction, "");
            }

            @Override
            public void onResponse(Call call, Response response)
            {
                if (response.isSuccessful() == false)
                {
                    BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.activationFailureAction, "");
                    Logger.error("activate response code: " + response.code());
                    return;
                }

                try
                {
                    String responseString = response.body().string();
                    Logger.debug("activate response (" + response.code() + "): " + responseString);

                    JSONObject jsonObject = new JSONObject(responseString);
                    // The reply's Status text becomes the value of the success broadcast. A body
                    // without Status throws and is reported as a failure.
                    String resultValue = jsonObject.getString("Status");

                    // The analytics event is logged only on success.
                    analytics.logEvent("Activate", new Bundle());
                    BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.activationSuccessAction, resultValue);
                }
                catch (Exception ex)
                {
                    Logger.error("activate response exception: " + ex.toString());
                    BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.activationFailureAction, "");
                    Logger.error("activate response code: " + response.code());
                }
            }
        });
    }
    //endregion

    //region Admin methods
    public void adminLogin(String accountId, String username, String password)
    {
        try
        {
            // Stores the given credentials, then checks them with a GET to User through the admin
            // client. The outcome arrives as loginSuccessAction or loginFailureAction.
            HttpUrl url = new HttpUrl.Builder()
                    .scheme(scheme)
                    .host(host)
                    .port(port)
                    .addPathSegment("User")
                    .build();

            // The account key is cleared first because the interceptor prefers it over username
            // and password. An old key left in place would authenticate this request instead of
            // the entered credentials.
            PreferenceStore.setStringSetting(context, "AdminAccountKeyKey", "");
            PreferenceStore.setStringSetting(context, "AdminAccountId", accountId);
            PreferenceStore.setStringSetting(context, "AdminUsername", username);
            PreferenceStore.setStringSetting(context, "AdminPassword", password);
            analytics.setUserProperty("senderAccountId", accountId);
            analytics.setUserProperty("senderUsername", username);

            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();

            adminClient.newCall(request).enqueue(new Callback()
            {
                @Override
                public void onFailure(Call call, IOException e)
                {
                    Logger.error("adminLogin exception: " + e.toString());
                    BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.loginFailureAction, "");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException
                {
                    if (response.isSuccessful() == false)
                    {
                        // A rejected login clears the stored admin credentials and key and
                        // disables admin mode, so admin-only methods return early afterwards.
                        PreferenceStore.setBooleanSetting(context, "AdminEnabled", false);
                        PreferenceStore.setIntSetting(context, "AdminAccountId", 0);
                        PreferenceStore.setStringSetting(context, "AdminUsername", "");
                        PreferenceStore.setStringSetting(context, "AdminPassword", "");
                        PreferenceStore.setStringSetting(context, "AdminAccountKeyKey", "");

                        BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.loginFailureAction, "");
                        return;
                    }

                    String responseString = response.body().string();
                    int statusCode = response.code();
                    try
                    {
                        JSONObject jsonObject = new JSONObject(responseString);

                        // AdminEnabled is written before the other fields are read. A reply
                        // missing one of those fields therefore leaves admin mode enabled while
                        // loginFailureAction is sent.
                        PreferenceStore.setBooleanSetting(context, "AdminEnabled", true);
                        PreferenceStore.setStringSetting(context, "AdminName", jsonObject.getString("Name"));
                        PreferenceStore.setStringSetting(context, "AdminOrganization", jsonObject.getString("Organization"));

                        String accountKey = jsonObject.getString("AccountKey");
                        // The key is stored only when it is non-empty and not the text "null",
                        // which JSONObject.getString returns for a JSON null. Once stored, later
                        // admin requests authenticate with it and the interceptor blanks the
                        // username and password.
                        if (accountKey != null && !accountKey.equals("")  && !accountKey.equals("null"))
                            PreferenceStore.setStringSetting(context, "AdminAccountKeyKey", accountKey);
                        PreferenceStore.setStringSetting(context, "MediaBaseURIKey", jsonObject.getString("MediaUrl"));
                        PreferenceStore.setStringSetting(context, "UserAccountIconKey", jsonObject.getString("AccountIcon"));

                        // Triggers are refreshed right after a successful login, through the
                        // shared instance, and reported by updateTriggers' own broadcasts.
                        getInstance().updateTriggers();

                        analytics.setUserProperty("username", username);
                        analytics.setUserProperty("accountId", accountId);

                        BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.loginSuccessAction, "");
                        HashMap<String, String> extras = new HashMap<>();
                        extras.put("Value", "Admin");
                        extras.put("Update", "True");
                        BroadcastHelper.sendBroadcastWithExtras(BroadcastHelper.authChangedAction, extras);

                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.METHOD,"Sender");
                        analytics.logEvent("login", bundle);
                    }
                    catch (Exception ex)
                    {
                        BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.loginFailureAction, "");
                    }
                    Logger.debug("adminLogin: " + statusCode + " - " + responseString);
                }
            });
        }
        catch (Exception ex)
        {
            Logger.error("adminLogin: " + ex);
            BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.loginFailureAction, "");
        }
    }

    public void fetchResultDetail(String instanceId, final ResultDetailListener listener)
    {
        try
        {
            // Fetches and parses the results of one activation for the admin. The listener gets
            // onResultDetail on success and onFinished on an HTTP error or parse failure. A
            // transport failure only broadcasts, and without AdminEnabled the method returns
            // without notifying the listener.
            HttpUrl url = new HttpUrl.Builder()
                    .scheme(scheme)
                    .host(host)
                    .port(port)
                    .addPathSegment("ActivationResults").addPathSegment(instanceId)
                    .build();

            boolean isAdmin = PreferenceStore.getBooleanSetting(context, "AdminEnabled");
            if (!isAdmin) { return; }

            final Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();

            adminClient.newCall(request).enqueue(new Callback()
            {
                @Override
                public void onFailure(Call call, IOException e)
                {
                    Logger.error("updateResults exception: " + e.toString());
                    BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.resultDetailFetchFailedAction, "");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException
                {
                    if (response.isSuccessful() == false)
                    {
                        BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.resultDetailFetchFailedAction, "");
                        listener.onFinished();
                        return;
                    }

                    String responseString = response.body().string();
                    int statusCode = response.code();

                    try
                    {
                        JSONObject jsonObject = new JSONObject(responseString);

                        ResultDetail detail = new ResultDetail();
                        detail.InstanceId = jsonObject.getString("InstanceId");
                        detail.Name = jsonObject.getString("Name");
                        detail.Site = jsonObject.getString("Site");

                        // The pattern has no time zone, so setTimeZone makes the text be read as
                        // GMT. parse ignores any text after the seconds.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                        detail.SentDate = simpleDateFormat.parse(jsonObject.getString("SentDate"));

                        JSONObject totalsObject = jsonObject.getJSONObject("Totals");
                        // Each key of Totals becomes one stats entry named after that key, with
                        // Errors and Warnings mapped to the Error and Warning fields.
                        Iterator<String> keys = totalsObject.keys();
                        while( keys.hasNext() )
                        {
                            String key = keys.next();
                            JSONObject totalObject = totalsObject.getJSONObject(key);

                            ResultDetailResponseStats stats = new ResultDetailResponseStats();
                            stats.Name = key;
                            stats.Busy = totalObject.getInt("Busy");
                            stats.Error = totalObject.getInt("Errors");
                            stats.Success = totalObject.getInt("Success");
                            stats.Warning = totalObject.getInt("Warnings");
                            detail.Stats.add(stats);
                        }

                        JSONArray responseArray = jsonObject.getJSONArray("ResponseOptions");

                        // Two passes are used: the first sums all counts so the second can give
                        // each option its share. Counts of 3 and 1 make a total of 4 and
                        // percentages of 75.0 and 25.0; with a total of 0, Percentage keeps its
                        // default.
                        int totalResponses = 0;
                        for(int i = 0; i < responseArray.length(); i++)
                        {
                            JSONObject responseObject = responseArray.getJSONObject(i);
                            totalResponses += responseObject.getInt("Count");
                        }

                        for(int i = 0; i < responseArray.length(); i++)
                        {
                            JSONObject responseObject = responseArray.getJSONObject(i);

                            ResultDetailResponseSummary responseSummary = new ResultDetailResponseSummary();
                            responseSummary.Name = responseObject.getString("Name");
                            responseSummary.Count = responseObject.getInt("Count");

                            responseSummary.Emergency = responseObject.getBoolean("Emergency");
                            if (totalResponses > 0)
                            {
                                responseSummary.Percentage = responseSummary.Count * 100.0 / totalResponses;
                            }
                            detail.Summaries.add(responseSummary);
                        }

                        JSONArray detailsArray = jsonObject.getJSONArray("Responses");

                        for(int i = 0; i < detailsArray.length(); i++)
                        {
                            JSONObject responseObject = detailsArray.getJSONObject(i);
                            ResultDetailResponse responseDetail = new ResultDetailResponse();
                            responseDetail.Name = responseObject.getString("Name");
                            responseDetail.Response = responseObject.getString("Response");
                            // If either coordinate is null, both are set to 0.0, so each response
                            // has both coordinates or neither.
                            responseDetail.Latitude = responseObject.isNull("Latitude") || responseObject.isNull("Longitude") ? 0.0 : responseObject.getDouble("Latitude");
                            responseDetail.Longitude = responseObject.isNull("Latitude") || responseObject.isNull("Longitude") ? 0.0 : responseObject.getDouble("Longitude");
                            detail.Responses.add(responseDetail);
                        }

                        // The broadcast is sent before listener.onResultDetail, and both run on
                        // the OkHttp callback thread.
                        BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.resultDetailFetchedAction, "");
                        listener.onResultDetail(detail);
                    }
                    catch (Exception ex)
                    {
                        Logger.logException(ex);
                        BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.resultDetailFetchFailedAction, "");
                        listener.onFinished();
                    }
                    Logger.debug("fetchResultDetail: " + statusCode + " - " + responseString);
                }
            });
        }
        catch (Exception ex)
        {
            Logger.error("fetchResultDetail: " + ex);
            Logger.logException(ex);
            // An exception while building the request sends resultsUpdateFailedAction and makes no
            // listener call.
            BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.resultsUpdateFailedAction, "");
        }
    }
    //endregion

    //region User methods
    public void registerClient(String strInvitation)
    {
        // Registers this device for push messages with the server. A non-empty invitation marks a
        // user request, which shows toasts and sends success or failure broadcasts. An empty
        // invitation re-registers with the stored one and reports only a 401, as
        // registrationLicenseAction.
        HttpUrl url = new HttpUrl.Builder()
                .scheme(scheme)
                .host(host)
                .port(port)
                .addPathSegment("Client")
                .build();

        // Keeps the text after the last slash, so a link ending in /abc and the bare code abc both
        // give abc. Java's split drops trailing empty parts, so "abc/" also gives abc, and empty
        // input gives an empty invitation.
        final String invitation = strInvitation.split("/")[strInvitation.split("/").length - 1];
        boolean userRequest = !"".equals(invitation);

        Logger.debug("registerClient: " + userRequest);
        try
        {
            String adjustedInvitation = userRequest ? invitation : PreferenceStore.getStringSetting(context, "UserInvitation");
            String identifier = PreferenceStore.getUniqueId(context);
            String token = PreferenceStore.getStringSetting(context, "UserToken");
            String name;
            // Up to API 31 the Bluetooth name from secure settings serves as the display name.
            // Newer versions use DeviceInfo.getDeviceName, which is also sent as Device.
            if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.S)
            {
                name = Settings.Secure.getString(context.getContentResolver(), "bluetooth_name");
            }
            else
            {
                name = DeviceInfo.getDeviceName();
            }
            // A missing push token sends registrationFailureAction even on a background call,
            // whereas a missing invitation returns silently.
            if ("".equals(token))
            {
                BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.registrationFailureAction, "");
                return;
            }
            if ("".equals(adjustedInvitation))
            {
                return;
            }

            JSONObject json = new JSONObject();
            json.put("Type", "FCM");
            json.put("Dev", "false");
            json.put("Invitation", adjustedInvitation);
            json.put("Identifier", identifier);
            json.put("Token", token);
            json.put("Name", name);
            json.put("Device", DeviceInfo.getDeviceName());
            json.put("OSVersion", Build.VERSION.RELEASE);
            json.put("AppVersion", "2024.1.1");

            analytics.setUserProperty("receiverIdentifier", identifier);

            RequestBody body = RequestBody.create(jsonMediaType, json.toString());

            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

            if(userRequest)
            {
                Toast.makeText(context, "Registering", Toast.LENGTH_SHORT).show();
            }

            userClient.newCall(request).enqueue(new Callback()
            {
                @Override
                public void onFailure(Call call, IOException e)
                {
                    Logger.error("registerClient exception: " + e.toString());
                    if (userRequest)
                    {
                        BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.registrationFailureAction, "");
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException
                {
                    // The body is read before the status check so that a 402 reply can supply the
                    // organization name.
                    final int statusCode = response.code();
                    final String responseString = response.body().string();
                    Logger.debug("registerClient: " + statusCode + " - " + responseString);

                    if (response.isSuccessful() == false)
                    {
                        // Failure handling depends on who started the call. A 401 in the
                        // background reports a license problem. A 402 on a user request reports
                        // contact-not-found with the server's Organization or "your
                        // administrator". Other failures reach the user only for user requests.
                        if (statusCode == 401 && !userRequest)
                        {
                            BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.registrationLicenseAction, "");
                        }
                        else if (statusCode == 402 && userRequest)
                        {
                            String organizationName;

                            try
                            {
                                organizationName = new JSONObject(responseString).getString("Organization");
                            } catch (Exception ex) {
                                organizationName = "your administrator";
                            }

                            BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.contactNotFoundAction, organizationName);
                        }
                        else if (userRequest)
                        {
                            BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.registrationFailureAction, "");
                        }

                        return;
                    }

                    try
                    {
                        JSONObject jsonObject = new JSONObject(responseString);

                        // These settings are written before toAccountId runs. If that call throws,
                        // they stay stored and the catch below handles the failure.
                        PreferenceStore.setBooleanSetting(context, "UserEnabled", true);
                        PreferenceStore.setStringSetting(context, "UserInvitation", adjustedInvitation);

                        String name = jsonObject.getString("Name");
                        PreferenceStore.setStringSetting(context, "UserName", name);
                        PreferenceStore.setStringSetting(context, "UserOrganization", jsonObject.getString("Organization"));
                        PreferenceStore.setStringSetting(context, "MediaBaseURIKey", jsonObject.getString("MediaUrl"));

                        // The account id is derived from the invitation text, not taken from the
                        // reply.
                        String accountId = toAccountId(adjustedInvitation);
                        PreferenceStore.setStringSetting(context, "UserAccountId", accountId);
                        PreferenceStore.setStringSetting(context, "UserAccountKeyKey", jsonObject.getString("AccountKey"));
                        PreferenceStore.setStringSetting(context, "UserAccounIcontKey", jsonObject.getString("AccountIcon"));
                        analytics.setUserProperty("receiverInvitation", adjustedInvitation);
                        analytics.setUserProperty("receiverAccountId", accountId);
                        analytics.setUserProperty("receiverName", name);

                        if (userRequest)
                        {
                            BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.registrationSuccessAction, "");

                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.METHOD,"Receiver");
                            analytics.logEvent("login", bundle);
                            HashMap<String, String> extras = new HashMap<>();
                            extras.put("Value", "User");
                            extras.put("Update", "True");
                            BroadcastHelper.sendBroadcastWithExtras(BroadcastHelper.authChangedAction, extras);
                        }
                    }
                    catch (Exception ex)
                    {
                        if (userRequest)
                        {
                            BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.registrationFailureAction, "");
                        }
                    }
                }
            });
        }
        catch (Exception ex)
        {
            Logger.error("registerClient: " + ex);
            if (userRequest)
            {
                BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.registrationFailureAction, "");
            }
        }
    }
    //endregion

    //region Helpers
    public boolean checkLocationPermission()
    {
        // Returns true only when both fine and coarse location permissions are granted.
        Logger.debug("checkLocationPermission()");
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns the cached fix without querying the provider, so the value may be null or older than
     * the device's current position.
     */
    public Location getLastLocation() { return lastLocation; }

    /**
     * Runs when Play services connects. It registers fences now that addGeofences can be called,
     * then creates the Geocoder used by reverseGeocode.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle)
    {
        setGeofences();

        try{
        // If construction throws, geocoder stays null and reverseGeocode returns empty strings.
        geocoder = new Geocoder(context, Locale.getDefault());}
        catch (Exception ex){
            android.util.Log.e("CloudAPI", "Could not create Geocoder");
            geocoder = null;
        }
    }

    /**
     * Suspension is ignored here; GoogleApiClient tries to restore the connection by itself, and
     * onConnected runs again when it does.
     */
    @Override
    public void onConnectionSuspended(int cause) {
    }

    /**
     * A failed connection is only logged; setGeofences, addGeofence and removeGeofence call
     * connect again when next used.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        android.util.Log.e("CloudAPI", "onConnectionFailed()");
    }

    public void fetchNotification(String notificationId)
    {
        try
        {
            // Downloads one notification's JSON from the media base URL, which is stored at
            // registration or admin login, and saves it. With base B and id 42 the URL is
            // B/notifications/42.json. Ids already in the store are skipped.
            String baseUrl = PreferenceStore.getStringSetting(context, "MediaBaseURIKey");
            String notificationUrl = baseUrl + "/notifications/" + notificationId + ".json";
            if (notificationId == null || notificationId.equals(""))
            {
                return;
            }
            if (NotificationStore.hasNotification(notificationId))
            {
                return;
            }

            // Request.Builder.url throws IllegalArgumentException for text that is not an http or
            // https URL, for example when no base is stored; the outer catch logs it.
            Request request = new Request.Builder()
                    .url(notificationUrl)
                    .get()
                    .build();

            mediaClient.newCall(request).enqueue(new Callback()
            {
                @Override
                public void onFailure(Call call, IOException e)
                {
                    Logger.error("fetchNotification exception: " + e.toString());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException
                {
                    if (response.isSuccessful() == false) { return; }

                    String responseString = response.body().string();
                    int statusCode = response.code();

                    try
                    {
                        JSONObject jsonObject = new JSONObject(responseString);
                        // A body that is not a JSON object is dropped without logging, but the
                        // debug line below still prints it.
                        NotificationStore.saveNotification(jsonObject);
                    }
                    catch (Exception ex) { }
                    Logger.debug("fetchNotification: " + statusCode + " - " + responseString);
                }
            });
        } catch (Exception ex)
        {
            Logger.error("updateNotifications: " + ex);
        }
    }

    public synchronized String reverseGeocode(Location location)
    {
        // Returns the first address line for a location, or an empty string. The method is
        // synchronized so concurrent callers use the geocoder one at a time; getFromLocation
        // blocks until it has an answer.
        if (geocoder == null) return "";
        // When both coordinates are below 1, as with (0.0, 0.0), this returns empty without a
        // lookup; a single coordinate below 1 does not trigger this.
        if (location.getLatitude() < 1 && location.getLongitude() < 1) { return ""; }

        try
        {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            // At most one address is requested, and only its first line is returned. An exception
            // is logged and also yields an empty string.
            List<Address> addresses = geocoder.getFromLocation(
                    latitude,
                    longitude,
                    1);

            if(addresses.size() > 0)
            {
                return addresses.get(0).getAddressLine(0);
            }
        }
        catch(Exception e)
        {
            Logger.error("Exception during reverse geocode");
            Logger.logException(e);
        }

        return "";
    }
    //endregion
}
