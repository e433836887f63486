package app.config;

/**
 * The eight pieces of a border around a page.
 */
public enum BorderPosition {
    TOP,
    LEFT,
    RIGHT,
    BOTTOM,
    /**
     * ListConfig builds its keys from these names in lower case, e.g. top_left.
     */
    TOP_LEFT,
    BOTTOM_LEFT,
    TOP_RIGHT,
    BOTTOM_RIGHT
}
