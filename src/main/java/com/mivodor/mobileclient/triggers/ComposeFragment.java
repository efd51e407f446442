/*
 * Backs the screen where the user writes and sends a message for a stored trigger, with title and
 * body fields, a map for choosing a location, and lists of attached photos and audio recordings.
 * The trigger, looked up by id from an intent, decides which parts refreshUi shows and which
 * checks the send path applies. A send goes from sendMessage through the optional missing-text and
 * security-code dialogs to uploadMessage, which either activates at once or first uploads the
 * attachments and keeps the message in pendingMessage. A local broadcast receiver registered in
 * onCreateView carries the upload and activation results back, and after a successful upload it
 * moves on to activation. Map callbacks keep coordinates, accuracy and locationName current for
 * uploadMessage to read.
 */
package com.mivodor.mobileclient.triggers;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cloudapi.BroadcastHelper;
import app.cloudapi.CloudApi;
import app.cloudapi.PreferenceStore;
import app.store.NotificationStore;
import app.store.MediaItem2;
import app.ui.CircleTransform;
import app.ui.ImageAdapter;
import app.ui.LoadingListener;
import app.ui.MediaItem;
import app.ui.RecordingAdapter;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.squareup.picasso.Picasso;
import com.mivodor.mobileclient.CustomScrollView;
import com.mivodor.mobileclient.mitel.R;
import com.mivodor.mobileclient.models.ActivationMessage;

import androidx.core.content.ContextCompat;

import functional.VoidResult;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.logging.Logger;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import picker.PickerConfig;
import picker.PickerLauncher;
import picker.PickerRegistration;

import pickermodel.PickedImage;

import recording.AudioRecordRequest;

import recordingoptions.RecordingChannel;
import recordingoptions.RecordingSampleRate;
import recordingoptions.RecordingSource;

public class ComposeFragment extends Fragment implements View.OnClickListener, OnMapReadyCallback
{
    /**
     * Monitor taken by the map callbacks when they write manualLocation.
     */
    private final Object lock = new Object();
    /**
     * True once the user has dragged the map, so the map centre is sent as the location. The
     * my-location button sets it back to false, so the device's last fix supplies accuracy and
     * elevation.
     */
    private boolean manualLocation = false;
    /**
     * Street address from the last reverse geocode of the map centre. It is written on the UI
     * thread and sent as message.Location.
     */
    private String locationName;
    /**
     * Map centre as "lat,lng" with five decimals, set each time the camera goes idle. It is sent
     * in both the manual and device location cases.
     */
    private String coordinates;
    private String accuracy;
    private TextView locationText;
    /**
     * Found in the child fragment manager in onCreateView. getMapAsync on it leads to onMapReady.
     */
    private SupportMapFragment mapFragment;
    /**
     * Trigger being composed for. It is set by newInstance or updateTrigger, and refreshUi does
     * nothing while it is null.
     */
    private MediaItem2 trigger;

    private ImageView iconView;
    private TextView nameView;
    private EditText titleInput;
    private EditText bodyInput;
    private Button cancelButton;
    private Button sendButton;
    private Button addAudioButton;
    private Button addImageButton;
    private CustomScrollView scrollView;
    private RecyclerView imageList;
    private RecyclerView recordingList;
    /**
     * The recording list's own LayoutParams object. updateRecordingsHeight changes its height in
     * place.
     */
    private ViewGroup.LayoutParams recordingLayoutParams;
    /**
     * Attachments in the order they were added. uploadMessage sends the images before the
     * recordings, and the upload-success handler reads both lists again to collect paths.
     */
    private ArrayList<MediaItem> images;
    private ArrayList<MediaItem> recordings;
    private ImageAdapter imageAdapter;
    private RecordingAdapter recordingAdapter;
    private LinearLayout mapLayout;
    private LinearLayout mapSubLayout;
    private Switch locationSwitch;
    private ImageButton toolbarSendButton;
    private ImageButton doneButton;
    private ImageButton nextButton;
    /**
     * Host parent fragment or activity, cast in onCreate. setLoading(true) is called on cancel and
     * setLoading(false) after a successful activation.
     */
    private LoadingListener callbacks;
    /**
     * Message held while attachments upload. The upload-success broadcast completes it and
     * activates it.
     */
    private ActivationMessage pendingMessage;
    private KProgressHUD progressHud;
    /**
     * Temp file the recorder writes to. It is read back in onActivityResult for request code 0.
     */
    private String audioFilePath;
    private BroadcastReceiver uploadReceiver;

    /**
     * Set up when the fragment is built. It is given a supplier for the host context and
     * onPickedImages as the callback for picked images.
     */
    private PickerLauncher imagePicker = PickerRegistration.register(this, this::getHostContext, this::onPickedImages);
    /**
     * Captured in onCreateView. loadImages and the map-loaded callback use it.
     */
    private Context context;

    // 156543.03392 is the ground resolution at zoom 0 on the equator
    private double metersPerPixel(double latitude, double zoom)
    {
        // The equator value is scaled by cos(latitude) and halved for each zoom level. At latitude
        // 0 and zoom 16 this gives 156543.03392 / 65536 ≈ 2.389 m; at latitude 60 and zoom 10 it
        // gives about 76.44 m.
        double metersPerPixel = 156543.03392 * Math.cos(Math.toRadians(latitude)) / Math.pow(2, zoom);

        Logger.log("Calculated %.5f px/m at latitude: %.5f; zoom: %f", metersPerPixel, latitude, zoom);

        return metersPerPixel;
    }

    /**
     * Hides the soft keyboard through the window token of the view that currently has focus in the
     * host activity.
     */
    private void hideKeyboard()
    {
        ((InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
    }

    private Context getHostContext()
    {
        return getContext();
    }

    /**
     * Result callback of imagePicker, passed straight to loadImages.
     */
    private VoidResult onPickedImages(List images)
    {
        return loadImages(images);
    }

    /**
     * Builds the fragment and resolves its trigger from the intent's "TriggerId" extra through
     * NotificationStore. The result may be null, in which case refreshUi skips setup.
     */
    public static ComposeFragment newInstance(Intent intent)
    {
        ComposeFragment composeFragment = new ComposeFragment();
        composeFragment.trigger = NotificationStore.getTrigger(intent.getStringExtra("TriggerId"));

        return composeFragment;
    }

    /**
     * Each picked image is read from disk, rotated upright, fitted into 768x768, re-encoded as
     * JPEG at quality 60 and stored in data with the label "image/jpeg". The list is then
     * shown and scrolled to the end.
     */
    private VoidResult loadImages(List<PickedImage> images)
    {
        for (PickedImage image : images)
        {
            MediaItem mediaItem = new MediaItem();

            mediaItem.label = "image/jpeg";

            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            String path = image.getPath();

            // The file is searched for in three places: the picker's own path, then the public
            // Pictures directory plus the file name, then this app's external Pictures directory
            // plus the file name.
            if (!new File(path).exists())
            {
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + image.getName();

                if (!new File(path).exists())
                {
                    path = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + image.getName();

                    if (!new File(path).exists())
                    {
                        // No copy was found, so the rest of the batch is dropped; the images
                        // added before it are still shown.
                        Toast.makeText(getContext(), "Unable to add an image", Toast.LENGTH_LONG).show();

                        break;
                    }
                }
            }

            mediaItem.thumbnail = BitmapFactory.decodeFile(path, bmOptions);

            try
            {
                // Any EXIF read or rotation failure is swallowed, so the image is kept as decoded,
                // without turning it upright.
                ExifInterface exif = new ExifInterface(path);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                mediaItem.thumbnail = rotateBitmap(mediaItem.thumbnail, orientation);
            }
            catch (Exception ignored)
            {
            }

            mediaItem.thumbnail = scaleBitmap(mediaItem.thumbnail, 768, 768);

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // The JPEG bytes become the attachment data. The scaled bitmap stays in thumbnail for
            // the image list to show.
            mediaItem.thumbnail.compress(Bitmap.CompressFormat.JPEG, 60, byteArrayOutputStream);

            mediaItem.data = byteArrayOutputStream.toByteArray();

            this.images.add(mediaItem);
        }

        // Runs after the loop, so the images added before a missing file are still shown.
        updateImagesVisibility();
        this.imageAdapter.notifyDataSetChanged();
        this.scrollView.fullScroll(View.FOCUS_DOWN);

        return null;
    }

    /**
     * Maps the EXIF orientation to a clockwise rotation of 90, 180 or 270 degrees. Any other
     * value, including the mirrored ones, leaves the matrix as identity. If creating the bitmap
     * throws, the input bitmap is returned.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, int orientation)
    {
        try
        {
            Matrix matrix = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
            {
                matrix.postRotate(90);
            }
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
            {
                matrix.postRotate(180);
            }
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
            {
                matrix.postRotate(270);
            }
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        catch (Exception ignored)
        {
        }

        return bitmap;
    }

    /**
     * Fits the bitmap inside width by height and keeps its aspect ratio; images smaller than the
     * box are enlarged. A 4000x3000 photo has ratio 1.333, and 768/768 = 1 is not greater than
     * that, so height becomes 768 / 1.333 = 576, giving 768x576. A 3000x4000 photo has ratio 0.75,
     * so width becomes 576, giving 576x768. A zero or negative size returns the bitmap unchanged.
     */
    private static Bitmap scaleBitmap(Bitmap bitmap, int width, int height)
    {
        if (height > 0 && width > 0)
        {
            float ratio = (float) bitmap.getWidth() / bitmap.getHeight();

            if (width / (float) height > ratio)
            {
                width = (int) (height * ratio);
            }
            else
            {
                height = (int) (width / ratio);
            }

            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }

        return bitmap;
    }

    private void sendMessage()
    {
        final ActivationMessage message = new ActivationMessage();

        message.TriggerId = this.trigger.getId();
        message.Title = this.titleInput.getText().toString();
        message.Body = this.bodyInput.getText().toString();
        // The prompt is the stored user name for user triggers and the stored admin name
        // otherwise.
        message.Prompt = trigger.isUserTrigger() ? PreferenceStore.getStringSetting(getContext(), "UserName") : PreferenceStore.getStringSetting(getContext(), "AdminName");

        // When the trigger needs a title and body and either one is empty, the user confirms
        // first. "Send" continues to confirmAndSend and "Cancel" drops the message.
        if (trigger.requiresTitleAndBody() && (message.Title.isEmpty() || message.Body.isEmpty()))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            builder.setMessage("Send anyway?").setTitle("Missing Title or Body");
            builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    confirmAndSend(message);
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });

            builder.create().show();
        }
        else
        {
            confirmAndSend(message);
        }
    }

    private void showProgress(String message)
    {
        // A new HUD is built and shown for each call and replaces the field, so hideProgress
        // dismisses only the most recent one. It cannot be cancelled by the user.
        progressHud = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Please wait")
                .setDetailsLabel(message)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);

        progressHud.show();
    }

    private void hideProgress()
    {
        // A second call does nothing, because the field is cleared after dismissing.
        if (progressHud != null)
        {
            progressHud.dismiss();
            progressHud = null;
        }
    }

    private void updateRecordingsHeight()
    {
        // Height is 16 dp of padding plus 38 dp per recording. With 2 recordings that is 92 dp,
        // which at density 2.0 gives 92 * 2 + 0.5 = 184.5, truncated to 184 px. With none the list
        // is hidden.
        this.recordingLayoutParams.height = (int) dpToPx(16 + this.recordings.size() * 38, this.getContext());
        this.recordingList.setVisibility(this.recordings.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void updateImagesVisibility()
    {
        this.imageList.setVisibility(this.images.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private boolean checkCameraPermissions()
    {
        // Both permissions must be granted to go on. Android 13 and later checks
        // READ_MEDIA_IMAGES; earlier versions check READ_EXTERNAL_STORAGE.
        boolean cameraDenied = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
        boolean storageDenied = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED
                : ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        String[] permissions = new String[]{Manifest.permission.CAMERA, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE };

        if (!cameraDenied && !storageDenied)
        {
            return true;
        }

        // Requests both permissions under code 2 and returns false. onRequestPermissionsResult
        // does nothing, so the user taps the button again after granting.
        ActivityCompat.requestPermissions(getActivity(), permissions, 2);

        return false;
    }

    private boolean checkAudioPermissions()
    {
        boolean recordDenied = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED;
        boolean storageDenied;
        String[] permissions;

        // From Android 10 only the microphone permission is checked, because the recording goes to
        // the app cache directory. Earlier versions also need WRITE_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            storageDenied = false;
            permissions = new String[]{Manifest.permission.RECORD_AUDIO};
        }
        else
        {
            storageDenied = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
            permissions = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }

        if (!recordDenied && !storageDenied)
        {
            return true;
        }

        // Request code 3; as with the camera request, nothing continues automatically after the
        // user answers.
        ActivityCompat.requestPermissions(getActivity(), permissions, 3);

        return false;
    }

    private void confirmAndSend(final ActivationMessage message)
    {
        // For triggers that need a security code, the user enters it as a masked numeric field
        // before anything is uploaded.
        if (trigger.requiresSecurityCode())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());

            builder.setTitle("Security Code Required");
            builder.setMessage("Please enter required security code");

            final EditText input = new EditText(getContext());
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            input.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            builder.setView(input);

            builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    String securityCode = input.getText().toString();

                    // An empty entry calls confirmAndSend again, which shows the prompt again;
                    // only a non-empty code is stored in the message and sent.
                    if (securityCode == null || securityCode.equals(""))
                    {
                        confirmAndSend(message);
                    }
                    else
                    {
                        message.SecurityCode = securityCode;
                        uploadMessage(message);
                    }
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });

            builder.create().show();
        }
        else
        {
            uploadMessage(message);
        }
    }

    private void createAudioFile() throws IOException
    {
        // Creates a uniquely named file in the app cache directory, with the prefix "audio" and
        // the suffix "Wav", and keeps its path for the recorder and for onActivityResult.
        File audioTempFile = File.createTempFile("audio", "Wav", getContext().getCacheDir());
        this.audioFilePath = audioTempFile.getAbsolutePath();
    }

    private static float dpToPx(int dp, Context context)
    {
        // Adding 0.5 before the caller's int cast rounds to the nearest pixel instead of
        // truncating.
        return dp * context.getResources().getDisplayMetrics().density + 0.5f;
    }

    /**
     * Switches the fragment to another trigger from a new intent and refreshes the visible parts
     * to match it.
     */
    public void updateTrigger(Intent intent)
    {
        this.trigger = NotificationStore.getTrigger(intent.getStringExtra("TriggerId"));
        refreshUi();
    }

    /**
     * Checks permissions first and returns quietly if a request had to be made. Otherwise a fresh
     * temp file is created and the recorder starts at once: mono microphone input at 22050 Hz,
     * with the display kept on.
     */
    public void startRecording(View view)
    {
        if (!checkAudioPermissions())
        {
            return;
        }

        try
        {
            createAudioFile();

            // request code 0 is handled in onActivityResult
            AudioRecordRequest.with(this)
                    .setFilePath(this.audioFilePath)
                    .setColor(ContextCompat.getColor(getContext(), R.color.blue))
                    .setRequestCode(0)
                    .setSource(RecordingSource.MIC)
                    .setChannel(RecordingChannel.MONO)
                    .setSampleRate(RecordingSampleRate.HZ_22050)
                    .setAutoStart(true)
                    .setKeepDisplayOn(true)
                    .record();
        }
        catch (Exception e)
        {
            Logger.logError(e);
        }
    }

    /**
     * The location fields are filled only when the trigger needs a location and the switch is on.
     * Coordinates always come from the last idle map centre; manualLocation decides whether
     * accuracy comes from the map scale or from the device fix.
     */
    public void uploadMessage(ActivationMessage message)
    {
        ArrayList<MediaItem> attachments = new ArrayList<MediaItem>(this.images);
        attachments.addAll(this.recordings);

        if (trigger.requiresLocation() && locationSwitch.isChecked())
        {
            message.Coordinates = this.coordinates;
            message.Location = this.locationName;

            if (this.manualLocation)
            {
                // Elevation is not set in the manual case. Accuracy is the map-derived value from
                // onCameraIdle.
                message.Accuracy = this.accuracy;
                
                Logger.log("Manual location: %s; coordinates: %s; elevation: %s; accuracy: %s", this.locationName, this.coordinates, message.Elevation, this.accuracy);
            }
            else
            {
                Location myLocation = CloudApi.getInstance().getLastLocation();

                if (myLocation != null)
                {
                    // Horizontal accuracy; from Android 8 the vertical accuracy is appended after
                    // a comma, for example "4.00000,2.50000".
                    message.Accuracy = String.format(Locale.US, "%.5f", myLocation.getAccuracy());
                    
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                    	message.Accuracy += String.format(Locale.US, ",%.5f", myLocation.getVerticalAccuracyMeters());
                    }
                    
                    message.Elevation = String.format(Locale.US, "%.5f", myLocation.getAltitude());
                    
                    Logger.log("Device location: %s; coordinates: %s; elevation: %s; accuracy: %s", message.Location, message.Coordinates, message.Elevation, message.Accuracy);
                }
                else
                {
                    // With no device fix the coordinates and address are cleared, so the message
                    // carries empty location strings.
                    message.Coordinates = "";
                    message.Location = "";
                }
            }
        }

        if (attachments.size() > 0)
        {
            // With attachments, activation waits: the message is parked and the upload-success
            // broadcast activates it. Without them it activates at once.
            this.pendingMessage = message;
            showProgress("Uploading Media");
            CloudApi.getInstance().uploadMedia(attachments);
        }
        else
        {
            showProgress("Activating Notification");
            CloudApi.getInstance().activate(message, trigger.isUserTrigger());
        }
    }

    @Override
    public void onClick(View v)
    {
        // Dispatches by view identity to the handler for each button registered in onCreateView.
        if (v == this.toolbarSendButton)
        {
            this.onSendToolbarClick(v);
        }
        else if (v == this.nextButton)
        {
            this.onNextClick(v);
        }
        else if (v == this.doneButton)
        {
            this.onHideKeyboardClick(v);
        }
        else if (v == this.cancelButton)
        {
            this.onCancelClick(v);
        }
        else if (v == this.sendButton)
        {
            this.onSendClick(v);
        }
        else if (v == this.addAudioButton)
        {
            this.startRecording(v);
        }
        else if (v == this.addImageButton)
        {
            this.onAddImageClick(v);
        }
    }

    public void onSendClick(View v)
    {
        this.sendMessage();
    }

    /**
     * Shows or hides the title, body, map and attachment controls according to the trigger, loads
     * its round icon, and sets its name. It is called from onCreateView, onResume and
     * updateTrigger, so the views must already be bound.
     */
    public void refreshUi()
    {
        if (this.trigger == null)
        {
            return;
        }

        bodyInput.setVisibility(this.trigger.requiresTitleAndBody() ? View.VISIBLE : View.GONE);
        titleInput.setVisibility(this.trigger.requiresTitleAndBody() ? View.VISIBLE : View.GONE);

        mapLayout.setVisibility(this.trigger.requiresLocation() ? View.VISIBLE : View.GONE);

        addAudioButton.setVisibility(this.trigger.supportsAudio() ? View.VISIBLE : View.GONE);
        addImageButton.setVisibility(this.trigger.supportsImages() ? View.VISIBLE : View.GONE);

        // The icon URL joins the stored media base URI and the trigger's image path with a slash;
        // the logo is shown while it loads and if it fails.
        String imageUrl = PreferenceStore.getStringSetting(getContext(), "MediaBaseURIKey") + "/" + trigger.getImagePath();

        Picasso.get().load(imageUrl)
                .transform(new CircleTransform(Color.DKGRAY))
                .error(R.drawable.logo)
                .placeholder(R.drawable.logo)
                .into(iconView);

        nameView.setText(trigger.getName());

        if (this.trigger.requiresTitleAndBody())
        {
            Activity activity = getActivity();

            if (activity != null)
            {
                // When text is required, the soft keyboard is asked to show as the window opens.
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
        }

        // Recomputes the list height and visibility from the current attachment counts, so a
        // refresh after a trigger change keeps the lists in step.
        updateRecordingsHeight();
        updateImagesVisibility();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
    }

    @Override
    public void onResume()
    {
        super.onResume();
        this.refreshUi();
    }

    public void onHideKeyboardClick(View v)
    {
        this.hideKeyboard();
    }

    public void onNextClick(View v)
    {
        // Moves from the title to the body. From the body it hides the keyboard and scrolls down
        // to the attachments. Any other focus is ignored.
        if (getActivity().getCurrentFocus() == this.titleInput)
        {
            this.bodyInput.requestFocus();
        }
        else if (getActivity().getCurrentFocus() == this.bodyInput)
        {
            this.hideKeyboard();
            this.scrollView.fullScroll(View.FOCUS_DOWN);
        }
    }

    public void onSendToolbarClick(View v)
    {
        this.hideKeyboard();
        this.sendMessage();
    }

    @Override
    public void onMapReady(final GoogleMap map)
    {
        // Map setup waits until the map has loaded, then clears it, turns on the my-location layer
        // if fine location is granted, and centres the map on the last known fix at zoom 16.
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

            @Override
            public void onMapLoaded()
            {
                if (map != null)
                {
                    map.clear();

                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    {
                        map.setMyLocationEnabled(true);

                        map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {

                            @Override
                            public boolean onMyLocationButtonClick()
                            {
                                // Tapping my-location goes back to device location. Returning
                                // false lets the map also do its default move to the user.
                                synchronized (lock)
                                {
                                    manualLocation = false;
                                }

                                return false;
                            }
                        });
                    }

                    Location location = CloudApi.getInstance().getLastLocation();

                    if (location != null)
                    {
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 16));
                    }
                }
            }
        });

        map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {

            @Override
            public void onCameraMoveStarted(int reason)
            {
                // Only a move started by a user gesture switches to the manual location
                if (reason == REASON_GESTURE && !manualLocation)
                {
                    synchronized (lock)
                    {
                        manualLocation = true;
                    }
                }
            }
        });

        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {

            @Override
            public void onCameraIdle()
            {
                // Each time the camera settles, the centre becomes the coordinates and the ground
                // size of one pixel becomes the accuracy, never under 3 m. For example, at
                // latitude 0 and zoom 16 the 2.389 m value is raised to 3.00000.
                final CameraPosition cameraPosition = map.getCameraPosition();
                final Location center = new Location("map");
                center.setLatitude(cameraPosition.target.latitude);
                center.setLongitude(cameraPosition.target.longitude);

                coordinates = String.format(Locale.US, "%.5f,%.5f", center.getLatitude(), center.getLongitude());

                double metersPerPixel = metersPerPixel(center.getLatitude(), cameraPosition.zoom);
                double accuracyMeters = Math.max(3.0, metersPerPixel);

                accuracy = String.format(Locale.US, "%.5f", accuracyMeters);

                Runnable run = new Runnable() {

                    @Override
                    public void run()
                    {
                        // The reverse geocode runs on a new thread. Its result is posted to
                        // locationText so the view and locationName are updated on the UI thread.
                        final String streetAddress = CloudApi.getInstance().reverseGeocode(center);

                        locationText.post(new Runnable() {

                            @Override
                            public void run()
                            {
                                locationText.setText(streetAddress);
                                locationName = streetAddress;
                            }
                        });
                    }
                };

                (new Thread(run)).start();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // Request code 1 gets no handling here. Code 0 is the audio recorder started in
        // startRecording.
        if (requestCode == 1)
        {
        }
        else if (requestCode == 0)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                try
                {
                    MediaItem mediaItem = new MediaItem();

                    mediaItem.label = "audio/x-wav";

                    File file = new File(this.audioFilePath);

                    // Reads the whole recording into a buffer sized from the file length in a
                    // single read, and labels it as WAV audio.
                    mediaItem.data = new byte[(int)file.length()];
                    FileInputStream inputStream = new FileInputStream(file);
                    inputStream.read(mediaItem.data);
                    inputStream.close();

                    this.recordings.add(mediaItem);
                    // The list height and visibility are recomputed before the adapter is
                    // notified, so the new row has room.
                    updateRecordingsHeight();
                    this.recordingAdapter.notifyDataSetChanged();
                    this.scrollView.fullScroll(View.FOCUS_DOWN);
                }
                catch (Exception e)
                {
                    Logger.logError(e);
                }
            }
        }
    }

    public void onAddImageClick(View view)
    {
        if (!this.checkCameraPermissions())
        {
            return;
        }

        try
        {
            // Opens the picker with the camera shown and a limit of 4 images; the chosen images
            // arrive through onPickedImages.
            PickerConfig config = new PickerConfig();
            config.setReturnMode(com.esafirm.imagepicker.features.ReturnMode.CAMERA_ONLY);
            config.setShowCamera(true);
            config.setLimit(4);

            this.imagePicker.launch(config);
        }
        catch (Exception e)
        {
            Logger.logError(e);
            Toast.makeText(getContext(), "Unable to add an image", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Prefers a parent fragment as the host, else the activity. Whichever it is must implement
        // LoadingListener, or the cast throws ClassCastException.
        this.callbacks = (LoadingListener) (getParentFragment() != null ? getParentFragment() : getActivity());
    }

    public void onCancelClick(View v)
    {
        this.callbacks.setLoading(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.context = getContext();
        View v = inflater.inflate(R.layout.compose_fragment, container, false);
        // Asks CloudApi to refresh its location ahead of the getLastLocation reads in onMapReady
        // and uploadMessage.
        CloudApi.getInstance().refreshLastLocation();

        iconView = v.findViewById(R.id.compose_icon);
        nameView = v.findViewById(R.id.compose_name);

        titleInput = v.findViewById(R.id.compose_title);
        bodyInput = v.findViewById(R.id.compose_body);

        // The map is a child fragment declared in the layout, so it is looked up by id rather than
        // added here.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.compose_map);
        mapFragment.getMapAsync(this);

        scrollView = v.findViewById(R.id.compose_scrollview);

        // keep the scroll view from stealing drag gestures meant for the map
        this.mapFragment.getView().setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        // On down and move the scroll view may not intercept, so the map gets the
                        // drag. On up the lock is released and the event is consumed.
                        scrollView.requestDisallowInterceptTouchEvent(true);

                        return false;
                    }
                    case MotionEvent.ACTION_UP:
                    {
                        scrollView.requestDisallowInterceptTouchEvent(false);

                        return true;
                    }
                    case MotionEvent.ACTION_MOVE:
                    {
                        scrollView.requestDisallowInterceptTouchEvent(true);

                        return false;
                    }
                    default:
                    {
                        return true;
                    }
                }
            }
        });

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int dpi = displayMetrics.densityDpi;

        locationSwitch = v.findViewById(R.id.locationSwitch);
        // Location sending is on by default; switching it off hides the map sub-layout, and
        // uploadMessage then leaves the location fields unset.
        locationSwitch.setChecked(true);

        mapLayout = v.findViewById(R.id.compose_map_layout);
        mapSubLayout = v.findViewById(R.id.compose_map_sublayout);

        locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                mapSubLayout.setVisibility(locationSwitch.isChecked() ? View.VISIBLE : View.GONE);
            }

        });

        locationText = v.findViewById(R.id.locationText);

        cancelButton = v.findViewById(R.id.compose_cancel);
        cancelButton.setOnClickListener(this);

        sendButton = v.findViewById(R.id.compose_send);
        sendButton.setOnClickListener(this);
        addAudioButton = v.findViewById(R.id.compose_add_audio);
        addAudioButton.setOnClickListener(this);
        addImageButton = v.findViewById(R.id.compose_add_image);
        addImageButton.setOnClickListener(this);

        toolbarSendButton = v.findViewById(R.id.compose_toolbar_send);
        toolbarSendButton.setOnClickListener(this);

        nextButton = v.findViewById(R.id.compose_toolbar_next);
        nextButton.setOnClickListener(this);

        doneButton = v.findViewById(R.id.compose_toolbar_done);
        doneButton.setOnClickListener(this);

        Context context = getContext();

        this.images = new ArrayList<>();
        this.recordings = new ArrayList<>();

        // The adapters get the same list objects that loadImages and onActivityResult add to, so
        // notifyDataSetChanged shows the new items.
        this.imageAdapter = new ImageAdapter(context, this.images);
        this.imageList = v.findViewById(R.id.compose_images);
        this.imageList.setAdapter(imageAdapter);
        this.imageList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));

        this.recordingAdapter = new RecordingAdapter(context, this.recordings);
        this.recordingList = v.findViewById(R.id.compose_recordings);
        this.recordingList.setAdapter(this.recordingAdapter);
        this.recordingList.setLayoutManager(new LinearLayoutManager(context));
        this.recordingLayoutParams = this.recordingList.getLayoutParams();

        LinearLayout toolbar = v.findViewById(R.id.compose_toolbar);
        // The toolbar with its send, next and done buttons starts hidden, though its click
        // handlers are still registered.
        toolbar.setVisibility(View.GONE);

        this.uploadReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent)
            {
                Logger.log("broadcasterReceiver: " + intent.getAction());

                // Activation failure only removes the progress HUD, so the composed message stays
                // on screen. Success also reports setLoading(false) to the host.
                if (intent.getAction() == BroadcastHelper.activationFailureAction)
                {
                    hideProgress();
                }
                else if (intent.getAction() == BroadcastHelper.activationSuccessAction)
                {
                    hideProgress();
                    callbacks.setLoading(false);
                }
                else if (intent.getAction() == BroadcastHelper.uploadFailureAction)
                {
                    hideProgress();
                    Toast.makeText(context, "Upload failed", Toast.LENGTH_SHORT).show();
                }
                else if (intent.getAction() == BroadcastHelper.uploadSuccessAction)
                {
                    // After the upload, the path of every image and then every recording is copied
                    // into the parked message. Activation then starts under a new progress HUD.
                    hideProgress();

                    for (MediaItem item : images)
                    {
                        pendingMessage.Images.add(item.path);
                    }

                    for (MediaItem item : recordings)
                    {
                        pendingMessage.Audio.add(item.path);
                    }

                    showProgress("Activating notification");

                    CloudApi.getInstance().activate(pendingMessage, trigger.isUserTrigger());
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastHelper.uploadFailureAction);
        filter.addAction(BroadcastHelper.uploadSuccessAction);
        filter.addAction(BroadcastHelper.activationFailureAction);
        filter.addAction(BroadcastHelper.activationSuccessAction);

        // Registered per view and paired with the unregister in onDestroyView, so results reach
        // only a live view.
        LocalBroadcastManager.getInstance(context).registerReceiver(this.uploadReceiver, filter);
        // Runs last, because refreshUi touches most of the views bound above.
        refreshUi();

        return v;
    }

    @Override
    public void onDestroyView()
    {
        // Unregisters before the view is torn down, so no broadcast can reach views that are gone.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(this.uploadReceiver);
        super.onDestroyView();
    }
}
