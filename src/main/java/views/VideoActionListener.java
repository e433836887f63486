package views;

import playback.DownloadItem;

/**
 * Told how a video download goes.
 */
public interface VideoActionListener {
    /**
     * Each call carries its item, so one listener can follow several downloads.
     */
    void onStarted(DownloadItem item);

    void onCompleted(DownloadItem item);

    void onRetry(DownloadItem item);

    void onFailed(DownloadItem item);
}
