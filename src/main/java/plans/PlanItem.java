package plans;

import app.reading.Bookmark;

/**
 * One reading of a plan, or a step with nothing to read (no reference).
 */
public class PlanItem {
    private final Bookmark reference;
    private boolean completed;

    public PlanItem(Bookmark reference) {
        this.reference = reference;
    }

    public boolean hasReference() {
        return reference != null;
    }

    public Bookmark getReference() {
        return reference;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    /**
     * A step with nothing to read is done once it is opened.
     */
    public void open() {
        if (!hasReference()) {
            completed = true;
        }
    }
}
