// Stand-in for the keyed (encrypted) preferences library's factory, which is not served: creates a
// KeyedPreference over the named SharedPreferences file (values are kept unencrypted here).
package prefs;

import android.content.Context;

public class KeyedPreferenceFactory {

    public static KeyedPreference create(Context context, String fileName, String keyName, String alias,
                                         int mode, String password) {
        return new KeyedPreference(context.getSharedPreferences(fileName, mode));
    }
}
