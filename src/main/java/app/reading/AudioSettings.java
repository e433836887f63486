package app.reading;

import annotations.Annotation;
import annotations.AnnotationList;
import annotations.AnnotationType;
import positions.SelectedElement;
import positions.SelectedElements;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import media.ImageLayout;
import media.ImageRegion;
import media.WrapMode;
import util.StringUtils;

/**
 * A page of a chapter: its number (0 for the introduction) and its marked-up text. A figure in
 * the text ("\fig caption|src="file.png"\fig*") is the page's image; with base="x y width" and
 * focus="x y width" the image pans and zooms from the one region to the other.
 */
public class AudioSettings {
    /**
     * Name="value" pairs; a value cannot contain a double quote. E.g. src="file.png" gives "src"
     * and "file.png".
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final int number;
    private final String text;
    private Chapter chapter;
    private List<Token> tokens;
    private PageContent content;
    private ImageLayout imageLayout;
    private final AnnotationList annotations = new AnnotationList();

    public AudioSettings(int number, String text) {
        this.number = number;
        this.text = text;
    }

    /**
     * Set by the chapter; until then the page has no recording.
     */
    void setChapter(Chapter chapter) {
        this.chapter = chapter;
    }

    /**
     * The page's recording, or null.
     */
    public PageAudio getAudio() {
        return chapter != null ? chapter.getAudio(this) : null;
    }

    public int getNumber() {
        return number;
    }

    public String getName() {
        // The introduction has an empty name.
        return isIntro() ? "" : Integer.toString(number);
    }

    public boolean isIntro() {
        return number == 0;
    }

    public boolean isEmpty() {
        // The text must not be null.
        return text.trim().isEmpty();
    }

    /**
     * A page with no text, standing in where the chapter has none.
     */
    public boolean isPlaceholder() {
        return isEmpty();
    }

    public List<Token> getTokens() {
        // Parsed once and kept until invalidate().
        if (tokens == null) {
            tokens = TokenRun.parse(text);
        }
        return tokens;
    }

    /**
     * What the page's links point to, filled as the page is rendered.
     */
    public PageContent getContent() {
        if (content == null) {
            content = new PageContent();
        }
        return content;
    }

    /**
     * Drops what was worked out from the text, so that the page is built afresh.
     */
    public void invalidate() {
        // Only what is worked out from the text is dropped; the annotations stay.
        tokens = null;
        content = null;
        imageLayout = null;
    }

    /**
     * The element id of a verse in the rendered page, e.g. "v3" for "3"; other ids are unchanged.
     */
    public String resolveElementId(String verseId) {
        // The whole id must be digits with at most one lower-case letter: "12b" gives "v12b",
        // while "v3" stays "v3".
        return verseId.matches("\\d+[a-z]?") ? "v" + verseId : verseId;
    }

    private String getFigureAttribute(String name) {
        for (Token token : getTokens()) {
            // The first figure token with the attribute wins; later figures are not read.
            if (token.getMarker().equals("fig")) {
                Matcher matcher = ATTRIBUTE.matcher(token.getText());
                while (matcher.find()) {
                    if (matcher.group(1).equals(name)) {
                        return matcher.group(2);
                    }
                }
            }
        }
        return null;
    }

    public boolean hasImage() {
        return StringUtils.isNotEmpty(getImageFile());
    }

    public String getImageFile() {
        return getFigureAttribute("src");
    }

    public boolean hasImageLayout() {
        return getImageLayout() != null;
    }

    public ImageLayout getImageLayout() {
        // A page missing base or focus leaves this null, so the figure is searched again on every
        // call.
        if (imageLayout == null) {
            String base = getFigureAttribute("base");
            String focus = getFigureAttribute("focus");
            if (base != null && focus != null) {
                imageLayout = new ImageLayout(WrapMode.PAN_ZOOM, toRegion(base), toRegion(focus));
            }
        }
        return imageLayout;
    }

    private static ImageRegion toRegion(String value) {
        // Three numbers split on whitespace, e.g. "0.1 0.2 0.5" gives x 0.1, y 0.2, width 0.5.
        // Fewer than three parts, or a part that is not a number, throws.
        String[] parts = value.trim().split("\\s+");
        return new ImageRegion(Float.parseFloat(parts[0]), Float.parseFloat(parts[1]), Float.parseFloat(parts[2]));
    }

    /**
     * True when the page has colours of its own (its highlights), so that a change of theme
     * renders it again.
     */
    public boolean hasCustomColors() {
        // Only highlights carry a colour; bookmarks do not count.
        for (Annotation annotation : annotations) {
            if (annotation.getType() == AnnotationType.HIGHLIGHT) {
                return true;
            }
        }
        return false;
    }

    public AnnotationList getAnnotations() {
        return annotations;
    }

    public Annotation addBookmark(SelectedElement element, Bookmark reference, String date) {
        // A bookmark has no colour, hence 0.
        Annotation bookmark = new Annotation(AnnotationType.BOOKMARK, element.getId(), 0, date);
        bookmark.setReference(reference);
        annotations.add(bookmark);
        return bookmark;
    }

    /**
     * One highlight in the colour for each selected element; returns the new highlights.
     */
    public AnnotationList addHighlights(SelectedElements elements, int color, String date) {
        // An element that is already highlighted gets another highlight, not a replacement.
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
        // Matches are collected first and removed after the loop, so the list is not changed while
        // it is being iterated.
        for (Annotation annotation : annotations) {
            if (annotation.getType() == AnnotationType.HIGHLIGHT && elements.containsId(annotation.getElementId())) {
                removed.add(annotation);
            }
        }
        annotations.removeAll(removed);
        return removed;
    }
}
