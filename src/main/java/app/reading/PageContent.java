package app.reading;

import java.util.ArrayList;
import java.util.List;

/**
 * The targets of a rendered page's links, by their number in the page.
 */
public class PageContent {
    private final List<Bookmark> references = new ArrayList<>();

    /**
     * Returns the reference's number, as its "R-n" link names it.
     */
    public int addReference(Bookmark reference) {
        references.add(reference);
        return references.size() - 1;
    }

    public Bookmark getReference(int index) {
        return index >= 0 && index < references.size() ? references.get(index) : null;
    }
}
