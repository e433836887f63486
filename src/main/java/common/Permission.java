/*
 * Maps each permission the app deals with to its full Android name, which getManifestName returns
 * as it is written in the manifest.
 */
package common;

public enum Permission {
    READ_EXTERNAL_STORAGE("android.permission.READ_EXTERNAL_STORAGE"),
    WRITE_EXTERNAL_STORAGE("android.permission.WRITE_EXTERNAL_STORAGE"),
    READ_MEDIA_AUDIO("android.permission.READ_MEDIA_AUDIO"),
    READ_MEDIA_VIDEO("android.permission.READ_MEDIA_VIDEO"),
    READ_MEDIA_IMAGES("android.permission.READ_MEDIA_IMAGES"),
    POST_NOTIFICATIONS("android.permission.POST_NOTIFICATIONS");

    private final String manifestName;

    Permission(String manifestName) {
        this.manifestName = manifestName;
    }

    public String getManifestName() {
        return manifestName;
    }
}
