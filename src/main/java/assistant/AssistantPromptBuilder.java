/*
 * Builds the assistant's HTML pages from a reading session and its share settings: a start page of
 * topic links, and a reply page whose text script calls then extend. Both go through page(), which
 * adds the styles from setStyles and the script.
 */
package assistant;

import app.reading.Book;
import app.reading.Bookmark;
import app.reading.ReadingSession;
import util.StringUtils;

import java.util.List;

/**
 * The assistant's pages: the start page lists the topics that apply to a reference as links
 * "AT-<index>"; the reply page shows the topic and reference, and defines appendResponse(text),
 * which adds a piece of the streamed reply, and hideCursor().
 */
public class AssistantPromptBuilder {
    /**
     * textContent makes each streamed piece show as plain text, never parsed as markup.
     */
    private static final String SCRIPT = "<script>"
            + "function appendResponse(text){document.getElementById('response').textContent+=text;}"
            + "function hideCursor(){document.getElementById('cursor').style.display='none';}"
            + "</script>";

    private final ReadingSession session;
    private final ShareSettings assistant;
    private String styles = "";

    public AssistantPromptBuilder(ReadingSession session, ShareSettings assistant) {
        this.session = session;
        this.assistant = assistant;
    }

    public void setStyles(String styles) {
        this.styles = styles != null ? styles : "";
    }

    public String buildStartHtml(Bookmark reference) {
        StringBuilder body = new StringBuilder("<h3>").append(StringUtils.escapeHtml(formatReference(reference))).append("</h3>");
        List<ShareChannel> channels = assistant.getChannels();
        for (int i = 0; i < channels.size(); i++) {
            // With no reference every topic is listed; each link keeps the topic's index in
            // getChannels(), so skipped topics leave gaps, e.g. AT-0 and AT-2 when topic 1 does
            // not apply.
            if (reference == null || channels.get(i).appliesTo(reference)) {
                body.append("<a class=\"topic\" href=\"AT-").append(i).append("\">")
                        .append(StringUtils.escapeHtml(session.translate(channels.get(i).getId()))).append("</a>");
            }
        }
        return page(body);
    }

    public String buildResponseHtml(ShareChannel topic, Bookmark reference, String text) {
        // Only the initial text is escaped here; later pieces arrive through appendResponse, and
        // hideCursor hides the block cursor span.
        return page(new StringBuilder("<h3>").append(StringUtils.escapeHtml(session.translate(topic.getId())))
                .append(" &ndash; ").append(StringUtils.escapeHtml(formatReference(reference))).append("</h3>")
                .append("<p><span id=\"response\">").append(StringUtils.escapeHtml(text))
                .append("</span><span id=\"cursor\">&#9611;</span></p>"));
    }

    private String formatReference(Bookmark reference) {
        Book book = reference != null ? session.findBookByKey(reference.getBookCollection()) : null;
        // Empty when there is no reference or no book matches its collection.
        return book != null ? session.formatReferenceText(book, reference, false) : "";
    }

    private String page(StringBuilder body) {
        // The given styles follow the built-in topic rule, so a rule of equal specificity in them
        // overrides it.
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><style>"
                + ".topic{display:block;margin:8px 0}" + styles + "</style>" + SCRIPT
                + "</head><body>" + body + "</body></html>";
    }
}
