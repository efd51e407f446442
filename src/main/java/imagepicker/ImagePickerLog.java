package imagepicker;

import android.util.Log;

public final class ImagePickerLog {
    public static final ImagePickerLog instance = new ImagePickerLog();
    private static boolean enabled = true;

    public void verbose(String message) {
        // Verbose output is not logged.
    }

    /**
     * Only errors reach Logcat, under tag ImagePicker; null messages are dropped.
     */
    public void error(String message) {
        if (!enabled || message == null) return;
        Log.e("ImagePicker", message);
    }

    public void debug(String message) {
        // Debug output is not logged.
    }

    private ImagePickerLog() {}
}
