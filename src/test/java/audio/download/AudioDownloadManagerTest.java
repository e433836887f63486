/*
 * Drives the app's audio download manager against a local AudioServer that serves zero-filled MP3
 * files from a temporary folder. Each test checks what reaches the listener, the files saved, the
 * audio_downloads rows and the notification with id 1. setUp points the app's settings at the
 * server, opens the main activity on the search screen, and only then takes the manager and book
 * C01 from the app. Events turns each callback into a line in a blocking queue, so a test reads
 * outcomes in order with next(). It can also run a one-off hook during a download to cancel
 * mid-transfer.
 */
package audio.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.AppContext;
import app.reading.Book;
import app.reading.Bookmark;
import app.reading.Chapter;
import app.reading.Segment;
import audio.AudioItem;
import config.AppState;
import content.ContentItem;
import ffmpeg.FFmpeg;
import server.AudioServer;
import util.DownloadQueue;
import util.Item;

@RunWith(RobolectricTestRunner.class)
public class AudioDownloadManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AppContext app;
    private AudioServer server;
    private AudioDownloadManager manager;
    private Book book;
    private final Events events = new Events();

    /** What the listener hears, one line per outcome, with the notification's percentage on success. */
    class Events implements DownloadListener {
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        final List<Integer> progress = new ArrayList<>();
        /** Run once, on the saver thread, at the first progress of a file, so a cancel comes mid-download. */
        volatile Runnable atFirstProgress;

        public void onDownloadProgress(Item item) {
            progress.add(item.getProgress());
            // The hook is read and cleared before it runs, so it fires at most once per assignment
            // while progress keeps arriving.
            Runnable run = atFirstProgress;
            atFirstProgress = null;
            if (run != null) run.run();
        }
        /**
         * The notification is read at the moment success is reported, so each line records the
         * percentage shown then.
         */
        public void onDownloadSuccessful(Item item) { lines.add("ok " + item.getFileName() + " " + notification().extras.get(Notification.EXTRA_SUB_TEXT)); }
        public void onAlreadyDownloaded(AudioItem item) { lines.add("present " + item.getFileName()); }
        public void onDownloadFailed(Item item) { lines.add("failed " + item.getErrorCode() + " " + item.getErrorMessage()); }
        public void onUrlRequestFailed(AudioItem item) { lines.add("url failed " + item.getErrorCode()); }
        public void onDownloadCancelled(Item item) { lines.add("cancelled " + item.getFileName()); }

        String next() throws InterruptedException {
            // A timeout gives null, which then fails the caller's assertEquals.
            return lines.poll(10, TimeUnit.SECONDS);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = (AppContext) RuntimeEnvironment.getApplication();
        File folder = tmp.newFolder("server");
        // These byte counts are what the tests compare saved files against.
        Files.write(new File(folder, "MRK_1.mp3").toPath(), new byte[6000]);
        Files.write(new File(folder, "MRK_2.mp3").toPath(), new byte[3000]);
        Files.write(new File(folder, "MAT_2.mp3").toPath(), new byte[5000]);
        server = new AudioServer(folder, "reader-key");
        server.start();
        AppState state = app.getAppState();
        state.putSetting("audio-server-url", server.getUrl());
        state.putSetting("audio-storage-location", "app-specific");
        Robolectric.buildActivity(app.main.AppContext.class,
                new Intent(app, app.main.AppContext.class).putExtra("screen", "search:")).setup();
        manager = app.getAudioDownloadManager();
        book = app.getReadingSession().findBookByKey("C01");
    }

    @After
    public void tearDown() {
        server.stop();
        app.getDbHelper().close();
    }

    private AudioItem item(String chapterId, int number) {
        Chapter chapter = book.getChapter(chapterId);
        return new AudioItem(book, chapter, chapter.getSegment(number));
    }

    private Notification notification() {
        // Robolectric's shadow returns the notification posted with id 1 and no tag, or null when
        // none is posted.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    /**
     * Counts audio_downloads rows whose book column equals the argument; the tests pass chapter
     * ids such as MRK.
     */
    private int rows(String chapterId) {
        try (Cursor c = app.getDbHelper().openDatabase().rawQuery(
                "SELECT id FROM audio_downloads WHERE book = ?", new String[] { chapterId })) {
            return c.getCount();
        }
    }

    @Test
    public void downloadSourceWritesFilesRowsAndNotification() throws Exception {
        DownloadQueue queue = new DownloadQueue();
        queue.add(item("MRK", 1));
        queue.add(item("MRK", 2));
        manager.addDownloads(queue, events);

        // Two queued files read 50% after the first success and 100% after the second.
        assertEquals("ok MRK_1.mp3 50%", events.next());
        assertEquals("ok MRK_2.mp3 100%", events.next());
        ContentItem content = book.getChapter("MRK").getSegment(1).getContentItem();
        assertTrue(content.isDownloaded());
        // The file lands under the download source's folder, and its length matches the 6000-byte
        // server copy.
        assertTrue(content.getLocation().endsWith("/audio/download/MRK_1.mp3"));
        assertEquals(6000, new File(content.getLocation()).length());
        assertEquals(2, rows("MRK"));
        assertEquals(100, (int) events.progress.get(events.progress.size() - 1));
        Notification n = notification();
        assertEquals("Downloading files", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("2 files downloaded", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(100, n.extras.getInt(Notification.EXTRA_PROGRESS));
    }

    @Test
    public void apiSourceFetchesLocationThenFileAndSkipsPresentFile() throws Exception {
        // A lone file reads 100% at once; asking again for the same segment gives
        // onAlreadyDownloaded instead of a download, and leaves nothing queued.
        manager.addDownload(item("MAT", 2), events);
        assertEquals("ok MAT_2.mp3 100%", events.next());
        ContentItem content = book.getChapter("MAT").getSegment(2).getContentItem();
        assertEquals(5000, new File(content.getLocation()).length());

        manager.addDownload(item("MAT", 2), events);
        assertEquals("present MAT_2.mp3", events.next());
        assertTrue(manager.getQueue().isEmpty());
    }

    @Test
    public void startRestoresStateThenVerifiesAndDeletes() throws Exception {
        // Writes 1000-byte files in the temporary root, outside the server folder, and saves a row
        // for each. The second file is then deleted, so the restart below finds a row whose file
        // is gone.
        Chapter mark = book.getChapter("MRK");
        for (int n = 1; n <= 2; n++) {
            ContentItem content = mark.getSegment(n).getContentItem();
            File file = new File(tmp.getRoot(), "MRK_" + n + ".mp3");
            Files.write(file.toPath(), new byte[1000]);
            content.setLocation(file.getPath());
            manager.saveToDatabase(new Bookmark("C01", "MRK", n), content);
        }
        new File(tmp.getRoot(), "MRK_2.mp3").delete();

        // Rebuilding the application reloads state, so the manager and chapter are fetched again.
        // Segment 1 comes back downloaded with its 1000 bytes, segment 2 does not, and only one
        // row is left.
        app.onCreate();
        manager = app.getAudioDownloadManager();
        mark = app.getReadingSession().findBookByKey("C01").getChapter("MRK");
        ContentItem first = mark.getSegment(1).getContentItem();
        assertTrue(first.isDownloaded());
        assertEquals(1000, first.getFileSize());
        assertFalse(mark.getSegment(2).getContentItem().isDownloaded());
        assertEquals(1, rows("MRK"));

        Bookmark key = new Bookmark("C01", "MRK", 1);
        // verifyDownloaded holds while both the file and the row exist; after deleteDownload
        // removes both, it fails.
        assertTrue(manager.verifyDownloaded(first, key));
        assertTrue(manager.deleteDownload(first, key));
        assertFalse(new File(tmp.getRoot(), "MRK_1.mp3").exists());
        assertEquals(0, rows("MRK"));
        assertFalse(manager.verifyDownloaded(first, key));
    }

    @Test
    public void cancelOneOrAll() throws Exception {
        AudioItem second = item("MRK", 2);
        DownloadQueue queue = new DownloadQueue();
        queue.add(item("MRK", 1));
        queue.add(second);
        // While MRK_1 is still downloading, this cancels the queued MRK_2. Its cancel is reported
        // first, and MRK_1 then finishes alone at 100% rather than 50%.
        events.atFirstProgress = () -> manager.cancelDownload(second);
        manager.addDownloads(queue, events);
        assertEquals("cancelled MRK_2.mp3", events.next());
        assertEquals("ok MRK_1.mp3 100%", events.next());

        queue = new DownloadQueue();
        queue.add(item("MRK", 2));
        queue.add(item("MRK", 1));
        // cancelAll fires during MRK_2, the file in progress. Only its cancel is reported, nothing
        // else arrives within a second, and the single MRK row left is the one from the first
        // part.
        events.atFirstProgress = manager::cancelAll;
        manager.addDownloads(queue, events);
        assertEquals("cancelled MRK_2.mp3", events.next());
        assertTrue(manager.getQueue().isEmpty());
        assertNull(events.lines.poll(1, TimeUnit.SECONDS));
        assertEquals(1, rows("MRK"));

        // Cancelling the file being downloaded goes on with the next one.
        AudioItem first = item("MRK", 1);
        queue = new DownloadQueue();
        queue.add(first);
        queue.add(item("MRK", 2));
        events.atFirstProgress = () -> manager.cancelDownload(first);
        manager.addDownloads(queue, events);
        assertEquals("cancelled MRK_1.mp3", events.next());
        assertEquals("ok MRK_2.mp3 100%", events.next());
    }

    @Test
    public void ffmpegEncodeWritesClipOfBookmarkRange() throws Exception {
        File src = new File(tmp.getRoot(), "MRK_1.mp3");
        // Makes a real three-second MP3 in the temporary root; an exit code of 0 means ffmpeg
        // succeeded.
        assertEquals(0, FFmpeg.execute("-y -f lavfi -i sine=duration=3 " + src));
        Segment segment = book.getChapter("MRK").getSegment(1);
        Bookmark key = new Bookmark("C01", "MRK", 1);
        key.setVerses("2-3");
        File dst = new File(tmp.getRoot(), "clips/MRK 1.mp3");
        // The -1 marks that the callback has not run yet. The loop waits up to 200 rounds of 50 ms
        // and idles the main looper each round, so anything posted there gets to run.
        int[] result = { -1 };
        manager.runFfmpegEncode(key, segment, src.getPath(), dst.getPath(), code -> result[0] = code, false);
        for (int i = 0; i < 200 && result[0] < 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, result[0]);
        // The clip must also fall between half and four fifths of the source's size: for a
        // 30,000-byte source, more than 15,000 and less than 24,000 bytes.
        assertEquals(3000, segment.getTrack().getLast().getEnd());
        assertTrue(dst.length() > src.length() / 2 && dst.length() < src.length() * 4 / 5);
    }

    @Test
    public void serverErrorsClearQueueWithTheirCodes() throws Exception {
        // With a key other than the one the server was started with, the location request fails
        // with 2200, and both queued items are dropped.
        app.getAppState().getMediaSources().find("api").setApi("revoked-key", "ENGGNN");
        DownloadQueue queue = new DownloadQueue();
        queue.add(item("MAT", 2));
        queue.add(item("MAT", 3));
        manager.addDownloads(queue, events);
        assertEquals("url failed 2200", events.next());
        assertTrue(manager.getQueue().isEmpty());

        // With the server down, the file request fails with 2000 and the queue is cleared. The
        // server is started again because tearDown stops it.
        server.stop();
        manager.addDownload(item("MRK", 1), events);
        assertTrue(events.next().startsWith("failed 2000 "));
        assertTrue(manager.getQueue().isEmpty());
        server.start();
    }

    @Test
    public void fileUnder512BytesIsRefused() throws Exception {
        // Overwrites the served MRK_2.mp3 with 100 bytes. The download must fail with code 0 and
        // the connection message, and no copy may stay in the download source's folder.
        Files.write(new File(tmp.getRoot(), "server/MRK_2.mp3").toPath(), new byte[100]);
        manager.addDownload(item("MRK", 2), events);
        assertEquals("failed 0 The audio could not be downloaded. Please check your connection.", events.next());
        assertFalse(book.getChapter("MRK").getSegment(2).getContentItem().isDownloaded());
        String folder = new PathResolver(app).getDownloadFolder(app.getAppState().getMediaSources().find("download"));
        assertFalse(new File(folder, "MRK_2.mp3").exists());
    }
}
