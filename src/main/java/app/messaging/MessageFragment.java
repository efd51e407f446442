/*
 * Shows one stored notification: its title, caller id and linkified body, its images as either one
 * large image or a thumbnail row, its audio clips played one after another on the alarm stream,
 * and its reply choices. The notification is looked up by the intent's "InstanceId" extra in
 * newInstance or updateFromIntent, and bindNotification fills the views. Audio state is shared by
 * the UI thread, AsyncTask threads and a Timer thread, and stopPlayback and updateProgress lock on
 * the fragment. Alarm volume is raised to maximum while a clip plays and set back to the saved
 * value when playback ends. A chosen reply is either sent straight through CloudApi or handed to
 * RespondFragment, and the success or failure broadcasts received here appear as toasts.
 */
package app.messaging;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.mivodor.mobileclient.mitel.R;
import com.mivodor.mobileclient.models.ResponseMessage;

import app.cloudapi.BroadcastHelper;
import app.cloudapi.CloudApi;
import app.cloudapi.PreferenceStore;
import app.logging.Logger;
import app.store.MediaItem;
import app.store.Notification;
import app.store.NotificationStore;
import app.store.ResponseItem;

import io.realm.RealmList;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * Serves as the view click listener for the audio and reply buttons and as the listener for a
 * choice in the response dialog.
 */
public class MessageFragment extends Fragment implements View.OnClickListener, DialogInterface.OnClickListener {
    private Notification notification;
    private TextView titleView;
    private TextView bodyView;
    private TextView callerIdView;
    private RecyclerView imagesList;
    private ImageView largeImageView;
    private BroadcastReceiver responseReceiver;
    private Button replyButton;
    private LinearLayout bodyLayout;
    private View lineLeft;
    private View lineRight;
    private ImageAdapter imageAdapter;
    private LinearLayout audioLayout;
    private ImageButton audioButton;
    private TextView audioTextView;
    private ProgressBar progressBar;
    private Timer progressTimer;
    /**
     * Position in audioUrls of the clip to play next. bindNotification and togglePlayback set it
     * back to 0, and each completed clip moves it on by one.
     */
    private int audioIndex = 0;
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    /**
     * The alarm volume from before playback, which is restored whenever playback stops or the last
     * clip ends.
     */
    int savedVolume = 0;
    /**
     * Complete clip URLs, rebuilt on every bind from the MediaBaseURIKey setting plus each item's
     * URL text.
     */
    private List<String> audioUrls;
    /**
     * Set once a clip has started. It stops playCurrentAudio from starting a second clip and makes
     * stopPlayback do nothing when idle.
     */
    private boolean isPlaying = false;


    public MessageFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View messageView = inflater.inflate(R.layout.message_fragment, container, false);

        titleView = messageView.findViewById(R.id.message_title);
        bodyView = messageView.findViewById(R.id.message_body);
        callerIdView = messageView.findViewById(R.id.message_callerid);
        bodyLayout = messageView.findViewById(R.id.messages_body_layout);
        largeImageView = messageView.findViewById(R.id.messages_largeimage);
        imagesList = messageView.findViewById(R.id.messages_images);
        RecyclerView.LayoutManager layoutManager =
                new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);

        imagesList.setLayoutManager(layoutManager);
        imagesList.setHasFixedSize(true);
        imagesList.setItemViewCacheSize(6);


        replyButton = messageView.findViewById(R.id.message_reply);
        replyButton.setOnClickListener(this);
        lineLeft = messageView.findViewById(R.id.message_line_left);
        lineRight = messageView.findViewById(R.id.message_line_right);

        // Audio
        audioLayout = messageView.findViewById(R.id.message_audio_layout);
        audioTextView = messageView.findViewById(R.id.message_audio_text);
        audioButton = messageView.findViewById(R.id.message_audio_button);
        audioButton.setOnClickListener(this);
        progressBar = messageView.findViewById(R.id.message_audio_progress);
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        mediaPlayer = new MediaPlayer();
        // Uses the alarm stream, the same stream whose volume is saved and raised.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
        mediaPlayer.reset();

        // A finished clip moves the index on and starts the next clip off the UI thread. For
        // example, with two URLs, clip 0 ends, the index becomes 1 and that clip plays, then index
        // 2 reaches the end branch in playCurrentAudio.
        mediaPlayer.setOnCompletionListener((mp) -> {
            AsyncTask.execute(() -> {
                // Held like updateProgress and stopPlayback, so the timer never reads the player
                // while it is being reset.
                synchronized (MessageFragment.this) {
                    isPlaying = false;
                    updateProgress();
                    audioIndex++;
                    mediaPlayer.reset();
                }
                playCurrentAudio();
            });
        });


        // Read once when the view is created, before any playback has raised it.
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        // A new timer for each view, because onDestroyView cancels the old one and a cancelled
        // Timer can take no more tasks.
        progressTimer = new Timer();

        responseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.debug("broadcasterReceiver: " + intent.getAction());
                Toast toast;
                if (intent.getAction() == BroadcastHelper.respondSuccessAction) {
                    toast = Toast.makeText(context,
                            intent.getStringExtra("Title") + "\n\n" + intent.getStringExtra("Body"),
                            Toast.LENGTH_LONG);
                    // Before Android 11 the toast's own text view can be reached, so the text is
                    // centred both inside the toast and on screen.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        TextView toastText = toast.getView().findViewById(android.R.id.message);
                        if (toastText != null)
                            toastText.setGravity(Gravity.CENTER);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                    }
                } else if (intent.getAction() == BroadcastHelper.respondFailureAction) {
                    toast = Toast.makeText(context, "Failed to send response", Toast.LENGTH_LONG);
                } else return;
                toast.show();
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BroadcastHelper.respondFailureAction);
        intentFilter.addAction(BroadcastHelper.respondSuccessAction);
        // The receiver is registered here and unregistered in onDestroyView, so the two calls must stay
        // paired.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(responseReceiver, intentFilter);

        // A notification given through newInstance exists before the view does, so binding is
        // posted to run on the UI thread after inflation.
        if (notification != null)
            messageView.post(new Runnable() {
                @Override
                public void run() {
                    bindNotification();
                }
            });
        return messageView;
    }

    @Override
    public void onDestroyView() {
        // Stopping playback also restores the saved alarm volume before the receiver is removed.
        // The timer and player made in onCreateView are released with the view.
        progressTimer.cancel();
        stopPlayback();
        mediaPlayer.release();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(responseReceiver);
        super.onDestroyView();
    }

    /**
     * onPause, onStop and losing visibility all stop playback. stopPlayback returns early when
     * nothing plays, so repeated calls do no harm.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopPlayback();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopPlayback();
    }

    @Override
    public void setUserVisibleHint(boolean isVisible) {
        super.setUserVisibleHint(isVisible);
        if (!isVisible) {
            stopPlayback();
        }
    }

    /**
     * Stores the looked-up notification on the new fragment. It is bound once the view is created,
     * and nothing is bound while it is null.
     */
    public static MessageFragment newInstance(Intent intent) {
        MessageFragment fragment = new MessageFragment();
        String instanceId = intent.getStringExtra("InstanceId");
        fragment.notification = NotificationStore.getNotification(instanceId);
        return fragment;
    }

    /**
     * Rebinds right away, so the views from onCreateView must already exist.
     */
    public void updateFromIntent(Intent intent) {
        String instanceId = intent.getStringExtra("InstanceId");
        this.notification = NotificationStore.getNotification(instanceId);
        bindNotification();
    }

    /**
     * Resets the audio queue before anything else, so clips from an earlier notification can't be
     * played.
     */
    public void bindNotification() {
        audioUrls = new ArrayList<>();
        audioIndex = 0;

        if (notification != null) {

            Logger.debug("Display notification: " + notification.getInstanceIdValue());

            titleView.setText(notification.getTitleText());

            callerIdView.setText(notification.getCallerIdValue());

            final RealmList<MediaItem> images = notification.getImageList();

            bodyLayout.getWidth();

            // An empty body hides the body view, which also decides the image layout below.
            if (notification.getBodyText().equals(""))
                bodyView.setVisibility(View.GONE);
            else {
                bodyView.setVisibility(View.VISIBLE);
                bodyView.setText(notification.getBodyText());
                // Adds a second pass for coordinates, with latitude up to 90 and longitude up to
                // 180. Linkify puts the scheme before the matched text, so "59.3, 18.0" becomes a
                // link to "geo:0,0?q=59.3, 18.0".
                Linkify.addLinks(bodyView, Linkify.ALL);
                Pattern LAT_LON_PATTERN =
                        Pattern.compile("[-+]?([1-8]?\\d(\\.\\d+)?|90(\\.0+)?),\\s*[-+]?(180(\\.0+)?|((1[0-7]\\d)|([1-9]?\\d))(\\.\\d+)?)", Pattern.DOTALL);
                Linkify.addLinks(bodyView, LAT_LON_PATTERN, "geo:0,0?q=");

            }
            // No images hides both views. A single image with an empty body fills the large
            // cropped view. Any other case, such as a body with one image or two images with no
            // body, uses the thumbnail row.
            if (images.size() == 0) {
                imagesList.setVisibility(View.GONE);
                largeImageView.setVisibility(View.GONE);
            } else if (notification.getBodyText().equals("") && images.size() == 1) {
                imagesList.setVisibility(View.GONE);
                largeImageView.setVisibility(View.VISIBLE);
                MediaItem item = images.get(0);
                String mediaBaseUri = PreferenceStore.getStringSetting(getContext(), "MediaBaseURIKey");
                String imageUrl = mediaBaseUri + "/" + item.getUrlText();
                Picasso.get().load(imageUrl).fit().centerCrop().into(largeImageView);
                largeImageView.setOnClickListener(v -> {
                    ImageDetailFragment imageDetailFragment = new ImageDetailFragment(images, 0);
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.message_activity_layout, imageDetailFragment, "imageFragment")
                            .addToBackStack(null)
                            .commit();
                });
            } else {
                imagesList.setVisibility(View.VISIBLE);
                largeImageView.setVisibility(View.GONE);

                // Screen width and height come from the window metrics on Android 11 and later and
                // from the display metrics before that. ImageAdapter then splits the width among
                // the images.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Rect r = getActivity().getWindowManager().getCurrentWindowMetrics().getBounds();
                    imageAdapter = new ImageAdapter(getContext(), getActivity(), notification.getImageList(),
                            r.width(), r.height());
                } else {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    imageAdapter = new ImageAdapter(getContext(), getActivity(), notification.getImageList(),
                            displayMetrics.widthPixels, displayMetrics.heightPixels);
                }
                imagesList.setAdapter(imageAdapter);
            }

            // Any audio starts playing on its own in the background, together with the progress
            // timer, because an .m4a clip has to be downloaded first.
            if (!notification.getAudioList().isEmpty()) {
                audioLayout.setVisibility(View.VISIBLE);
                for (MediaItem audio : notification.getAudioList()) {
                    String mediaBaseUri = PreferenceStore.getStringSetting(getContext(), "MediaBaseURIKey");
                    String url = mediaBaseUri + "/" + audio.getUrlText();
                    audioUrls.add(url);
                    Logger.debug("Audio: " + url);
                }
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        startProgressTimer();
                        playCurrentAudio();
                    }
                });
            } else
                audioLayout.setVisibility(View.GONE);

            // With no reply choices the button and its side lines are hidden. With exactly one
            // choice the button shows that choice's label, and with more it keeps its layout text
            // and opens the dialog.
            int visibility = (notification.getInputList().isEmpty()) ? View.GONE : View.VISIBLE;
            if (visibility == View.VISIBLE && notification.getInputList().size() == 1) {
                ResponseItem item = notification.getInputList().first();
                replyButton.setText(item.getLabel());
            }
            replyButton.setVisibility(visibility);
            lineLeft.setVisibility(visibility);
            lineRight.setVisibility(visibility);


            // Logs a view-item analytics event for this instance id, then marks the notification
            // as assisted, which hides the list row's viewed icon in NotificationAdapter.
            Bundle analyticsParams = new Bundle();
            analyticsParams.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Notification");
            analyticsParams.putString(FirebaseAnalytics.Param.ITEM_NAME, "Notification");
            analyticsParams.putString(FirebaseAnalytics.Param.ITEM_ID, notification.getInstanceIdValue());
            FirebaseAnalytics.getInstance(getContext()).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, analyticsParams);

            NotificationStore.setNotificationAssisted(notification.getInstanceIdValue());
        }
    }

    /**
     * Calls updateProgress on the timer thread every 100 ms, starting after the first 100 ms.
     */
    private void startProgressTimer() {
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateProgress();
            }
        }, 100, 100);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int position) {
        ResponseItem item = notification.getInputList().get(position);
        Logger.debug("Respond: " + item.getResponseText());

        // Replies that need typed text or a location go to RespondFragment on the back stack. Any
        // other reply is sent right away with its response id.
        if (item.isCustomText() || item.isWithLocation()) {
            RespondFragment respondFragment = new RespondFragment(notification, item);
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.message_activity_layout, respondFragment, "respondFragment")
                    .addToBackStack(null)
                    .commit();
        } else {
            ResponseMessage response = new ResponseMessage(notification.getInstanceIdValue(), item.getResponseId());
            CloudApi.getInstance().sendResponse(response);
        }
    }

    @Override
    public void onClick(View v) {
        // Tells the buttons apart by identity, because one listener serves both.
        if (v == audioButton)
            togglePlayback();
        else if (v == replyButton) {
            showResponseDialog();
        }

    }

    /**
     * Runs on a background thread because prepare blocks and an .m4a clip is downloaded first.
     * Once the index passes the end, for example index 1 with a single clip, the volume is
     * restored and playback ends.
     */
    private void playCurrentAudio() {
        if (isPlaying)
            return;
        try {
            if (audioIndex >= audioUrls.size()) {
                // After the last clip the completion listener has already cleared isPlaying, so
                // stopPlayback alone would leave the alarm volume raised.
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, savedVolume, 0);
                stopPlayback();
                return;
            }
            String audioUrl = audioUrls.get(audioIndex);
            // .m4a clips are first copied to a cache file and played from its descriptor. Any
            // other URL is handed straight to MediaPlayer.
            if (audioUrl.endsWith(".m4a")) {
                FileDescriptor fd = downloadMedia(audioUrl);
                mediaPlayer.setDataSource(fd);
            } else {
                mediaPlayer.setDataSource(audioUrl);
            }

            mediaPlayer.prepare();
            // Set before start so the updateProgress call that follows reads the live position and
            // duration. The volume is raised only after playback has begun.
            isPlaying = true;
            mediaPlayer.start();
            updateProgress();
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
        } catch (Exception e) {
            // Logs the failing clip's index and URL. The index is not moved on, so the queue stops
            // at this clip.
            String url = audioUrls.get(audioIndex);
            Logger.error("Error playing media " + audioIndex + ": " + url);
            Logger.logException(e);
        }
    }

    /**
     * Copies the whole response into the single cache file "mediafile", so each download
     * overwrites the one before. It returns the descriptor of a new input stream on that file,
     * which stays open for the player. The loop ends when read returns -1 at the end of the
     * stream.
     */
    private FileDescriptor downloadMedia(String mediaUrl) throws IOException {
        URL url = new URL(mediaUrl);
        InputStream is = (InputStream) url.getContent();
        File directory = getContext().getCacheDir();
        File mediaFile = new File(directory, "mediafile");
        FileOutputStream fos = new FileOutputStream(mediaFile);
        byte[] buffer = new byte[16384];
        int count = 0;
        while ((count = is.read(buffer)) > 0) {
            fos.write(buffer, 0, count);
        }
        is.close();
        fos.flush();
        fos.close();
        FileInputStream fis = new FileInputStream(mediaFile);
        return fis.getFD();
    }

    /**
     * Locked with updateProgress and the completion handler so the player is not reset while
     * another thread reads it. isPlaying is cleared even if stopping throws, so the bar and button
     * return to their idle state.
     */
    private synchronized void stopPlayback() {
        if (!isPlaying)
            return;
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, savedVolume, 0);
        } catch (Exception e) {
            Logger.error("Error stopping media");
            Logger.logException(e);
        }
        isPlaying = false;
        updateProgress();

    }

    /**
     * Starting again always begins with the first clip.
     */
    private void togglePlayback() {
        if (isPlaying)
            stopPlayback();
        else {
            audioIndex = 0;
            // Off the UI thread, as in bindNotification, because an .m4a clip is downloaded first.
            AsyncTask.execute(this::playCurrentAudio);
        }
    }

    /**
     * Position and duration are read only while playing, so an idle player shows "0:00 / 0:00".
     * The text and icon are posted to the UI thread and skipped once the fragment has no activity.
     * For example, 75000 ms of 200000 ms shows "1:15 / 3:20".
     */
    private synchronized void updateProgress() {
        int current = 0;
        int max = 0;
        if (isPlaying) {
            current = mediaPlayer.getCurrentPosition();
            max = mediaPlayer.getDuration();
        }
        progressBar.setMax(max);
        progressBar.setProgress(current);
        final String timeString = formatTime(current / 1000) + " / " + formatTime(max / 1000);

        Activity activity = getActivity();
        if (activity != null)
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    audioTextView.setText(timeString);
                    audioButton.setImageResource(isPlaying ? R.drawable.ic_stop_black_24dp : R.drawable.ic_play_arrow_black_24dp);
                }
            });

    }

    /**
     * Minutes are unpadded below an hour. For example, 75 gives "1:15" and 3725 gives "1:02:05".
     */
    private String formatTime(int seconds) {
        String time;
        int secs = seconds % 60;
        int mins = seconds / 60;
        if (mins >= 60) {
            int hours = mins / 60;
            mins = mins % 60;
            time = hours + ":" + ((mins < 10) ? ("0" + mins) : mins) + ":" + ((secs < 10) ? ("0" + secs) : secs);
        } else
            time = mins + ":" + ((secs < 10) ? ("0" + secs) : secs);
        return time;
    }

    /**
     * Copies the Realm inputs into a plain list for IconListAdapter. The fragment handles the
     * dialog's clicks, so a choice arrives in onClick(DialogInterface, int).
     */
    private void showResponseDialog() {
        List<ResponseItem> list = new ArrayList<>();
        for (ResponseItem item : notification.getInputList()) {
            list.add(item);
        }
        IconListAdapter listAdapter = new IconListAdapter(getContext(), list);

        AlertDialog.Builder responseList = new AlertDialog.Builder(getContext());

        responseList.setTitle("Respond");
        responseList.setAdapter(listAdapter, this);
        responseList.show();
    }

}
