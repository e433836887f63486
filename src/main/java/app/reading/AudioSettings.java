package app.reading;

import annotations.Annotation;
import annotations.AnnotationList;
import annotations.AnnotationType;
import positions.SelectedElement;
import positions.SelectedElements;

import java.util.List;

/**
 * A page of a chapter: its number (0 for the introduction) and its marked-up text.
 */
public class AudioSettings {
    private final int number;
    private final String text;
    private List<Token> tokens;
    private final AnnotationList annotations = new AnnotationList();

    public AudioSettings(int number, String text) {
        this.number = number;
        this.text = text;
    }

    public int getNumber() {
        return number;
    }

    public boolean isIntro() {
        return number == 0;
    }

    public boolean isEmpty() {
        return text.trim().isEmpty();
    }

    public List<Token> getTokens() {
        if (tokens == null) {
            tokens = TokenRun.parse(text);
        }
        return tokens;
    }

    public AnnotationList getAnnotations() {
        return annotations;
    }

    public Annotation addBookmark(SelectedElement element, Bookmark reference, String date) {
        Annotation bookmark = new Annotation(AnnotationType.BOOKMARK, element.getId(), 0, date);
        bookmark.setReference(reference);
        annotations.add(bookmark);
        return bookmark;
    }

    /**
     * One highlight in the colour for each selected element; returns the new highlights.
     */
    public AnnotationList addHighlights(SelectedElements elements, int color, String date) {
        AnnotationList highlights = new AnnotationList();
        for (SelectedElement element : elements) {
            highlights.add(new Annotation(AnnotationType.HIGHLIGHT, element.getId(), color, date));
        }
        annotations.addAll(highlights);
        return highlights;
    }

    /**
     * Takes the highlights off the selected elements; returns those removed.
     */
    public AnnotationList removeHighlights(SelectedElements elements) {
        AnnotationList removed = new AnnotationList();
        for (Annotation annotation : annotations) {
            if (annotation.getType() == AnnotationType.HIGHLIGHT && elements.containsId(annotation.getElementId())) {
                removed.add(annotation);
            }
        }
        annotations.removeAll(removed);
        return removed;
    }
}
