/*
 * Tests the search entry fragment, which the activity opens from a "search:" plus text extra.
 * open() builds the activity and keeps the controller and fragment in fields for later calls.
 * Settings that shape the view are written to the application's AppState before open() is called.
 * Beyond the text field and its insert buttons, the tests call the fragment's helpers directly:
 * clipboard, share tracking, export file names, media delivery through a DownloadListener, toasts,
 * the loading dialog, page borders and notices to the host.
 */
package app.chapter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.sil.app.lib.common.analytics.AnalyticsEventShareContent;

import app.reader.R;
import app.reading.Bookmark;
import app.reading.Chapter;
import common.Download;
import config.AppState;
import content.ContentItem;
import content.MediaSource;
import content.SourceType;
import viewer.DownloadListener;

@RunWith(RobolectricTestRunner.class)
public class SearchEntryFragmentTest {
    private ActivityController<app.main.AppContext> controller;
    private SearchEntryFragment fragment;

    private AppState state() {
        // The application class, app.AppContext, is a different type from the activity class
        // app.main.AppContext.
        return ((app.AppContext) RuntimeEnvironment.getApplication()).getAppState();
    }

    private View open(String text) {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("screen", "search:" + text);
        controller = Robolectric.buildActivity(app.main.AppContext.class, intent).setup();
        fragment = (SearchEntryFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(android.R.id.content + 1);
        return fragment.getView();
    }

    @Test
    public void opensWithTheTextAndTheCursorAfterItOnTheConfiguredBackground() {
        View root = open("love");
        EditText input = root.findViewById(R.id.searchText);
        assertEquals("love", input.getText().toString());
        // The cursor is placed after the text: 4 is the length of "love".
        assertEquals(4, input.getSelectionStart());
        assertEquals("love", fragment.getText());
        assertEquals(0xFFFDF6E3, ((ColorDrawable) root.getBackground()).getColor());
        assertEquals(View.TEXT_DIRECTION_FIRST_STRONG, input.getTextDirection());
    }

    @Test
    public void inputButtonsInsertTheirTextAtTheCursorEvenAfterASecondLayout() {
        View root = open("love");
        EditText input = root.findViewById(R.id.searchText);
        LinearLayout groups = root.findViewById(R.id.searchButtons);
        // There are two row groups, but collect flattens any nesting depth-first, so the buttons
        // come out in order a to e.
        assertEquals(2, groups.getChildCount());
        List<TextView> buttons = new ArrayList<>();
        collect(groups, buttons);
        assertEquals("a b c d e", labels(buttons));
        input.setSelection(2);
        buttons.get(1).performClick();
        // With the cursor at 2, "b" goes between "lo" and "ve", and the cursor moves to just after
        // it, at 3.
        assertEquals("lobve", input.getText().toString());
        assertEquals(3, input.getSelectionStart());
        // A second call with the filled layout keeps the buttons working.
        fragment.populateSearchButtons(groups);
        // The old button objects are still in use: "e" is inserted at cursor 3 of "lobve", giving
        // "lobeve".
        buttons.get(4).performClick();
        assertEquals("lobeve", input.getText().toString());
        // A selection made backwards is replaced too.
        input.setSelection(4, 2);
        // In "lobeve" the range 2 to 4 is "be", so "a" replaces it and gives "loave".
        buttons.get(0).performClick();
        assertEquals("loave", input.getText().toString());
    }

    /**
     * Any child that is not a TextView is cast to ViewGroup and searched in turn.
     */
    private static void collect(ViewGroup group, List<TextView> buttons) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                buttons.add((TextView) child);
            } else {
                collect((ViewGroup) child, buttons);
            }
        }
    }

    private static String labels(List<TextView> buttons) {
        StringBuilder s = new StringBuilder();
        for (TextView b : buttons) {
            s.append(s.length() > 0 ? " " : "").append(b.getText());
        }
        return s.toString();
    }

    @Test
    public void rightToLeftLayoutSetsTheTextDirection() {
        // This must be set before open(), because the direction is read when the field is built.
        state().getLayoutSettings().putString("layout-direction", "1");
        EditText input = open("x").findViewById(R.id.searchText);
        assertEquals(View.TEXT_DIRECTION_ANY_RTL, input.getTextDirection());
    }

    @Test
    public void customInputReplacesTheField() {
        state().putSetting("search-custom-input", "true");
        View root = open("sheep");
        assertEquals(View.GONE, root.findViewById(R.id.searchText).getVisibility());
        // The replacement field is the first child of searchContainer; it gets the text, and the
        // soft keyboard is kept off when it takes focus.
        EditText custom = (EditText) ((ViewGroup) root.findViewById(R.id.searchContainer)).getChildAt(0);
        assertNotEquals(R.id.searchText, custom.getId());
        assertEquals("sheep", custom.getText().toString());
        assertFalse(custom.getShowSoftInputOnFocus());
    }

    @Test
    public void copiesToTheClipboard() {
        open("");
        Context context = controller.get();
        // A true return means the text was placed on the clip.
        assertTrue(fragment.copyToClipboard(context, "John 3:16"));
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("John 3:16", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void sharesAreRecordedOnlyWithAnalyticsOn() {
        open("");
        Bookmark verse = new Bookmark("C01", "MAT", 5);
        verse.setVerses("3");
        fragment.trackShare("text", verse);
        // With analytics off, nothing is recorded.
        assertTrue(controller.get().getAnalyticsManager().getEvents().isEmpty());
        state().putSetting("analytics-enabled", "true");
        fragment.trackShare("text", verse);
        AnalyticsEventShareContent event = (AnalyticsEventShareContent) controller.get().getAnalyticsManager().getEvents().get(0);
        // The attributes keep this order when printed.
        assertEquals("{contentType=text, bookCol=C01, bookId=MAT, chapter=5, verse=3}", event.getAttributes().toString());
    }

    @Test
    public void exportFileNamesAreUniqueInTheOutputFolder() throws Exception {
        open("");
        Bookmark verse = new Bookmark("C01", "MAT", 5);
        verse.setVerses("3");
        String first = fragment.buildUniqueFileName(verse, "mp3");
        assertEquals(new File(fragment.getOutputDirectory(), "Matt_5_3.mp3").getPath(), first);
        assertTrue(fragment.getOutputDirectory().endsWith("/Reader"));
        // The parent folders are created because the output folder may not exist yet; the empty
        // file is enough to take the name.
        new File(first).getParentFile().mkdirs();
        new File(first).createNewFile();
        // Once the plain name exists, the next call adds " (1)" before the extension.
        assertTrue(fragment.buildUniqueFileName(verse, "mp3").endsWith("/Matt_5_3 (1).mp3"));
        // For the "XX" collection the name is eight digits, a dash and six digits.
        assertTrue(fragment.buildFileBaseName(new Bookmark("XX", "MAT", 5)).matches("\\d{8}-\\d{6}"));
    }

    @Test
    public void pageMediaIsMadeReadyThroughTheListener() throws Exception {
        open("");
        Chapter chapter = fragment.getReader().findBookByCode("C01").getChapter("MAT");
        List<String> calls = new ArrayList<>();
        DownloadListener listener = new DownloadListener() {
            public void onStart(Download d) { calls.add("start"); }
            public void onRetry(Download d) { calls.add("retry"); }
            public void onComplete(Download d) { calls.add("complete " + d.getTarget().getFilePath()); }
            public void onFailure(Download d) { calls.add("failure " + d.getTarget().getFilePath()); }
        };
        fragment.handleDownload(fragment.findSegment(chapter, chapter.getVerse(1)), listener);
        String copy = fragment.getTempMediaDir() + "/input.mp3";
        // The first segment's media is copied to input.mp3 in the temp media folder; only complete
        // is called, with no start.
        assertEquals("[complete " + copy + "]", calls.toString());
        assertEquals(6392, new File(copy).length());

        File folder = Files.createTempDirectory("media").toFile();
        Files.write(new File(folder, "a.mp3").toPath(), new byte[] {1, 2, 3});
        state().getMediaSources().add(new MediaSource("folder", SourceType.FOLDER, folder.getPath()));
        // AsyncTask work then runs inline, and idling the looper runs the callbacks it posts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (String name : new String[] {"a.mp3", "b.mp3"}) {
            ContentItem item = new ContentItem();
            item.setFileName(name);
            item.setSourceId("folder");
            fragment.handleDownload(new app.reading.Segment(1, item), listener);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // a.mp3 is in the folder, so it gets start then complete with its path; b.mp3 is not, so
        // it gets start then failure, with a null target path.
        assertEquals("[complete " + copy + ", start, complete " + folder + "/a.mp3, start, failure null]",
                calls.toString());
    }

    @Test
    public void missingMediaIsReportedByItsShortName() {
        open("");
        fragment.showAudioNotFound("audio/mat1.mp3");
        // Only the last path segment is shown.
        assertEquals("The audio file mat1.mp3 was not found.", ShadowToast.getTextOfLatestToast());
        fragment.showVideoNotFound("/sdcard/video/intro.mp4");
        assertEquals("The video file intro.mp4 was not found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadingDialogShowsOnceAndIsDismissed() {
        open("");
        fragment.showLoadingDialog();
        Dialog first = ShadowDialog.getLatestDialog();
        fragment.showLoadingDialog();
        // A second call dismisses the dialog that is already showing before it shows a new one.
        assertFalse(first.isShowing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        fragment.dismissLoadingDialog();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void bordersAreDrawnFromTheAppsAssets() {
        open("");
        LinearLayout page = new LinearLayout(controller.get());
        fragment.addTopBorderRow(page);
        fragment.addLeftBorder(page);
        fragment.addCenterBorder(page);
        fragment.addBottomBorderRow(page);
        // Sizes are applied only here, after all four border parts have been added.
        fragment.layoutBorders();
        ViewGroup top = (ViewGroup) page.getChildAt(0);
        ImageView corner = (ImageView) top.getChildAt(0);
        Bitmap bitmap = ((BitmapDrawable) corner.getBackground()).getBitmap();
        // The corner bitmap has the page colour at its edge and black at (12, 12).
        assertEquals(0xFFFDF6E3, bitmap.getPixel(0, 0));
        assertEquals(0xFF000000, bitmap.getPixel(12, 12));
        // Width scales 24 px by content width over 320; for example, content 320 gives 24. The
        // check for more than zero keeps the equalities below from passing on zeros.
        int width = (int) (24 * ((float) fragment.getContentWidth() / 320));
        assertTrue(width > 0);
        assertEquals(width, corner.getLayoutParams().width);
        assertEquals(width, top.getChildAt(1).getLayoutParams().height);
        // The page holds the top row at 0 and the bottom row at 3; the bottom row's third child
        // shares the top corner's drawable.
        assertSame(corner.getBackground(), ((ViewGroup) page.getChildAt(3)).getChildAt(2).getBackground());

        // Without left corners the edges keep their own height.
        state().getListConfigLazy().remove("top_left-portrait");
        state().getListConfigLazy().remove("bottom_left-portrait");
        fragment.layoutBorders();
        // With the left corners gone, the edges are no longer sized to the corner width.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, top.getChildAt(1).getLayoutParams().height);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, ((ViewGroup) page.getChildAt(3)).getChildAt(1).getLayoutParams().height);
    }

    @Test
    public void hostIsToldOfALibraryReloadAndOfTheFragmentGoing() {
        open("");
        app.main.AppContext host = controller.get();
        app.AppContext app = (app.AppContext) RuntimeEnvironment.getApplication();
        // The fragment registers with the application while attached, and removing it clears that
        // registration.
        assertSame(fragment, app.getSearchBaseFragment());
        fragment.reloadLibrary();
        // With a reader present, the reload keeps the same activity.
        assertSame(host, controller.get());
        host.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        assertNull(app.getSearchBaseFragment());
        fragment.setReader(null);
        fragment.reloadLibrary();
        shadowOf(Looper.getMainLooper()).idle();
        // With no reader, the reload leaves the controller holding a different activity once the
        // looper has idled.
        assertNotSame(host, controller.get());
    }
}
