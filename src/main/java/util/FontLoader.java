/*
 * Holds up to four faces of one family, each set on its own. The has methods tell whether the
 * bold, italic and bold-italic faces were set; the regular face has no such check, and getRegular
 * can return null.
 */
package util;

import android.graphics.Typeface;

/**
 * The faces of one font family; a face the family lacks stays null.
 */
public class FontLoader {
    private Typeface regular;
    private Typeface bold;
    private Typeface italic;
    private Typeface boldItalic;

    public Typeface getRegular() {
        return regular;
    }

    public void setRegular(Typeface regular) {
        this.regular = regular;
    }

    public Typeface getBold() {
        return bold;
    }

    public void setBold(Typeface bold) {
        this.bold = bold;
    }

    public Typeface getItalic() {
        return italic;
    }

    public void setItalic(Typeface italic) {
        this.italic = italic;
    }

    public Typeface getBoldItalic() {
        return boldItalic;
    }

    public void setBoldItalic(Typeface boldItalic) {
        this.boldItalic = boldItalic;
    }

    public boolean hasBold() {
        return bold != null;
    }

    public boolean hasItalic() {
        return italic != null;
    }

    public boolean hasBoldItalic() {
        return boldItalic != null;
    }
}
