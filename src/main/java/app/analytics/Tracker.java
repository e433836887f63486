package app.analytics;

/**
 * Records the pages the user opens, while the app has analytics on.
 */
public class Tracker {
    private final AnalyticsManager analytics;

    public Tracker(AnalyticsManager analytics) {
        this.analytics = analytics;
    }

    public void track(int pageType, String id) {
        if (analytics.isEnabled()) {
            // Logged as text, e.g. page type 2 and id "intro" give "page 2 intro".
            analytics.getEvents().add("page " + pageType + " " + id);
        }
    }
}
