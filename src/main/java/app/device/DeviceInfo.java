package app.device;

import android.os.Build;

public class DeviceInfo {

    /**
     * The device's manufacturer and model, e.g. "Google Pixel 7".
     */
    public static String getDeviceName() {
        // Manufacturer comes first, then a single space; neither value is trimmed.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
