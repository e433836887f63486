package assistant;

import app.reading.Bookmark;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A topic the assistant can be asked about, with its own prompt templates by prompt type. With no
 * book ids it applies to every book.
 */
public class ShareChannel {
    /**
     * Compared against Bookmark.getBookId() in appliesTo.
     */
    private final String id;
    private final List<String> bookIds = new ArrayList<>();
    private final Map<String, String> prompts = new HashMap<>();

    public ShareChannel(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public List<String> getBookIds() {
        return bookIds;
    }

    /**
     * An empty book list short-circuits, so every book matches and the reference is not read.
     * Otherwise the reference's book id must be listed.
     */
    public boolean appliesTo(Bookmark reference) {
        return bookIds.isEmpty() || bookIds.contains(reference.getBookId());
    }

    /**
     * Null when this channel has no template of that type, which lets ShareSettings fall back to
     * its general one.
     */
    public String getPrompt(String promptType) {
        return prompts.get(promptType);
    }

    public void setPrompt(String promptType, String prompt) {
        prompts.put(promptType, prompt);
    }
}
