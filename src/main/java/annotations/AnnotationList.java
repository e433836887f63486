/*
 * Filters a list of page annotations by type and element id, and getBookmarks narrows this to
 * bookmarks, turning an empty result into null.
 */
package annotations;

import java.util.ArrayList;

public class AnnotationList extends ArrayList<Annotation> {

    /**
     * The bookmarks on the element, or null if it has none.
     */
    public AnnotationList getBookmarks(String elementId) {
        AnnotationList bookmarks = getAnnotationsOfType(AnnotationType.BOOKMARK, elementId);
        // Callers must test for null rather than for emptiness, because an element without
        // bookmarks gives null.
        return bookmarks.isEmpty() ? null : bookmarks;
    }

    public AnnotationList getAnnotationsOfType(AnnotationType type, String elementId) {
        AnnotationList result = new AnnotationList();
        // Matches keep this list's order, and duplicates stay in the result.
        for (Annotation annotation : this) {
            if (annotation.getType() == type && annotation.getElementId().equals(elementId)) {
                result.add(annotation);
            }
        }
        return result;
    }
}
