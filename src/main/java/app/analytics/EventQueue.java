package app.analytics;

import android.util.Log;

import java.util.ArrayList;

public class EventQueue extends ArrayList<Object> {

    /**
     * Sends the events to the log, and forgets them.
     */
    public void flush() {
        // Events are logged in the order they were added.
        for (Object event : this) {
            Log.i("Analytics", event.toString());
        }
        // Cleared only after every event is logged.
        clear();
    }
}
