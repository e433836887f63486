package app.shell;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import util.FileUtils;
import util.StringUtils;

/**
 * Where the app may put files for the user, and what connection it has.
 */
public class PermissionUtils {
    private final Context context;

    public PermissionUtils(Context context) {
        this.context = context;
    }

    /**
     * Downloads need the shared storage, so they are blocked while it is not mounted.
     */
    public static boolean isDownloadBlocked() {
        // Any storage state but mounted, e.g. removed or read-only, blocks downloads.
        return !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service or no active network the answer is false.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // Only Wi-Fi counts; a mobile data connection gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The app's folder among the user's documents, e.g. "/storage/emulated/0/Documents/Reader".
     */
    public String getOutputFolder(String appName) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), appName).getPath();
    }

    /**
     * Moves a file into the shared audio collection, under the relative folder (e.g. "Music/App").
     * Returns its content URI, or null if it could not be copied (the file then stays).
     */
    public Uri moveToMediaStore(String path, String folder) {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, StringUtils.getFileName(path));
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(StringUtils.getFileExtension(path).toLowerCase()));
        // RELATIVE_PATH exists from API level 29.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        // The entry is made before any bytes are written; null when the store refuses it.
        Uri uri = cr.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null)
            return null;
        try (InputStream in = new FileInputStream(path); OutputStream out = cr.openOutputStream(uri)) {
            FileUtils.copy(in, out);
        } catch (IOException e) {
            // Removes the half-written entry so no empty item is left; the source file is kept.
            cr.delete(uri, null, null);
            return null;
        }
        // The source is deleted only after a full copy.
        FileUtils.deleteFile(path);
        return uri;
    }
}
