package encoder;

public enum StorageType {
    APP_SPECIFIC,
    MEDIA_STORE
}
