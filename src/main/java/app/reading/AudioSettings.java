package app.reading;

import java.util.List;

/**
 * A page of a chapter: its number (0 for the introduction) and its marked-up text.
 */
public class AudioSettings {
    private final int number;
    private final String text;
    private List<Token> tokens;

    public AudioSettings(int number, String text) {
        this.number = number;
        this.text = text;
    }

    public int getNumber() {
        return number;
    }

    public boolean isIntro() {
        return number == 0;
    }

    public boolean isEmpty() {
        return text.trim().isEmpty();
    }

    public List<Token> getTokens() {
        if (tokens == null) {
            tokens = TokenRun.parse(text);
        }
        return tokens;
    }
}
