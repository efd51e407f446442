// Stands in for the audio recorder library's recording screen (not served): it records the
// microphone through AudioRecord (16-bit PCM) into a WAV file until Stop is pressed, then finishes
// with RESULT_OK; leaving it otherwise finishes with RESULT_CANCELED.
package recording;

import android.app.Activity;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioRecorderActivity extends Activity {

    static final String EXTRA_FILE_PATH = "filePath";
    static final String EXTRA_COLOR = "color";
    static final String EXTRA_SOURCE = "source";
    static final String EXTRA_CHANNEL = "channel";
    static final String EXTRA_SAMPLE_RATE = "sampleRate";
    static final String EXTRA_AUTO_START = "autoStart";
    static final String EXTRA_KEEP_DISPLAY_ON = "keepDisplayOn";

    private TextView status;
    private Button button;
    private AudioRecord recorder;
    private Thread writer;
    private volatile boolean recording;
    private IOException failure;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getBooleanExtra(EXTRA_KEEP_DISPLAY_ON, false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(getIntent().getIntExtra(EXTRA_COLOR, Color.DKGRAY));
        status = new TextView(this);
        status.setTextColor(Color.WHITE);
        status.setTextSize(20);
        status.setText("Tap Record to start");
        button = new Button(this);
        button.setText("Record");
        button.setOnClickListener(v -> {
            if (recording) {
                stopRecording();
            } else {
                startRecording();
            }
        });
        layout.addView(status);
        layout.addView(button);
        setContentView(layout);

        if (getIntent().getBooleanExtra(EXTRA_AUTO_START, false)) {
            startRecording();
        }
    }

    private void startRecording() {
        int sampleRate = getIntent().getIntExtra(EXTRA_SAMPLE_RATE, 22050);
        int channelMask = getIntent().getIntExtra(EXTRA_CHANNEL, AudioFormat.CHANNEL_IN_MONO);
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);

        recorder = new AudioRecord(getIntent().getIntExtra(EXTRA_SOURCE, MediaRecorder.AudioSource.MIC),
                sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        recorder.startRecording();
        recording = true;
        writer = new Thread(() -> writeWav(getIntent().getStringExtra(EXTRA_FILE_PATH), bufferSize));
        writer.start();

        status.setText("Recording");
        button.setText("Stop");
    }

    /** Runs on the writer thread: a header placeholder, the PCM data, then the real header. */
    private void writeWav(String path, int bufferSize) {
        try (RandomAccessFile out = new RandomAccessFile(path, "rw")) {
            out.setLength(0);
            out.write(new byte[44]);

            byte[] buffer = new byte[bufferSize];
            int dataLength = 0;

            do {
                int read = recorder.read(buffer, 0, buffer.length);

                if (read < 0) {
                    break;
                }

                out.write(buffer, 0, read);
                dataLength += read;
            } while (recording);

            out.seek(0);
            out.write(wavHeader(dataLength, recorder.getSampleRate(), recorder.getChannelCount()));
        } catch (IOException e) {
            failure = e;
        }
    }

    private static byte[] wavHeader(int dataLength, int sampleRate, int channels) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);

        header.put("RIFF".getBytes()).putInt(36 + dataLength).put("WAVE".getBytes());
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels);
        header.putInt(sampleRate).putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        header.put("data".getBytes()).putInt(dataLength);

        return header.array();
    }

    /** Ends the writer thread and frees the microphone; true when the file was written. */
    private boolean finishRecording() {
        recording = false;
        recorder.stop();

        try {
            writer.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        recorder.release();
        recorder = null;

        return failure == null;
    }

    private void stopRecording() {
        setResult(finishRecording() ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (recording) {
            finishRecording();
        }

        super.onDestroy();
    }
}
