package audio;

import app.reading.Book;
import app.reading.Chapter;
import app.reading.Segment;
import content.ContentItem;
import util.Item;

/**
 * The recording of one segment of a chapter. Its file name and, unless a URL is set, its URL are
 * those of the segment's content item, so a location fetched from the server reaches the item.
 */
public class AudioItem extends Item {
    private final Book book;
    private final Chapter chapter;
    private final Segment segment;

    public AudioItem(Book book, Chapter chapter, Segment segment) {
        super(segment.getContentItem().getSourceId(), null);
        this.book = book;
        this.chapter = chapter;
        this.segment = segment;
    }

    public Book getBook() {
        return book;
    }

    public Chapter getChapter() {
        return chapter;
    }

    public int getSegmentNumber() {
        return segment.getNumber();
    }

    public ContentItem getContentItem() {
        return segment.getContentItem();
    }

    /**
     * Read through each time, so a file name set later on the content item, as API sources do, is
     * seen here.
     */
    @Override
    public String getFileName() {
        return getContentItem().getFileName();
    }

    /**
     * A URL set on this item wins. Until then the content item's remote path is used, which
     * AudioSearchTask may fill in, and it can still be null.
     */
    @Override
    public String getUrl() {
        return super.getUrl() != null ? super.getUrl() : getContentItem().getRemotePath();
    }
}
