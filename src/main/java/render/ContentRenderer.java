/*
 * Builds a full HTML document for a chapter page or its introduction: renderHtml joins the
 * direction attribute, the styles, the page script, the body from renderBody and, on plan pages,
 * the plan block. renderBody walks the page's tokens once, opening and closing paragraph and verse
 * divs, and fills the page's lists of videos, images, notes, references and bookmark annotations,
 * whose positions become the numbers in the links. The width set beforehand applies to every later
 * render. The selection methods read the same tokens again to turn selected verse ids into text
 * and a reference.
 */
package render;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import annotations.Annotation;
import annotations.AnnotationType;
import app.reading.AudioSettings;
import app.reading.Book;
import app.reading.Bookmark;
import app.reading.Chapter;
import app.reading.PageContent;
import app.reading.ReadingSession;
import app.reading.Token;
import positions.SelectedElement;
import positions.SelectedElements;
import util.StringUtils;
import video.VideoItem;
import config.AppState;

/**
 * Turns a page's marked-up text into the HTML the viewer shows, with the app's text styles and
 * the page script. Paragraphs and headings become divs, each verse a div "v<n>" (its parts in
 * later paragraphs "v<n>+1", ...), headings "s1", "s2", ..., cross-references ("\xt MAT 5:3\xt*")
 * links "R-<n>", footnotes ("\f text\f*") and endnotes ("\fe text\fe*") links "F-<n>" and "E-<n>",
 * and pictures ("\fig caption|src="file.png"\fig*") links "I-<n>".
 */
public class ContentRenderer {
    private static final Pattern VIDEO = Pattern.compile("video=\"([^\"]*)\"");
    private static final Pattern SOURCE = Pattern.compile("source=\"([^\"]*)\"");
    private static final Pattern URL = Pattern.compile("url=\"([^\"]*)\"");
    private static final Pattern SRC = Pattern.compile("src=\"([^\"]*)\"");
    /**
     * Book code, chapter number and an optional verse part, matched against the whole token text:
     * "MAT 5:3" gives groups MAT, 5 and 3, while "MAT 5" leaves group 3 null.
     */
    private static final Pattern REFERENCE = Pattern.compile("(\\S+)\\s+(\\d+)(?::(\\S+))?");

    private final ReadingSession session;
    private final String pageScript;
    /**
     * Page width in pixels; 0 or less adds no body width rule.
     */
    private int width;

    public ContentRenderer(ReadingSession session, String pageScript) {
        this.session = session;
        this.pageScript = pageScript;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public String renderPage(Book book, Chapter chapter, AudioSettings page) {
        return renderHtml(book, page, "page", renderPlanBlock(book, chapter, page));
    }

    public String renderIntroPage(Book book, Chapter chapter) {
        return renderHtml(book, chapter.getIntroduction(), "intro", "");
    }

    /**
     * On the pages of the reading plan's current reading, the plan's block: its links go on in
     * the reading ("PLAN-continue") or to the next one ("PLAN-next"), show the plan or close it,
     * and its div is the marker that counts the reading done once it scrolls into view.
     */
    private String renderPlanBlock(Book book, Chapter chapter, AudioSettings page) {
        // No block without an active plan whose current reading has a reference.
        if (!session.hasActivePlan() || !session.getReadingPlan().getCurrentItem().hasReference()) {
            return "";
        }
        Bookmark reference = session.getReadingPlan().getCurrentItem().getReference();
        // A reading without an end chapter covers one chapter; a reading of chapters 3 to 5 shows
        // the block on pages numbered 3, 4 and 5 only.
        int last = reference.hasEndChapter() ? reference.getEndChapter() : reference.getChapter();
        // The reference's collection must be this book's id and its book id this chapter's id.
        if (!book.getId().equals(reference.getBookCollection()) || !chapter.getId().equals(reference.getBookId())
                || page.getNumber() < reference.getChapter() || page.getNumber() > last) {
            return "";
        }
        return "<div id=\"plan-progress\" class=\"plan\"><a href=\"PLAN-continue\">Continue</a> <a href=\"PLAN-next\">Next reading</a> "
                + "<a href=\"PLAN-view\">View plan</a> <a href=\"PLAN-close\">Close</a></div>";
    }

    private String renderHtml(Book book, AudioSettings page, String type, String end) {
        return "<!DOCTYPE html><html dir=\"" + (book.isRightToLeft() ? "rtl" : "ltr") + "\"><head>"
                + "<meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>" + buildStyles() + "</style><script>" + pageScript + "</script></head>"
                + "<body class=\"" + type + "\">" + renderBody(book, page) + end + "</body></html>";
    }

    private String buildStyles() {
        AppState config = session.getAppState();
        StringBuilder css = new StringBuilder("div.v { display: inline; } a.vn, a.f, a.fe { font-size: 0.7em; vertical-align: super; text-decoration: none; } "
                + ".selected { text-decoration: underline dotted; } a.bookmark::before { content: '\\2691'; } ");
        // A width of 400 adds "body { width: 400px; }" before the app's style sheet.
        if (width > 0) {
            css.append("body { width: ").append(width).append("px; } ");
        }
        // Appended last, so at equal specificity the app's rules override the built-in ones above.
        return css.append(config.getStyleSheet()).toString();
    }

    private String renderBody(Book book, AudioSettings page) {
        StringBuilder html = new StringBuilder();
        PageContent content = page.getContent();
        // The link numbers written below are positions in these lists, so each render starts them
        // empty.
        content.clear();
        // inBlock says a block div is open, blockEmpty that nothing has been written in it yet,
        // which suppresses the leading space.
        boolean inBlock = false;
        boolean blockEmpty = true;
        // inVerse says a verse div is open inside the block; verse keeps the current verse id
        // across later paragraphs until a heading clears it.
        boolean inVerse = false;
        String verse = null;
        int verseParts = 0;
        int sections = 0;
        for (Token token : page.getTokens()) {
            String marker = token.getMarker();
            String text = StringUtils.escapeHtml(token.getText());
            // Figures are handled before any block logic, so they never open or close a div; the
            // caption is the escaped text before the first "|", e.g. "Sower|src="sower.png"" gives
            // "Sower".
            if (marker.equals("fig")) {
                Matcher video = VIDEO.matcher(token.getText());
                Matcher src = SRC.matcher(token.getText());
                String caption = StringUtils.escapeHtml(token.getText().split("\\|")[0]);
                // A video attribute takes precedence over src; source and url are optional, and a
                // figure with neither video nor src adds nothing.
                if (video.find()) {
                    Matcher source = SOURCE.matcher(token.getText());
                    Matcher url = URL.matcher(token.getText());
                    VideoItem item = new VideoItem(source.find() ? source.group(1) : "", video.group(1));
                    item.setUrl(url.find() ? url.group(1) : null);
                    content.getVideos().add(item);
                    int n = content.getVideos().size() - 1;
                    html.append("<div class=\"video\" id=\"VIDEO").append(n).append("\"><a href=\"VIDEO-").append(n).append("\">")
                            .append(caption).append("</a></div>");
                } else if (src.find()) {
                    content.getImages().add(src.group(1));
                    html.append("<div class=\"fig\"><a href=\"I-").append(content.getImages().size() - 1).append("\">").append(caption).append("</a></div>");
                }
                continue;
            }
            // Any other paragraph-level marker starts a new block: an open verse div closes along
            // with its block, otherwise only the open block closes.
            if (!token.isCharacterStyle() && !marker.isEmpty() && !marker.equals("v")) {
                html.append(inVerse ? "</div></div>" : inBlock ? "</div>" : "");
                inBlock = true;
                blockEmpty = true;
                inVerse = false;
                html.append("<div class=\"").append(marker).append('"');
                // Every marker beginning with s is numbered as a heading s1, s2, ...; clearing
                // verse keeps text after it from continuing the previous verse.
                if (marker.startsWith("s")) {
                    html.append(" id=\"s").append(++sections).append('"');
                    verse = null;
                }
                html.append('>');
                continue;
            }
            // Text or a verse before any block marker gets a default "p" div.
            if (!inBlock) {
                inBlock = true;
                html.append("<div class=\"p\">");
            }
            if (marker.equals("v")) {
                // Closes the previous verse div and, unless the block is still empty, separates
                // the new verse from what precedes it with a space.
                html.append(inVerse ? "</div>" : "").append(blockEmpty ? "" : " ");
                verse = "v" + token.getText();
                verseParts = 0;
                inVerse = true;
                // \v 3 gives the div id v3, its highlight classes, its bookmark links and then the
                // verse-number link V-v3.
                html.append("<div class=\"v").append(getHighlights(page, verse)).append("\" id=\"").append(verse).append("\">")
                        .append(getBookmarks(page, verse)).append("<a class=\"vn\" href=\"V-").append(verse).append("\">")
                        .append(text).append("</a>");
            } else {
                // A verse running into a new paragraph reopens as a continuation div: verse 3
                // spanning two later paragraphs gives v3+1 and v3+2, since verseParts resets only
                // at a verse marker.
                if (verse != null && !inVerse) {
                    inVerse = true;
                    html.append("<div class=\"v\" id=\"").append(verse).append('+').append(++verseParts).append("\">");
                }
                // No space at the start of a block or before punctuation such as "," or ")".
                String space = blockEmpty || text.matches("^[.,;:!?)].*") ? "" : " ";
                // An xt token whose text does not match the reference form falls through to the
                // span or plain-text branches.
                if (marker.equals("xt") && REFERENCE.matcher(token.getText()).matches()) {
                    html.append(space).append("<a class=\"xt\" href=\"R-").append(content.addReference(toReference(book, token.getText())))
                            .append("\">").append(text).append("</a>");
                } else if (marker.equals("f") || marker.equals("fe")) {
                    // Footnotes and endnotes share one list, so their numbers form a single
                    // sequence, e.g. F-0 then E-1; the raw note text is stored and only "*" is
                    // shown.
                    content.getNotes().add(token.getText());
                    html.append("<a class=\"").append(marker).append("\" href=\"").append(marker.equals("f") ? "F-" : "E-")
                            .append(content.getNotes().size() - 1).append("\">*</a>");
                } else if (token.isCharacterStyle()) {
                    html.append(space).append("<span class=\"").append(marker).append("\">").append(text).append("</span>");
                } else {
                    html.append(space).append(text);
                }
            }
            // Any token reaching this point makes the block non-empty, so later text gets a
            // leading space.
            blockEmpty = false;
        }
        // Closes whatever is still open after the last token.
        html.append(inVerse ? "</div></div>" : inBlock ? "</div>" : "");
        return html.toString();
    }

    /**
     * The text of the selected verses, with their reference, e.g. "In the beginning ... (Matthew 1:1)".
     */
    public String getSelectedText(Book book, Chapter chapter, AudioSettings page, SelectedElements elements) {
        Bookmark reference = getSelectionReference(book, chapter, page, elements);
        return getSelectedPlainText(book, chapter, page, elements) + " (" + session.formatReferenceText(book, reference, false) + ")";
    }

    /**
     * The text of the selected verses in page order.
     */
    public String getSelectedPlainText(Book book, Chapter chapter, AudioSettings page, SelectedElements elements) {
        StringBuilder text = new StringBuilder();
        boolean selected = false;
        // Each verse marker switches selection on or off for the text after it, so text before the
        // first verse is never included; notes and figures are skipped.
        for (Token token : page.getTokens()) {
            if (token.getMarker().equals("v")) {
                selected = elements.containsId("v" + token.getText());
            } else if (selected && !token.getText().isEmpty() && !token.isNoteOrFigure()) {
                // Uses the same spacing rule as rendering: no space first or before punctuation.
                text.append(text.length() > 0 && !token.getText().matches("^[.,;:!?)].*") ? " " : "").append(token.getText());
            }
        }
        return text.toString();
    }

    /**
     * The page's reference with the first to the last selected verse, e.g. MAT 1:2-3.
     */
    public Bookmark getSelectionReference(Book book, Chapter chapter, AudioSettings page, SelectedElements elements) {
        // last stays 0 when nothing is selected or every id parses to 0, and then no verses are
        // set, so the reference names only the page; ids parsing to 5, 2 and 3 give "2-5", a
        // single 4 gives "4".
        int first = Integer.MAX_VALUE;
        int last = 0;
        for (SelectedElement element : elements) {
            int verse = StringUtils.toInt(element.getId());
            first = Math.min(first, verse);
            last = Math.max(last, verse);
        }
        Bookmark reference = new Bookmark(book.getId(), chapter.getId(), page.getNumber());
        if (last > 0) {
            reference.setVerses(first == last ? Integer.toString(first) : first + "-" + last);
        }
        return reference;
    }

    private static String getHighlights(AudioSettings page, String elementId) {
        StringBuilder classes = new StringBuilder();
        // One class per highlight on the element, e.g. two highlights give two space-separated
        // classes.
        for (Annotation highlight : page.getAnnotations().getAnnotationsOfType(AnnotationType.HIGHLIGHT, elementId)) {
            classes.append(" highlight").append(highlight.getColor());
        }
        return classes.toString();
    }

    /**
     * Bookmark marks, each linked by its number in the page's content.
     */
    private static String getBookmarks(AudioSettings page, String elementId) {
        StringBuilder marks = new StringBuilder();
        for (Annotation bookmark : page.getAnnotations().getAnnotationsOfType(AnnotationType.BOOKMARK, elementId)) {
            // The annotation's position in the page content gives both the link id bookmark-<n>
            // and its href B-<n>.
            int index = page.getContent().addAnnotation(bookmark);
            marks.append("<a class=\"bookmark\" id=\"bookmark-").append(index).append("\" href=\"B-").append(index).append("\"></a>");
        }
        return marks.toString();
    }

    private static Bookmark toReference(Book book, String text) {
        Matcher matcher = REFERENCE.matcher(text);
        // Run again to fill the groups; the caller has already checked the text matches, so the
        // groups exist, though a chapter number too long for an int makes parseInt throw
        // NumberFormatException.
        matcher.matches();
        Bookmark reference = new Bookmark(book.getId(), matcher.group(1), Integer.parseInt(matcher.group(2)));
        reference.setVerses(matcher.group(3));
        return reference;
    }
}
