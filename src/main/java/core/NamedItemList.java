package core;

import java.util.ArrayList;

/**
 * Names of one thing; the first one added is the default.
 */
public class NamedItemList extends ArrayList<NamedItem> {

    public void add(String value) {
        add(new NamedItem(value));
    }

    public String getDefault() {
        return isEmpty() ? "" : get(0).getValue();
    }
}
