// Stands in for the audio recorder library's channel settings (not served).
package recordingoptions;

import android.media.AudioFormat;

public enum RecordingChannel {
    MONO(AudioFormat.CHANNEL_IN_MONO);

    public final int channelMask;

    RecordingChannel(int channelMask) {
        this.channelMask = channelMask;
    }
}
