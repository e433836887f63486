package layout;

public enum LayoutMode {
    SINGLE_PANE("single-pane"),
    TWO_PANE("two-pane"),
    VERSE_BY_VERSE("verse-by-verse");

    private final String code;

    LayoutMode(String code) {
        this.code = code;
    }

    /**
     * The suffix of the book settings for this layout, e.g. "bc-layout-allow-two-pane".
     */
    public String getCode() {
        return code;
    }
}
