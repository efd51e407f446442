// Stands in for the audio recorder library's recording sources (not served).
package recordingoptions;

import android.media.MediaRecorder;

public enum RecordingSource {
    MIC(MediaRecorder.AudioSource.MIC);

    public final int source;

    RecordingSource(int source) {
        this.source = source;
    }
}
