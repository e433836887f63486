package render;

import app.reading.AudioSettings;
import app.reading.Chapter;
import app.reading.Segment;
import reading.TrackSettings;

/**
 * Works out what a page needs before it is shown.
 */
public class PagePreparer {

    /**
     * Parses the page's text.
     */
    public void preload(Chapter chapter, AudioSettings page) {
        if (page != null) {
            // Called only to have the tokens parsed; the result is dropped.
            page.getTokens();
        }
    }

    /**
     * Gives the page's recording the length its timed ranges cover, when it has none.
     */
    public void prepareTimings(Chapter chapter, AudioSettings page) {
        Segment segment = chapter.getSegment(page.getNumber());
        if (segment != null && segment.getDuration() == 0 && !segment.getTrack().isEmpty()) {
            TrackSettings last = segment.getTrack().getLast();
            // Only a missing (0) length is filled. An open-ended last range gives its start: start
            // 90000 with end 0 gives 90000.
            segment.setDuration(last.hasEnd() ? last.getEnd() : last.getStart());
        }
    }
}
