package playback;

import media.ItemType;
import video.VideoItem;

/**
 * A video being downloaded, as its listener sees it.
 */
public class DownloadItem {
    private static final int MAX_RETRIES = 2;

    private final VideoItem video;

    public DownloadItem(VideoItem video) {
        this.video = video;
    }

    public ItemType getType() {
        return ItemType.VIDEO;
    }

    public VideoItem getVideo() {
        return video;
    }

    /**
     * A video whose download broke off is tried again, at most twice in a row.
     */
    public boolean shouldRetry() {
        return video.getFailedDownloads() <= MAX_RETRIES;
    }
}
