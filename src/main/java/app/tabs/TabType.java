package app.tabs;

/**
 * The tabs a reader screen can show.
 */
public enum TabType {
    /**
     * Reordering constants changes their ordinal() and values() order.
     */
    BOOKS,
    SEARCH,
    PLANS,
    CONTENTS
}
