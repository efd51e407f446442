// Stand-in for the keyed (encrypted) preferences library's SettingsManager, which is not served:
// one process-wide registry of preference stores by slot.
package prefs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SettingsManager {
    private static final SettingsManager instance = new SettingsManager();

    private final Map<Integer, KeyedPreference> slots = new ConcurrentHashMap<>();

    public static SettingsManager getInstance() {
        return instance;
    }

    public void addPreferences(int slot, String fileName, String alias, KeyedPreference preference) {
        slots.put(slot, preference);
    }

    public KeyedPreference getPreferences(int slot) {
        return slots.get(slot);
    }
}
