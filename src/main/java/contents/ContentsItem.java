package contents;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An entry of a contents screen: it opens another screen, a reference, another chapter or a web
 * page.
 */
public class ContentsItem {
    public enum Type {
        LINK_TO_SCREEN, LINK_TO_REFERENCE, LINK_TO_OTHER, LINK_TO_WEB
    }

    /**
     * A web address per language code.
     */
    public static class Link {
        /**
         * Insertion order is kept, so "the first one given" in resolve is well defined.
         */
        private final Map<String, String> urls = new LinkedHashMap<>();

        public void add(String code, String url) {
            // A second address for the same code replaces the first one but keeps its position.
            urls.put(code, url);
        }

        /**
         * The address for the language, else the first one given; null when there is none.
         */
        public String resolve(String code) {
            String url = urls.get(code);
            // Falls back only when the code has no address at all.
            if (url == null && !urls.isEmpty()) {
                url = urls.values().iterator().next();
            }
            return url;
        }
    }

    private final Type type;
    private final String title;
    /**
     * Each item has its own link, which stays empty until addresses are added.
     */
    private final Link link = new Link();
    /**
     * Screen, reference and feature are null until they are set.
     */
    private String screen;
    private String reference;
    private String feature;

    public ContentsItem(Type type, String title) {
        this.type = type;
        this.title = title;
    }

    public Type getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public Link getLink() {
        return link;
    }

    public String getScreen() {
        return screen;
    }

    public void setScreen(String screen) {
        this.screen = screen;
    }

    /**
     * The reference key (as Bookmark reads it) of a reference or another chapter.
     */
    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    /**
     * The feature the item needs, if any.
     */
    public String getFeature() {
        return feature;
    }

    public void setFeature(String feature) {
        this.feature = feature;
    }
}
