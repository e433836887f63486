package plans;

import java.util.ArrayList;
import java.util.List;

/**
 * A reading plan: its items in reading order.
 */
public class Plan {
    private final String id;
    private final List<PlanItem> items = new ArrayList<>();

    public Plan(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public List<PlanItem> getItems() {
        return items;
    }

    /**
     * Null after the last item.
     */
    public PlanItem getNextItem(PlanItem item) {
        int index = items.indexOf(item);
        return index >= 0 && index + 1 < items.size() ? items.get(index + 1) : null;
    }
}
