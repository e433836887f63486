package text;

/**
 * A font family, or one face of it: its weight and style ("normal", "bold", "italic") and the
 * file under the app's "fonts" folder.
 */
public class FontFace {
    /**
     * Only type is mutable. Two faces match by family, weight and style, ignoring case (see
     * Selection.findFace).
     */
    private final String family;
    private final String weight;
    private final String style;
    private final String file;
    private ElementType type;

    public FontFace(String family) {
        // The regular face: both weight and style are "normal", and there is no file.
        this(family, "normal", "normal", null);
    }

    public FontFace(String family, String weight, String style, String file) {
        this.family = family;
        this.weight = weight;
        this.style = style;
        this.file = file;
    }

    public String getFamily() {
        return family;
    }

    public String getWeight() {
        return weight;
    }

    public String getStyle() {
        return style;
    }

    public String getFile() {
        return file;
    }

    public void setType(ElementType type) {
        this.type = type;
    }
}
