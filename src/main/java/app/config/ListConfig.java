package app.config;

import java.util.HashMap;
import java.util.Locale;

import util.StringUtils;

/**
 * Border images of lists, by position: "width" and "height" give the size the images are
 * drawn for, and a key such as "top_left-portrait" the asset of a piece in an orientation.
 */
public class ListConfig extends HashMap<String, String> {

    public int getWidth() {
        return StringUtils.parseInt(get("width"));
    }

    public int getHeight() {
        return StringUtils.parseInt(get("height"));
    }

    /**
     * Null when no image is given for the piece.
     */
    public BorderImage getBorderImage(BorderPosition position, Orientation orientation) {
        // The key is position and orientation joined by a hyphen, lowercased in the root locale,
        // so TOP_LEFT with PORTRAIT looks up "top_left-portrait" whatever the device language.
        String path = get((position + "-" + orientation).toLowerCase(Locale.ROOT));
        return path != null ? new BorderImage(path) : null;
    }
}
