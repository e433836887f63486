/*
 * Holds named styles in a map keyed by each style's name, in insertion order, and overrides lookup
 * so it returns a held style instead of the null a single Localization gives.
 */
package styles;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's text styles by name.
 */
public class Dictionary extends Localization {
    private final Map<String, Localization> entries = new LinkedHashMap<>();

    public Dictionary() {
        super("dictionary");
    }

    public void add(Localization entry) {
        // A style whose name is already held replaces the old one but keeps the old one's place in
        // the order.
        entries.put(entry.getName(), entry);
    }

    public Localization getEntry(String name) {
        return entries.get(name);
    }

    /**
     * In the order added.
     */
    public Collection<Localization> getEntries() {
        return entries.values();
    }

    @Override
    public Localization lookup(String name) {
        return getEntry(name);
    }
}
