package audio.download;

import content.MediaSource;

import java.io.File;

/**
 * The media source a chapter's recordings come from, and where a file of it is found: its
 * address, or for a folder source, its path on the device.
 */
public class AudioSource {
    private final MediaSource source;

    public AudioSource(MediaSource source) {
        this.source = source;
    }

    public MediaSource getMediaSource() {
        return source;
    }

    public String getFileUrl(String fileName) {
        String base = source.getServerUrl();
        return base.endsWith("/") ? base + fileName : base + "/" + fileName;
    }

    public File getFolderFile(String fileName) {
        String url = getFileUrl(fileName);
        return new File(url.startsWith("file://") ? url.substring("file://".length()) : url);
    }
}
