package app.device;

import android.os.Build;

public class DeviceInfo {

    /**
     * The device's manufacturer and model, e.g. "Google Pixel 7"; a model that already starts with
     * the manufacturer is given alone.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return manufacturer + " " + model;
    }
}
