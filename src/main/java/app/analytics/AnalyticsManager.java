package app.analytics;

import app.builder.ConfigSource;

import org.sil.app.lib.common.analytics.AnalyticsEventShareContent;

/**
 * Collects the app's usage events while the app has analytics on.
 */
public class AnalyticsManager {
    private final ConfigSource config;
    private final EventQueue events = new EventQueue();

    public AnalyticsManager(ConfigSource config) {
        this.config = config;
    }

    public boolean isEnabled() {
        // Checked on every call, so switching analytics off takes effect at once. Queued events
        // stay.
        return config.getAnalyticsSettings().isEnabled();
    }

    /**
     * Nothing is kept while analytics is off.
     */
    public void trackEvent(AnalyticsEventShareContent event) {
        if (isEnabled()) {
            events.add(event);
        }
    }

    /**
     * The events not yet sent, oldest first.
     */
    public EventQueue getEvents() {
        return events;
    }
}
