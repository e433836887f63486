package content;

import util.StringUtils;

/**
 * A media or resource file: its file name, and once it is on the device, its location there.
 */
public class ContentItem {
    private String fileName;
    private String location;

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
}
