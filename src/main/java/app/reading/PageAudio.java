package app.reading;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;

import util.StringUtils;

/**
 * The recording of a page: its chapter's segment of the page's number.
 */
public class PageAudio {
    private final Chapter chapter;
    private final Segment segment;

    public PageAudio(Chapter chapter, Segment segment) {
        this.chapter = chapter;
        this.segment = segment;
    }

    public PageTimings getTimings() {
        // The timings cover every page of the chapter, not only this segment.
        return new PageTimings(chapter);
    }

    /**
     * True when the recording is a file on the device, whose length the file tells.
     */
    public boolean isFromFile() {
        return segment.getContentItem().hasLocalFile();
    }

    public long getDurationMillis() {
        return segment.getDuration();
    }

    public AudioFile getAudioFile() {
        return new AudioFile(segment.getContentItem().getLocation());
    }

    public static class AudioFile {
        private final String path;

        AudioFile(String path) {
            this.path = path;
        }

        /**
         * The length the file gives, 0 when it cannot be read.
         */
        public long getDurationMillis() {
            // A missing path or a folder gives 0 without opening the retriever.
            if (!new File(path).isFile()) {
                return 0;
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                // The duration key gives the length in milliseconds as text.
                return StringUtils.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } catch (RuntimeException e) {
                return 0;
            } finally {
                try {
                    // Released on every path, including the early return inside the try; release
                    // is declared to throw IOException.
                    retriever.release();
                } catch (IOException e) {
                    // Nothing is left open.
                }
            }
        }
    }
}
