/*
 * Boolean flags kept by key in a map; get returns the given default for any key never set, and set
 * overwrites.
 */
package config;

import java.util.HashMap;
import java.util.Map;

public class FlagStore {
    private final Map<String, Boolean> flags = new HashMap<>();

    public boolean get(String key, boolean defaultValue) {
        Boolean value = flags.get(key);
        return value != null ? value : defaultValue;
    }

    public void set(String key, boolean value) {
        flags.put(key, value);
    }
}
