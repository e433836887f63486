/*
 * Thin wrappers over java.io.File for existence, folder creation, size, deletion and parent
 * lookup, plus a buffered stream copy.
 */
package util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    public static void createFolder(String path) {
        // Also creates any missing parent folders; the result is not returned.
        new File(path).mkdirs();
    }

    public static long getFileSize(String path) {
        return new File(path).length();
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    public static String getFolder(String path) {
        return new File(path).getParent();
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // Copies in 8 KB chunks until read reports no more bytes; neither stream is closed here,
        // so the caller owns both.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
