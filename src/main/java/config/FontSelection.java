package config;

import java.util.ArrayList;
import java.util.List;

/**
 * The font names the user can choose from; the first one is the selected font.
 */
public class FontSelection {
    private final List<String> names = new ArrayList<>();

    public void add(String name) {
        names.add(name);
    }

    /**
     * Null when no name was added; names after the first are only choices.
     */
    public String getFontName() {
        return names.isEmpty() ? null : names.get(0);
    }
}
