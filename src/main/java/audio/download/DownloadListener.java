package audio.download;

import audio.AudioItem;
import util.Item;

/**
 * Hears how the items of a download queue fare.
 */
public interface DownloadListener {

    void onDownloadProgress(Item item);

    void onDownloadSuccessful(Item item);

    /**
     * Only audio items are reported as already downloaded or as failing their URL request.
     */
    void onAlreadyDownloaded(AudioItem item);

    void onDownloadFailed(Item item);

    void onUrlRequestFailed(AudioItem item);

    void onDownloadCancelled(Item item);
}
