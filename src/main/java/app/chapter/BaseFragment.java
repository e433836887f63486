package app.chapter;

import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import java.io.IOException;

import audio.download.VideoDownload;
import playback.DownloadItem;
import views.VideoActionListener;

/**
 * The base of the app's fragments.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Downloads a page's video in the background and tells the listener how it went: a transfer
     * that broke off is offered for a retry, any other failure is reported as such.
     */
    public static class MediaDownloadTask extends AsyncTask<String, Void, Boolean> {
        private final VideoDownload download;
        private final VideoActionListener listener;
        private final DownloadItem item;
        private boolean brokenOff;

        public MediaDownloadTask(VideoDownload download, VideoActionListener listener) {
            this.download = download;
            this.listener = listener;
            this.item = new DownloadItem(download.getVideo());
        }

        @Override
        protected void onPreExecute() {
            listener.onStarted(item);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                return download.run();
            } catch (IOException e) {
                brokenOff = true;
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean done) {
            download.getVideo().setDownloadFailed(!done);
            if (done) {
                listener.onCompleted(item);
            } else if (brokenOff && item.shouldRetry()) {
                listener.onRetry(item);
            } else {
                listener.onFailed(item);
            }
        }
    }
}
