/*
 * Reads and writes typed settings in the preference set that SettingsManager holds at index 0,
 * which initAutomaticallyKeyedPref registers, so it needs to run first. The getters catch any
 * exception, log the key, and return false, 0 or an empty string. The setters don't catch and
 * commit synchronously. getUniqueId keeps a generated UUID in a separate private SharedPreferences
 * file and caches it in a static field. The Context parameters of the getters and setters are not
 * used.
 */
package app.cloudapi;

import android.content.Context;
import android.content.SharedPreferences;

import prefs.KeyedPreference;
import prefs.KeyedPreferenceFactory;
import prefs.SettingsManager;
import app.logging.Logger;

import java.util.UUID;

public class PreferenceStore {

    /**
     * Null until the first getUniqueId call; after that it holds the stored id for the life of the
     * process.
     */
    private static String uniqueId = null;

    public static Boolean getBooleanSetting(Context context, String key) {
        try {
            return SettingsManager.getInstance().getPreferences(0).getBoolean(key, false);
        } catch (Exception ex) {
            Logger.logError("Error getting boolean setting: " + key);
            // A missing key and a failed read both yield false, so callers cannot tell them apart.
            return false;
        }
    }

    public static int getIntSetting(Context context, String key) {
        try {
            return SettingsManager.getInstance().getPreferences(0).getInt(key, 0);
        } catch (Exception ex) {
            Logger.logError("Error getting int setting: " + key);
            return 0;
        }
    }

    public static String getStringSetting(Context context, String key) {
        String result = "";
        try {
            result = SettingsManager.getInstance().getPreferences(0).getString(key, "");
        } catch (Exception ex) {
            Logger.logError("Error getting string setting: " + key);
            return "";
        }

        // Perhaps result can be null, no harm in checking and ensuring we still return a string.
        if (result == null)
            return "";

        return result;
    }

    /**
     * Synchronized so two concurrent first calls cannot each generate and store a different UUID.
     */
    public synchronized static String getUniqueId(Context context) {
        if (uniqueId == null) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("PREF_UNIQUE_ID", Context.MODE_PRIVATE);
            uniqueId = sharedPrefs.getString("PREF_UNIQUE_ID", null);
            if (uniqueId == null) {
                uniqueId = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("PREF_UNIQUE_ID", uniqueId);
                // commit writes before returning, so the id is on disk before it is first handed
                // out.
                editor.commit();
            }
        }

        return uniqueId;
    }

    public static void setBooleanSetting(Context context, String key, Boolean value) {
        SharedPreferences.Editor editor = SettingsManager.getInstance().getPreferences(0).edit();
        editor.putBoolean(key, value);
        // commit blocks until written; its boolean result is ignored.
        editor.commit();
    }

    public static void setIntSetting(Context context, String key, int value) {
        SharedPreferences.Editor editor = SettingsManager.getInstance().getPreferences(0).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void setStringSetting(Context context, String key, String value) {
        SharedPreferences.Editor editor = SettingsManager.getInstance().getPreferences(0).edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void initAutomaticallyKeyedPref(Context context) {
        try {
            KeyedPreference pref = KeyedPreferenceFactory.create(context, "automaticallyKeyedPref",
                    "automaticallyKeyedKey", "automaticallyKeyed", Context.MODE_PRIVATE, "<PREFERENCES_PASSWORD>");
            // Registers under index 0, the slot every getter and setter uses; any exception during
            // creation or registration is only logged, not rethrown.
            SettingsManager.getInstance().addPreferences(0, "automaticallyKeyedPref", "automaticallyKeyed", pref);
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }
}
