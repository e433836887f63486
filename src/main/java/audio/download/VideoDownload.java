package audio.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.builder.BaseSession;
import content.MediaSource;
import util.FileUtils;
import video.VideoItem;

/**
 * Makes a page's video file ready on the device: a folder source's file is used where it is, a
 * download source's file is fetched into the app's "videos" folder.
 */
public class VideoDownload {
    private final AudioSource source;
    private final VideoItem video;

    public VideoDownload(MediaSource source, VideoItem video) {
        // AudioSource is used here only for its address and folder-path rules.
        this.source = new AudioSource(source);
        this.video = video;
    }

    public VideoItem getVideo() {
        return video;
    }

    /**
     * False when the file is not there or the server refuses it; an IOException when the
     * transfer broke off.
     */
    public boolean run() throws IOException {
        File file;
        // Any other source type reports false without touching the video.
        switch (source.getMediaSource().getSourceType()) {
            case FOLDER:
                file = source.getFolderFile(video.getFileName());
                if (!file.isFile()) {
                    return false;
                }
                break;
            case DOWNLOAD:
                file = new File(new File(BaseSession.getRootPath(), "videos"), video.getFileName());
                if (!fetch(source.getFileUrl(video.getFileName()), file)) {
                    return false;
                }
                break;
            default:
                return false;
        }
        video.setDownloadPath(file.getPath());
        video.setUrl("file://" + file.getPath());
        return true;
    }

    private static boolean fetch(String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // A non-200 answer returns false before anything is written.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // Creates the videos folder when needed. If that fails, opening the part file below
            // throws.
            file.getParentFile().mkdirs();
            // The copy goes to "<name>.part" and is renamed only once complete, so a broken
            // transfer never leaves a partial file under the real name.
            File part = new File(file.getPath() + ".part");
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                FileUtils.copy(in, out);
            }
            // A failed rename returns false and leaves the .part file behind.
            return part.renameTo(file);
        } finally {
            connection.disconnect();
        }
    }
}
