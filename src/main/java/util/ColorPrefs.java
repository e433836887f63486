package util;

import android.graphics.Color;

public class ColorPrefs {

    /**
     * Parses "#RRGGBB", "#AARRGGBB" or a colour name; null or anything unparsable gives def.
     */
    public static int parseColor(String value, int def) {
        if (StringUtils.isEmpty(value)) {
            return def;
        }
        try {
            return Color.parseColor(value.trim());
        } catch (IllegalArgumentException e) {
            return def;
        }
    }
}
