/*
 * Told whether the URL of an audio item was obtained; the item is passed back either way.
 */
package callback;

import audio.AudioItem;

public interface UrlCallback {

    void onUrlRetrieved(AudioItem audio);

    void onUrlFailed(AudioItem audio);
}
