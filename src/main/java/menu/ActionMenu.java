package menu;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of a context menu: an id for the action, an icon and a label.
 */
public class ActionMenu {
    private final List<Item> items = new ArrayList<>();

    public void addItem(int id, int iconId, String label) {
        items.add(new Item(id, iconId, label));
    }

    public List<Item> getItems() {
        return items;
    }

    public static class Item {
        public final int id;
        public final int iconId;
        public final String label;

        Item(int id, int iconId, String label) {
            this.id = id;
            this.iconId = iconId;
            this.label = label;
        }
    }
}
