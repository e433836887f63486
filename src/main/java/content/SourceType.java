package content;

/**
 * Where a media source's files come from.
 */
public enum SourceType {
    NONE,
    ASSETS,
    FOLDER,
    DOWNLOAD,
    FCBH;

    /**
     * The type named in the app definition, e.g. "assets"; NONE for any other name.
     */
    public static SourceType fromCode(String code) {
        for (SourceType type : values()) {
            // Matched on the constant's name ignoring case, e.g. "Folder"; a null code also gives
            // NONE.
            if (type.name().equalsIgnoreCase(code)) {
                return type;
            }
        }
        return NONE;
    }
}
