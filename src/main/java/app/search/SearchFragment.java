package app.search;

import app.chapter.SearchEntryFragment;

/**
 * The search entry screen the host opens from its search action.
 */
public class SearchFragment extends SearchEntryFragment {

    @Override
    protected boolean isBorderEnabled() {
        // The border shows only when the settings have one and the user has not turned
        // "show-border" off; unset means on.
        return getSettings().hasBorder() && getSettings().getUserSettings().getBoolean("show-border", true);
    }
}
