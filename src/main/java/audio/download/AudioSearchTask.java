/*
 * Runs in the background over a chapter's segments and works out where each recording of the
 * task's source can be had. setSource, setSession and setChapter must all be called before the
 * task runs, because doInBackground uses the fields without checks. A folder source marks the item
 * downloaded at its local path. A download source stores the file's address once a HEAD request
 * answers OK. An API source asks the server, and the first path in its answer becomes the remote
 * path and the file name. Failures are logged and leave the item as it was.
 */
package audio.download;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import app.reading.Chapter;
import app.reading.ReadingSession;
import app.reading.Segment;
import content.ContentItem;
import content.MediaSource;
import util.FileUtils;
import util.StringUtils;

/**
 * Looks, in the background, for where the recordings of a chapter that come from the source can
 * be had: a folder source's file is used where it is, a download source's file is recorded as
 * its remote path once the server answers for it, and an API source is asked for the location
 * of each recording.
 */
public class AudioSearchTask extends AsyncTask<Void, Void, Void> {
    private AudioSource source;
    private ReadingSession session;
    private Chapter chapter;

    public void setSource(AudioSource source) {
        this.source = source;
    }

    public void setSession(ReadingSession session) {
        this.session = session;
    }

    public void setChapter(Chapter chapter) {
        this.chapter = chapter;
    }

    @Override
    protected Void doInBackground(Void... params) {
        for (Segment segment : chapter.getSegments()) {
            ContentItem item = segment.getContentItem();
            // Items from other sources, or already on the device, are skipped.
            if (source.getMediaSource().getId().equals(item.getSourceId()) && !item.isDownloaded()) {
                search(segment.getNumber(), item);
            }
        }
        return null;
    }

    private void search(int number, ContentItem item) {
        MediaSource media = source.getMediaSource();
        switch (media.getSourceType()) {
            case FOLDER:
                // Needs a non-empty file name and a regular file at the folder path; otherwise the
                // item keeps its location and its downloaded flag.
                if (StringUtils.isNotEmpty(item.getFileName()) && source.getFolderFile(item.getFileName()).isFile()) {
                    item.setLocation(source.getFolderFile(item.getFileName()).getPath());
                    item.setDownloaded(true);
                }
                break;
            case DOWNLOAD:
                // With no file name there is no address to test, so the item keeps its current
                // remote path.
                String url = StringUtils.isNotEmpty(item.getFileName()) ? source.getFileUrl(item.getFileName()) : null;
                if (url != null && isAvailable(url)) {
                    item.setRemotePath(url);
                }
                break;
            case FCBH:
                // The segment number picks the recording within the chapter; a null or empty
                // answer leaves the item unchanged.
                String path = requestLocation(media, number);
                if (StringUtils.isNotEmpty(path)) {
                    item.setRemotePath(path);
                    item.setFileName(StringUtils.getFileName(path));
                }
                break;
            default:
                break;
        }
    }

    /**
     * The "path" of the first entry of the server's {"data": [...]} answer, or null.
     */
    private String requestLocation(MediaSource media, int number) {
        String key = "key=" + encode(media.getApiKey());
        // Two request shapes: the fileset form puts the fileset id, chapter id and number in the
        // path, and the other passes them as query parameters. Both carry the encoded API key and
        // are built through getFileUrl, so they are relative to the source's server address.
        String url = session.usesFilesetApi(media)
                ? source.getFileUrl("filesets/" + encode(media.getFilesetId()) + "/" + encode(chapter.getId()) + "/" + number + "?" + key)
                : source.getFileUrl("download?" + key + "&fileset=" + encode(media.getFilesetId())
                        + "&chapter=" + encode(chapter.getId()) + "&number=" + number);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream json = new ByteArrayOutputStream();
                FileUtils.copy(in, json);
                // Only the first element of the data array is used; an empty array or a missing
                // data key throws JSONException, which is logged below as no location.
                return new JSONObject(json.toString("UTF-8")).getJSONArray("data").getJSONObject(0).optString("path", null);
            } finally {
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            Log.w("AudioSearchTask", "No location for " + chapter.getId() + " " + number + ": " + e);
            return null;
        }
    }

    private static String encode(String value) {
        // Form-encodes the value as UTF-8 so that ids with spaces or slashes fit in a path segment
        // or query parameter, e.g. a space becomes '+' and '/' becomes %2F.
        return URLEncoder.encode(StringUtils.emptyIfNull(value), StandardCharsets.UTF_8);
    }

    private boolean isAvailable(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // HEAD asks only for the status, so the file body is not transferred; any status other
            // than 200 counts as unavailable.
            connection.setRequestMethod("HEAD");
            try {
                return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.w("AudioSearchTask", "No answer for " + url + ": " + e);
            return false;
        }
    }
}
