/*
 * Describes one media file to fetch: the chapter, source and content item it belongs to, plus a
 * saved flag changed only through setSaved.
 */
package audio.download;

import app.reading.Chapter;
import common.Download;
import content.ContentItem;
import content.MediaSource;

/**
 * A media file of a chapter to fetch from its source.
 */
public class DownloadTask extends Download {
    private final Chapter chapter;
    private final MediaSource source;
    private final ContentItem contentItem;
    private boolean saved;

    public DownloadTask(Chapter chapter, MediaSource source, ContentItem contentItem) {
        // The chapter id becomes the download target's book code; a null chapter gives a null code
        // instead of a NullPointerException.
        super(chapter != null ? chapter.getId() : null);
        this.chapter = chapter;
        this.source = source;
        this.contentItem = contentItem;
    }

    public Chapter getChapter() {
        return chapter;
    }

    public MediaSource getSource() {
        return source;
    }

    public ContentItem getContentItem() {
        return contentItem;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }
}
