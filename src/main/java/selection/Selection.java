package selection;

import java.util.ArrayList;

import text.FontFace;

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

    @Override
    public void clear() {
        super.clear();
        selected = null;
    }
}
