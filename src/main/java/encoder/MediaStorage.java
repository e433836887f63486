package encoder;

import app.builder.ConfigSource;
import storage.StorageLocation;
import util.StringUtils;

/**
 * Where downloaded media files are kept, by file type, as the app's settings say.
 */
public class MediaStorage {
    private final ConfigSource config;

    public MediaStorage(ConfigSource config) {
        this.config = config;
    }

    public StorageType getStorageType(String path) {
        StorageLocation location = config.getStorageLocation(StringUtils.getFileExtension(path));
        return location == StorageLocation.SHARED ? StorageType.MEDIA_STORE : StorageType.APP_SPECIFIC;
    }
}
