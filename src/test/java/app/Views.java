package app;

import android.view.View;
import android.view.ViewGroup;

/**
 * For the tests: the first view of a type at or under a view, depth first.
 */
public final class Views {
    private Views() {
    }

    public static <T extends View> T find(View view, Class<T> type) {
        // The view itself is tried first, so a match at the top returns it; null means nothing
        // matched.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The condition also stops the loop at once for a view that is not a group.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
