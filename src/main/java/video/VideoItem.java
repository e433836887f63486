package video;

import util.Item;
import util.StringUtils;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A page's video: a file from a media source (source id and file name), or an online video
 * (url), or both. A file from a source is kept at its download path once it is on the device.
 */
public class VideoItem extends Item {
    /**
     * Group 1 stops at the first character that is not a word character or "-", so anything after
     * the id, such as "&t=30", is dropped.
     */
    private static final Pattern YOUTUBE = Pattern.compile("(?:youtube\\.com/watch\\?v=|youtu\\.be/|youtube\\.com/embed/)([\\w-]+)");
    private static final Pattern VIMEO = Pattern.compile("vimeo\\.com/(?:video/)?(\\d+)");

    private String downloadPath;
    private int failedDownloads;

    public VideoItem(String sourceId, String fileName) {
        super(sourceId, fileName);
    }

    public String getFilename() {
        return getFileName();
    }

    /**
     * A source id alone makes a video local. It says nothing about whether the file is on the
     * device yet; isDownloaded tells that.
     */
    public boolean isLocal() {
        return StringUtils.isNotEmpty(getSourceId());
    }

    public boolean isOnline() {
        String url = getUrl();
        // Only http and https urls count as online. A file url or a bare path does not.
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * True when the url names the video file itself (online or on the device) rather than a video
     * site's page.
     */
    public boolean isDirectUrl() {
        String url = getUrl();
        // A null url is never direct. Any url that is not a YouTube or Vimeo page counts as
        // direct, including a relative path.
        return url != null && !YOUTUBE.matcher(url).find() && !VIMEO.matcher(url).find();
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    public boolean isDownloaded() {
        // Both a non-empty path and an existing regular file are needed, so a path whose file has
        // been deleted reads as not downloaded.
        return StringUtils.isNotEmpty(downloadPath) && new File(downloadPath).isFile();
    }

    public int getFailedDownloads() {
        return failedDownloads;
    }

    /**
     * Counts a broken-off download; a finished one starts the count again.
     */
    public void setDownloadFailed(boolean failed) {
        // True adds one to the count and false sets it back to zero.
        failedDownloads = failed ? failedDownloads + 1 : 0;
    }

    /**
     * The player page of a YouTube or Vimeo video, e.g. "https://www.youtube.com/embed/<id>";
     * other urls are returned as they are. The quality (e.g. "hd720") is asked of YouTube only.
     */
    public static String toEmbedUrl(String url, boolean autoplay, String quality) {
        // The url must not be null, since Pattern.matcher throws on null.
        Matcher youtube = YOUTUBE.matcher(url);
        if (youtube.find()) {
            String embed = "https://www.youtube.com/embed/" + youtube.group(1) + "?autoplay=" + (autoplay ? 1 : 0);
            return StringUtils.isNotEmpty(quality) ? embed + "&vq=" + quality : embed;
        }
        Matcher vimeo = VIMEO.matcher(url);
        if (vimeo.find()) {
            return "https://player.vimeo.com/video/" + vimeo.group(1) + "?autoplay=" + (autoplay ? 1 : 0);
        }
        return url;
    }
}
