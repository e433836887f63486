package video;

import util.Item;

public class VideoItem extends Item {

    public VideoItem(String sourceId, String fileName) {
        super(sourceId, fileName);
    }
}
