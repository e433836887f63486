package app.analytics;

/**
 * Records the pages the user opens.
 */
public class Tracker {
    private final AnalyticsEvents events;

    public Tracker(AnalyticsEvents events) {
        this.events = events;
    }

    public void track(int pageType, String id) {
        events.add("page " + pageType + " " + id);
    }
}
