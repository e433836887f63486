package app.reading;

/**
 * The lengths of a chapter's page recordings.
 */
public class PageTimings {
    private final Chapter chapter;

    public PageTimings(Chapter chapter) {
        this.chapter = chapter;
    }

    /**
     * In milliseconds; 0 for a page with no recording or no known length.
     */
    public int getDuration(int pageNumber) {
        Segment segment = chapter.getSegment(pageNumber);
        // The long length is narrowed to int; up to about 24.8 days in milliseconds fits.
        return segment != null ? (int) segment.getDuration() : 0;
    }
}
