/*
 * Keeps the content items queued for playback in the order add was called; isEmpty tells whether
 * any are queued.
 */
package audio;

import content.ContentItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The audio queued for playback.
 */
public class AudioPlayer {
    private final List<ContentItem> tracks = new ArrayList<>();

    public void add(ContentItem track) {
        tracks.add(track);
    }

    public boolean isEmpty() {
        return tracks.isEmpty();
    }
}
