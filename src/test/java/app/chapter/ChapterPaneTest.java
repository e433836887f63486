/*
 * Robolectric tests that start the host activity on a given screen and drive it through its
 * options menu, its web view client and its permission callback. The menu is rebuilt for every
 * lookup with onCreateOptionsMenu and onPrepareOptionsMenu, so item visibility reflects the
 * current state. The reading session belongs to the application, so changes made through session()
 * before open reach the launched activity. Calling the application's onCreate after closing the
 * database reloads what was kept. Work the host posts runs when the main looper idles; waitFor and
 * reply poll with short sleeps for work that finishes later.
 */
package app.chapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.sil.app.lib.common.analytics.AnalyticsEventShareContent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.Views;
import app.main.AppContext;
import app.reader.R;
import app.reading.AudioSettings;
import app.reading.Bookmark;
import app.reading.Chapter;
import app.reading.ReadingSession;
import content.MediaSource;
import content.SourceType;
import plans.PlanItem;
import views.BookViewer;

/**
 * The chapter pane's tabs and assistant, shown book, reading position, themes, video permission,
 * plan ranges and share events, used through the host as the app starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChapterPaneTest {
    /**
     * A fresh folder per test, used as a media source in the video test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AppContext host;

    /**
     * Held by the application, so it can be changed before any activity exists.
     */
    private static ReadingSession session() {
        return ((app.AppContext) RuntimeEnvironment.getApplication()).getReadingSession();
    }

    private void open(String screen) {
        // A null screen still puts the extra, with a null value.
        host = Robolectric.buildActivity(AppContext.class, new Intent().putExtra("screen", screen)).setup().get();
        ShadowLooper.idleMainLooper();
    }

    private void openPage(int number) {
        open("chapter:C01.MAT");
        Chapter matthew = session().findBookByCode("C01").getChapter("MAT");
        host.openChapter(session().findBookByCode("C01"), matthew, matthew.getVerse(number));
        ShadowLooper.idleMainLooper();
    }

    /** The web view of the chapter pane or of the contents menu. */
    private BookViewer viewer() {
        // Looked up on every call, because switching tabs or relaunching replaces the view.
        return Views.find(host.getWindow().getDecorView(), BookViewer.class);
    }

    private void send(String message) {
        shadowOf(viewer()).getWebViewClient().shouldOverrideUrlLoading(viewer(), "file:///android_asset/" + message);
        ShadowLooper.idleMainLooper();
    }

    private String page() {
        return shadowOf(viewer()).getLastLoadDataWithBaseURL().data;
    }

    private String script() {
        return shadowOf(viewer()).getLastEvaluatedJavascript();
    }

    /** The shown items of the options menu's group. */
    private List<MenuItem> items(int group) {
        // A standalone MenuBuilder lets the host's menu be inflated and prepared without a
        // toolbar.
        Menu menu = new MenuBuilder(host);
        host.onCreateOptionsMenu(menu);
        host.onPrepareOptionsMenu(menu);
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Hidden items are dropped, so indexes passed to choose count only visible items; the
            // theme group, for example, gives [Normal, Dark].
            if (menu.getItem(i).getGroupId() == group && menu.getItem(i).isVisible()) {
                items.add(menu.getItem(i));
            }
        }
        return items;
    }

    private void choose(MenuItem item) {
        host.onOptionsItemSelected(item);
        ShadowLooper.idleMainLooper();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 checks, 10 ms apart (about 5 s), idling between checks so posted results
        // apply; the final assert fails on timeout.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Every script the assistant's streamed reply runs, in order, until its last word. */
    private String reply() throws InterruptedException {
        StringBuilder reply = new StringBuilder();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Stops once the collected script ends with the reply's closing call, or after 500 rounds.
        for (int i = 0; i < 500 && !reply.toString().endsWith("text.')"); i++) {
            Thread.sleep(10);
            // Tasks run one at a time and the last script is read after each one. Each streamed
            // chunk replaces the last evaluated script, so idling all at once would keep only the
            // final chunk.
            while (!looper.isIdle()) {
                looper.runOneTask();
                reply.append(script());
            }
        }
        return reply.toString();
    }

    @Test
    public void tabsInTheMenuShowTheAssistantWhoseTopicStreamsItsReply() throws Exception {
        open("chapter:C01.MAT");
        List<MenuItem> tabs = items(R.id.tabGroup);
        // toString of each item is its title.
        assertEquals("[C01, NOTES, assistant]", tabs.toString());
        choose(tabs.get(2));
        assertTrue(page().contains("<a class=\"topic\" href=\"AT-0\">gospels</a>"));
        send("AT-0");
        // The reply streams word by word, one appendResponse call per chunk.
        assertTrue(reply().startsWith("appendResponse('On')appendResponse(' gospels:')"));
    }

    @Test
    public void promptNamesTheBookThePaneShows() throws Exception {
        open("chapter:C02.LOST");
        // The selected verse becomes part of the prompt, as the expected " 1:1" shows.
        send("SELECT-v1");
        send("AT-0");
        assertTrue(reply().contains("appendResponse(' LOST')appendResponse(' 1:1')"));
    }

    @Test
    public void contentsReopenTheChapterAtTheSavedPageAndVerse() {
        session().getAppState().getFeatures().putString("audio-download", "true");
        // Saved position for collection C01: Matthew page 3, verse v4. Contents item I-2 should
        // reopen there.
        RuntimeEnvironment.getApplication().getSharedPreferences("reader", 0).edit().putString("position-C01", "MAT.3.v4").commit();
        open(null);
        send("I-2");
        assertTrue(page().contains("Blessed are those who mourn."));
        // The scroll to the saved verse is scripted once the page reports it has finished, so the
        // finish is fired by hand.
        shadowOf(viewer()).getWebViewClient().onPageFinished(viewer(), "file:///android_asset/");
        ShadowLooper.idleMainLooper();
        assertTrue(script().endsWith("('v4')"));
    }

    @Test
    public void themeFromTheMenuRecoloursAndIsKept() {
        open("chapter:C01.MAT");
        // Marks the page as loaded before the theme changes.
        shadowOf(viewer()).getWebViewClient().onPageFinished(viewer(), "file:///android_asset/");
        List<MenuItem> themes = items(R.id.themeGroup);
        assertEquals("[Normal, Dark]", themes.toString());
        choose(themes.get(1));
        assertTrue(script().contains("ss.addRule('body', 'color:#E0E0E0');"));
        // Recolouring loads no page, so no loading indicator is left showing.
        assertEquals(View.GONE, Views.find(host.getWindow().getDecorView(), ProgressBar.class).getVisibility());

        ((app.AppContext) RuntimeEnvironment.getApplication()).getDbHelper().close();
        // Recreates the application after closing its database, so the theme shown next must come
        // from saved state.
        RuntimeEnvironment.getApplication().onCreate();
        open(null);
        // The Dark background survives the restart.
        assertEquals(0xFF121212, shadowOf(viewer()).getBackgroundColor());
        choose(items(R.id.themeGroup).get(0));
        assertEquals(0xFFFDF6E3, shadowOf(viewer()).getBackgroundColor());
        // The fragment at content + 1 that holds the pane gets the same colour.
        assertEquals(0xFFFDF6E3, ((ColorDrawable) host.getSupportFragmentManager().findFragmentById(android.R.id.content + 1).requireView().getBackground()).getColor());
    }

    @Test
    public void grantedMediaAccessPlaysTheFolderVideo() throws Exception {
        File video = tmp.newFile("v.mp4");
        // Registers a folder source named "folder" at the temp dir, so the figure's
        // source="folder" resolves v.mp4 to that file.
        session().getAppState().getMediaSources().add(new MediaSource("folder", SourceType.FOLDER, "file://" + tmp.getRoot()));
        // Adds page 4 to Matthew with one figure carrying the video, which the page reports as
        // VIDEO-0.
        session().findBookByCode("C01").getChapter("MAT").addPage(new AudioSettings(4, "\\fig V|video=\"v.mp4\" source=\"folder\"\\fig*"));
        openPage(4);
        send("VIDEO-0");
        // Tapping the video asks for media access with request code 202 before playing.
        assertEquals(202, shadowOf(host).getLastRequestedPermission().requestCode);
        shadowOf(host.getApplication()).grantPermissions("android.permission.READ_MEDIA_VIDEO");
        // Grant result 0 is PackageManager.PERMISSION_GRANTED; the shadow grant makes later
        // permission checks pass too.
        host.onRequestPermissionsResult(202, new String[] {"android.permission.READ_MEDIA_VIDEO"}, new int[] {0});
        waitFor(() -> ("playVideoFile('VIDEO0', 'file://" + video.getPath() + "')").equals(script()));
    }

    @Test
    public void planRangeIsListedAndOpensAtItsFirstPage() {
        // The first plan item becomes the range Matthew 1 to 3.
        session().getReadingPlan().getPlan().getItems().set(0, new PlanItem(new Bookmark("C01|MAT|1-3")));
        open("chapter:C01.MAT");
        send("PLAN-view");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The range is listed with an em dash between chapters.
        assertEquals("Matthew 1\u20143", dialog.getListView().getAdapter().getItem(0).toString());
        shadowOf(dialog).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        // Choosing it opens at verse 1 of the range's first page.
        assertEquals(1, session().getCurrentVerse().getNumber());
        assertTrue(page().contains("id=\"plan-progress\""));
    }

    @Test
    public void sharedVersesQueueTheirEvent() {
        // Analytics are switched on before launch so the manager records events.
        session().getAppState().putSetting("analytics-enabled", "true");
        openPage(1);
        send("SELECT-v2");
        // Index 3 of the visible selection items is the share action.
        choose(items(R.id.selectionGroup).get(3));
        AnalyticsEventShareContent event = (AnalyticsEventShareContent) host.getAnalyticsManager().getEvents().get(0);
        // The event names the collection, book, chapter and the selected verse 2.
        assertEquals("{contentType=text, bookCol=C01, bookId=MAT, chapter=1, verse=2}", event.getAttributes().toString());
    }
}
