/*
 * Maps basic colour names to #RRGGBB strings through a table filled once, when the class loads.
 */
package util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The basic named colours as #RRGGBB.
 */
public class HexColors {
    private static final Map<String, String> NAMES = new HashMap<>();

    static {
        // Names and hex values alternate, so the loop reads them in pairs; cyan and aqua, magenta
        // and fuchsia, and gray and grey share values.
        String[] pairs = {
                "black", "#000000", "white", "#FFFFFF", "red", "#FF0000", "lime", "#00FF00",
                "blue", "#0000FF", "yellow", "#FFFF00", "cyan", "#00FFFF", "aqua", "#00FFFF",
                "magenta", "#FF00FF", "fuchsia", "#FF00FF", "silver", "#C0C0C0", "gray", "#808080",
                "grey", "#808080", "maroon", "#800000", "olive", "#808000", "green", "#008000",
                "purple", "#800080", "teal", "#008080", "navy", "#000080", "orange", "#FFA500"
        };
        for (int i = 0; i < pairs.length; i += 2) {
            NAMES.put(pairs[i], pairs[i + 1]);
        }
    }

    /**
     * A name that is not a known colour is returned unchanged.
     */
    public static String toHex(String colorName) {
        // The lookup trims and lowercases with Locale.ROOT, so " Navy " gives #000080, but a miss
        // returns the original untrimmed text.
        String hex = NAMES.get(colorName.trim().toLowerCase(Locale.ROOT));
        return hex != null ? hex : colorName;
    }
}
