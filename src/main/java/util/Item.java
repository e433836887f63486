/*
 * A mutable record of one download. The source id is fixed at construction, and the other fields
 * are set as the download proceeds. hasServerUrl, isCancelled and usesDownloadManager each derive
 * their answer from one field.
 */
package util;

/**
 * A file to download: where it comes from, its file name, and how its download is going.
 * Items handed to the system DownloadManager carry its download id.
 */
public class Item {
    private final String sourceId;
    private String fileName;
    private String url;
    private int progress;
    /**
     * Null until setStatus runs; isCancelled is true only for DOWNLOAD_CANCELLED.
     */
    private DownloadStatus status;
    private String errorMessage;
    private int errorCode;
    /**
     * -1 means no DownloadManager id; usesDownloadManager treats any value of 0 or more as one.
     */
    private long downloadId = -1;

    public Item(String sourceId, String fileName) {
        this.sourceId = sourceId;
        this.fileName = fileName;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * An empty url counts as no url, the same as null.
     */
    public boolean hasServerUrl() {
        return StringUtils.isNotEmpty(getUrl());
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setStatus(DownloadStatus status) {
        this.status = status;
    }

    public boolean isCancelled() {
        return status == DownloadStatus.DOWNLOAD_CANCELLED;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public boolean usesDownloadManager() {
        return downloadId >= 0;
    }

    public long getDownloadId() {
        return downloadId;
    }
}
