package styles;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import util.StringUtils;

/**
 * A named style: its properties by name, e.g. "font-size" or "color".
 */
public class Localization implements LocalizedEntry {
    private final String name;
    private final Map<String, String> properties = new LinkedHashMap<>();

    public Localization(String name) {
        this.name = name;
    }

    /**
     * Copies the properties, so later put calls on either style do not affect the other.
     */
    public Localization(Localization other) {
        this(other.name);
        properties.putAll(other.properties);
    }

    public String getName() {
        return name;
    }

    public Set<String> getKeys() {
        // A live view of the keys, in insertion order.
        return properties.keySet();
    }

    /**
     * Returns the previous value, or null if the key was new.
     */
    public String put(String key, String value) {
        return properties.put(key, value);
    }

    /**
     * "" when the property is absent.
     */
    public String getString(String key) {
        return StringUtils.emptyIfNull(properties.get(key));
    }

    public int getInt(String key) {
        // Gives 0 when the property is absent or not a whole number, e.g. "12px".
        return StringUtils.parseInt(properties.get(key));
    }

    /**
     * The style of that name held within this one; a single style holds none.
     */
    public Localization lookup(String name) {
        return null;
    }
}
