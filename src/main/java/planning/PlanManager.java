package planning;

import android.content.Context;

import app.reading.ReadingSession;
import plans.PlanProgress;

/**
 * Records the reader's progress through the reading plan.
 */
public class PlanManager {
    private final ReadingSession session;

    public PlanManager(Context context, ReadingSession session) {
        this.session = session;
    }

    /**
     * Marks the current item done and saves the session state, once.
     */
    public void markItemCompleted(PlanProgress progress) {
        if (progress.getCurrentItem() != null && !progress.getCurrentItem().isCompleted()) {
            progress.getCurrentItem().setCompleted(true);
            session.saveState();
        }
    }
}
