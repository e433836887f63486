package app.analytics;

public class AnalyticsManager {
}
