/*
 * Robolectric tests of verse selection and of text selected inside the page: tapping verses,
 * bookmarking, highlighting, copying and sharing, and the popup row shown for selected text. open
 * launches the host on Matthew, opens page 1 and finds the web view inside the shown fragment. It
 * returns that page object, whose annotations the tests check directly. Messages go in through the
 * web view client. Results come back as the last evaluated script, the loaded HTML, the clipboard,
 * a toast or the started chooser intent. restart closes the database and recreates the
 * application, so a later open reads saved annotations anew.
 */
package app.chapter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.sil.app.android.scripture.ReaderJsInterfaceBuilder;

import java.time.Duration;

import annotations.AnnotationType;
import app.reader.R;
import app.reading.AudioSettings;
import app.reading.Book;
import app.reading.Chapter;

@RunWith(RobolectricTestRunner.class)
public class ChapterSelectionTest {
    /**
     * Text appended after copied or shared verses.
     */
    private static final String MESSAGE = "Good News, read in the Reader app.";
    /**
     * Reference link that ends a copied verse, here for Matthew 1:1.
     */
    private static final String LINK = "https://read.example.org/open?ref=C01/MAT/1/1";
    private app.main.AppContext host;
    /**
     * First WebView inside the shown fragment's view; set by each open.
     */
    private WebView viewer;

    /** Opens Matthew's first page (verses v1 to v3) as the host opens a chapter. */
    private AudioSettings open() {
        // setup() takes the activity through create, start and resume; the screen extra names
        // collection C01, book MAT.
        host = Robolectric.buildActivity(app.main.AppContext.class,
                new Intent(Intent.ACTION_MAIN).putExtra("screen", "chapter:C01.MAT")).setup().get();
        Book book = host.getReadingSession().findBookByCode("C01");
        Chapter chapter = book.getChapter("MAT");
        host.openChapter(book, chapter, chapter.getVerse(1));
        ShadowLooper.idleMainLooper();
        // Searched inside the fragment's own view rather than the whole window.
        viewer = findViewer(shown().getView());
        // Returns the opened page, so its annotations can be inspected after menu actions.
        return chapter.getVerse(1);
    }

    @After
    public void closeDatabase() {
        ((app.AppContext) RuntimeEnvironment.getApplication()).getDbHelper().close();
    }

    /** The app starts again: its content and the saved annotations load afresh. */
    private void restart() {
        closeDatabase();
        RuntimeEnvironment.getApplication().onCreate();
    }

    private androidx.fragment.app.Fragment shown() {
        // The chapter pane and later the text-on-image fragment both sit in this container.
        return host.getSupportFragmentManager().findFragmentById(android.R.id.content + 1);
    }

    private static WebView findViewer(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // Depth-first search that returns the first WebView; a view that is not a group ends the
        // loop at once and gives null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findViewer(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A message from the page, as a tapped link. */
    private void page(String message) {
        shadowOf(viewer).getWebViewClient().shouldOverrideUrlLoading(viewer, "file:///android_asset/" + message);
        ShadowLooper.idleMainLooper();
    }

    private String script() {
        return shadowOf(viewer).getLastEvaluatedJavascript();
    }

    private String html() {
        return shadowOf(viewer).getLastLoadDataWithBaseURL().data;
    }

    private Menu menu() {
        Menu menu = new MenuBuilder(host);
        host.onCreateOptionsMenu(menu);
        host.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void choose(int id) {
        host.onOptionsItemSelected(menu().findItem(id));
        // Advances 500 ms of looper time, so delayed work from the action, such as the toast,
        // runs.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private Intent shared() {
        // Sharing goes through a chooser titled "Share via"; the wrapped intent is the actual
        // send.
        Intent chooser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void tappedVersesAreSelectedUpToTheMaximumAndTheHostHearsOfIt() {
        open();
        // The limit of 2 is set after open and takes effect on the next taps.
        host.getReadingSession().getAppState().getSettings().putString("annotation-max-select", "2");
        assertFalse(menu().findItem(R.id.selectionBookmark).isVisible());
        page("SELECT-v1");
        // Each tap answers with one script toggling the "selected" class.
        assertEquals("modifyClassOfElements('v1', 'selected', true);", script());
        assertTrue(menu().findItem(R.id.selectionBookmark).isVisible());
        page("SELECT-v2");
        page("SELECT-v3");
        // The third tap is over the limit of 2, so the last script is still the one for v2.
        assertEquals("modifyClassOfElements('v2', 'selected', true);", script());
        page("DESELECT-v1");
        page("DESELECT-v2");
        assertEquals("modifyClassOfElements('v2', 'selected', false);", script());
        // With no verse selected, the selection items are hidden again.
        assertFalse(menu().findItem(R.id.selectionBookmark).isVisible());
    }

    @Test
    public void bookmarkToggleIsKeptOverARestart() {
        AudioSettings page = open();
        page("SELECT-v2");
        choose(R.id.selectionBookmark);
        assertNotNull(page.getAnnotations().getBookmarks("v2"));
        // The selection is cleared once the bookmark is made.
        assertFalse(menu().findItem(R.id.selectionBookmark).isVisible());

        restart();
        page = open();
        // After the restart, the bookmark reads back as MAT 1:2 and is drawn into the page as link
        // B-0.
        assertEquals("MAT 1:2", page.getAnnotations().getBookmarks("v2").get(0).getReference().getReference());
        assertTrue(html().contains("id=\"v2\"><a class=\"bookmark\" id=\"bookmark-0\" href=\"B-0\">"));
        page("SELECT-v2");
        // Bookmarking an already bookmarked verse removes the bookmark, which the next restart
        // confirms.
        choose(R.id.selectionBookmark);
        assertTrue(page.getAnnotations().isEmpty());

        restart();
        page = open();
        assertTrue(page.getAnnotations().isEmpty());
        assertFalse(html().contains("class=\"bookmark\""));
    }

    @Test
    public void highlightInAColourAndClearIt() {
        AudioSettings page = open();
        // Colour 2 is defined as a page style.
        assertTrue(html().contains(".highlight2 { background-color: #C5E1A5;"));
        page("SELECT-v1");
        page("SELECT-v3");
        // Submenu item 1 applies colour 2 to both selected verses: one annotation each, and the
        // last script is the one for v3.
        host.onOptionsItemSelected(menu().findItem(R.id.selectionHighlight).getSubMenu().getItem(1));
        assertEquals("highlightElements('v3', 2);", script());
        assertEquals(2, page.getAnnotations().size());
        assertEquals(2, page.getAnnotations().getAnnotationsOfType(AnnotationType.HIGHLIGHT, "v1").get(0).getColor());

        page("SELECT-v1");
        // Clear removes only the selected verse's highlight and leaves v3's.
        choose(R.id.selectionClear);
        assertEquals("removeHighlightingFromElements('v1');", script());
        assertEquals(1, page.getAnnotations().size());
        assertEquals("v3", page.getAnnotations().get(0).getElementId());
    }

    @Test
    public void copyAndShareTheSelectedVerses() {
        open();
        page("SELECT-v1");
        choose(R.id.selectionCopy);
        // Verse, reference in brackets, then message and link, each on its own line.
        assertEquals("In the beginning was the word. (Matthew 1:1)\n" + MESSAGE + "\n" + LINK, clipboard());
        assertEquals("Text copied", ShadowToast.getTextOfLatestToast());

        page("SELECT-v1");
        choose(R.id.selectionShare);
        Intent send = shared();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Reader", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(MESSAGE + "\n" + LINK));
    }

    /** Shows the menu of text selected in the page and taps the item with the label. */
    private void selectText(String label, String text, int code) {
        // The host answers this message with a popup row of labelled buttons.
        page("TEXT-SELECTED-10-20");
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup row = (ViewGroup) popup.getContentView();
        // Clicks every button whose label matches; with no match nothing is clicked and the script
        // check below fails.
        for (int i = 0; i < row.getChildCount(); i++) {
            if (((TextView) row.getChildAt(i)).getText().toString().equals(label)) {
                row.getChildAt(i).performClick();
            }
        }
        assertFalse(popup.isShowing());
        // The button does not carry the text. The host asks the page for it with a script naming
        // an action code, and the page's answer is played back through the bridge. Copy uses 1,
        // Share uses 2, and Image and Search each use 4.
        assertTrue(script().contains("JsInterface.retrievedSelectedText(text, " + code + ")"));
        ((ReaderJsInterfaceBuilder.Bridge) shadowOf(viewer).getJavascriptInterface("JsInterface"))
                .retrievedSelectedText(text, code);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void selectedTextMenuCopiesSharesAndOpensImageAndSearch() {
        open();
        page("TEXT-SELECTED-10-20");
        ViewGroup row = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Four buttons are shown, with Image third.
        assertEquals(4, row.getChildCount());
        assertEquals("Image", ((TextView) row.getChildAt(2)).getText().toString());

        selectText("Copy", "Blessed are the poor", 1);
        assertEquals("Blessed are the poor", clipboard());
        selectText("Share", "Blessed are the poor", 2);
        assertEquals("Blessed are the poor\n" + MESSAGE, shared().getStringExtra(Intent.EXTRA_TEXT));
        selectText("Image", "in spirit", 4);
        // Image puts the text-on-image fragment in the pane's place, with the text as its
        // argument.
        assertEquals("in spirit", ((TextOnImageFragment) shown()).getArguments().getString("text"));

        // Opened again because the image screen replaced the pane.
        open();
        selectText("Search", "word", 4);
        assertEquals("word", ((EditText) host.findViewById(R.id.searchText)).getText().toString());

        open();
        // With text sharing turned off for the collection, Share is left out, so Image moves up to
        // second.
        host.getReadingSession().findBookByCode("C01").getPreferences().putString("bc-allow-share-text", "false");
        page("TEXT-SELECTED-10-20");
        row = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Copy", ((TextView) row.getChildAt(0)).getText().toString());
        assertEquals("Image", ((TextView) row.getChildAt(1)).getText().toString());
    }
}
