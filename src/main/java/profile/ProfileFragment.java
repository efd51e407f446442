/*
 * Shows the profile screen: whether the user is logged in for sending and for receiving
 * notifications, geofence status and circles on a map, a version line, a support link and a hidden
 * debug menu. onCreateView binds the views and asks for the map asynchronously. onStart registers
 * a local broadcast receiver and refreshes everything, and onStop unregisters it. Broadcasts and
 * button clicks lead to updateAccountViews, updateFenceStatus and updateFenceCircles, which read
 * PreferenceStore and NotificationStore. fenceIndex is shared by updateFenceStatus and
 * showNextFence, so the status text and the camera step through the fences together.
 */
package profile;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.maps.android.SphericalUtil;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.squareup.picasso.Picasso;
import com.mivodor.mobileclient.CustomScrollView;
import com.mivodor.mobileclient.MyApplication;
import com.mivodor.mobileclient.mitel.R;
import com.mivodor.mobileclient.profile.AdminLoginActivity;
import com.mivodor.mobileclient.profile.UserLoginActivity;

import app.cloudapi.BroadcastHelper;
import app.cloudapi.CloudApi;
import app.cloudapi.PreferenceStore;
import app.store.Fence;
import app.store.NotificationStore;

import app.logging.Logger;

import java.util.HashMap;
import java.util.List;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import com.google.android.gms.maps.CameraUpdateFactory;

import com.google.android.gms.maps.model.CircleOptions;

/**
 * One instance is both the click listener for its own buttons and the callback that receives the
 * map. onClick tells the clicked views apart by comparing references.
 */
public class ProfileFragment extends Fragment implements View.OnClickListener, OnMapReadyCallback {

    /**
     * Kept because updateVersionText looks up the version view through it, so it must be inflated
     * before that method runs.
     */
    private View rootView;
    /**
     * Set in onCreateView and used afterwards for preference reads and for registering and
     * unregistering the receiver. It is null until onCreateView has run.
     */
    private Context context;

    private TextView versionText;

    private BroadcastReceiver profileReceiver;

    private TextView welcomeText;

    private TextView sendingOrgText;
    private Button sendingButton;
    private ImageView sendingIcon;

    private TextView receivingOrgText;
    private Button receivingButton;
    private ImageView receivingIcon;

    private TextView locationText;
    private ImageView locationIndicator;

    private Button supportButton;
    private ImageView supportImage;

    private CustomScrollView scrollView;
    private SupportMapFragment mapFragment;
    /**
     * Null until onMapReady delivers it. updateFenceCircles does nothing while it is null.
     */
    private GoogleMap map;
    /**
     * updateFenceCircles hides this button first and shows it again only after drawing at least
     * one circle.
     */
    private ImageView fenceLocationButton;

    /**
     * Index of the fence that showNextFence frames next and that updateFenceStatus reports. Both
     * reset it to 0 once it reaches the list size, because the list can change between calls. With
     * 3 fences, taps frame fences 0, 1 and 2, then index 3 wraps back to 0.
     */
    private int fenceIndex = 0;
    /**
     * Counts taps on the support image. It is zeroed in onStart and onStop, so all ten taps have to
     * happen while the screen stays visible.
     */
    private int debugTapCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.profile_fragment, container, false);

        welcomeText = rootView.findViewById(R.id.profile_username);

        LinearLayout sending = rootView.findViewById(R.id.profile_sending_layout);
        sendingOrgText = rootView.findViewById(R.id.profile_sending_org);
        sendingButton = rootView.findViewById(R.id.profile_sending_button);
        // The click is routed to this fragment's onClick, which matches it by reference against
        // sendingButton.
        sendingButton.setOnClickListener(this);
        sendingIcon = rootView.findViewById(R.id.profile_sending_icon);

        LinearLayout receiving = rootView.findViewById(R.id.profile_receiving_layout);
        receivingOrgText = rootView.findViewById(R.id.profile_receiving_org);
        receivingButton = rootView.findViewById(R.id.profile_receiving_button);
        receivingButton.setOnClickListener(this);
        receivingIcon = rootView.findViewById(R.id.profile_receiving_icon);

        locationIndicator = rootView.findViewById(R.id.profile_location_indicator);
        locationText = rootView.findViewById(R.id.profile_location_text);

        // rootView must already be inflated here, because updateVersionText finds its view through
        // it.
        updateVersionText();

        supportButton = rootView.findViewById(R.id.profile_support_button);
        supportButton.setOnClickListener(this);
        supportImage = rootView.findViewById(R.id.profile_support_image);
        supportImage.setOnClickListener(this);

        if (isAdded()) {
            // The map fragment is nested in this layout, so it is found through the child fragment
            // manager. getMapAsync calls onMapReady later, not during this call.
            mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.profile_map);
            mapFragment.getMapAsync(this);
        }

        // mapFragment is only assigned inside the isAdded() branch above, and this line and everything
        // after it rely on that assignment.
        scrollView = rootView.findViewById(R.id.profile_scrollview);
        View mapLayout = mapFragment.getView();
        // Without this, drags on the map could be taken by the enclosing scroll view, so the page
        // would scroll instead of the map panning. ACTION_DOWN and ACTION_MOVE return false so the
        // map still gets them. ACTION_UP and other actions are consumed.
        mapLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        scrollView.requestDisallowInterceptTouchEvent(false);
                        return true;

                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        // Disallow ScrollView to intercept touch events.
                        scrollView.requestDisallowInterceptTouchEvent(true);
                        return false;

                    default:
                        return true;
                }
            }
        });

        fenceLocationButton = rootView.findViewById(R.id.profile_fence_location_button);
        // SRC_IN replaces the drawable's colours with green while keeping its alpha shape.
        int green = ContextCompat.getColor(context, R.color.green);
        fenceLocationButton.getDrawable().setColorFilter(green, PorterDuff.Mode.SRC_IN);
        // Each tap frames the next fence in the list.
        fenceLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNextFence();
            }
        });

        Logger.log("Profile View Fence");
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.log("Profile Start Fence");

        // Taps from an earlier visible period do not count toward the ten needed.
        debugTapCount = 0;

        profileReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // authChanged and unregisterSuccess fall through to updateAccountViews at the end.
                // Every other branch returns early.
                if (intent.getAction() == BroadcastHelper.authChangedAction) {
                    // ignore this since we will update anyway
                } else if (intent.getAction() == BroadcastHelper.locationChangedAction) {
                    // A location change affects only the status text, not the circles or the
                    // account views.
                    updateFenceStatus();
                    return;
                } else if (intent.getAction() == BroadcastHelper.geofenceChangedAction) {
                    Logger.log("Fences changed");
                    // Circles are redrawn before the status text is recomputed from the same fence
                    // list.
                    updateFenceCircles();
                    updateFenceStatus();
                    return;
                } else if (intent.getAction() == BroadcastHelper.unregisterSuccessAction) {
                    // Clears the stored receiving-account settings and the locally stored
                    // notifications, assistance buttons and fences. It then broadcasts auth and
                    // geofence changes so listeners can refresh.
                    Toast.makeText(getContext(), "Unregistered", Toast.LENGTH_SHORT).show();
                    // clear preferences
                    PreferenceStore.setBooleanSetting(context, "UserEnabled", false);
                    PreferenceStore.setStringSetting(context, "UserInvitation", "");
                    PreferenceStore.setIntSetting(context, "UserAccountId", 0);
                    NotificationStore.deleteNotifications();
                    NotificationStore.deleteAssistanceButtons();
                    NotificationStore.deleteFences();
                    BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.authChangedAction, "User");
                    BroadcastHelper.sendBroadcast(BroadcastHelper.geofenceChangedAction);
                } else if (intent.getAction() == BroadcastHelper.unregisterFailureAction) {
                    // On failure nothing stored is changed, so the user stays logged in for
                    // receiving.
                    Toast.makeText(getContext(), "Failed to unregister, please check connectivity and try again", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    return;
                }

                // Reached only for authChanged and unregisterSuccess.
                updateAccountViews();
            }
        };

        // The filter lists exactly the five actions that the receiver's branches handle.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastHelper.authChangedAction);
        filter.addAction(BroadcastHelper.locationChangedAction);
        filter.addAction(BroadcastHelper.geofenceChangedAction);
        filter.addAction(BroadcastHelper.unregisterFailureAction);
        filter.addAction(BroadcastHelper.unregisterSuccessAction);
        // Registered here and removed in onStop with the same receiver instance. A new receiver is
        // built each time, so onStop must run before onStart registers another one.
        LocalBroadcastManager.getInstance(context).registerReceiver(profileReceiver, filter);

        // The receiver was unregistered while the fragment was stopped, so any broadcasts sent
        // then were missed. Everything is refreshed here instead.
        updateAccountViews();
        updateFenceStatus();
        // Asks CloudApi to refresh the geofence data every time the screen becomes visible.
        CloudApi.getInstance().updateGeofence();
    }

    @Override
    public void onStop() {
        // Resets the tap counter so an unfinished sequence of taps does not carry over to the next
        // visible period.
        debugTapCount = 0;

        // Must be the same instance that onStart registered.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(profileReceiver);
        super.onStop();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Stored so that later fence updates and showNextFence can draw on it.
        this.map = map;
        // Circles and the camera framing wait for the loaded callback rather than being drawn as
        // soon as the map object arrives.
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                updateFenceCircles();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Stays null unless a login screen has to open. It is launched with request code 1, which
        // onActivityResult checks for.
        Intent loginIntent = null;
        // If the sending (admin) side is logged in, a logout confirmation is shown. Otherwise the
        // admin login screen opens.
        if (v == sendingButton) {
            if (PreferenceStore.getBooleanSetting(context, "AdminEnabled")) {
                // Show confirm AlertDialog
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Toast.makeText(getContext(), "Logged out", Toast.LENGTH_SHORT).show();
                                // clear preferences
                                PreferenceStore.setBooleanSetting(context, "AdminEnabled", false);
                                PreferenceStore.setIntSetting(context, "AdminAccountId", 0);
                                PreferenceStore.setStringSetting(context, "AdminUsername", "");
                                PreferenceStore.setStringSetting(context, "AdminPassword", "");
                                PreferenceStore.setStringSetting(context, "AdminAccountKeyKey", "");
                                NotificationStore.deleteResults();
                                NotificationStore.setTriggersRemove();
                                NotificationStore.deleteTriggers();
                                BroadcastHelper.sendBroadcastWithValue(BroadcastHelper.authChangedAction, "Admin");
                                updateAccountViews();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("Log out of sending notifications?")
                        .setPositiveButton("Logout", dialogClickListener)
                        .setNegativeButton("Cancel", dialogClickListener)
                        .show();
            } else {
                // Show login activity
                loginIntent = new Intent(context, AdminLoginActivity.class);
            }
        } else if (v == receivingButton) {
            // Confirming logout here only calls unregisterClient. The local cleanup happens in the
            // receiver's unregisterSuccessAction branch, and a failure broadcast only shows a
            // toast.
            if (PreferenceStore.getBooleanSetting(context, "UserEnabled")) {
                // Show confirm AlertDialog
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                CloudApi.getInstance().unregisterClient();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("Log out of receiving notifications?")
                        .setPositiveButton("Logout", dialogClickListener)
                        .setNegativeButton("Cancel", dialogClickListener)
                        .show();
            } else {
                // Show login activity
                loginIntent = new Intent(context, UserLoginActivity.class);
            }
        } else if (v == supportButton) {
            // Opens the support URL from string resources with ACTION_VIEW, so any app that
            // handles the link can show it.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.support_url)));
            startActivity(browserIntent);
        } else if (v == supportImage) {
            // The tenth tap opens the menu and resets the counter, so another ten taps are needed
            // to open it again. Taps 1 to 9 do nothing.
            debugTapCount++;
            if (debugTapCount == 10) {
                debugTapCount = 0;
                // The list positions match the switch cases 0 to 3 in order.
                final String[] items = { "Prod Server", "QA Server", "Dev Server", "Force Crash" };
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Debug Options");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: {
                                // The empty suffix selects the default server. "-QA" and "-Dev"
                                // select the others through setDebugMode.
                                ProfileFragment.this.setDebugMode("");
                                break;
                            }
                            case 1: {
                                ProfileFragment.this.setDebugMode("-QA");
                                break;
                            }
                            case 2: {
                                ProfileFragment.this.setDebugMode("-Dev");
                                break;
                            }
                            case 3: {
                                // This exception is thrown from the dialog click on the UI thread
                                // and is not caught there, so it ends the app.
                                throw new RuntimeException("User requested debug exception");
                            }
                        }
                    }
                });
                builder.show();
            }
        }
        // A single launch point serves both login screens, with request code 1.
        if (loginIntent != null) {
            startActivityForResult(loginIntent, 1);
        }

        return;
    }

    /**
     * Stores the suffix, shows it in the version line, then has CloudApi re-read the server
     * choice. The value must be written before resetEndpoint runs.
     */
    private void setDebugMode(String mode) {
        // The suffix is read back from this key by updateVersionText.
        PreferenceStore.setStringSetting(getContext(), "DebugModeKey", mode);
        updateVersionText();
        CloudApi.getInstance().resetEndpoint();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode and data are not read. The broadcast is sent whichever login screen returned
        // and however it ended.
        if (requestCode == 1) {
            HashMap<String, String> extras = new HashMap<>();
            extras.put("Value", "Admin");
            extras.put("Update", "True");
            // The receiver's authChanged branch then refreshes the account views.
            BroadcastHelper.sendBroadcastWithExtras(BroadcastHelper.authChangedAction, extras);
        }
        return;
    }

    private void updateAccountViews() {
        // The receiving branch sets this and the sending branch overwrites it, so the admin name
        // is shown when both roles are active. For example, user "Ann" and admin "Bob" gives
        // "Welcome Bob".
        String username;
        boolean isSending = PreferenceStore.getBooleanSetting(context, "AdminEnabled");
        boolean isReceiving = PreferenceStore.getBooleanSetting(context, "UserEnabled");

        if (isReceiving) {
            receivingButton.setText("Logout");

            receivingOrgText.setVisibility(View.VISIBLE);
            String org = PreferenceStore.getStringSetting(context, "UserOrganization");
            receivingOrgText.setText(org);

            String iconKey = PreferenceStore.getStringSetting(context, "UserAccounIcontKey");
            // A null or empty key falls back to the bundled logo. Otherwise Picasso loads the key
            // as an image location, using the logo as placeholder and error image.
            if (iconKey == null || iconKey.equals("")) {
                Picasso.get().load(R.drawable.logo)
                        .error(R.drawable.logo)
                        .placeholder(R.drawable.logo)
                        .into(receivingIcon);
            } else {
                Picasso.get().load(iconKey)
                        .error(R.drawable.logo)
                        .placeholder(R.drawable.logo)
                        .into(receivingIcon);
            }

            username = PreferenceStore.getStringSetting(context, "UserName");
        } else {
            receivingOrgText.setVisibility(View.GONE);
            receivingButton.setGravity(Gravity.CENTER_VERTICAL);
            receivingButton.setText("Login");

            Picasso.get().load(R.drawable.logo)
                    .error(R.drawable.logo)
                    .placeholder(R.drawable.logo)
                    .into(receivingIcon);

            // Stays empty unless the sending branch below replaces it with the admin name.
            username = "";
        }

        if (isSending) {
            sendingButton.setText("Logout");

            sendingOrgText.setVisibility(View.VISIBLE);
            String org = PreferenceStore.getStringSetting(context, "AdminOrganization");
            sendingOrgText.setText(org);

            String iconKey = PreferenceStore.getStringSetting(context, "UserAccountIconKey");
            if (iconKey == null || iconKey.equals("")) {
                Picasso.get().load(R.drawable.logo)
                        .error(R.drawable.logo)
                        .placeholder(R.drawable.logo)
                        .into(sendingIcon);
            } else {
                Picasso.get().load(iconKey)
                        .error(R.drawable.logo)
                        .placeholder(R.drawable.logo)
                        .into(sendingIcon);
            }

            username = PreferenceStore.getStringSetting(context, "AdminName");
        } else {
            sendingOrgText.setVisibility(View.GONE);
            sendingButton.setText("Login");
            sendingButton.setGravity(Gravity.CENTER_VERTICAL);

            Picasso.get().load(R.drawable.logo)
                    .error(R.drawable.logo)
                    .placeholder(R.drawable.logo)
                    .into(sendingIcon);
        }

        // An empty name means neither enabled role supplied a name, so a login prompt is shown.
        if (username.equals("")) {
            welcomeText.setText("Welcome!  Please log in.");
        } else {
            welcomeText.setText("Welcome " + username);
        }

        return;
    }

    private void updateFenceStatus() {
        List<Fence> fences = NotificationStore.getFences();
        // Stays "Unknown" when there are no fences. The empty check further down then chooses the
        // message.
        String fenceStatus = "Unknown";
        if (!fences.isEmpty()) {
            // Resets an index left past the end, for example after the fence list shrank.
            if (fenceIndex >= fences.size()) {
                fenceIndex = 0;
            }
            // The fence's message text sets the status: "Inside", "Outside", or anything else,
            // which counts as unknown.
            fenceStatus = fences.get(fenceIndex).getMessageText();
        }
        Logger.log("Fence: " + fenceIndex + " Location: " + fenceStatus);

        String text;
        // This is a colour resource id, resolved to a colour only when the indicator is tinted
        // below.
        int color = R.color.green;
        if (fenceStatus.equals("Inside")) {
            // The shown number is 1-based. With fenceIndex 0 and 2 fences this reads "Geofence 1
            // of 2".
            text = "You are currently inside Geofence " + (fenceIndex + 1) + " of " + fences.size() + ".";
        } else if (fenceStatus.equals("Outside")) {
            text = "You are currently outside Geofence " + (fenceIndex + 1) + " of " + fences.size() + ".";
            color = R.color.red;
        } else if (fences.isEmpty()) {
            text = "No geofences configured.";
        } else {
            text = "Your location is not yet known. " + (fenceIndex + 1) + " of " + fences.size() + ".";
            color = R.color.yellow;
        }

        locationText.setText(text);

        // The color filter is only applied when getActivity() is non-null. The text above is set either way.
        if (getActivity() != null) {
            locationIndicator.getDrawable().setColorFilter(MyApplication.getInstance().getResources().getColor(color), PorterDuff.Mode.SRC_IN);
        }
    }

    private void showNextFence() {
        // The status is computed with the current index, before the increment below. The text
        // therefore describes the same fence the camera moves to.
        updateFenceStatus();
        List<Fence> fences = NotificationStore.getFences();
        if (fences.isEmpty()) {
            return;
        }
        if (fenceIndex >= fences.size()) {
            fenceIndex = 0;
        }

        Fence fence = fences.get(fenceIndex);
        // The index is incremented after reading. If it reaches the list size, the wrap happens on
        // the next call.
        fenceIndex++;

        LatLng center = new LatLng(fence.getLatitude(), fence.getLongitude());
        LatLngBounds mapBounds = fenceBounds(center, fence.getRadius());
        // The 128-pixel padding keeps the circle's edge away from the map border. This overload
        // takes no width or height, so it uses the map view's laid-out size.
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(mapBounds, 128));
    }

    /**
     * Redraws every fence circle and frames them all. It does nothing until the map has arrived in
     * onMapReady().
     */
    private void updateFenceCircles() {
        if (map != null) {
            // Removes all earlier circles so repeated calls do not stack duplicates.
            map.clear();
            // The my-location layer is enabled only with fine location permission granted. Without
            // it, the map API rejects the call.
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                map.setMyLocationEnabled(true);
            }
            // The button stays hidden when the list is empty, because the early return below skips
            // the loop that shows it.
            fenceLocationButton.setVisibility(View.INVISIBLE);

            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            List<Fence> fences = NotificationStore.getFences();
            // Returns before build(), because LatLngBounds.Builder.build throws when no point has
            // been included.
            if (fences.isEmpty()) {
                return;
            }

            for (Fence fence : fences) {
                LatLng center = new LatLng(fence.getLatitude(), fence.getLongitude());
                LatLngBounds fenceBounds = fenceBounds(center, fence.getRadius());
                // Including both corners of each fence's box makes the final bounds contain every
                // whole circle, not just the centres.
                boundsBuilder.include(fenceBounds.northeast);
                boundsBuilder.include(fenceBounds.southwest);

                CircleOptions circle = new CircleOptions()
                    .center(center)
                    .radius(fence.getRadius())
                    .strokeColor(ContextCompat.getColor(context, R.color.blue))
                    .fillColor(ContextCompat.getColor(context, R.color.blue));

                map.addCircle(circle);
                fenceLocationButton.setVisibility(View.VISIBLE);
            }
            LatLngBounds mapBounds = boundsBuilder.build();
            // Explicit 480 by 480 dimensions, with 128 padding, let the camera move even if the
            // map view has no measured size yet.
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(mapBounds, 480, 480, 128));
        }
    }

    private LatLngBounds fenceBounds(LatLng center, double radius) {
        // The square around a circle of radius r has its corners r√2 from the centre. A radius of
        // 100 m gives corners about 141.4 m away, roughly 100 m north and 100 m east of the
        // centre, so the box is about 200 m wide.
        double diag = radius * Math.sqrt(2);
        // Headings are degrees clockwise from north: 225 points southwest and 45 points northeast.
        LatLng southwest = SphericalUtil.computeOffset(center, diag, 225.0);
        LatLng northeast = SphericalUtil.computeOffset(center, diag,  45.0);
        return new LatLngBounds(southwest, northeast);
    }

    private void updateVersionText() {
        // The debug suffix is appended to the version line. It is blank when the default server
        // was chosen.
        String debugMode = PreferenceStore.getStringSetting(getContext(), "DebugModeKey");
        // The view is looked up through rootView on every call, so this also works when called
        // from onCreateView before the field was set.
        versionText = rootView.findViewById(R.id.profile_support_version);
        versionText.setText(String.format("Version %s (%d) %s", "2024.1.1", 4013, debugMode));
    }
}
