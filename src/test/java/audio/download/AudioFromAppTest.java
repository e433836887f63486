/*
 * Exercises audio downloads end to end through the main activity. Each test opens a screen named
 * by the "screen" intent extra, then works the options menu, the book viewer's link handling, or
 * the text-on-image save button. A local AudioServer serves real ffmpeg-made MP3s for MRK_1 and
 * MAT_2 and zero-filled files for MRK_2 and MAT_3. ShadowMediaPlayer records every data source
 * handed to a player. Background work is awaited by polling while idling the main looper, and menu
 * state is read from a freshly prepared menu each time.
 */
package audio.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.AppContext;
import app.Views;
import app.reader.R;
import app.reading.Bookmark;
import app.reading.Chapter;
import app.shell.PermissionUtils;
import content.ContentItem;
import ffmpeg.FFmpeg;
import server.AudioServer;
import views.BookViewer;

@RunWith(RobolectricTestRunner.class)
public class AudioFromAppTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AppContext app;
    private AudioServer server;
    private File folder;
    private ActivityController<app.main.AppContext> controller;
    private app.main.AppContext host;
    private final List<DataSource> played = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = (AppContext) RuntimeEnvironment.getApplication();
        folder = tmp.newFolder("server");
        assertEquals(0, FFmpeg.execute("-y -f lavfi -i sine=duration=3 " + new File(folder, "MRK_1.mp3")));
        Files.write(new File(folder, "MRK_2.mp3").toPath(), new byte[3000]);
        assertEquals(0, FFmpeg.execute("-y -f lavfi -i sine=duration=5 -b:a 320k " + new File(folder, "MAT_2.mp3")));
        Files.write(new File(folder, "MAT_3.mp3").toPath(), new byte[5000]);
        server = new AudioServer(folder, "reader-key");
        server.start();
        app.getAppState().putSetting("audio-server-url", server.getUrl());
        app.getAppState().putSetting("audio-storage-location", "app-specific");
        // Records each source a player is given and reports a duration of 1000 with no preparation
        // delay, so playback does not wait on the test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
    }

    @After
    public void tearDown() {
        server.stop();
        app.getDbHelper().close();
    }

    private void open(String screen) {
        controller = Robolectric.buildActivity(app.main.AppContext.class,
                new Intent(app, app.main.AppContext.class).putExtra("screen", screen)).setup();
        host = controller.get();
        // Idling runs work the activity posted to the main looper while it started.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Menu menu() {
        // A new menu is built and prepared on each call, so item visibility reflects the
        // activity's current state.
        Menu menu = new MenuBuilder(host);
        host.onCreateOptionsMenu(menu);
        host.onPrepareOptionsMenu(menu);
        return menu;
    }

    private Menu shownMenu() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // Unlike menu(), this reads the menu object the window holds for its options panel by
        // reflection, that is, the one the activity itself last prepared.
        return ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(host.getWindow(), "getPanelState",
                ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false)), "menu");
    }

    private boolean offers(int id) {
        return menu().findItem(id).isVisible();
    }

    private void click(int id) {
        host.onOptionsItemSelected(menu().findItem(id));
    }

    private void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Gives up after 200 rounds of 50 ms, about ten seconds, then asserts, so a timeout fails
        // the test.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private ContentItem page(String chapterId, int number) {
        // Looks the item up through the current reading session on each call, so it reads the
        // rebuilt session after app.onCreate().
        return app.getReadingSession().findBookByKey("C01").getChapter(chapterId).getSegment(number).getContentItem();
    }

    @Test
    public void chapterMenuDownloadsPlaysCancelsAndDeletesAudio() throws Exception {
        open("chapter:C01.MRK");
        assertTrue(offers(R.id.downloadAudio));
        assertFalse(offers(R.id.deleteAudio));
        click(R.id.downloadAudio);
        // Cancel is offered while the download is still running.
        assertTrue(offers(R.id.cancelDownloads));
        waitUntil(() -> page("MRK", 1).isDownloaded() && page("MRK", 2).isDownloaded());
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("2 files downloaded", n.extras.getString(Notification.EXTRA_TEXT));
        assertFalse(offers(R.id.downloadAudio));

        BookViewer viewer = Views.find(host.getWindow().getDecorView(), BookViewer.class);
        // Sends the viewer's web client a link to the first page's audio; the player must then be
        // given the downloaded file's location.
        shadowOf(viewer).getWebViewClient().shouldOverrideUrlLoading(viewer, "file:///android_asset/A-MRK_1.mp3");
        String location = page("MRK", 1).getLocation();
        assertTrue(location.endsWith("/audio/download/MRK_1.mp3"));
        assertEquals(DataSource.toDataSource(location), played.get(played.size() - 1));

        click(R.id.deleteAudio);
        assertFalse(new File(location).exists());
        assertFalse(page("MRK", 2).isDownloaded());
        server.stop();
        // With the server stopped, a new download ends in a toast, and cancel is no longer offered
        // once the queue has stopped.
        click(R.id.downloadAudio);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(offers(R.id.cancelDownloads));
        server.start();
    }

    @Test
    public void apiFileNamesAreKeptWithoutTheSearchScreenAndAfterARestart() throws Exception {
        // In auto mode, opening the chapter downloads both pages without a click. After a delete
        // and a rebuild of the app, their file names are still known.
        app.getAppState().putSetting("audio-download-mode", "auto");
        open("chapter:C01.MAT");
        waitUntil(() -> page("MAT", 2).isDownloaded() && page("MAT", 3).isDownloaded());
        click(R.id.deleteAudio);
        assertFalse(page("MAT", 2).isDownloaded());

        app.onCreate();
        assertEquals("MAT_2.mp3", page("MAT", 2).getFileName());
        assertEquals("MAT_3.mp3", page("MAT", 3).getFileName());
    }

    @Test
    public void textOnImageSavesTheApiPagesClipIntoTheManagersFolderAndRecord() throws Exception {
        File output = new File(new PermissionUtils(app).getOutputFolder("Reader"));
        open("image-text:C01|MAT|2|1:Blessed are those who mourn.");
        View view = host.getSupportFragmentManager().getFragments().get(0).getView();
        TextView status = view.findViewById(R.id.textImageStatus);
        view.findViewById(R.id.textImageSave).performClick();
        // The status line names the file saved in the output folder; a second save gets a " (1)"
        // suffix instead of overwriting it.
        waitUntil(() -> status.getText().toString().equals("Saved " + output + "/Matt_2_1.mp3"));
        assertTrue(new File(output, "Matt_2_1.mp3").length() > 0);
        ContentItem content = page("MAT", 2);
        // The clip's source was downloaded into the api source's folder, and the manager's record
        // for the bookmark points at the same file.
        assertTrue(content.getLocation().endsWith("/audio/api/MAT_2.mp3"));
        Chapter matthew = app.getReadingSession().findBookByKey("C01").getChapter("MAT");
        assertEquals(content.getLocation(), app.getAudioDownloadManager().findDownloadedFile(
                new Bookmark("C01", "MAT", 2)).getLocation());

        view.findViewById(R.id.textImageSave).performClick();
        waitUntil(() -> status.getText().toString().equals("Saved " + output + "/Matt_2_1 (1).mp3"));
        assertEquals(content.getLocation(), app.getAudioDownloadManager().getDownloadPath(matthew,
                app.getAppState().getMediaSources().find("api"), "MAT_2.mp3"));
    }

    private File apiDownload() {
        return new File(new PathResolver(app).getDownloadFolder(app.getAppState().getMediaSources().find("api")), "MAT_2.mp3");
    }

    private void assertNothingDownloaded() throws InterruptedException {
        // Waits about 1.5 seconds (30 rounds of 50 ms) before checking, giving a stray write time
        // to appear.
        File partial = apiDownload();
        for (int i = 0; i < 30; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(partial.exists());
        assertFalse(page("MAT", 2).isDownloaded());
    }

    @Test
    public void cancelledDownloadOrLeavingTheAppLeavesNoFileThatCountsAsDownloaded() throws Exception {
        open("chapter:C01.MAT");
        click(R.id.downloadAudio);
        click(R.id.cancelDownloads);
        assertNothingDownloaded();
        assertFalse(offers(R.id.cancelDownloads));
        assertTrue(offers(R.id.downloadAudio));

        // A 40,000,000-byte MAT_2.mp3 makes the download take long enough to recreate the activity
        // while the file is still being written.
        Files.write(new File(folder, "MAT_2.mp3").toPath(), new byte[40_000_000]);
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> thrown = new ArrayList<>();
        // Uncaught exceptions from any thread are collected instead of ending the run, and the
        // test expects the list to stay empty.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        click(R.id.downloadAudio);
        waitUntil(apiDownload()::exists);
        controller.recreate();
        // After recreate the controller holds a new activity, so host must be refreshed before
        // menu() or click() use it.
        host = controller.get();
        waitUntil(() -> shownMenu().findItem(R.id.deleteAudio).isVisible());
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals("[]", thrown.toString());
        assertTrue(app.getAudioDownloadManager().getQueue().isEmpty());
        assertTrue(page("MAT", 2).isDownloaded() && page("MAT", 3).isDownloaded());
        assertEquals("2 files downloaded", shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1).extras.getString(Notification.EXTRA_TEXT));
        // The page's file name is also kept in the app's file-name preferences under the bookmark
        // key.
        assertEquals("MAT_3.mp3", app.getFileNames().getString(new Bookmark("C01", "MAT", 3).getKey(), null));
        click(R.id.deleteAudio);

        click(R.id.downloadAudio);
        // Leaving the app by back press and destroying the activity must leave no file and an
        // empty queue.
        host.onBackPressed();
        controller.pause().stop().destroy();
        assertNothingDownloaded();
        assertTrue(app.getAudioDownloadManager().getQueue().isEmpty());
    }
}
