package app.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Events waiting to be sent; flushing sends them to the log.
 */
public class AnalyticsEvents {
    private final List<String> pending = new ArrayList<>();

    public void add(String event) {
        pending.add(event);
    }

    public void flush() {
        for (String event : pending) {
            Log.i("Analytics", event);
        }
        pending.clear();
    }
}
