package app.media;

/**
 * Where the app's downloads go.
 */
public class DownloadState {
    private final String folder;

    public DownloadState(String folder) {
        this.folder = folder;
    }

    public String getFolder() {
        return folder;
    }
}
