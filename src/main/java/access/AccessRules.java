package access;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import config.Preferences;

/**
 * Which paths of each section the user may see. The setting "access-hidden-<section>", e.g.
 * "access-hidden-contents", lists the hidden paths separated by spaces.
 */
public class AccessRules {
    /**
     * Filled in the constructor with one set for every Section, so the lookup in isVisible never
     * misses.
     */
    private final Map<Section, Set<String>> hidden = new HashMap<>();

    public AccessRules(Preferences settings) {
        for (Section section : Section.values()) {
            String key = "access-hidden-" + section.name().toLowerCase(Locale.ROOT);
            // Paths are kept exactly as written between single spaces and read only once, so later
            // changes to the setting are not seen.
            hidden.put(section, new HashSet<>(Arrays.asList(settings.getStringOrDefault(key, "").split(" "))));
        }
    }

    public boolean isVisible(Section section, String path) {
        return !hidden.get(section).contains(path);
    }
}
