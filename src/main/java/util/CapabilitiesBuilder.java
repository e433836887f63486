/*
 * Merges requirements from several Capabilities, keeping first-seen order and the highest API
 * level for each name. build then hands a copy to a new Capabilities, so later additions do not
 * change it.
 */
package util;

import java.util.LinkedHashMap;
import java.util.Map;

public class CapabilitiesBuilder {
    private final Map<String, Integer> requirements = new LinkedHashMap<>();

    public void add(Capabilities capabilities) {
        for (Map.Entry<String, Integer> entry : capabilities.getRequirements().entrySet()) {
            addRequirement(entry.getValue(), entry.getKey());
        }
    }

    /**
     * A requirement named twice keeps the higher API level.
     */
    public void addRequirement(int apiLevel, String name) {
        Integer level = requirements.get(name);
        // e.g. adding level 21 and then 26 for the same name keeps 26, and adding them in the
        // other order keeps 26 too.
        requirements.put(name, level == null ? apiLevel : Math.max(level, apiLevel));
    }

    public Capabilities build() {
        return new Capabilities(new LinkedHashMap<>(requirements));
    }
}
