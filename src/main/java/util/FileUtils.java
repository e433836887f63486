package util;

import java.io.File;

public class FileUtils {

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    public static void createFolder(String path) {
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
}
