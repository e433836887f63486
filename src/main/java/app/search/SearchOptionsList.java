/*
 * Holds books' search options and finds them by id.
 */
package app.search;

import java.util.ArrayList;

public class SearchOptionsList extends ArrayList<SearchOptions> {

    /**
     * Returns the first match in list order, or null when none has the id.
     */
    public SearchOptions findById(String id) {
        for (SearchOptions options : this) {
            if (options.getId().equals(id)) {
                return options;
            }
        }
        return null;
    }
}
