package render;

import app.reading.AudioSettings;
import app.reading.Book;
import app.reading.Chapter;
import app.reading.ReadingSession;
import app.reading.Segment;
import audio.download.AudioSource;
import content.MediaSource;
import quiz.QuizHtmlBuilder;

/**
 * Loads chapters as they are shown and hands out the renderer of their pages.
 */
public class RenderingEngine {
    private final ReadingSession session;
    private final ContentRenderer renderer;
    private Chapter currentChapter;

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
        currentChapter = chapter;
    }

    public void displayPage(Book book, Chapter chapter, AudioSettings page) {
        setCurrentChapter(book, chapter);
    }

    /**
     * Has the current chapter's pages picked again, e.g. after its annotations changed.
     */
    public void refresh() {
        if (currentChapter != null) {
            currentChapter.refresh();
        }
    }

    public String getBookTitle(Book book, Chapter chapter) {
        return chapter != null ? chapter.getName() : book.getName();
    }

    public QuizHtmlBuilder getQuizHtmlBuilder(Book book, Chapter chapter) {
        return new QuizHtmlBuilder(book, chapter);
    }

    /**
     * The source of the current chapter's recordings, or null.
     */
    public AudioSource getAudioSource() {
        if (currentChapter != null) {
            for (Segment segment : currentChapter.getSegments()) {
                MediaSource source = session.getAppState().getMediaSources().find(segment.getContentItem().getSourceId());
                if (source != null) {
                    return new AudioSource(source);
                }
            }
        }
        return null;
    }
}
