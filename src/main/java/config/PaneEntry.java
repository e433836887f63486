/*
 * Holds the book id of one pane entry, fixed when the entry is constructed.
 */
package config;

public class PaneEntry {
    private final String bookId;

    public PaneEntry(String bookId) {
        this.bookId = bookId;
    }

    public String getBookId() {
        return bookId;
    }
}
