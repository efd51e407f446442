/*
 * Form for replying to one response option of a notification, with an optional text message and an
 * optional location picked on a map. The notification and option come from the constructor or,
 * after the system recreates the fragment, from its arguments in onCreate; updateView then shows
 * only the parts the option requests. Each time the map stops moving, the centre becomes the
 * coordinates and a reverse-geocoded address is filled in from a background thread. Sending goes
 * through CloudApi, and a success broadcast pops the form off the back stack while a failure keeps
 * it open.
 */
package app.messaging;

import androidx.core.content.ContextCompat;
import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.mivodor.mobileclient.CustomScrollView;
import com.mivodor.mobileclient.mitel.R;
import com.mivodor.mobileclient.models.ResponseMessage;

import app.cloudapi.BroadcastHelper;
import app.cloudapi.CloudApi;
import app.logging.Logger;
import app.store.Notification;
import app.store.NotificationStore;
import app.store.ResponseItem;

import java.util.Locale;

public class RespondFragment extends Fragment implements OnMapReadyCallback, View.OnClickListener {

    /**
     * The option being answered; its flags decide which inputs updateView shows and which fields
     * sendResponse fills.
     */
    private ResponseItem request;
    private Notification notification;
    private BroadcastReceiver receiver;

    private CustomScrollView scrollView;
    private ImageButton toolbarSend, toolbarNext, toolbarDone;
    private Button cancelButton, sendButton;
    private TextView nameView;
    private EditText messageEdit;
    private SupportMapFragment mapFragment;
    private LinearLayout mapLayout, mapSubLayout;
    private Switch locationSwitch;
    private TextView locationText;
    /**
     * These start empty and are copied into the message only when the option requests a location
     * and the switch is on.
     */
    private String location = "";
    private String elevation = "";
    private String coordinates = "";

    /**
     * Captured in onCreateView and used by the map callback for its permission check.
     */
    private Context context;

    /**
     * Used when the system recreates the fragment; onCreate then rebuilds notification and request
     * from the arguments.
     */
    public RespondFragment() {
    }

    /**
     * The notification's id and the option's position are also kept in the arguments, so that a
     * fragment the system recreates finds both again in onCreate.
     */
    public RespondFragment(Notification notification, ResponseItem request) {
        this.notification = notification;
        this.request = request;
        Bundle arguments = new Bundle();
        arguments.putString("InstanceId", notification.getInstanceIdValue());
        // indexOf returns -1 when request is not in the notification's input list, so request must
        // be one of that list's items for onCreate to find it again.
        arguments.putInt("Option", notification.getInputList().indexOf(request));
        setArguments(arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // notification is null only when the no-argument constructor built this fragment; the
        // lookup uses the stored id, then the stored option index.
        if (notification == null && getArguments() != null) {
            notification = NotificationStore.getNotification(getArguments().getString("InstanceId"));
            request = notification.getInputList().get(getArguments().getInt("Option"));
        }
    }

    private void close() {
        // Pops the top entry of the activity's back stack, which removes this form.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    private void hideKeyboard() {
        // Uses the window token of the currently focused view to dismiss the soft keyboard.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Builds the reply from the notification id and the option's response id. When a message is
     * requested but the text is empty, a dialog asks first: for example, with an empty text and
     * the location switch on, pressing Send sends the reply with coordinates and address, and
     * Cancel sends nothing.
     */
    private void sendResponse() {
        final ResponseMessage message = new ResponseMessage(notification.getInstanceIdValue(), request.getResponseId());
        message.message = messageEdit.getText().toString();
        if (request.isLocationRequested() && locationSwitch.isChecked()) {
            message.coordinates = coordinates;
            message.location = location;
            message.elevation = elevation;
        }

        if (request.isMessageRequested() && message.message.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage("Send anyway?");
            builder.setTitle("Missing Message");
            builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CloudApi.getInstance().sendResponse(message);
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            builder.create().show();
        }
        else {
            CloudApi.getInstance().sendResponse(message);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }
    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the option's visibility rules and, when a location is requested, asks for a
        // fresh location each time the form returns to the foreground.
        updateView();
    }
    @Override
    public void onMapReady(final GoogleMap map) {
        // Clearing and the my-location layer wait until the map has finished loading.
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                if (map != null) {
                    map.clear();
                    // The blue my-location layer needs the fine location permission; without it
                    // the map is still centred on the last known location.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        map.setMyLocationEnabled(true);
                        map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                            @Override
                            public boolean onMyLocationButtonClick() {
                                // Returning false keeps the map's default behaviour of moving the
                                // camera to the user's position.
                                return false;
                            }
                        });
                    }
                    final Location location = CloudApi.getInstance().getLastLocation();
                    // Centres on the last known location at zoom 16; without a fix yet the camera
                    // stays where it is.
                    if (location != null) {
                        final CameraUpdate position = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 16);
                        map.moveCamera(position);
                    }
                }
            }
        });

        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // The picked location is whatever point is under the centre of the map once the
                // camera stops.
                LatLng position = map.getCameraPosition().target;
                final Location location = new Location("map");
                location.setLatitude(position.latitude);
                location.setLongitude(position.longitude);
                // Locale.US keeps a dot as the decimal separator on every device: 51.1234567 and
                // -0.5 become "51.12346,-0.50000".
                coordinates = String.format(Locale.US, "%.5f,%.5f", location.getLatitude(), location.getLongitude());

                // A new thread is started for each camera stop so the geocoding call runs off the
                // UI thread; its result is applied back on the UI thread through post.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final String address = CloudApi.getInstance().reverseGeocode(location);
                        locationText.post(new Runnable() {
                            @Override
                            public void run() {
                                locationText.setText(address);
                                // The field is set together with the visible text, so the address
                                // that is sent matches what the user sees.
                                RespondFragment.this.location = address;
                            }
                        });
                    }
                });
                thread.start();
            }
        });
    }
    public void updateView() {
        // request is still null only when neither the constructor nor onCreate supplied an option,
        // and then the layout is left as inflated.
        if (request == null) {
            return;
        }

        // The message box uses GONE rather than INVISIBLE, so it takes no space when the option
        // asks for no text.
        messageEdit.setVisibility(request.isMessageRequested() ? View.VISIBLE : View.GONE);
        mapLayout.setVisibility(!request.isLocationRequested() ? View.GONE : View.VISIBLE);
        if (request.isLocationRequested()) {
            // Request a location update
            CloudApi.getInstance().refreshLastLocation();
        }

        // The option's name is shown as the form's heading.
        nameView.setText(request.getNameText());
    }

    public void onDoneClicked(View view) {
        hideKeyboard();
    }

    public void onNextClicked(View view) {
        // Next moves focus from the message box to the map section, and from the map section it
        // closes the keyboard and scrolls to the bottom of the form.
        if (getActivity().getCurrentFocus() == messageEdit) {
            mapLayout.requestFocus();
        }
        else if (getActivity().getCurrentFocus() == mapLayout) {
            hideKeyboard();
            scrollView.fullScroll(View.FOCUS_DOWN);
        }
    }

    public void onSendClicked(View view) {
        hideKeyboard();
        sendResponse();
    }

    /**
     * Dispatches clicks from the three toolbar buttons, which register this fragment as their
     * listener.
     */
    @Override
    public void onClick(View v) {
        if (v == toolbarSend) {
            onSendClicked(v);
        }
        else if (v == toolbarNext) {
            onNextClicked(v);
        }
        else if (v == toolbarDone) {
            onDoneClicked(v);
        }
        else if (v == cancelButton) {
            close();
        }
        else if (v == sendButton) {
            sendResponse();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        View rootView = inflater.inflate(R.layout.respond_fragment, container, false);

        // Asks for a fresh location before the map is ready, so the last known location is more
        // likely to be current when the map centres on it.
        CloudApi.getInstance().refreshLastLocation();

        scrollView = rootView.findViewById(R.id.respond_scrollview);
        ImageView iconView = rootView.findViewById(R.id.respond_icon);
        nameView = rootView.findViewById(R.id.respond_name);

        messageEdit = rootView.findViewById(R.id.respond_message);

        mapFragment = (SupportMapFragment) (getChildFragmentManager().findFragmentById(R.id.respond_map));
        // onMapReady is called once the map is ready, which wires up the load and camera-idle
        // callbacks.
        mapFragment.getMapAsync(this);
        // While a finger is down or moving on the map, the ScrollView is told not to take over the
        // touch, so drags pan the map instead of scrolling the form; lifting the finger gives
        // scrolling back.
        mapFragment.getView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow ScrollView to intercept touch events.
                        scrollView.requestDisallowInterceptTouchEvent(true);
                        return false;

                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        scrollView.requestDisallowInterceptTouchEvent(false);
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        scrollView.requestDisallowInterceptTouchEvent(true);
                        return false;

                    default:
                        return true;
                }
            }
        });
        locationSwitch = rootView.findViewById(R.id.respond_location_switch);
        // Location sharing starts switched on; the listener below only shows or hides the map
        // section and does not clear any picked coordinates.
        locationSwitch.setChecked(true);

        mapLayout = rootView.findViewById(R.id.respond_map_layout);
        mapSubLayout = rootView.findViewById(R.id.respond_map_sublayout);

        locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mapSubLayout.setVisibility(locationSwitch.isChecked() ? View.VISIBLE : View.GONE);
            }
        });

        locationText = rootView.findViewById(R.id.respond_location_text);

        cancelButton = rootView.findViewById(R.id.respond_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                close();
            }
        });

        sendButton = rootView.findViewById(R.id.respond_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendResponse();
            }
        });

        toolbarSend = rootView.findViewById(R.id.respond_toolbar_send);
        toolbarSend.setOnClickListener(this);

        toolbarNext = rootView.findViewById(R.id.respond_toolbar_next);
        toolbarNext.setOnClickListener(this);

        toolbarDone = rootView.findViewById(R.id.respond_toolbar_done);
        toolbarDone.setOnClickListener(this);

        LinearLayout toolbar = rootView.findViewById(R.id.respond_toolbar);
        // The toolbar is hidden, so on this layout sending and cancelling go through the two
        // buttons below the form.
        toolbar.setVisibility(View.GONE);

        // Broadcast callback
        Context context = this.getContext();
        // Only the success action closes the form; after a failure the user's input stays in place
        // so it can be sent again.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.log("broadcasterReceiver: " + intent.getAction());
                if (intent.getAction() == BroadcastHelper.respondFailureAction) {
                    // Failure keeps the form open
                }
                else if (intent.getAction() == BroadcastHelper.respondSuccessAction) {
                    close();
                }
            }
        };

        // Register broadcast listeners
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastHelper.respondFailureAction);
        filter.addAction(BroadcastHelper.respondSuccessAction);

        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
        // Registered for each created view and unregistered in onDestroyView, so each registration
        // has a matching removal.
        broadcaster.registerReceiver(receiver, filter);

        // Called after every view is found, since updateView sets visibility on the message box
        // and the map section.
        updateView();

        return rootView;
    }

    @Override public void onDestroyView()
    {
        // Pairs with the registration in onCreateView, so the receiver cannot close a form whose
        // view is gone.
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(getContext());
        broadcaster.unregisterReceiver(receiver);
        super.onDestroyView();
    }
}
