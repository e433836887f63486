/*
 * Colour helpers: parse a colour string with a fallback, recolour matching pixels of a bitmap in
 * place, and tint a drawable.
 */
package util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public class ColorPrefs {

    /**
     * Parses "#RRGGBB", "#AARRGGBB" or a colour name; null or anything unparsable gives def.
     */
    public static int parseColor(String value, int def) {
        // Null or empty text gives def without calling the parser; surrounding spaces are trimmed
        // before parsing.
        if (StringUtils.isEmpty(value)) {
            return def;
        }
        try {
            return Color.parseColor(value.trim());
        } catch (IllegalArgumentException e) {
            return def;
        }
    }

    /**
     * Pixels within tolerance of from on each RGB channel become to, keeping their own alpha.
     */
    public static void replaceColor(Bitmap bitmap, int from, int to, int tolerance) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Reads every pixel into one array, row by row, and writes them all back at the end;
        // setPixels needs a mutable bitmap.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // Each RGB channel is compared on its own and alpha is not compared; e.g. with
            // tolerance 10 and from pure red, a pixel of red 250, green 5, blue 0 matches.
            if (Math.abs(Color.red(p) - Color.red(from)) <= tolerance
                    && Math.abs(Color.green(p) - Color.green(from)) <= tolerance
                    && Math.abs(Color.blue(p) - Color.blue(from)) <= tolerance) {
                // Keeps the pixel's alpha byte and takes the red, green and blue bytes from to.
                pixels[i] = (p & 0xFF000000) | (to & 0x00FFFFFF);
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    public static Drawable tint(Drawable drawable, int color) {
        // mutate keeps the filter off other drawables sharing the same state; SRC_IN paints color
        // wherever the drawable has alpha.
        Drawable tinted = drawable.mutate();
        tinted.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return tinted;
    }
}
