package app.search;

/**
 * How a book's text is searched: the language of the search text.
 */
public class SearchOptions {
    private final String id;
    private final String language;

    /**
     * The id is what SearchOptionsList.findById matches against.
     */
    public SearchOptions(String id, String language) {
        this.id = id;
        this.language = language;
    }

    public String getId() {
        return id;
    }

    /**
     * A language tag, e.g. "ar".
     */
    public String getLanguage() {
        return language;
    }
}
