package plans;

/**
 * Where the reader is in a plan: the current item, and whether the plan was closed.
 */
public class PlanProgress {
    private final Plan plan;
    private PlanItem currentItem;
    private boolean closed;

    public PlanProgress(Plan plan) {
        this.plan = plan;
        this.currentItem = plan.getItems().isEmpty() ? null : plan.getItems().get(0);
    }

    public Plan getPlan() {
        return plan;
    }

    public PlanItem getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(PlanItem item) {
        this.currentItem = item;
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }
}
