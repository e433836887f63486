package audio.download;

import android.content.Context;

import java.io.File;

import content.MediaSource;
import util.FileUtils;
import util.MediaUtils;
import util.StringUtils;

/**
 * Where downloaded audio goes: "<app files>/audio/<source id>/<file name>".
 */
public class PathResolver {
    private final Context context;

    public PathResolver(Context context) {
        this.context = context;
    }

    public String getDownloadFolder(MediaSource source) {
        // External app storage can be unavailable (null). Internal files are used then, so the
        // folder may differ between runs.
        File root = context.getExternalFilesDir(null);
        if (root == null)
            root = context.getFilesDir();
        // For example, source "s1" gives "<root>/audio/s1".
        return MediaUtils.buildPath(root.getPath(), "audio", source.getId());
    }

    /**
     * The path of the task's file when it is on the device, else "".
     */
    public String getFilePath(DownloadTask task) {
        String fileName = task.getContentItem().getFileName();
        if (StringUtils.isEmpty(fileName))
            return "";
        // A file not yet on the device gives "", the same as an empty file name.
        String path = MediaUtils.joinPath(getDownloadFolder(task.getSource()), fileName);
        return FileUtils.fileExists(path) ? path : "";
    }

    /**
     * Whether the file recorded with the name is still at its location (its full path).
     */
    public boolean fileExists(String fileName, String location) {
        return FileUtils.fileExists(location);
    }
}
