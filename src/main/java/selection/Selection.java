/*
 * Lists the font faces the app can use and remembers one selected face. Lookups scan the list in
 * order, compare family, weight and style case-insensitively, and return the first match or null.
 */
package selection;

import java.util.ArrayList;

import text.FontFace;
import util.StringUtils;

/**
 * The font faces the app ships.
 */
public class Selection extends ArrayList<FontFace> {
    private FontFace selected;

    public FontFace getSelected() {
        return selected;
    }

    public void setSelected(FontFace selected) {
        this.selected = selected;
    }

    /**
     * The face of that family, weight and style; an empty weight or style means "normal".
     */
    public FontFace findFace(String family, String weight, String style) {
        for (FontFace face : this) {
            if (face.getFamily().equalsIgnoreCase(family)
                    && face.getWeight().equalsIgnoreCase(orNormal(weight))
                    && face.getStyle().equalsIgnoreCase(orNormal(style))) {
                return face;
            }
        }
        return null;
    }

    public boolean hasFace(String family, String weight, String style) {
        return findFace(family, weight, style) != null;
    }

    private static String orNormal(String value) {
        // An empty value counts as "normal", so findFace("Serif", "", "") matches a face whose
        // weight and style are both "normal".
        return StringUtils.isEmpty(value) ? "normal" : value;
    }

    /**
     * Clearing also drops the selected face, so it does not keep a face the list no longer holds.
     */
    @Override
    public void clear() {
        super.clear();
        selected = null;
    }
}
