package audio.download;

/**
 * A downloaded file found in the database: its file name and its location on the device.
 */
public class DownloadedFile {
    private final String fileName;
    private final String location;

    public DownloadedFile(String fileName, String location) {
        this.fileName = fileName;
        this.location = location;
    }

    /**
     * The full device path, as PathResolver.fileExists expects it.
     */
    public String getLocation() {
        return location;
    }
}
