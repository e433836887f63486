package annotations;

import app.reading.AudioSettings;
import app.reading.ReadingSession;
import positions.SelectedElements;

/**
 * Edits a page's annotations and keeps the session's list of the reader's annotations in step.
 */
public class AnnotationWriter {
    private final ReadingSession session;

    public AnnotationWriter(ReadingSession session) {
        this.session = session;
    }

    /**
     * Takes every annotation off the selected elements, so a new one never lies over another.
     */
    public void removeOverlapping(AudioSettings page, SelectedElements elements) {
        // Matches are collected first and removed afterwards, because removing from the page's
        // list while looping over it would throw.
        AnnotationList overlapping = new AnnotationList();
        for (Annotation annotation : page.getAnnotations()) {
            if (elements.containsId(annotation.getElementId())) {
                overlapping.add(annotation);
            }
        }
        page.getAnnotations().removeAll(overlapping);
        // Annotation does not override equals, so this removes only the same objects that are on
        // the page.
        session.getAnnotations().removeAll(overlapping);
    }
}
