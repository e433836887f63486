package util;

import java.util.Collections;
import java.util.Map;

/**
 * What the app needs of the device: each named requirement with the lowest API level it runs on.
 */
public class Capabilities {
    private final Map<String, Integer> requirements;

    /**
     * Package-private, so it is built through CapabilitiesBuilder. The map is read-only to
     * callers.
     */
    Capabilities(Map<String, Integer> requirements) {
        this.requirements = Collections.unmodifiableMap(requirements);
    }

    public Map<String, Integer> getRequirements() {
        return requirements;
    }
}
