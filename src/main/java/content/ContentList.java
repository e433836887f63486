/*
 * A list of content items. add builds an item from a file name and appends it. find checks each
 * item in list order against both its file name and its path, and returns the first match or null.
 */
package content;

import java.util.ArrayList;

public class ContentList extends ArrayList<ContentItem> {

    public ContentItem add(String fileName) {
        ContentItem item = new ContentItem();
        item.setFileName(fileName);
        add(item);
        return item;
    }

    public ContentItem find(String path) {
        for (ContentItem item : this) {
            if (path.equals(item.getFileName()) || path.equals(item.getPath())) {
                return item;
            }
        }
        return null;
    }
}
