package config;

import java.util.ArrayList;
import java.util.List;

import app.config.SearchItem;

/**
 * One row of input buttons; each button enters its own text.
 */
public class ButtonGroup {
    /**
     * Buttons keep the order they were added in; getItems returns this live list.
     */
    private final List<SearchItem> items = new ArrayList<>();

    public void add(String id) {
        items.add(new SearchItem(id));
    }

    public List<SearchItem> getItems() {
        return items;
    }
}
