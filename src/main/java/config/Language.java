package config;

/**
 * A language by its code, e.g. "en".
 */
public class Language {
    private final String code;

    /**
     * The code is kept as given, with no check or change of case.
     */
    public Language(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
