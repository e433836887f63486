package config;

import layout.LayoutMode;

/**
 * The books open in the panes of one layout, by book id.
 */
public class PaneState {
    private final LayoutMode layoutMode;
    /**
     * Starts empty; callers fill and change the list through getEntries.
     */
    private final PaneEntries entries = new PaneEntries();

    /**
     * The layout is fixed for the life of the state.
     */
    public PaneState(LayoutMode layoutMode) {
        this.layoutMode = layoutMode;
    }

    public LayoutMode getLayoutMode() {
        return layoutMode;
    }

    public PaneEntries getEntries() {
        return entries;
    }
}
