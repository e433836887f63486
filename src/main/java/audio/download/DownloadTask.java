package audio.download;

import app.reading.Chapter;
import common.Download;
import content.ContentItem;
import content.MediaSource;
import util.MediaUtils;

/**
 * A media file of a chapter to fetch from its source.
 */
public class DownloadTask extends Download {
    private final MediaSource source;
    private final ContentItem contentItem;
    private boolean saved;

    public DownloadTask(Chapter chapter, MediaSource source, ContentItem contentItem) {
        super(chapter != null ? chapter.getId() : null);
        this.source = source;
        this.contentItem = contentItem;
    }

    public MediaSource getSource() {
        return source;
    }

    public ContentItem getContentItem() {
        return contentItem;
    }

    /**
     * The file's address at its source.
     */
    public String getUrl() {
        return MediaUtils.joinPath(source.getServerUrl(), contentItem.getFileName());
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }
}
