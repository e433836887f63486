package app.analytics;

public class AnalyticsManager {
    private final AnalyticsEvents events = new AnalyticsEvents();

    public AnalyticsEvents getEvents() {
        return events;
    }
}
