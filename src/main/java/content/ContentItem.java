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

    public String getPath() {
        return StringUtils.isNotEmpty(location) ? location : fileName;
    }
}
