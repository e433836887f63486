/*
 * Holds whether analytics are on, a value fixed when the object is created.
 */
package config;

public class AnalyticsSettings {
    private final boolean enabled;

    public AnalyticsSettings(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
