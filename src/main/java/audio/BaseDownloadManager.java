package audio;

import app.reading.Chapter;
import app.reading.ReadingSession;
import app.shell.PermissionUtils;
import content.MediaSource;
import encoder.MediaStorage;
import util.MediaUtils;

/**
 * What every media download manager has: the session whose media it fetches, the device's
 * storage, and the addresses and paths of the files.
 */
public abstract class BaseDownloadManager {
    private final ReadingSession session;
    private final PermissionUtils media;
    private final MediaStorage storage;

    public BaseDownloadManager(ReadingSession session, PermissionUtils media) {
        this.session = session;
        this.media = media;
        // Built once from the session's app state, so each manager keeps one storage for its whole
        // life.
        this.storage = new MediaStorage(session.getAppState());
    }

    public ReadingSession getSession() {
        return session;
    }

    public PermissionUtils getMedia() {
        return media;
    }

    public MediaStorage getStorage() {
        return storage;
    }

    /**
     * The address of a file of a source whose files are read straight from its server.
     */
    public String getDownloadUrl(MediaSource source, String fileName) {
        // Only joins the server address and the file name. Unlike getDownloadPath, it does not
        // depend on the chapter.
        return MediaUtils.joinPath(source.getServerUrl(), fileName);
    }

    /**
     * Maps a file's address to where it is kept on the device. Each manager decides this.
     */
    public abstract String getLocalPath(String url);

    public abstract String getDownloadPath(Chapter chapter, MediaSource source, String fileName);
}
