package annotations;

import app.reading.Bookmark;

/**
 * A bookmark or a highlight on one element of a page. Highlights carry a colour index; the
 * reference ties the annotation to its book, chapter and page.
 */
public class Annotation {
    private final AnnotationType type;
    private final String elementId;
    /**
     * Only meaningful for highlights.
     */
    private final int color;
    private final String date;
    /**
     * Null until setReference is called; hasReference tells whether it is set.
     */
    private Bookmark reference;

    public Annotation(AnnotationType type, String elementId, int color, String date) {
        this.type = type;
        this.elementId = elementId;
        this.color = color;
        this.date = date;
    }

    public AnnotationType getType() {
        return type;
    }

    public String getElementId() {
        return elementId;
    }

    public int getColor() {
        return color;
    }

    public String getDate() {
        return date;
    }

    public boolean hasReference() {
        return reference != null;
    }

    public Bookmark getReference() {
        return reference;
    }

    public void setReference(Bookmark reference) {
        this.reference = reference;
    }
}
