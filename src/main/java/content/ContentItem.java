package content;

import util.StringUtils;

/**
 * A media or resource file: its file name, and once it is on the device, its location there.
 */
public class ContentItem {
    private String fileName;
    private String location;
    private String alternateFileName;
    private String sourceId;
    private String remotePath;
    /**
     * Set separately from the location; nothing here keeps the two in step.
     */
    private boolean downloaded;
    private long fileSize;
    private String date;

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    /**
     * An empty location counts as not on the device.
     */
    public boolean hasLocalFile() {
        return StringUtils.isNotEmpty(location);
    }

    /**
     * Another file with the same content, used in its place when set, e.g. a smaller copy.
     */
    public void setAlternateFileName(String alternateFileName) {
        this.alternateFileName = alternateFileName;
    }

    public boolean hasAlternateFileName() {
        return StringUtils.isNotEmpty(alternateFileName);
    }

    public String getAlternateFileName() {
        return alternateFileName;
    }

    /**
     * The id of the media source the file comes from.
     */
    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getSourceId() {
        return sourceId;
    }

    /**
     * The location on the device once it is known, otherwise only the file name.
     */
    public String getPath() {
        return StringUtils.isNotEmpty(location) ? location : fileName;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    /**
     * A size of zero or less counts as unknown.
     */
    public boolean hasFileSize() {
        return fileSize > 0;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Forgets the downloaded copy: its size and date.
     */
    public void reset() {
        // The location, the downloaded flag and the alternate name are left as they are.
        fileSize = 0;
        date = null;
    }
}
