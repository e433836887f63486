package util;

import android.content.Context;
import android.graphics.Typeface;

public class FontFileLoader {

    /**
     * Loads an absolute path from the file system and any other path from the app's assets;
     * null when the font is missing or unreadable.
     */
    public static Typeface loadFile(Context context, String path) {
        try {
            // The check is inside the try, so a null path also ends in the catch and gives null.
            return path.startsWith("/")
                    ? Typeface.createFromFile(path)
                    : Typeface.createFromAsset(context.getAssets(), path);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
