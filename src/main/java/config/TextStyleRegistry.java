package config;

import java.util.ArrayList;
import java.util.List;

import text.FontFace;

/**
 * Every font face the app knows, interface language fonts included.
 */
public class TextStyleRegistry {
    private final List<FontFace> faces = new ArrayList<>();

    /**
     * Duplicates are kept; find returns the face that was added first.
     */
    public void add(FontFace face) {
        faces.add(face);
    }

    /**
     * The family must match exactly, case included; null when no face matches.
     */
    public FontFace find(String family) {
        for (FontFace face : faces) {
            if (face.getFamily().equals(family)) {
                return face;
            }
        }
        return null;
    }
}
