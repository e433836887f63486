package viewer;

import common.Download;

/**
 * Told how a download of a file goes.
 */
public interface DownloadListener {
    /**
     * Each call carries its download, so one listener can follow several.
     */
    void onStart(Download download);

    void onRetry(Download download);

    void onComplete(Download download);

    void onFailure(Download download);
}
