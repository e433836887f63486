package text;

public class FontFace {
    private final String family;
    private ElementType type;

    public FontFace(String family) {
        this.family = family;
    }

    public String getFamily() {
        return family;
    }

    public void setType(ElementType type) {
        this.type = type;
    }
}
