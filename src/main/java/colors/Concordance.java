package colors;

import java.util.LinkedHashMap;
import java.util.Map;

import contents.ContentsIndex;

/**
 * A named table of entries, each holding a value per item.
 */
public class Concordance {
    private final String name;
    /**
     * Keeps entries in the order added. addEntry on an existing key replaces that entry with a
     * new, empty one.
     */
    private final Map<String, ConcordanceEntry> entries = new LinkedHashMap<>();
    /**
     * Created with the table and never replaced.
     */
    private final ContentsIndex index = new ContentsIndex();

    public Concordance(String name) {
        this.name = name;
    }

    public ConcordanceEntry getEntry(String key) {
        return entries.get(key);
    }

    /**
     * The entry's value for the theme, e.g. getColor("TextColor", "Dark"); "" when there is none.
     */
    public String getColor(String key, String theme) {
        ConcordanceEntry entry = entries.get(key);
        // A missing key and a missing theme both give "". Use contains to tell them apart.
        return entry != null ? entry.getValue(theme) : "";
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

    /**
     * The contents screens of the app this table belongs to.
     */
    public ContentsIndex getIndex() {
        return index;
    }
}
