package app.chapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.main.AppContext;
import app.reader.R;
import app.reading.ReadingSession;
import views.BookViewer;

@RunWith(RobolectricTestRunner.class)
public class ContentsFragmentTest {
    private AppContext host;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume; idling then runs the
        // fragment transactions it posted, so menu() can find the fragment.
        host = Robolectric.buildActivity(AppContext.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    private ContentsFragment menu() {
        // Returns null once the menu has been removed, which closingDismissesTheMenu checks.
        return (ContentsFragment) host.getSupportFragmentManager().findFragmentById(android.R.id.content + 1);
    }

    private BookViewer viewer() {
        // The viewer is the first child of contentsLayout, so this breaks if that layout gains a
        // leading child.
        return (BookViewer) ((ViewGroup) menu().requireView().findViewById(R.id.contentsLayout)).getChildAt(0);
    }

    private String page() {
        // Only the latest load is seen, so after any redraw this returns the new page.
        return shadowOf(viewer()).getLastLoadDataWithBaseURL().data;
    }

    private void tap(String link) {
        BookViewer viewer = viewer();
        assertTrue(shadowOf(viewer).getWebViewClient().shouldOverrideUrlLoading(viewer, "file:///android_asset/" + link));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startShowsTheMainScreenWithTheAllowedItems() {
        assertEquals("file:///android_asset/", shadowOf(viewer()).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(page().contains("<h1>Contents</h1>"));
        assertTrue(page().contains("<a href=\"I-0\">Gospels</a>"));
        assertTrue(page().contains("<a href=\"I-1\">The Lost Sheep</a>"));
        assertTrue(page().contains("<a href=\"A-3\">About us</a>"));
        assertFalse(page().contains("Listen to Matthew"));

        // Turning the feature on does not redraw the page; the refreshContents call below is what
        // brings in the new item.
        host.getReadingSession().getAppState().getFeatures().putString("audio-download", "true");
        menu().refreshContents();
        assertTrue(page().contains("<a href=\"I-2\">Listen to Matthew</a>"));
    }

    @Test
    public void screenLinkSwitchesInPlaceAndIsTracked() {
        host.getReadingSession().getAppState().putSetting("analytics-enabled", "true");
        ContentsFragment menu = menu();
        tap("I-0");
        assertTrue(page().contains("<h1>Gospels</h1>"));
        assertTrue(page().contains("<a href=\"I-0\">Matthew 3</a>"));
        // The same instance shows that the Gospels screen replaced the page inside the fragment,
        // not the fragment itself.
        assertEquals(menu, menu());
        // An analytics line is logged only because analytics was enabled before the tap.
        assertEquals("page 51 gospels", ShadowLog.getLogsForTag("Analytics").get(0).msg);
    }

    @Test
    public void chapterAndReferenceLinksReachTheHost() {
        ReadingSession session = host.getReadingSession();
        tap("I-1");
        assertEquals("LOST", session.getOverrideChapter().getId());
        assertTrue(host.getSupportFragmentManager().findFragmentById(android.R.id.content + 1) instanceof ChapterFragment);

        // Rebuilds the activity, because the tap above replaced the menu with a ChapterFragment.
        start();
        tap("I-0");
        // The first tap opens the Gospels screen, whose own I-0 link is "Matthew 3"; this second
        // tap follows it.
        tap("I-0");
        assertEquals("MAT", session.getOverrideChapter().getId());
        assertEquals(3, session.getCurrentVerse().getNumber());
    }

    @Test
    public void webLinkOpensTheLinkForTheLocaleAndConfirmingDismisses() {
        // Set before the tap, so the dialog builds its URL for the "fr" locale.
        host.getPreferences().putString("interface-language", "fr");
        tap("A-3");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewGroup layout = (ViewGroup) dialog.findViewById(android.R.id.content);
        // The dialog's content holds one group: a WebView at index 0 and a button at index 1.
        ViewGroup content = (ViewGroup) layout.getChildAt(0);
        assertEquals("https://example.org/fr/a-propos", shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
        content.getChildAt(1).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pageThatFailsToLoadIsReportedAndClosed() {
        tap("A-3");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        WebView page = (WebView) content.getChildAt(0);
        // Simulates a failed load; the description string becomes the toast text.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "Host not found", "https://example.org/en/about");
        assertEquals("Host not found", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void closingDismissesTheMenu() {
        // The back key goes straight to the viewer, and the menu then removes itself.
        viewer().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        assertEquals(null, menu());
    }

    @Test
    public void refreshBackgroundRecolours() {
        // The default theme colour is on the viewer; after a theme change, refreshBackground puts
        // a ColorDrawable on the fragment's root view.
        assertEquals(0xFFFDF6E3, shadowOf(viewer()).getBackgroundColor());
        host.getReadingSession().getAppState().setTheme("Dark");
        menu().refreshBackground();
        assertEquals(0xFF121212, ((ColorDrawable) menu().requireView().getBackground()).getColor());
    }
}
