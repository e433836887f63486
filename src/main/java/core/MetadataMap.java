package core;

import java.util.HashMap;
import java.util.Map;

public class MetadataMap {
    private final Map<String, String> values = new HashMap<>();

    public void put(String key, String value) {
        values.put(key, value);
    }

    public String getString(String key) {
        return values.get(key);
    }
}
