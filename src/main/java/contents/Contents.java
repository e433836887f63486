/*
 * The id and title are fixed when the object is built. The item list is untyped and filled by
 * callers, and ContentsIndex casts each entry to ContentsItem when it renders the screen.
 */
package contents;

import java.util.ArrayList;
import java.util.List;

/**
 * A contents screen: a title and its items.
 */
public class Contents {
    private final String id;
    private final String title;
    private final List items = new ArrayList();

    public Contents(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public List getItems() {
        return items;
    }
}
