/*
 * Records in the default shared preferences whether write permission was granted; the flag reads
 * false until set, and this class can only set it to true.
 */
package imagepicker;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class ImagePickerPreferences {
    private final SharedPreferences prefs;

    static {
        new Companion();
    }

    public ImagePickerPreferences(Context context) {
        // Other code that uses the default preferences shares this store, so the key must not
        // clash with theirs.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /*
     * Properties
     */

    public final boolean isWritePermissionGranted() {
        return this.prefs.getBoolean("Key.WritePermissionGranted", false);
    }

    public final void setWritePermissionGranted() {
        // apply() writes to disk asynchronously, so the value is readable at once but may not be
        // saved yet.
        this.prefs.edit().putBoolean("Key.WritePermissionGranted", true).apply();
    }

    /*
     * Companion
     */

    public static final class Companion {
        private Companion() {}
    }
}
