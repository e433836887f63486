/*
 * A list of pane entries, each one made from a book id by addBookId.
 */
package config;

import java.util.ArrayList;

public class PaneEntries extends ArrayList<PaneEntry> {

    public void addBookId(String bookId) {
        add(new PaneEntry(bookId));
    }
}
