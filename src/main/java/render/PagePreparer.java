package render;

import app.reading.AudioSettings;
import app.reading.Chapter;

/**
 * Works out what a page needs before it is shown.
 */
public class PagePreparer {

    /**
     * Parses the page's text.
     */
    public void preload(Chapter chapter, AudioSettings page) {
        if (page != null) {
            page.getTokens();
        }
    }
}
