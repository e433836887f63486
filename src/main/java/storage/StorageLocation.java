package storage;

public enum StorageLocation {
    APP_SPECIFIC("app-specific"),
    SHARED("shared");

    private final String code;

    StorageLocation(String code) {
        this.code = code;
    }

    /**
     * Media stay in the app's own folder unless the code says "shared".
     */
    public static StorageLocation fromCode(String code) {
        // Case-insensitive. Null or any unknown code gives APP_SPECIFIC.
        return SHARED.code.equalsIgnoreCase(code) ? SHARED : APP_SPECIFIC;
    }
}
