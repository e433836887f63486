package app.chapter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.Views;
import app.builder.BaseSession;
import app.main.AppContext;
import app.main.ImageActivity;
import app.reader.R;
import app.reading.Book;
import ffmpeg.FFmpeg;
import views.BookViewer;

/**
 * A chapter page's note, picture and audio links, sent as the page script sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class ChapterLinksTest {
    /**
     * Set by launch; each launch replaces it with a newly built activity.
     */
    private AppContext host;
    /**
     * Looked up in the host's window by open; send and page fail with a null viewer until then.
     */
    private BookViewer viewer;

    /**
     * Runs after every test, so the application's database helper is closed before the next test
     * builds its activity.
     */
    @After
    public void closeDatabase() {
        ((app.AppContext) RuntimeEnvironment.getApplication()).getDbHelper().close();
    }

    private void launch(String screen) {
        // setup() takes the activity through create, start and resume before get() returns it.
        host = Robolectric.buildActivity(AppContext.class, new Intent().putExtra("screen", screen)).setup().get();
    }

    private void open(int page) {
        launch("chapter:C01.MAT");
        Book book = host.getReadingSession().findBookByCode("C01");
        // The verse number picks the page here: open(3) gives the page holding "Blessed are those
        // who mourn.".
        host.openChapter(book, book.getChapter("MAT"), book.getChapter("MAT").getVerse(page));
        // Opening the chapter posts work to the main looper, so the looper must be idled before
        // the viewer is searched for.
        idle();
        viewer = Views.find(host.getWindow().getDecorView(), BookViewer.class);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String message) {
        shadowOf(viewer).getWebViewClient().shouldOverrideUrlLoading(viewer, "file:///android_asset/" + message);
        idle();
    }

    private String page() {
        // The HTML last passed to loadDataWithBaseURL, which is the rendered page.
        return shadowOf(viewer).getLastLoadDataWithBaseURL().data;
    }

    private String note() {
        // A tapped note shows its text as the message of the newest alert dialog.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void footnoteAndEndnoteLinksShowTheirTextWhichTheVerseAndItsCopyLeaveOut() {
        open(3);
        assertTrue(page().contains("Blessed are those who mourn.<a class=\"f\" href=\"F-0\">*</a><a class=\"fe\" href=\"E-1\">*</a>"));
        // Notes appear in the page only as markers F-0 and E-1, so the footnote's words are absent
        // until the marker is tapped.
        assertFalse(page().contains("comforted"));
        send("F-0");
        assertEquals("They will be comforted.", note());
        send("E-1");
        assertEquals("To mourn: to grieve for the dead.", note());

        send("SELECT-v4");
        shadowOf(host).clickMenuItem(R.id.selectionCopy);
        ClipboardManager clipboard = host.getSystemService(ClipboardManager.class);
        // The copy starts with the verse and its reference and nothing from either note.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("Blessed are those who mourn. (Matthew 3:4)\n"));
    }

    @Test
    public void pictureLinkOpensTheImageViewerWithoutTheActionBar() {
        open(3);
        assertTrue(page().contains("<a href=\"I-0\">The flock</a>"));
        send("I-0");
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("images/picture.png", intent.getStringExtra("image-filename"));
        Activity image = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
        // The image screen is built without an action bar.
        assertNull(image.getActionBar());
        assertNotNull(((ImageView) image.findViewById(R.id.imageView)).getDrawable());
    }

    @Test
    public void pageAudioPlaysFromTheAssetsAndTheFilesAndTheSampleClipExports() throws Exception {
        List<DataSource> played = new ArrayList<>();
        // Records every source a shadow media player prepares; MediaInfo gives a 3000 ms duration
        // and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
        // Asset audio is expected to play from a copy under the cache directory, not from the
        // packaged asset.
        File asset = new File(RuntimeEnvironment.getApplication().getCacheDir(), "audio/mat1.mp3");
        File own = new File(BaseSession.getRootPath(), "own.mp3");
        open(1);
        send("A-audio/mat1.mp3");
        assertEquals(DataSource.toDataSource(asset.getPath()), played.get(0));
        // FFmpeg decodes to a null output, logging only errors; exit code 0 shows the cached copy
        // is readable audio.
        assertEquals(0, FFmpeg.execute("-v error -i " + asset + " -f null -"));
        // Copying into the session's root path lets "own.mp3" resolve there on the second play,
        // recorded as played.get(1).
        Files.copy(asset.toPath(), own.toPath());
        send("A-own.mp3");
        assertEquals(DataSource.toDataSource(own.getPath()), played.get(1));

        // Relaunches on the text-on-image screen for verses 1-2 of Matthew 1; saving should export
        // the clip as Matt_1_1-2.mp3.
        launch("image-text:C01|MAT|1|1-2:In the beginning");
        host.findViewById(R.id.textImageSave).performClick();
        TextView status = host.findViewById(R.id.textImageStatus);
        // The export finishes asynchronously. The loop checks up to 200 times, 50 ms apart (about
        // 10 s), idling so status updates posted back are shown, until the status ends with "mp3".
        for (int i = 0; i < 200 && !status.getText().toString().endsWith("mp3"); i++) {
            Thread.sleep(50);
            idle();
        }
        // The status text doubles as the failure message.
        assertTrue(status.getText().toString(), status.getText().toString().matches("Saved .*/Matt_1_1-2.mp3"));
    }
}
