/*
 * RecyclerView adapter that lists attached audio recordings with play and delete buttons and plays
 * them through a single MediaPlayer it owns. selectedPosition and selectedButton track the one row
 * currently playing, with -1 meaning none. playRecording, stopPlayback and the completion listener
 * keep these fields in step with the button icons, which switch between stop and play. The
 * recording bytes are turned into a base64 data URI, which the player prepares synchronously
 * before starting.
 */
package app.ui;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivodor.mobileclient.mitel.R;

import java.util.List;

public class RecordingAdapter extends RecyclerView.Adapter<RecordingAdapter.RecordingViewHolder> {
    private List<MediaItem> recordings;
    private Context context;
    private MediaPlayer player;
    /**
     * -1 means no recording is playing; any other value is the adapter position of the playing
     * row.
     */
    private int selectedPosition = -1;
    /**
     * Button of the playing row, kept so that playing another row can reset this row's icon.
     */
    private ImageButton selectedButton;

    public RecordingAdapter(Context context, List<MediaItem> data) {

        recordings = data;
        this.context = context;
        this.player = new MediaPlayer();
        // The player is reused for every recording, and playRecording calls reset() before each
        // new source.
        this.player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
        this.player.setVolume(1,1);

    }

    public class RecordingViewHolder extends RecyclerView.ViewHolder {
        public TextView text;
        public ImageButton deleteButton;
        public ImageButton playButton;

        public RecordingViewHolder(View v) {
            super(v);
            text = v.findViewById(R.id.compose_recording_row_text);
            deleteButton = v.findViewById(R.id.compose_recording_row_delete);
            playButton = v.findViewById(R.id.compose_recording_row_play);
        }
    }

    private void playRecording(int position, ImageButton button) {
        try {

            // A recording that is playing is stopped first, and its own row's button turns back.
            if (selectedPosition != -1) {
                stopPlayback(selectedButton);
            }
            selectedPosition = position;
            selectedButton = button;
            // Example: the bytes 1, 2, 3 encode to AQID, which gives data:audio/mp3;base64,AQID.
            String data =
                "data:audio/mp3;base64," +
                    Base64.encodeToString(recordings.get(position).data, Base64.DEFAULT);
            button.setBackground(context.getResources().getDrawable(R.drawable.ic_stop_black_24dp));
            this.player.reset();
            player.setDataSource(data);
            // prepare() blocks until the source is ready, and a source it cannot read throws into
            // the catch below.
            player.prepare();
            // Completion turns the icon back and clears selectedPosition, so the next tap on that row
            // plays it again.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    button.setBackground(context.getResources().getDrawable(R.drawable.ic_play_arrow_black_24dp));
                    selectedPosition = -1;
                }
            });
            player.start();
        } catch (Exception e) {
            System.out.print(e.getMessage());
            // Nothing plays, so the row shows play again.
            button.setBackground(context.getResources().getDrawable(R.drawable.ic_play_arrow_black_24dp));
            selectedPosition = -1;
        }
    }

    private void stopPlayback(ImageButton button) {
        button.setBackground(context.getResources().getDrawable(R.drawable.ic_play_arrow_black_24dp));
        player.stop();
        selectedPosition = -1;
    }

    @Override
    public void onBindViewHolder(RecordingViewHolder holder, final int position) {

        final MediaItem recording = recordings.get(position);
        // Labels are numbered from 1 by adapter position, so the remaining rows renumber when they
        // are rebound after a delete.
        holder.text.setText("Audio Recording " + (position + 1));
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback is stopped and the selection cleared before the list changes, so
                // selectedPosition never points at a row that has shifted.
                stopPlayback(holder.playButton);
                recordings.remove(position);
                notifyDataSetChanged();
            }
        });
        holder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the playing row stops it. A tap on any other row starts that recording,
                // which first stops the current one.
                if (selectedPosition == position) {
                    stopPlayback(holder.playButton);
                } else {
                    playRecording(position, holder.playButton);
                }
            }
        });
    }


    @Override
    public RecordingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.compose_recording_row, parent, false);

        return new RecordingViewHolder(v);
    }
    @Override
    public int getItemCount() {
        return recordings.size();
    }
}
