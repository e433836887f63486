/*
 * Holds a book, a chapter and a page, each set once at construction. The page may be null, which
 * hasPage reports.
 */
package app.reading;

public class BookPageSelection {
    private final Book book;
    private final Chapter chapter;
    /**
     * Null when no page was chosen.
     */
    private final AudioSettings page;

    public BookPageSelection(Book book, Chapter chapter, AudioSettings page) {
        this.book = book;
        this.chapter = chapter;
        this.page = page;
    }

    public Book getBook() {
        return book;
    }

    public Chapter getChapter() {
        return chapter;
    }

    public AudioSettings getPage() {
        return page;
    }

    public boolean hasPage() {
        return page != null;
    }
}
