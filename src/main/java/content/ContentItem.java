package content;

import util.StringUtils;

/**
 * A media or resource file: its file name, and once it is on the device, its location there.
 */
public class ContentItem {
    private String fileName;
    private String location;
    private String sourceId;
    private String remotePath;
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

    public String getPath() {
        return StringUtils.isNotEmpty(location) ? location : fileName;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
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
        fileSize = 0;
        date = null;
    }
}
