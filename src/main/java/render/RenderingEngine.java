package render;

import app.reading.AudioSettings;
import app.reading.Book;
import app.reading.Chapter;
import app.reading.ReadingSession;

/**
 * Loads chapters as they are shown and hands out the renderer of their pages.
 */
public class RenderingEngine {
    private final ReadingSession session;
    private final ContentRenderer renderer;

    public RenderingEngine(ReadingSession session, String pageScript) {
        this.session = session;
        this.renderer = new ContentRenderer(session, pageScript);
    }

    public ContentRenderer getRenderer() {
        return renderer;
    }

    /**
     * Picks the chapter's pages if not done yet and makes it the book's current chapter.
     */
    public void setCurrentChapter(Book book, Chapter chapter) {
        if (!chapter.isLoaded()) {
            session.loadChapterVerses(chapter);
        }
        book.setCurrentChapter(chapter);
    }

    public void displayPage(Book book, Chapter chapter, AudioSettings page) {
        setCurrentChapter(book, chapter);
    }

    public String getBookTitle(Book book, Chapter chapter) {
        return chapter != null ? chapter.getName() : book.getName();
    }
}
