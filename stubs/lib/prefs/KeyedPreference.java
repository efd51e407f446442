// Stand-in for the keyed (encrypted) preferences library's KeyedPreference, which is not served:
// a store backed by one named SharedPreferences file, with the members PreferenceStore calls.
package prefs;

import android.content.SharedPreferences;

public class KeyedPreference {
    private final SharedPreferences preferences;

    KeyedPreference(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public SharedPreferences.Editor edit() {
        return preferences.edit();
    }
}
