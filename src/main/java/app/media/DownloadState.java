package app.media;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import app.reading.Chapter;
import app.reading.Segment;
import audio.AudioItem;
import audio.download.AudioDownloadManager;
import audio.download.AudioSource;
import audio.download.DownloadListener;
import audio.download.DownloadTask;
import content.SourceType;
import util.Item;

/**
 * Has a page's recording fetched the audio download manager's way (the server's location request,
 * its folder, its database record), so that a file downloaded from any screen is found by all.
 */
public class DownloadState {
    private final AudioDownloadManager manager;

    public DownloadState(AudioDownloadManager manager) {
        this.manager = manager;
    }

    /**
     * Queues the task's recording and waits for the outcome: the file's path, or null when it
     * could not be had. A folder source's file, which the manager does not fetch, is used where it
     * is.
     */
    public String download(DownloadTask job) throws InterruptedException {
        // A folder source is not fetched: the result is the file where it lies, or null when it is
        // not there.
        if (job.getSource().getSourceType() == SourceType.FOLDER) {
            File file = new AudioSource(job.getSource()).getFolderFile(job.getContentItem().getFileName());
            return file.isFile() ? file.getPath() : null;
        }
        Chapter chapter = job.getChapter();
        Segment segment = null;
        // Matched by identity, not equality; the last matching segment wins and segment stays null
        // when none matches.
        for (Segment each : chapter.getSegments()) {
            if (each.getContentItem() == job.getContentItem()) {
                segment = each;
            }
        }
        final AudioItem audio = new AudioItem(manager.getSession().findBookForChapter(chapter), chapter, segment);
        // Unbounded, so adding an outcome never blocks the listener; take() below blocks the
        // caller until one arrives.
        final BlockingQueue<Boolean> done = new LinkedBlockingQueue<>();
        manager.addDownload(audio, new DownloadListener() {
            @Override
            public void onDownloadProgress(Item item) {
            }

            @Override
            public void onDownloadSuccessful(Item item) {
                // Only this call's item counts as success, so other downloads reported to the same
                // listener do not end the wait.
                if (item == audio) {
                    done.add(true);
                }
            }

            @Override
            public void onAlreadyDownloaded(AudioItem item) {
                // A file already downloaded counts as a success.
                onDownloadSuccessful(item);
            }

            @Override
            public void onDownloadFailed(Item item) {
                done.add(false);
            }

            @Override
            public void onUrlRequestFailed(AudioItem item) {
                done.add(false);
            }

            @Override
            public void onDownloadCancelled(Item item) {
                // A cancel ends the wait only once the item has left the manager's queue.
                if (!manager.getQueue().contains(audio)) {
                    done.add(false);
                }
            }
        });
        // The path returned is the content item's location, not a value from the manager.
        return done.take() ? job.getContentItem().getLocation() : null;
    }
}
