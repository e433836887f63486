package colors;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps item ids (e.g. theme names) to values.
 */
public class ConcordanceEntry {
    private final Map<String, String> values = new HashMap<>();

    public void addReference(String id, String value) {
        // A second value for the same id replaces the first.
        values.put(id, value);
    }

    /**
     * "" when the item has no value.
     */
    public String getValue(String id) {
        String value = values.get(id);
        return value != null ? value : "";
    }
}
