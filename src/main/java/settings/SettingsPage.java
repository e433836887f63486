/*
 * Keeps a page's setting items in insertion order: addItem builds an item, appends it and returns
 * it so the caller can fill it, and find scans the list by key.
 */
package settings;

import java.util.ArrayList;
import java.util.List;

public class SettingsPage {
    private final List<SettingItem> items = new ArrayList<>();

    public void clear() {
        items.clear();
    }

    public SettingItem addItem(SettingType type) {
        SettingItem item = new SettingItem(type);
        items.add(item);
        return item;
    }

    public List<SettingItem> getItems() {
        return items;
    }

    /**
     * Returns the first match in the order added, or null when no item has that key.
     */
    public SettingItem find(String key) {
        for (SettingItem item : items) {
            if (key.equals(item.getKey())) {
                return item;
            }
        }
        return null;
    }
}
