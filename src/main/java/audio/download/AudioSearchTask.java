package audio.download;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import app.reading.Chapter;
import app.reading.ReadingSession;
import app.reading.Segment;
import content.ContentItem;
import util.StringUtils;

/**
 * Looks, in the background, for where the recordings of a chapter that come from the source can
 * be had: a folder source's file is used where it is, a download source's file is recorded as
 * its remote path once the server answers for it.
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
            if (source.getMediaSource().getId().equals(item.getSourceId()) && !item.isDownloaded()
                    && StringUtils.isNotEmpty(item.getFileName())) {
                search(item);
            }
        }
        return null;
    }

    private void search(ContentItem item) {
        switch (source.getMediaSource().getSourceType()) {
            case FOLDER:
                if (source.getFolderFile(item.getFileName()).isFile()) {
                    item.setLocation(source.getFolderFile(item.getFileName()).getPath());
                    item.setDownloaded(true);
                }
                break;
            case DOWNLOAD:
                String url = source.getFileUrl(item.getFileName());
                if (isAvailable(url)) {
                    item.setRemotePath(url);
                }
                break;
            default:
                break;
        }
    }

    private boolean isAvailable(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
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
