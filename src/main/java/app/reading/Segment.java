package app.reading;

import content.ContentItem;

/**
 * The media of one page of a chapter, e.g. the audio of chapter 3.
 */
public class Segment {
    private final int number;
    private final ContentItem contentItem;

    public Segment(int number, ContentItem contentItem) {
        this.number = number;
        this.contentItem = contentItem;
    }

    public int getNumber() {
        return number;
    }

    public ContentItem getContentItem() {
        return contentItem;
    }

    public String getSourceId() {
        return contentItem.getSourceId();
    }
}
