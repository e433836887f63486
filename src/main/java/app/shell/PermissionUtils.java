package app.shell;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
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
 * Storage and network access that depends on what the device allows.
 */
public class PermissionUtils {
    private final Context context;

    public PermissionUtils(Context context) {
        this.context = context;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /**
     * The folder for the files the user makes, e.g. audio clips: "<app music folder>/<app name>".
     */
    public String getOutputFolder(String appName) {
        File root = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (root == null)
            root = context.getFilesDir();
        return new File(root, appName).getPath();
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
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        Uri uri = cr.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null)
            return null;
        try (InputStream in = new FileInputStream(path); OutputStream out = cr.openOutputStream(uri)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
        } catch (IOException e) {
            cr.delete(uri, null, null);
            return null;
        }
        FileUtils.deleteFile(path);
        return uri;
    }
}
