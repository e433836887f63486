package app.reading;

import java.util.ArrayList;
import java.util.List;

import annotations.Annotation;
import annotations.AnnotationList;
import video.VideoList;

/**
 * The targets of a rendered page's links, by their number in the page.
 */
public class PageContent {
    /**
     * Every number is a list index from 0, given in the order of adding; clear starts numbering
     * again.
     */
    private final List<Bookmark> references = new ArrayList<>();
    private final AnnotationList annotations = new AnnotationList();
    private final VideoList videos = new VideoList();
    private final List<String> notes = new ArrayList<>();
    private final List<String> images = new ArrayList<>();

    /**
     * Run before each new page is rendered, or new numbers would follow on from the old page's.
     */
    public void clear() {
        references.clear();
        annotations.clear();
        videos.clear();
        notes.clear();
        images.clear();
    }

    /**
     * Returns the reference's number, as its "R-n" link names it.
     */
    public int addReference(Bookmark reference) {
        references.add(reference);
        // The first reference added is "R-0".
        return references.size() - 1;
    }

    public Bookmark getReference(int index) {
        // A number out of range, negative or from before a clear, gives null instead of throwing.
        return index >= 0 && index < references.size() ? references.get(index) : null;
    }

    /**
     * The annotations marked in the page, by their number ("B-n" links).
     */
    public AnnotationList getAnnotations() {
        return annotations;
    }

    public int addAnnotation(Annotation annotation) {
        annotations.add(annotation);
        // The first annotation added is "B-0".
        return annotations.size() - 1;
    }

    /**
     * The videos of the page; a video's number names its element "VIDEO<n>".
     */
    public VideoList getVideos() {
        return videos;
    }

    /**
     * The footnotes' and endnotes' texts; a note's number names its link "F-<n>" or "E-<n>".
     */
    public List<String> getNotes() {
        return notes;
    }

    /**
     * The asset paths of the page's pictures; a picture's number names its link "I-<n>".
     */
    public List<String> getImages() {
        return images;
    }
}
