package app.reading;

/**
 * One piece of a page's marked-up text: a marker ("p", "v", ...) with its text. Plain text has
 * the marker of the character style around it, or "".
 */
public class Token {
    private final String marker;
    private final String text;
    /**
     * True for text inside a "\x ... \x*" span, whose marker is then x.
     */
    private final boolean characterStyle;

    public Token(String marker, String text, boolean characterStyle) {
        this.marker = marker;
        this.text = text;
        this.characterStyle = characterStyle;
    }

    public String getMarker() {
        return marker;
    }

    public String getText() {
        return text;
    }

    public boolean isCharacterStyle() {
        return characterStyle;
    }

    /**
     * True for a footnote, an endnote or a picture, which are not part of the verse's own text.
     */
    public boolean isNoteOrFigure() {
        // matches needs the whole marker to fit, so "f", "fe" and "fig" count, but "fr" or "fq" do
        // not.
        return marker.matches("fig|f|fe");
    }
}
