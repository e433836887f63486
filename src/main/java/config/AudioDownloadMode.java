package config;

/**
 * Each mode carries the text code it is stored as, e.g. "auto-wifi".
 */
public enum AudioDownloadMode {
    AUTOMATIC("auto"),
    AUTOMATIC_IF_WIFI("auto-wifi"),
    MANUAL("manual");

    private final String code;

    AudioDownloadMode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * An absent or unknown code means the user downloads by hand.
     */
    public static AudioDownloadMode fromCode(String code) {
        for (AudioDownloadMode mode : values()) {
            // An exact, case-sensitive match; a null code matches no mode.
            if (mode.code.equals(code)) {
                return mode;
            }
        }
        return MANUAL;
    }
}
