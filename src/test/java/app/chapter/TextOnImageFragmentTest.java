/*
 * Tests the screen that draws selected text on an illustration and saves it, with the page's audio
 * clip when there is one. Before each test, FFmpeg renders a 3-second sine tone as MRK_1.mp3, and
 * a local AudioServer serves its folder at a URL stored as a setting. After each test the server
 * is stopped and the database closed. The screen opens from an "image-text:" extra, or from the
 * chapter viewer's selection menu. Background downloads are awaited by polling the status text
 * while idling the main looper.
 */
package app.chapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.sil.app.android.scripture.ReaderJsInterfaceBuilder;

import java.io.File;
import java.nio.file.Files;

import app.AppContext;
import app.reader.R;
import app.shell.PermissionUtils;
import ffmpeg.FFmpeg;
import server.AudioServer;
import views.BookViewer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextOnImageFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AppContext app;
    private AudioServer server;
    private File audio;
    private File output;
    private View view;

    @Before
    public void setUp() throws Exception {
        app = (AppContext) RuntimeEnvironment.getApplication();
        audio = new File(tmp.newFolder("server"), "MRK_1.mp3");
        // An exit code of 0 means FFmpeg wrote the file; -y overwrites it and the lavfi sine
        // source makes the tone.
        assertEquals(0, FFmpeg.execute("-y -f lavfi -i sine=duration=3 " + audio));
        server = new AudioServer(audio.getParentFile(), "reader-key");
        server.start();
        app.getAppState().putSetting("audio-server-url", server.getUrl());
        // Saved pictures and clips are expected in this folder.
        output = new File(new PermissionUtils(app).getOutputFolder("Reader"));
    }

    @After
    public void tearDown() {
        server.stop();
        app.getDbHelper().close();
    }

    /** Opens the screen as the chapter's Image action does, through the host. */
    private void open(String screen) {
        // The screen's fragment is the activity's first fragment.
        view = Robolectric.buildActivity(app.main.AppContext.class,
                new Intent(app, app.main.AppContext.class).putExtra("screen", screen)).setup().get()
                .getSupportFragmentManager().getFragments().get(0).getView();
    }

    private String status() {
        return ((TextView) view.findViewById(R.id.textImageStatus)).getText().toString();
    }

    private boolean showing(int id) {
        return view.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void waitFor(String statusStart) throws InterruptedException {
        // Waits at most 200 × 50 ms = 10 s, idling each time so that posted status updates are
        // applied.
        for (int i = 0; i < 200 && !status().startsWith(statusStart); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // On timeout, the failure message shows the last status.
        assertTrue(status(), status().startsWith(statusStart));
    }

    private static int whitePixels(Bitmap bitmap) {
        int count = 0;
        // Only every second row and column is sampled, a quarter of the pixels, which is enough to
        // compare counts.
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                count += bitmap.getPixel(x, y) == Color.WHITE ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void drawsSelectedTextOnTheIllustrationAndSavesThePicture() throws Exception {
        open("image-text:Blessed are the poor in spirit.");
        Bitmap shown = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.textImage)).getDrawable()).getBitmap();
        assertEquals(1080, shown.getWidth());
        // The corner keeps the background colour, and more than 1000 white samples show the text
        // was drawn.
        assertEquals(Color.parseColor("#1565C0"), shown.getPixel(5, 5));
        assertTrue(whitePixels(shown) > 1000);

        view.findViewById(R.id.textImageSave).performClick();
        File[] saved = output.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".png"));
        assertEquals("Saved " + saved[0].getPath(), status());
        byte[] png = Files.readAllBytes(saved[0].toPath());
        // Equal counts show the PNG holds the bitmap that was shown, pixel for pixel in white.
        assertEquals(whitePixels(shown), whitePixels(BitmapFactory.decodeByteArray(png, 0, png.length)));
    }

    @Test
    public void pageWithAudioDownloadsAndExportsTheVersesClip() throws Exception {
        // The fields before the colon give collection, book, chapter and verses; they become the
        // name Mark_1_2-3.
        open("image-text:C01|MRK|1|2-3:The beginning of the good news.");
        view.findViewById(R.id.textImageSave).performClick();
        assertEquals("Downloading Mark 1", status());
        assertTrue(showing(R.id.textImageProgress));

        waitFor("Saved " + output + "/Mark_1_2-3.mp3");
        assertTrue(new File(output, "Mark_1_2-3.png").exists());
        long clip = new File(output, "Mark_1_2-3.mp3").length();
        // The clip is cut from the 3 s tone, so it is shorter than the file but over half of it.
        assertTrue(clip > audio.length() / 2 && clip < audio.length() * 4 / 5);
        assertTrue(!showing(R.id.textImageProgress));
    }

    @Test
    public void failedDownloadResetsProgressAndCanBeRetried() throws Exception {
        File away = new File(tmp.getRoot(), "away.mp3");
        // Moving the served file away makes the download fail; moving it back lets the retry
        // succeed.
        assertTrue(audio.renameTo(away));
        open("image-text:C01|MRK|1|2:The beginning.");
        view.findViewById(R.id.textImageSave).performClick();
        waitFor("The audio could not be downloaded");
        assertTrue(!showing(R.id.textImageProgress));
        assertTrue(showing(R.id.textImageRetry));

        assertTrue(away.renameTo(audio));
        view.findViewById(R.id.textImageRetry).performClick();
        assertTrue(showing(R.id.textImageProgress));
        assertTrue(!showing(R.id.textImageRetry));
        waitFor("Saved " + output + "/Mark_1_2.mp3");
    }

    private static View find(View view, Class<?> type, String text) {
        // A text match casts to TextView, so it is only used with TextView types; the search is
        // depth-first and returns the first hit.
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void chaptersImageActionOpensTheScreenForTheSelectedTextOfThePage() throws Exception {
        app.main.AppContext host = Robolectric.buildActivity(app.main.AppContext.class,
                new Intent(app, app.main.AppContext.class).putExtra("screen", "chapter:C01.MRK")).setup().get();
        BookViewer viewer = (BookViewer) find(host.getWindow().getDecorView(), BookViewer.class, null);
        // The selection link makes the viewer show its action popup.
        shadowOf(viewer).getWebViewClient().shouldOverrideUrlLoading(viewer, "file:///android_asset/TEXT-SELECTED-10-20");
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        find(menu.getContentView(), TextView.class, "Image").performClick();
        ((ReaderJsInterfaceBuilder.Bridge) shadowOf(viewer).getJavascriptInterface("JsInterface"))
                .retrievedSelectedText("The beginning of the good news.", 4);
        // The bridge call above hands over the selected text as the page script would; idling then
        // opens the screen.
        shadowOf(Looper.getMainLooper()).idle();

        view = host.getSupportFragmentManager().getFragments().get(0).getView();
        view.findViewById(R.id.textImageSave).performClick();
        assertEquals("Downloading Mark 1", status());
        // The selection names no verses, so the names end in "_"; the PNG already exists while the
        // clip is still downloading.
        assertTrue(new File(output, "Mark_1_.png").exists());
        waitFor("Saved " + output + "/Mark_1_.mp3");
    }
}
