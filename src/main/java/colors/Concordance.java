package colors;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named table of entries, each holding a value per item.
 */
public class Concordance {
    private final String name;
    private final Map<String, ConcordanceEntry> entries = new LinkedHashMap<>();

    public Concordance(String name) {
        this.name = name;
    }

    public ConcordanceEntry getEntry(String key) {
        return entries.get(key);
    }

    public ConcordanceEntry addEntry(String key) {
        ConcordanceEntry entry = new ConcordanceEntry();
        entries.put(key, entry);
        return entry;
    }

    public boolean contains(String key) {
        return entries.containsKey(key);
    }

    public int size() {
        return entries.size();
    }
}
