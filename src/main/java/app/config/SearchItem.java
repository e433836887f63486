package app.config;

/**
 * An input button: its label is the text it enters.
 */
public class SearchItem {
    private final String value;

    /**
     * The one value serves both as the button's label and as the text it enters.
     */
    public SearchItem(String value) {
        this.value = value;
    }

    public String getLabel() {
        return value;
    }

    public String getValue() {
        return value;
    }
}
