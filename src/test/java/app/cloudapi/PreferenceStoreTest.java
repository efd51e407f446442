/*
 * Checks that PreferenceStore's typed getters return false, 0 and an empty string for keys never
 * written, and that values stored through its setters read back both through those getters and
 * straight from the private shared preferences file named automaticallyKeyedPref. Robolectric
 * supplies the application context the store works on.
 */
package app.cloudapi;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {

    @Test
    public void settingsRoundTripAndUnsetKeysReadAsDefaults() {
        // The default assertions hold only while none of these three keys has been written in this
        // context, so they must run before the setters.
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(false, PreferenceStore.getBooleanSetting(context, "AdminEnabled"));
        assertEquals(0, PreferenceStore.getIntSetting(context, "Count"));
        assertEquals("", PreferenceStore.getStringSetting(context, "UserName"));

        PreferenceStore.setBooleanSetting(context, "AdminEnabled", true);
        PreferenceStore.setIntSetting(context, "Count", 7);
        PreferenceStore.setStringSetting(context, "UserName", "alice");
        assertEquals(true, PreferenceStore.getBooleanSetting(context, "AdminEnabled"));
        assertEquals(7, PreferenceStore.getIntSetting(context, "Count"));
        assertEquals("alice", PreferenceStore.getStringSetting(context, "UserName"));
        // Kept in the named preferences file, so a later start reads them again
        assertEquals("alice", context.getSharedPreferences("automaticallyKeyedPref", Context.MODE_PRIVATE)
                .getString("UserName", null));
    }
}
