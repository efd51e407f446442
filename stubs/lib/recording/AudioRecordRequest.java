// Stands in for the audio recorder library's request builder (not served): it starts
// AudioRecorderActivity for the given request code; the fragment gets RESULT_OK in
// onActivityResult once a recording has been stopped and written to the file.
package recording;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import recordingoptions.RecordingChannel;
import recordingoptions.RecordingSampleRate;
import recordingoptions.RecordingSource;

public class AudioRecordRequest {

    private final Fragment fragment;
    private final Intent intent;
    private int requestCode;

    private AudioRecordRequest(Fragment fragment) {
        this.fragment = fragment;
        this.intent = new Intent(fragment.requireContext(), AudioRecorderActivity.class);
    }

    public static AudioRecordRequest with(Fragment fragment) {
        return new AudioRecordRequest(fragment);
    }

    public AudioRecordRequest setFilePath(String filePath) {
        intent.putExtra(AudioRecorderActivity.EXTRA_FILE_PATH, filePath);
        return this;
    }

    public AudioRecordRequest setColor(int color) {
        intent.putExtra(AudioRecorderActivity.EXTRA_COLOR, color);
        return this;
    }

    public AudioRecordRequest setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public AudioRecordRequest setSource(RecordingSource source) {
        intent.putExtra(AudioRecorderActivity.EXTRA_SOURCE, source.source);
        return this;
    }

    public AudioRecordRequest setChannel(RecordingChannel channel) {
        intent.putExtra(AudioRecorderActivity.EXTRA_CHANNEL, channel.channelMask);
        return this;
    }

    public AudioRecordRequest setSampleRate(RecordingSampleRate sampleRate) {
        intent.putExtra(AudioRecorderActivity.EXTRA_SAMPLE_RATE, sampleRate.hertz);
        return this;
    }

    public AudioRecordRequest setAutoStart(boolean autoStart) {
        intent.putExtra(AudioRecorderActivity.EXTRA_AUTO_START, autoStart);
        return this;
    }

    public AudioRecordRequest setKeepDisplayOn(boolean keepDisplayOn) {
        intent.putExtra(AudioRecorderActivity.EXTRA_KEEP_DISPLAY_ON, keepDisplayOn);
        return this;
    }

    public void record() {
        fragment.startActivityForResult(intent, requestCode);
    }
}
