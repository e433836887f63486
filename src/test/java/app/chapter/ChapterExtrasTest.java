/*
 * Each test opens the main activity on a screen named in the "screen" extra and finds the
 * BookViewer in its window. It then feeds the viewer link addresses through the shadow web view
 * client, idling the main looper after each so posted work runs. Every MediaPlayer source is
 * recorded by the media info provider installed in setUp. A local AudioServer serves files from a
 * temporary folder, and its URL goes into the audio-server-url setting. Results produced on
 * background threads are awaited with waitFor.
 */
package app.chapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.Views;
import app.builder.BaseSession;
import app.reading.Book;
import app.reading.Chapter;
import app.reading.ReadingSession;
import content.ContentItem;
import org.sil.app.android.scripture.ReaderJsInterfaceBuilder;
import server.AudioServer;
import views.BookViewer;

/**
 * The chapter pane's quiz, reading plan, assistant, videos and audio search, driven by the
 * page's messages as the page's links send them.
 */
@RunWith(RobolectricTestRunner.class)
public class ChapterExtrasTest {
    /**
     * The temporary folder, including the server's files, is deleted after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ReadingSession session;
    private app.main.AppContext host;
    /**
     * Every data source that any MediaPlayer prepares, in order.
     */
    private final List<DataSource> played = new ArrayList<>();

    @Before
    public void setUp() {
        session = ((app.AppContext) RuntimeEnvironment.getApplication()).getReadingSession();
        // Code that checks the external storage state sees it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each clip gets 1000 ms of duration and no preparation delay, which is why the quiz test
        // idles in steps of 1000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
    }

    private void open(String screen) {
        // Each call builds a new activity; idle(0) then runs the tasks already due.
        host = Robolectric.buildActivity(app.main.AppContext.class, new Intent().putExtra("screen", screen)).setup().get();
        idle(0);
    }

    private void idle(long millis) {
        // Advances the main looper's clock by the given time and runs the tasks that become due on
        // the way; 0 runs only those due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private BookViewer viewer() {
        return Views.find(host.getWindow().getDecorView(), BookViewer.class);
    }

    private void send(String message) {
        // Adding the asset base turns a message into a page link, and the viewer strips the base
        // again, so "Q-NEXT" arrives as the message "Q-NEXT".
        shadowOf(viewer()).getWebViewClient().shouldOverrideUrlLoading(viewer(), "file:///android_asset/" + message);
        idle(0);
    }

    private void loaded() {
        // Robolectric's WebView runs no page, so the finished load is reported by hand; this sets
        // the viewer ready and calls onPageLoaded.
        shadowOf(viewer()).getWebViewClient().onPageFinished(viewer(), "file:///android_asset/");
        idle(0);
    }

    private String page() {
        // The HTML of the last load, as it was after transformText.
        return shadowOf(viewer()).getLastLoadDataWithBaseURL().data;
    }

    private String script() {
        return shadowOf(viewer()).getLastEvaluatedJavascript();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, running due main-looper tasks
        // between sleeps so results posted from background threads land. It fails if the condition
        // is still false after that.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertTrue(condition.getAsBoolean());
    }

    private DataSource audio(String file) {
        // The data source expected for a file under the session's root path.
        return DataSource.toDataSource(BaseSession.getRootPath() + "/" + file);
    }

    private AudioServer serve(String... files) throws Exception {
        File folder = tmp.newFolder("server");
        for (String file : files) {
            // Each file holds 600 zero bytes; the tests only look at names and where the files are
            // found.
            Files.write(new File(folder, file).toPath(), new byte[600]);
        }
        AudioServer server = new AudioServer(folder, "reader-key");
        server.start();
        session.getAppState().putSetting("audio-server-url", server.getUrl());
        return server;
    }

    @Test
    public void quizOpensWithItsCodeThenColoursAnswersPlaysAudioAndShowsTheResults() {
        // The first page is the unlock page with Q-UNLOCK- links; a wrong code leaves it in place,
        // and the right one shows the first question.
        open("chapter:C02.QUIZ");
        assertTrue(page().contains("Q-UNLOCK-"));
        send("Q-UNLOCK-1234");
        assertTrue(page().contains("Q-UNLOCK-"));
        send("Q-UNLOCK-2024");
        assertTrue(page().contains("How many sheep did the shepherd have?"));

        // After the load, the question clip and both answer clips play one after another. At 1000
        // ms each, q1 is prepared at 0, q1a at 1000 and q1b at 2000, so all three are recorded
        // within 3000 ms.
        loaded();
        idle(3000);
        assertEquals(Arrays.asList(audio("q1.mp3"), audio("q1a.mp3"), audio("q1b.mp3")), played);

        // A wrong answer is coloured white on red at once. wrong.mp3 plays as the fourth source,
        // and the explanation appears once that 1000 ms clip ends.
        send("Q-ANSWER-0");
        assertEquals("changeAnswerColor('answer-0', 'white', 'red')", script());
        idle(1000);
        assertEquals(audio("wrong.mp3"), played.get(3));
        assertEquals("showExplanationAndNextButton('He had a hundred.')", script());

        send("Q-NEXT");
        assertTrue(page().contains("Who went looking for the lost sheep?"));
        // The score page counts one right answer of two, so answer 0 is the right one for this
        // question; its explanation keeps the <br> from the text.
        send("Q-ANSWER-0");
        assertEquals("showExplanationAndNextButton('The shepherd left the ninety-nine<br>to find the one.')", script());
        idle(1000);
        send("Q-NEXT");
        assertTrue(page().contains("Score: 1 / 2"));
    }

    @Test
    public void planBlockActionsGoOnAndTheMarkerInViewCompletesTheReading() throws Exception {
        open("chapter:C01.MAT");
        Book book = session.findBookByCode("C01");
        Chapter matthew = book.getChapter("MAT");
        // Opening at verse 1 of Matthew loads a page with the plan progress block.
        host.openChapter(book, matthew, matthew.getVerse(1));
        idle(100);
        assertTrue(page().contains("id=\"plan-progress\""));
        loaded();

        BookViewer viewer = viewer();
        long now = SystemClock.uptimeMillis();
        // The scroll follows a touch, as a user's scroll would.
        viewer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        viewer.scrollTo(0, 10);
        ((ReaderJsInterfaceBuilder.Bridge) shadowOf(viewer).getJavascriptInterface("JsInterface"))
                .addVersePositions("[{\"id\":\"v1\",\"top\":0,\"bottom\":20},{\"id\":\"plan-progress\",\"top\":200,\"bottom\":220}]");
        idle(0);
        viewer.scrollTo(0, 20);
        assertTrue(session.getReadingPlan().getPlan().getItems().get(0).isCompleted());

        // PLAN-next moves to the next reading, Mark, whose page shows the block again;
        // PLAN-continue then moves on to verse 2.
        send("PLAN-next");
        assertEquals("MRK", session.getCurrentChapter().getId());
        assertTrue(page().contains("id=\"plan-progress\""));
        send("PLAN-continue");
        assertEquals(2, session.getCurrentVerse().getNumber());

        send("PLAN-view");
        // PLAN-view lists the plan's two readings in a dialog, the completed first one marked with
        // a check sign.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        assertTrue(dialog.getListView().getAdapter().getItem(0).toString().startsWith("\u2713"));

        // PLAN-close hides the block through a script and ends the plan. The saved session state
        // then holds the closed, current and completed values asserted below.
        send("PLAN-close");
        assertEquals("hidePlanProgressBlock()", script());
        assertFalse(session.hasActivePlan());
        String state = new String(Files.readAllBytes(new File(BaseSession.getRootPath(), "session-state.properties").toPath()));
        assertTrue(state.contains("plan-closed=true") && state.contains("plan-current=1") && state.contains("plan-completed=0"));
    }

    @Test
    public void assistantReplyStreamsIntoItsPageUntilStopped() throws Exception {
        open("chapter:C01.MAT");
        // The last script before the request. After stopThreads and a 300 ms wait it is unchanged,
        // so a stopped reply writes nothing to the page.
        String before = script();
        send("AT-0");
        host.getAIManager().stopThreads();
        Thread.sleep(300);
        idle(0);
        assertEquals(before, script());

        send("AT-0");
        // A second request loads a page with a response element, and the reply's last chunk
        // arrives through appendResponse.
        assertTrue(page().contains("id=\"response\""));
        waitFor(() -> "appendResponse(' text.')".equals(script()));
    }

    @Test
    public void videosPlayFromAssetsOrDownloadElseStreamOrAlert() throws Exception {
        // The server starts with no files at all.
        AudioServer server = serve();
        open("chapter:C01.MAT");
        // The asset clip stays open so it can be copied onto the server later.
        try (InputStream clip = host.getAssets().open("videos/clip.mp4")) {
            // VIDEO-0 is an asset and plays from its asset path at once, in a call written with
            // double quotes.
            send("VIDEO-0");
            assertEquals("playVideoFile(\"VIDEO0\", \"videos/clip.mp4\")", script());

            // VIDEO-1 is not on the server yet, so the online address is played instead.
            send("VIDEO-1");
            waitFor(() -> "playOnlineVideo('VIDEO1', 'https://www.youtube.com/embed/lamb01?autoplay=1')".equals(script()));

            // Once lamb.mp4 is on the server, VIDEO-1 is downloaded under the root path's videos
            // folder and played from a file URL; the file's length is checked against the copy.
            Files.copy(clip, new File(tmp.getRoot(), "server/lamb.mp4").toPath());
            send("VIDEO-1");
            File lamb = new File(BaseSession.getRootPath(), "videos/lamb.mp4");
            waitFor(() -> ("playVideoFile('VIDEO1', 'file://" + lamb.getPath() + "')").equals(script()));
            assertEquals(896, lamb.length());

            // VIDEO-2 has neither an asset, a server file nor an online address, so an alert shows
            // its file name.
            send("VIDEO-2");
            waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
            assertEquals("shepherd.mp4", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void chaptersWithDownloadOrApiAudioAreSearchedOnce() throws Exception {
        // The server offers audio for Mark segment 1 and Matthew segment 2 only.
        AudioServer server = serve("MRK_1.mp3", "MAT_2.mp3");
        try {
            open("chapter:C01.MRK");
            // The finished load starts a search that gives segment 1 the server's address for
            // MRK_1.mp3, while segment 2, which has no file, stays without one.
            loaded();
            Chapter mark = session.findBookByCode("C01").getChapter("MRK");
            ContentItem first = mark.getSegment(1).getContentItem();
            waitFor(() -> first.getRemotePath() != null);
            assertEquals(server.getUrl() + "audio/MRK_1.mp3", first.getRemotePath());
            assertNull(mark.getSegment(2).getContentItem().getRemotePath());

            // After the path is cleared, a second load of the same chapter searches nothing: the
            // path is still null 200 ms later.
            first.setRemotePath(null);
            loaded();
            Thread.sleep(200);
            idle(0);
            assertNull(first.getRemotePath());

            // Another chapter is searched on its own: Matthew segment 2 gets both the server
            // address and the file name.
            open("chapter:C01.MAT");
            loaded();
            ContentItem second = session.findBookByCode("C01").getChapter("MAT").getSegment(2).getContentItem();
            waitFor(() -> second.getRemotePath() != null);
            assertEquals(server.getUrl() + "audio/MAT_2.mp3", second.getRemotePath());
            assertEquals("MAT_2.mp3", second.getFileName());
        } finally {
            server.stop();
        }
    }
}
