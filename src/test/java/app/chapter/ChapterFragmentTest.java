/*
 * Drives ChapterFragment inside the main activity. Each test opens a screen through the "screen"
 * extra and finds the pane by the id android.R.id.content + 1, then finds the BookViewer in the
 * pane's content layout. The tests check the HTML loaded, the scripts evaluated, saved preferences
 * and host state after page loads, touches, link messages and calls through the page's script
 * bridges. The bridges are fetched from the shadow web view and called directly, as page script
 * would. Page loads and link taps are reported by hand through the shadow's WebViewClient, since
 * Robolectric runs no page.
 */
package app.chapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import org.sil.app.android.scripture.ReaderJsInterfaceBuilder;

import java.time.Duration;

import app.Views;
import app.main.AppContext;
import app.reader.R;
import app.reading.AudioSettings;
import app.reading.Chapter;
import app.reading.ReadingSession;
import config.AppState;
import views.BookViewer;

@RunWith(RobolectricTestRunner.class)
public class ChapterFragmentTest {
    /**
     * Three verses with their top and bottom in page units: v1 0 to 90, v2 100 to 290 and v3 300
     * to 390.
     */
    private static final String POSITIONS = "[{\"id\":\"v1\",\"top\":0,\"bottom\":90},{\"id\":\"v2\",\"top\":100,\"bottom\":290},{\"id\":\"v3\",\"top\":300,\"bottom\":390}]";
    /**
     * Kept so that recreate can rebuild the same activity.
     */
    private ActivityController<AppContext> controller;
    private AppContext host;
    private ReadingSession session;
    private AppState state;
    private Chapter matthew;

    @Before
    public void load() {
        session = ((app.AppContext) RuntimeEnvironment.getApplication()).getReadingSession();
        state = session.getAppState();
        // Matthew in book C01 is the chapter most tests open and add pages to.
        matthew = session.findBookByCode("C01").getChapter("MAT");
    }

    private void open(String screen) {
        controller = Robolectric.buildActivity(AppContext.class, new Intent().putExtra("screen", screen)).setup();
        host = controller.get();
        // Runs the tasks posted while the activity was created, such as the first page load.
        ShadowLooper.idleMainLooper();
    }

    private void next() {
        host.showNextPage();
        ShadowLooper.idleMainLooper();
    }

    private void openPage(Chapter chapter, int number) {
        host.openChapter(session.findBookByCode("C01"), chapter, chapter.getVerse(number));
        ShadowLooper.idleMainLooper();
    }

    private ChapterFragment pane() {
        return (ChapterFragment) host.getSupportFragmentManager().findFragmentById(android.R.id.content + 1);
    }

    private LinearLayout content() {
        return pane().requireView().findViewById(R.id.contentLayout);
    }

    private BookViewer viewer() {
        return Views.find(content(), BookViewer.class);
    }

    private ShadowWebView web() {
        return shadowOf(viewer());
    }

    private String page() {
        return web().getLastLoadDataWithBaseURL().data;
    }

    private String script() {
        return web().getLastEvaluatedJavascript();
    }

    private void loaded() {
        web().getWebViewClient().onPageFinished(viewer(), "file:///android_asset/");
        ShadowLooper.idleMainLooper();
    }

    private void message(String link) {
        web().getWebViewClient().shouldOverrideUrlLoading(viewer(), "file:///android_asset/" + link);
        ShadowLooper.idleMainLooper();
    }

    private ReaderJsInterfaceBuilder.Bridge bridge(String name) {
        return (ReaderJsInterfaceBuilder.Bridge) web().getJavascriptInterface(name);
    }

    /**
     * Builds an event with the given number of pointers, spaced span pixels apart across x at y
     * 100, with its event time offset by time from now. For example, a count of 2 and a span of
     * 200 puts the pointers at x 100 and 300.
     */
    private void touch(View view, int action, long time, int count, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 + i * span;
            coords[i].y = 100;
        }
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * The lift comes 50 ms after the press; taps whose times differ count as separate taps, so
     * 1000 and 1100 make a double tap.
     */
    private void tap(long time) {
        touch(viewer(), MotionEvent.ACTION_DOWN, time, 1, 0);
        touch(viewer(), MotionEvent.ACTION_UP, time + 50, 1, 0);
    }

    private void idle(Duration duration) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Idling afterwards lets the work started by onScrollChanged finish.
     */
    private void scrollTo(int y) {
        viewer().scrollTo(0, y);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void showsPagesWithTheStylesImagesAndViewerButton() {
        open("chapter:C01.MAT");
        // The first page has the section heading, the body style rule and the page script
        // function.
        assertTrue(page().contains("<div class=\"s\" id=\"s1\">About Matthew</div>"));
        assertTrue(page().contains("body { font-size: 18px; color: #000000; background-color: #FFFFFF; }"));
        assertTrue(page().contains("function modifyClassOfElements"));
        next();
        assertTrue(page().contains("<div class=\"v\" id=\"v2\"><a class=\"vn\" href=\"V-v2\">2</a> The earth was empty.</div>"));
        long now = SystemClock.uptimeMillis();
        // A drag from x 300 to 100 across the host moves on to the following page.
        host.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 100, 0));
        host.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 200, 100, 0));
        host.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 100, 100, 0));
        ShadowLooper.idleMainLooper();
        assertTrue(page().contains("Blessed are those who mourn."));

        // A page with a figure puts the image first in the content layout. Its height is capped at
        // 45% of the screen height, so a 1920-pixel screen gives 1920 * 45 / 100 = 864.
        matthew.addPage(new AudioSettings(4, "\\fig Sheep|src=\"images/illustration.png\"\\fig* \\p \\v 5 Blessed are the meek."));
        openPage(matthew, 4);
        ImageView image = (ImageView) content().getChildAt(0);
        assertTrue(image.getLayoutParams().height <= host.getResources().getDisplayMetrics().heightPixels * 45 / 100);
        assertTrue(page().contains("Blessed are the meek."));

        // With a dark background in two-pane layout, the content layout holds only the image.
        matthew.getPreferences().putString("dark-background", "true");
        state.setLayoutMode(layout.LayoutMode.TWO_PANE);
        openPage(matthew, 4);
        assertEquals(1, content().getChildCount());
        assertTrue(content().getChildAt(0) instanceof ImageView);
    }

    @Test
    public void viewerButtonNamesTheBookAndChangesIt() {
        // The feature adds a button as the root layout's second child; it shows the expected name,
        // and a click makes C02 the pane's book.
        state.getFeatures().putString("layout-config-change-viewer-button", "true");
        open("chapter:C01.MRK");
        ViewGroup root = pane().requireView().findViewById(R.id.rootLayout);
        TextView button = (TextView) root.getChildAt(1);
        assertEquals("Good News", button.getText().toString());
        button.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("C02", pane().getBook().getId());
    }

    @Test
    public void loadedPageTellsTheHostAndScrollsToThePendingVerseHighlighted() {
        open("chapter:C01.MAT");
        next();
        session.setPendingVerseId("3");
        state.setVerseHighlightingPending(true);
        // A highlighting style with background "yellow" makes the fade run from #FFFF00 to #FFFFFF
        // over 3000 after the pending verse 3 is scrolled to. The load also sets the title and
        // clears the pending flag.
        styles.Localization highlighting = new styles.Localization("highlighting");
        highlighting.put("background-color", "yellow");
        state.getDictionary().add(highlighting);
        loaded();
        assertEquals("Matthew 1", host.getTitle().toString());
        assertTrue(script().contains("fade(el, '#FFFF00', '#FFFFFF', '', 3000)"));
        assertTrue(script().endsWith("('v3')"));
        assertFalse(state.isVerseHighlightingPending());
    }

    @Test
    public void touchedScrollIsReportedAndRestoredAfterRecreation() {
        open("chapter:C01.MAT");
        next();
        loaded();
        tap(0);
        // The first touched scroll only asks the page for its verse positions through the
        // addVersePositions script.
        scrollTo(250);
        assertTrue(script().contains("JsInterface.addVersePositions"));
        bridge("JsInterface").addVersePositions(POSITIONS);
        ShadowLooper.idleMainLooper();
        tap(0);
        // With positions known, offset 260 falls inside v2's span of 100 to 290, so "MAT.1.v2" is
        // saved under the book's key in the "reader" preferences.
        scrollTo(260);
        assertEquals("MAT.1.v2", host.getSharedPreferences("reader", 0).getString("position-C01", null));

        // The recreated activity reloads, and the finished load scrolls back to the saved verse
        // v2.
        controller.recreate();
        host = controller.get();
        ShadowLooper.idleMainLooper();
        loaded();
        assertTrue(script().endsWith("JsInterface.scrollToYPos(yTop, yBottom); } })('v2')"));
    }

    @Test
    public void scrollsOnRequest() {
        open("chapter:C01.MAT");
        next();
        loaded();
        // Audio sync may ask for a range before any verse scroll.
        bridge("JsInterface").scrollToYPos("1200", "1300");
        idle(Duration.ofSeconds(1));
        assertTrue(viewer().getScrollY() > 900);
        pane().scrollToTop(false);
        // Scrolling to a verse number is done by a script that the page runs with the verse's id.
        pane().scrollToVerseNumber(3);
        assertTrue(script().endsWith("('v3')"));
        bridge("JsInterface").scrollToYPos("1300.5", "1400");
        idle(Duration.ofSeconds(1));
        assertTrue(viewer().getScrollY() > 1000);
        pane().scrollToTop(false);
        assertEquals(0, viewer().getScrollY());

        bridge("JsInterface").addVersePositions(POSITIONS);
        ShadowLooper.idleMainLooper();
        positions.ScrollPosition position = new positions.ScrollPosition("v2");
        position.setEndId("v3");
        position.setPercent(25);
        // v2 toward v3 at 25% comes to 250 page units, multiplied by the viewer's scale to get the
        // scroll in pixels.
        pane().scrollToPosition(position);
        idle(Duration.ofSeconds(1));
        assertEquals(Math.round(250 * viewer().getScale()), viewer().getScrollY());
    }

    @Test
    public void tapsAndLinksReachTheHost() {
        open("chapter:C01.MAT");
        next();
        loaded();
        // A single tap hides the navigation once the second has passed; a double tap hides the
        // text.
        tap(0);
        idle(Duration.ofSeconds(1));
        assertFalse(host.isNavigationVisible());
        tap(1000);
        tap(1100);
        idle(Duration.ofSeconds(1));
        assertTrue(pane().isTextHidden());

        // Each link kind is handled by the host. V- saves that verse as the position, and A-
        // decodes its argument, so "audio%2Fbell.mp3" is logged as audio/bell.mp3. An external
        // address starts an activity for that address.
        message("V-v2");
        assertEquals("MAT.1.v2", host.getSharedPreferences("reader", 0).getString("position-C01", null));
        message("A-audio%2Fbell.mp3");
        assertTrue(ShadowLog.getLogsForTag("AudioCommand").get(0).msg.contains("audio/bell.mp3"));
        message("https://example.org/about");
        assertEquals("https://example.org/about", shadowOf(host).getNextStartedActivity().getDataString());

        // R-0 follows the page's first cross reference, Mark 1:2, so the pane switches to Mark and
        // the finished load scrolls to v2.
        matthew.addPage(new AudioSettings(4, "\\p \\v 5 See \\xt MRK 1:2\\xt*."));
        openPage(matthew, 4);
        message("R-0");
        assertEquals("MRK", pane().getBookId());
        loaded();
        assertTrue(script().endsWith("('v2')"));
    }

    @Test
    public void pinchAndSettingsChangeTheText() throws InterruptedException {
        state.getFeatures().putString("pinch-zoom", "true");
        open("chapter:C01.MAT");
        loaded();
        touch(viewer(), MotionEvent.ACTION_DOWN, 0, 1, 0);
        // A second pointer joins 200 pixels away and then spreads to 400 and 600; the real 150 ms
        // pause separates the two moves in time.
        touch(viewer(), MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 2, 200);
        touch(viewer(), MotionEvent.ACTION_MOVE, 200, 2, 400);
        Thread.sleep(150);
        touch(viewer(), MotionEvent.ACTION_MOVE, 400, 2, 600);
        // The pinch raises the font size one step from 18 to 19, saves it under "font-size" and
        // applies it to the page by script.
        assertEquals(19, state.getFontSize());
        assertEquals(19, host.getSharedPreferences("reader", 0).getInt("font-size", 0));
        assertTrue(script().contains("el.style.fontSize = '19px'"));

        // Line height and colours are also applied by script, without reloading the page.
        pane().setLineHeight(150);
        assertTrue(script().contains("el.style.lineHeight = '150%'"));
        pane().applyColors();
        assertTrue(script().contains("ss.addRule('body', 'color:#000000');"));
    }

    @Test
    public void fontSizeStaysWithinItsBounds() {
        // Font size shares the zoom bounds, so stepping past either end leaves it there.
        state.setFontSize(state.getMaxZoom());
        state.incrementFontSize();
        assertEquals(state.getMaxZoom(), state.getFontSize());
        state.setFontSize(state.getMinZoom());
        state.decrementFontSize();
        assertEquals(state.getMinZoom(), state.getFontSize());
    }

    @Test
    public void playerBookLoadsThePlayerAndFollowsItsMessages() {
        Chapter lost = session.findBookByCode("C02").getChapter("LOST");
        // A chapter of player type loads the player page, passing the chapter's index page and
        // display options in the query string.
        lost.getPreferences().putString("type", "bloom-player");
        open("chapter:C02.LOST");
        assertEquals("file:///android_asset/bloom-player/bloomplayer.htm?url=file:///android_asset/books/C02/LOST/index.htm"
                + "&allowToggleAppBar=true&initiallyShowAppBar=false&centerVertically=true&hideFullScreenButton=true"
                + "&host=readerapp&showBackButton=true&independent=false", web().getLastLoadedUrl());
        // Messages from the player arrive through the ParentProxy bridge as JSON. A landscape book
        // that cannot rotate locks the activity to sensor landscape, and backButtonClicked
        // replaces the pane with the contents.
        bridge("ParentProxy").postMessage("{\"messageType\":\"reportBookProperties\",\"params\":{\"canRotate\":false,\"landscape\":true}}");
        ShadowLooper.idleMainLooper();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, host.getRequestedOrientation());
        bridge("ParentProxy").postMessage("{\"messageType\":\"backButtonClicked\"}");
        ShadowLooper.idleMainLooper();
        assertTrue(host.getSupportFragmentManager().findFragmentById(android.R.id.content + 1) instanceof ContentsFragment);
    }
}
