/*
 * Tells the caller whether a downloaded item was saved or not.
 */
package api;

import util.Item;

public interface DownloadCallback {

    void onSaved(Item item);

    void onSaveFailed(Item item);
}
