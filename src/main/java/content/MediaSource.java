package content;

import model.MediaRequest;

/**
 * A place the app's media files come from: its assets, a folder, or a server.
 */
public class MediaSource implements MediaRequest {
    private final String id;
    private final SourceType sourceType;
    private final String serverUrl;

    public MediaSource(String id, SourceType sourceType, String serverUrl) {
        this.id = id;
        this.sourceType = sourceType;
        this.serverUrl = serverUrl;
    }

    public String getId() {
        return id;
    }

    public SourceType getSourceType() {
        return sourceType;
    }

    /**
     * The address the source's files are read from, e.g. "https://media.example.org/audio" or
     * "file:///sdcard/Audio"; a file's address is this joined with its name.
     */
    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * Only a folder source reads the user's own media files.
     */
    @Override
    public boolean needsMediaAccess() {
        return sourceType == SourceType.FOLDER;
    }

    @Override
    public boolean needsStorageAccess() {
        return sourceType == SourceType.FOLDER;
    }
}
