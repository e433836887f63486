/*
 * A list of tabs; findTab returns the first tab whose id equals the given one, or null.
 */
package config;

import java.util.ArrayList;

public class TabList extends ArrayList<Tab> {

    public void addTab(Tab tab) {
        add(tab);
    }

    public Tab findTab(String id) {
        for (Tab tab : this) {
            if (tab.getId().equals(id)) {
                return tab;
            }
        }
        return null;
    }
}
