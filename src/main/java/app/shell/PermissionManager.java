/*
 * Checks and requests Android runtime permissions for one FragmentActivity, choosing which
 * permission to ask for by API level. The boolean request methods return true when the permission
 * is already held or not needed, and false after sending a request through ActivityCompat. The
 * user's answer comes back only when the activity forwards it to onRequestPermissionsResult, which
 * reduces the grant array to one flag and hands it to the single ResultListener set beforehand.
 */
package app.shell;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.FragmentActivity;

import model.MediaRequest;
import common.Permission;

public class PermissionManager {
    private final FragmentActivity activity;
    private ResultListener resultListener;

    /**
     * Receives the answer to a request: granted is true only when every permission asked was granted.
     */
    public interface ResultListener {
        void onPermissionResult(int requestCode, boolean granted);
    }

    public PermissionManager(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Below the API level at which the permission becomes a runtime one, this returns true without
     * asking PermissionChecker.
     */
    public static boolean hasPermission(Context context, Permission permission) {
        return !isRuntimePermissionRequired(permission) || PermissionChecker.checkSelfPermission(context, permission
                .getManifestName()) == PermissionChecker.PERMISSION_GRANTED;
    }

    /**
     * Returns true when media needs neither access or every needed permission is already held;
     * otherwise sends exactly one request and returns false. mediaType 500 and 502 set the audio
     * flag and 501 and 502 the video flag, so 502 counts as both.
     */
    private boolean requestMissingPermissions(MediaRequest media, int requestCode, int mediaType) {
        boolean result = true;
        if (media != null && (media.needsMediaAccess() || media.needsStorageAccess())) {
            // Check the media type to see if it includes audio or video.
            boolean isMediaTypeVideo = mediaType == 501 ||
                    mediaType == 502;
            boolean isMediaTypeAudioFile = mediaType == 500 ||
                    mediaType == 502;

            // Assume we don't need any permissions to start.
            boolean needMediaPermissions = false;
            // That will be true if we don't have the needed permissions.
            needMediaPermissions = needMediaPermissions || (isMediaTypeAudioFile && media.needsMediaAccess() &&
                    !hasAudioPermission());
            needMediaPermissions = needMediaPermissions || (isMediaTypeVideo && media.needsMediaAccess() &&
                    !hasVideoPermission());
            // That will be true if we might need storage, but don't have it.
            boolean needStoragePermission = media.needsStorageAccess() && needsLegacyStorage()
                    && !hasPermission(Permission.WRITE_EXTERNAL_STORAGE);

            // When media and legacy storage access are both missing, READ and WRITE external
            // storage are asked for in one request instead of the media-specific permissions.
            if (needMediaPermissions && needStoragePermission) {
                // Request both storage permissions together.
                requestPermissions(new String[]{
                        Permission.READ_EXTERNAL_STORAGE.getManifestName(),
                        Permission.WRITE_EXTERNAL_STORAGE.getManifestName()
                }, requestCode);
                result = false;
            } else if (needMediaPermissions) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // needMediaPermissions can only be true for mediaType 500, 501 or 502, so one
                    // of these cases always runs.
                    switch (mediaType) {
                        case 500:
                            requestPermission(Permission.READ_MEDIA_AUDIO, requestCode);
                            break;
                        case 501:
                            requestPermission(Permission.READ_MEDIA_VIDEO, requestCode);
                            break;
                        case 502:
                            requestPermissions(new String[]{
                                    "android.permission.READ_MEDIA_AUDIO",
                                    "android.permission.READ_MEDIA_VIDEO"
                            }, requestCode);
                            break;
                    }
                } else {
                    // Below API 33 audio and video reads are covered by READ_EXTERNAL_STORAGE,
                    // matching hasAudioPermission and hasVideoPermission.
                    requestPermission(Permission.READ_EXTERNAL_STORAGE, requestCode);
                }
                result = false;
            } else if (needStoragePermission) {
                requestPermission(Permission.WRITE_EXTERNAL_STORAGE, requestCode);
                result = false;
            } else {
                result = true;
            }
        }

        return result;
    }

    private boolean hasAudioPermission() {
        Permission permission = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ?
                Permission.READ_MEDIA_AUDIO : Permission.READ_EXTERNAL_STORAGE;
        return hasPermission(permission);
    }

    private boolean hasVideoPermission() {
        Permission permission = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ?
                Permission.READ_MEDIA_VIDEO : Permission.READ_EXTERNAL_STORAGE;
        return hasPermission(permission);
    }

    private boolean needsLegacyStorage() {
        // True below API 30 (R); WRITE_EXTERNAL_STORAGE is only checked or requested in that
        // range.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R;
    }

    public static boolean isRuntimePermissionRequired(Permission permission) {
        // POST_NOTIFICATIONS becomes a runtime permission at API 33; every other permission is
        // treated as runtime from API 23 (M).
        return permission == Permission.POST_NOTIFICATIONS
                ? Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU : Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public void requestPermission(Permission permission, int requestCode) {
        String[] permissions = {permission.getManifestName()};
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public void requestPermissions(String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * Returns whether the permission was already held; false means a request has just been sent
     * and the answer will arrive later.
     */
    public boolean requestPermissionIfNeeded(Permission permission, int requestCode) {
        boolean hasPermission = hasPermission(permission);
        if (!hasPermission) {
            requestPermission(permission, requestCode);
        }
        return hasPermission;
    }

    public boolean requestNotificationPermission(int requestCode) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                requestPermissionIfNeeded(Permission.POST_NOTIFICATIONS, requestCode) : true;
    }

    /**
     * Below API 30 this asks for WRITE_EXTERNAL_STORAGE, from API 33 for READ_MEDIA_IMAGES, and on
     * API 30 to 32 it returns true with no request.
     */
    public boolean requestStoragePermission(int requestCode) {
        Permission permission;

        if (needsLegacyStorage()) {
            permission = Permission.WRITE_EXTERNAL_STORAGE;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permission = Permission.READ_MEDIA_IMAGES;
        } else {
            return true;
        }
        return requestPermissionIfNeeded(permission, requestCode);
    }

    public boolean requestWriteStorage(int requestCode) {
        return needsLegacyStorage() ?
                requestPermissionIfNeeded(Permission.WRITE_EXTERNAL_STORAGE, requestCode) : true;
    }

    public boolean hasPermission(Permission permission) {
        return hasPermission(activity, permission);
    }

    public boolean ensurePermissions(MediaRequest media, int requestCode, int mediaType) {
        boolean result;

        // Without media no permissions are needed.
        if (media == null) {
            result = true;
        } else if (activity != null) {
            // With an activity the result is that of requestMissingPermissions, so false may mean
            // a request is pending rather than refused.
            result = requestMissingPermissions(media, requestCode, mediaType);
        } else {
            // Without an activity permissions cannot be requested.
            result = false;
        }

        return result;
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one, and null stops results
     * from being delivered.
     */
    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * The host activity passes its permission results on here.
     */
    public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        // An empty grant array counts as not granted, which is what Android delivers when the
        // request is cancelled; {GRANTED, DENIED} also yields false.
        boolean granted = grantResults.length > 0;
        for (int grantResult : grantResults) {
            granted = granted && grantResult == PackageManager.PERMISSION_GRANTED;
        }
        if (resultListener != null) {
            resultListener.onPermissionResult(requestCode, granted);
        }
    }
}
