package contents;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's contents screens by id, and their rendering to HTML.
 */
public class ContentsIndex {
    public interface Filter {
        boolean accept(String value);
    }

    private final Map<String, Contents> screens = new HashMap<>();
    /**
     * Null keeps every item.
     */
    private Filter filter;

    public void add(Contents contents) {
        // A screen whose id is already present replaces the earlier one.
        screens.put(contents.getId(), contents);
    }

    public Contents findContents(String id) {
        return screens.get(id);
    }

    /**
     * Rendering keeps only the items whose feature the filter accepts.
     */
    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    /**
     * The title and one link per kept item: "A-n" for a web page, "I-n" for the others, n being
     * the item's index in the screen.
     */
    public String render(Contents contents) {
        // The charset is declared so that non-ASCII titles are shown correctly.
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><h1>");
        // Titles are HTML-escaped; link targets hold only the prefix and a number.
        html.append(TextUtils.htmlEncode(contents.getTitle())).append("</h1><ul>");
        List items = contents.getItems();
        for (int i = 0; i < items.size(); i++) {
            ContentsItem item = (ContentsItem) items.get(i);
            if (filter == null || filter.accept(item.getFeature())) {
                // The index counts skipped items too, so n stays the item's position even with
                // gaps, e.g. I-0 then I-2.
                String prefix = (item.getType() == ContentsItem.Type.LINK_TO_WEB) ? "A-" : "I-";
                html.append("<li><a href=\"").append(prefix).append(i).append("\">")
                        .append(TextUtils.htmlEncode(item.getTitle())).append("</a></li>");
            }
        }
        return html.append("</ul></body></html>").toString();
    }
}
