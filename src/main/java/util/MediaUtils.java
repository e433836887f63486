package util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MediaUtils {

    public static String joinPath(String folder, String name) {
        // Avoids a double slash: "a/" or "a" with "b" both give "a/b".
        return folder.endsWith("/") ? folder + name : folder + "/" + name;
    }

    public static String buildPath(String root, String folder, String subFolder) {
        return joinPath(joinPath(root, folder), subFolder);
    }

    /**
     * The local copy of a downloaded file: <app files>/<folder>/<file name of url>.
     */
    public static String getLocalPath(Context context, String url, String folder) {
        // getExternalFilesDir gives null when shared storage is not available. The internal files
        // folder is then used.
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        // Only the last path part of url is used. Example: "x/a.mp3" in folder "audio" gives
        // <root>/audio/a.mp3.
        return buildPath(root.getAbsolutePath(), folder, StringUtils.getFileName(url));
    }

    /**
     * A local copy of the file if one exists, otherwise its path in the app's assets.
     */
    public static String resolvePath(Context context, String name, String folder) {
        // The name is used directly as the url, so a name with folders keeps only its last part
        // locally.
        String localPath = getLocalPath(context, name, folder);
        return FileUtils.fileExists(localPath) ? localPath : joinPath(folder, name);
    }

    public static boolean copyAsset(Context context, String asset, String dest) {
        // The parent folder of dest is created first, so the FileOutputStream can open it.
        FileUtils.createFolder(FileUtils.getFolder(dest));
        try (InputStream in = context.getAssets().open(asset);
             OutputStream out = new FileOutputStream(dest)) {
            FileUtils.copy(in, out);
            return true;
        } catch (IOException e) {
            // A missing asset or a failed write gives false rather than throwing.
            return false;
        }
    }

    /**
     * The file path the MediaStore keeps for a content URI; null if it keeps none or the URI is
     * null.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String[] columns = { MediaStore.MediaColumns.DATA };
        // The query may return a null cursor. try-with-resources skips close() for a null
        // resource.
        try (Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null)) {
            // Null when there is no row. The first row's DATA column may itself be null.
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
