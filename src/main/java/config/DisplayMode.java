/*
 * Two display modes, each carrying a short text code that getCode returns.
 */
package config;

public enum DisplayMode {
    NORMAL("normal"),
    HIDDEN("hidden");

    private final String code;

    DisplayMode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
