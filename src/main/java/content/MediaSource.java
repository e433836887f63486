package content;

import config.Preferences;
import model.MediaRequest;

/**
 * A place the app's media files come from: its assets, a folder, or a server.
 */
public class MediaSource implements MediaRequest {
    private final String id;
    private final SourceType sourceType;
    private final String serverUrl;
    private String apiKey;
    private String filesetId;
    private Preferences settings;

    /**
     * The address must not be null, because getServerUrl searches it directly.
     */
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
     * "file:///sdcard/Audio"; a file's address is this joined with its name. A "%name%" in it
     * stands for the value of the app setting of that name, e.g. "%audio-server-url%audio".
     */
    public String getServerUrl() {
        String url = serverUrl;
        int start = url.indexOf('%');
        // Without settings, the address comes back as written, placeholders and all.
        while (settings != null && start >= 0) {
            int end = url.indexOf('%', start + 1);
            String name = end > start ? url.substring(start + 1, end) : "";
            if (settings.contains(name)) {
                String value = settings.getString(name);
                url = url.substring(0, start) + value + url.substring(end + 1);
                // The search resumes after the inserted value, so a "%" inside it is never
                // expanded. E.g. "%host%/a" with host "x.org" gives "x.org/a".
                start = url.indexOf('%', start + value.length());
            } else {
                // An unknown name stays in the address, and its closing "%" is then tried as the
                // start of the next name.
                start = url.indexOf('%', start + 1);
            }
        }
        return url;
    }

    /**
     * Until this is called, getServerUrl returns the address unexpanded.
     */
    public void setSettings(Preferences settings) {
        this.settings = settings;
    }

    /**
     * The key and the fileset of a source whose download locations are asked of its server.
     */
    public void setApi(String apiKey, String filesetId) {
        this.apiKey = apiKey;
        this.filesetId = filesetId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getFilesetId() {
        return filesetId;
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
        // Assets, download and server sources report false for both kinds of access.
        return sourceType == SourceType.FOLDER;
    }
}
