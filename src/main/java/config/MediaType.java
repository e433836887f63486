/*
 * Media types by file code; fromCode matches ignoring case, so "MP3" gives MEDIA_MP3, and any
 * unmatched code, null included, gives MEDIA_OTHER.
 */
package config;

public enum MediaType {
    MEDIA_MP3("mp3"),
    MEDIA_WEBM("webm"),
    MEDIA_OTHER("");

    private final String code;

    MediaType(String code) {
        this.code = code;
    }

    public static MediaType fromCode(String code) {
        for (MediaType type : values()) {
            if (type.code.equalsIgnoreCase(code)) {
                return type;
            }
        }
        return MEDIA_OTHER;
    }
}
