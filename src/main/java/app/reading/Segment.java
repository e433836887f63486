package app.reading;

import content.ContentItem;
import reading.Track;

/**
 * The media of one page of a chapter, e.g. the audio of chapter 3: the recording's file, its
 * length in milliseconds and its timed ranges.
 */
public class Segment {
    private final String id;
    private final int number;
    private final ContentItem contentItem;
    /**
     * Starts empty; Chapter.hasAudioTimings counts a chapter as timed once any track has entries.
     */
    private final Track track = new Track();
    /**
     * 0 until setDuration, which PageTimings reports as no known length.
     */
    private long duration;

    public Segment(int number, ContentItem contentItem) {
        // A segment made this way has a null id.
        this(null, number, contentItem);
    }

    public Segment(String id, int number, ContentItem contentItem) {
        this.id = id;
        this.number = number;
        this.contentItem = contentItem;
    }

    public String getId() {
        return id;
    }

    public int getNumber() {
        return number;
    }

    public ContentItem getContentItem() {
        return contentItem;
    }

    public String getSourceId() {
        // The content item must not be null here.
        return contentItem.getSourceId();
    }

    public Track getTrack() {
        return track;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
