/*
 * Hosts the reader's screens in a single frame, swapping the contents menu, chapter pane, search,
 * text-on-image and crop fragments into it and answering their callbacks. openChapter is the one
 * path onto a chapter page: it records shownBook, shownChapter and shownPage, which page turning,
 * saved state, stored reading positions and the audio menu then read, so those fields must be set
 * before the pane is relied on. Font size, theme and reading positions are kept in the "reader"
 * shared preferences. The options menu is built once with every item, and onPrepareOptionsMenu
 * shows only those that fit the shown fragment, while download callbacks refresh it. In onCreate
 * the activity makes itself the application's host, and in onDestroy it gives that up and cancels
 * downloads when finishing.
 */
package app.main;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import org.sil.app.lib.common.ai.AIManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import annotations.Annotation;
import app.chapter.BaseFragment;
import app.chapter.ChapterFragment;
import app.chapter.ContentsFragment;
import app.chapter.CropFragment;
import app.chapter.SearchBaseFragment;
import app.chapter.TextOnImageFragment;
import app.reader.R;
import app.reading.AudioSettings;
import app.reading.Book;
import app.reading.BookPageSelection;
import app.reading.Bookmark;
import app.reading.Chapter;
import app.reading.PageContent;
import app.reading.ReadingSession;
import app.reading.Segment;
import app.search.SearchFragment;
import app.shell.BaseActivity;
import app.shell.PermissionManager;
import audio.download.Config;
import audio.download.PlaybackController;
import audio.download.AudioEventListener;
import audio.AudioItem;
import audio.download.AudioDownloadManager;
import audio.download.DownloadListener;
import content.MediaSource;
import content.SourceType;
import util.DownloadQueue;
import util.Item;
import playback.AudioCommand;
import colors.IndexedItem;
import config.Preferences;
import contents.ContentsIndex;
import contents.ContentsItem;
import contextmenu.ContextMenu;
import host.HostCallbacks;
import layout.ViewerLayout;
import plans.PlanItem;
import plans.PlanProgress;
import popup.PopupLinkListener;
import positions.ScrollPosition;
import positions.SelectedElements;
import util.MediaUtils;
import util.StringUtils;
import video.VideoItem;
import views.FontSizeListener;
import views.TapListener;

/**
 * The host activity that the launcher starts.
 */
public class AppContext extends BaseActivity implements SearchBaseFragment.OnNeedToReloadLibraryListener,
        SearchBaseFragment.OnFragmentDestroyedListener, BaseFragment.OnBottomNavigationMenuListener, HostCallbacks,
        AudioEventListener, ContentsFragment.ContentsMenuListener, ChapterFragment.SelectedTextListener,
        ChapterFragment.PageLoadedListener, ChapterFragment.VerseSelectedListener, ChapterFragment.ScrollPositionListener,
        TapListener, FontSizeListener, PopupLinkListener, ViewerLayout.LayoutListener, ContextMenu.Listener,
        DownloadListener {
    /**
     * Id of the root frame made in onCreate; every fragment here is shown in it with replace and
     * found again through it by getShownFragment.
     */
    private static final int CONTENT_ID = android.R.id.content + 1;
    /**
     * Id looked up in the contents index; when it has no entry, the start screen opens the current
     * book's first chapter and onDefaultAction closes the activity.
     */
    private static final String MAIN_CONTENTS = "main";
    /**
     * Channel id that updateDownloadNotification posts the download notification under.
     */
    private static final String DOWNLOAD_CHANNEL = "downloads";
    /**
     * The one notification id, so each progress update replaces the same notification instead of
     * adding another.
     */
    private static final int DOWNLOAD_NOTIFICATION = 1;
    // The items of the chapter pane's selected-text menu.
    private static final int TEXT_COPY = 5001;
    private static final int TEXT_SHARE = 5002;
    private static final int TEXT_IMAGE = 5003;
    private static final int TEXT_SEARCH = 5004;
    /**
     * Count of highlight submenu items; their item ids and label keys run from 1 to this, e.g.
     * "Highlight_Color_3", and the id is the color passed to the pane.
     */
    private static final int HIGHLIGHT_COLORS = 3;

    private final Config audioPlayer = new Config();
    /**
     * The controller is built over the same audioPlayer instance, and both last as long as the
     * activity.
     */
    private final PlaybackController playbackController = new PlaybackController(audioPlayer);
    private final AIManager aiManager = new AIManager();
    private AppSettingsProvider settingsProvider;
    private final PermissionManager permissionManager = new PermissionManager(this);
    /**
     * The chapter pane last opened; it is not cleared when another fragment replaces it, so checks
     * compare it with getShownFragment before treating it as visible, and onDefaultAction sets it
     * to null.
     */
    private ChapterFragment chapterPane;
    /**
     * Where the chapter pane stands; set together by openChapter and by the restore in onCreate,
     * and read by page turning, state saving and the audio menu.
     */
    private Book shownBook;
    private Chapter shownChapter;
    private AudioSettings shownPage;
    private GestureDetector pageTurner;
    /**
     * TEXT_IMAGE or TEXT_SEARCH while the pane is asked for selected text, so onShareText knows
     * what to do with it; 0 at other times.
     */
    private int pendingTextAction;
    /**
     * Chapter whose recordings autoDownloadAudio last queued, so turning pages within that chapter
     * does not queue them again.
     */
    private Chapter audioChapter;

    /**
     * Sets up the root frame, takes the host role, applies saved settings and the page-turn
     * gesture, then opens the requested screen or restores the chapter pane's position.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setId(CONTENT_ID);
        setContentView(root);
        // The listener is moved to this activity only when it is the previous host; this check
        // must come before setHost(this), after which getHost() would return this activity.
        if (getApp().getAudioDownloadManager().getListener() == getApp().getHost()) {
            getApp().getAudioDownloadManager().setListener(this);
        }
        getApp().setHost(this);
        // The stored font size and, two lines on, the stored theme override the session's values;
        // with nothing stored the current value is kept as the default.
        getReadingSession().getAppState().setFontSize(getState().getInt("font-size", getReadingSession().getAppState().getFontSize()));
        SettingsDialog.restore(this, getReadingSession().getAppState().getUserSettings());
        getReadingSession().getAppState().setTheme(getState().getString("theme", getReadingSession().getAppState().getTheme()));
        permissionManager.setResultListener(new PermissionManager.ResultListener() {
            @Override
            public void onPermissionResult(int requestCode, boolean granted) {
                // Only a granted result for request code 202 is acted on here, and only while a
                // chapter pane exists; it then plays the pane's current video.
                if (requestCode == 202 && granted && chapterPane != null) {
                    chapterPane.playCurrentVideo();
                }
            }
        });
        pageTurner = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only clearly sideways flings turn a page: horizontal speed must be at least
                // twice the vertical. E.g. velocityX -900 with velocityY 300 passes (900 ≥ 600);
                // with velocityY 500 it does not (900 < 1000), and false lets the touch go on.
                if (chapterPane == null || Math.abs(velocityX) < 2 * Math.abs(velocityY)) {
                    return false;
                }
                // A leftward fling (negative velocityX) goes forward in a left-to-right book and
                // back in a right-to-left one: for right-to-left, true != true gives false, so the
                // previous page.
                boolean forward = (velocityX < 0) != shownBook.isRightToLeft();
                return forward ? showNextPage() : showPreviousPage();
            }
        });
        // A fresh start opens the screen named by the "screen" extra; a recreated activity
        // restores only when onSaveInstanceState wrote the pane's keys.
        if (savedInstanceState == null) {
            openScreen(getIntent().getStringExtra("screen"));
        } else if (savedInstanceState.containsKey("shown-book")) {
            shownBook = getReadingSession().findBookByCode(savedInstanceState.getString("shown-book"));
            shownChapter = shownBook.getChapter(savedInstanceState.getString("shown-chapter"));
            int number = savedInstanceState.getInt("shown-page");
            // Page number 0 is taken as the chapter's introduction, any other number as that verse
            // page.
            shownPage = number == 0 ? shownChapter.getIntroduction() : shownChapter.getVerse(number);
            // The fragment manager brings the pane back by itself, so only the reference to it is
            // taken from the frame.
            chapterPane = (ChapterFragment) getShownFragment();
        }
    }

    /**
     * A screen that is recreated (e.g. turned) keeps the page the chapter pane shows.
     */
    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Keys are written only while a chapter pane is known; onCreate checks for "shown-book" to
        // decide whether to restore.
        if (chapterPane != null) {
            state.putString("shown-book", shownBook.getId());
            state.putString("shown-chapter", shownChapter.getId());
            state.putInt("shown-page", shownPage.getNumber());
        }
    }

    /**
     * A sideways fling over the chapter pane turns the page.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The page-turn detector sees every touch first; when it reports a turn, the event that
        // ended the fling is consumed and child views do not get it.
        return pageTurner.onTouchEvent(event) || super.dispatchTouchEvent(event);
    }

    /**
     * Picks the first screen from the "screen" extra by its prefix, passing on the text after it;
     * null or an unknown prefix gives the start screen.
     */
    private void openScreen(String screen) {
        if (screen != null && screen.startsWith("search:")) {
            showSearch(screen.substring("search:".length()));
        } else if (screen != null && screen.startsWith("image:")) {
            showImage(screen.substring("image:".length()), true);
        } else if (screen != null && screen.startsWith("crop:")) {
            openCrop(screen.substring("crop:".length()));
        } else if (screen != null && screen.startsWith("chapter:")) {
            // "chapter:" splits once at the first dot into book code and chapter id, so
            // "chapter:C01.MRK" opens chapter MRK of book C01, and later dots stay in the chapter
            // id.
            String[] ids = screen.substring("chapter:".length()).split("\\.", 2);
            Book book = getReadingSession().findBookByCode(ids[0]);
            openChapter(book, book.getChapter(ids[1]), null);
        } else if (screen != null && screen.startsWith("image-text:")) {
            // "image-text:<text>", or "image-text:<reference key>:<text>" for text from a page,
            // e.g. "image-text:C01|MRK|1|2-3:The beginning".
            String value = screen.substring("image-text:".length());
            int colon = value.indexOf(':');
            // Only a part before the first colon that holds "|" is read as a reference key, so
            // "image-text:Note: hi" keeps "Note: hi" whole as the text; a leading colon (index 0)
            // also keeps it whole.
            if (colon > 0 && value.substring(0, colon).contains("|")) {
                showTextOnImage(value.substring(colon + 1), new Bookmark(value.substring(0, colon)));
            } else {
                showTextOnImage(value, null);
            }
        } else {
            showStart();
        }
    }

    /**
     * The main contents menu, or without one the first chapter of the app.
     */
    private void showStart() {
        if (getContentsIndex().findContents(MAIN_CONTENTS) != null) {
            show(ContentsFragment.newInstance(MAIN_CONTENTS));
        } else {
            Book book = getReadingSession().getCurrentBook();
            // Falls back to the first chapter of the session's current book.
            openChapter(book, (Chapter) book.getChapters().get(0), null);
        }
    }

    /**
     * Opens the chapter pane at the page: the chapter's introduction or first page when null.
     */
    public void openChapter(Book book, Chapter chapter, AudioSettings page) {
        ReadingSession session = getReadingSession();
        // The loaded page list does not hold the introduction, which is counted separately below.
        List pages = session.loadChapterVerses(chapter);
        if (page == null) {
            page = chapter.hasIntroPage() ? chapter.getIntroduction() : (AudioSettings) pages.get(0);
        }
        // The pane's page count adds one for an introduction, and the index puts the introduction
        // at 0 and shifts the others by one. E.g. five pages with an introduction: count 6, and
        // the third page (indexOf 2) gives 2 + 6 - 5 = 3.
        int count = pages.size() + (chapter.hasIntroPage() ? 1 : 0);
        int index = page.isIntro() ? 0 : pages.indexOf(page) + count - pages.size();
        // The shown fields change before the pane is built, since later calls such as
        // autoDownloadAudio read them.
        shownBook = book;
        shownChapter = chapter;
        shownPage = page;
        book.setCurrentChapter(chapter);
        // The book becomes tab 0, and the session's tab list, overridden chapter and current verse
        // follow it; the current verse is null on the introduction.
        session.getTabs().set(0, book);
        session.setTabList(session.buildTabs(book, chapter));
        session.setOverrideChapter(chapter);
        session.setCurrentVerse(page.isIntro() ? null : page);
        // A right-to-left book counts pages from the other end: in the example above, index 3
        // becomes 6 - 3 - 1 = 2.
        chapterPane = ChapterFragment.newInstance(chapter.getId(), book.getId(), book.isRightToLeft() ? count - index - 1 : index, 0);
        show(chapterPane);
        // Rebuilds the menu, whose items depend on the pane being shown.
        invalidateOptionsMenu();
        // Runs last, so downloads are queued for the chapter just recorded in shownChapter.
        autoDownloadAudio();
    }

    /**
     * Both return false when the session gives no location, and the fling handler passes that on
     * so the touch is not consumed.
     */
    public boolean showNextPage() {
        return turnTo(getReadingSession().getNextLocation(shownBook, shownChapter, shownPage));
    }

    public boolean showPreviousPage() {
        return turnTo(getReadingSession().getPreviousLocation(shownBook, shownChapter, shownPage));
    }

    private boolean turnTo(BookPageSelection location) {
        // A location without a page counts as none.
        if (location == null || location.getPage() == null) {
            return false;
        }
        openChapter(location.getBook(), location.getChapter(), location.getPage());
        return true;
    }

    /**
     * What the host keeps between runs: the font size and where each book was read.
     */
    private SharedPreferences getState() {
        // Holds the keys "font-size", "theme", and "position-" followed by a book or collection
        // id.
        return getSharedPreferences("reader", MODE_PRIVATE);
    }

    @Override
    public void onPageLoaded() {
        // The title follows the page that the pane has loaded.
        setTitle(chapterPane.getPageTitle());
    }

    @Override
    public void onScrollPositionChanged(ScrollPosition position, String bookCollectionId) {
        // The verse part is empty at the top of the page, else the first visible id, else the
        // last. It is stored as "<chapter id>.<page number>.<verse id>", e.g. "C2.3." at the top
        // of page 3; onItemSelected reads it back.
        String verseId = position.isAtTop() ? "" : position.getStartId() != null ? position.getStartId() : position.getEndId();
        getState().edit().putString("position-" + bookCollectionId, shownChapter.getId() + "." + shownPage.getNumber() + "." + verseId).apply();
    }

    @Override
    public void onVerseSelected(String verseId) {
        // A selected verse overwrites the shown book's stored position with that verse.
        getState().edit().putString("position-" + shownBook.getId(), shownChapter.getId() + "." + shownPage.getNumber() + "." + verseId).apply();
    }

    /**
     * A tap shows or hides the system bars.
     */
    @Override
    public void onScreenTap() {
        if (isNavigationVisible()) {
            hideSystemUi();
        } else {
            showSystemUi();
        }
    }

    /**
     * A double tap hides the text so that the page's picture shows alone, or brings it back.
     */
    @Override
    public void onScreenDoubleTap() {
        if (chapterPane.isTextHidden()) {
            chapterPane.showText();
        } else {
            chapterPane.forceTextHidden();
        }
    }

    @Override
    public void onFontSizeChanged() {
        // Read back in onCreate on the next start.
        getState().edit().putInt("font-size", getReadingSession().getAppState().getFontSize()).apply();
    }

    /**
     * The pane's button goes on to the next book, at the chapter of the same id if it has one.
     */
    @Override
    public void onChangeViewerClicked() {
        List books = getReadingSession().getBooks();
        // Steps to the next book in the session's list, wrapping: with three books and the last
        // shown, (2 + 1) % 3 = 0 gives the first. A shownBook not in the list gives -1 + 1 = 0.
        Book book = (Book) books.get((books.indexOf(shownBook) + 1) % books.size());
        // The chapter is looked up by id; a book lacking it opens at its first chapter.
        Chapter chapter = book.getChapter(shownChapter.getId());
        openChapter(book, chapter != null ? chapter : (Chapter) book.getChapters().get(0), null);
    }

    /**
     * Leaves the page for the main contents menu, or the app when it has none.
     */
    public void onDefaultAction() {
        if (getContentsIndex().findContents(MAIN_CONTENTS) != null) {
            // Cleared so the menu and onSaveInstanceState stop treating the pane as shown.
            chapterPane = null;
            show(ContentsFragment.newInstance(MAIN_CONTENTS));
        } else {
            finish();
        }
    }

    /**
     * Opens the page of the reference and has it scroll to the reference's first verse.
     */
    @Override
    public void onGoToReference(Book book, Bookmark reference, int mode) {
        // A reference naming a collection is looked up by that code, else the given book is used;
        // a null book or a missing chapter does nothing. The mode argument is not read here.
        Book target = reference.hasBookCollection() ? getReadingSession().findBookByCode(reference.getBookCollection()) : book;
        Chapter chapter = target != null ? target.getChapter(reference.getBookId()) : null;
        if (chapter != null) {
            // The verse to scroll to is set before opening; a reference without verses replaces
            // any earlier pending id with null.
            getReadingSession().setPendingVerseId(reference.hasVerses() ? StringUtils.getLeadingDigits(reference.getVerses(), 0) : null);
            // reference.getChapter() serves as the page number; 0 or below opens the chapter's
            // introduction or first page.
            openChapter(target, chapter, reference.getChapter() > 0 ? chapter.getVerse(reference.getChapter()) : null);
        }
    }

    @Override
    public void onCrossReference(Book book, int index, PageContent content) {
        Bookmark reference = content.getReference(index);
        // An index with no reference is ignored.
        if (reference != null) {
            onGoToReference(book, reference, 0);
        }
    }

    @Override
    public void onBookLink(Book book, int pageNumber) {
        // The page is taken from the book's current chapter, not from anything in the link.
        Chapter chapter = book.getCurrentChapter();
        openChapter(book, chapter, chapter.getVerse(pageNumber));
    }

    @Override
    public void onAnnotationLink(Annotation annotation) {
        if (annotation.hasReference()) {
            onGoToReference(shownBook, annotation.getReference(), 0);
        }
    }

    /**
     * Shows the note's text; footnotes and endnotes are numbered together in the page.
     */
    @Override
    public void onFootnoteLink(Book book, int index, PageContent content) {
        new AlertDialog.Builder(this).setMessage(content.getNotes().get(index)).setPositiveButton(android.R.string.ok, null).show();
    }

    @Override
    public void onEndnoteLink(Book book, int index, PageContent content) {
        // Endnotes share the footnote dialog and the same note index.
        onFootnoteLink(book, index, content);
    }

    @Override
    public void onImageLink(int index, PageContent content) {
        // The image opens full screen in ImageActivity.
        showImage(content.getImages().get(index), true);
    }

    @Override
    public void onReferenceIndex(int index, int mode) {
    }

    /**
     * Lists the plan's readings, those done ticked; the one chosen becomes the current reading and
     * opens.
     */
    @Override
    public void onViewPlan(final PlanProgress plan) {
        // Labels follow the plan's item order, so the dialog's position maps straight back to an
        // item.
        final List<PlanItem> items = plan.getPlan().getItems();
        String[] labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++) {
            Bookmark reference = items.get(i).getReference();
            Book book = reference != null ? getReadingSession().findBookByCode(reference.getBookCollection()) : null;
            // Done items get a check mark; an item whose reference or book is missing shows its
            // 1-based position, e.g. "✓ 4" for the fourth item once completed.
            labels[i] = (items.get(i).isCompleted() ? "\u2713 " : "")
                    + (book != null ? getReadingSession().formatReferenceText(book, reference, false) : String.valueOf(i + 1));
        }
        new AlertDialog.Builder(this).setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The chosen item becomes current and is saved before any navigation; an item
                // without a reference is only marked current.
                plan.setCurrentItem(items.get(which));
                getReadingSession().saveState();
                if (items.get(which).hasReference()) {
                    onGoToReference(shownBook, items.get(which).getReference(), 2);
                }
            }
        }).show();
    }

    @Override
    public void onVideoDownloadStarted(VideoItem video) {
        Toast.makeText(this, getReadingSession().translate("Video_Downloading"), Toast.LENGTH_SHORT).show();
    }

    /**
     * Annotations are allowed on books that allow them ("bc-allow-annotations", the default).
     */
    @Override
    public boolean isAnnotationAllowed(Book book, boolean hasBookmark) {
        // Only the book's preference decides; hasBookmark is not read.
        return book.getPreferences().getBoolean("bc-allow-annotations", true);
    }

    /**
     * The menu offers the selection's actions while verses are selected.
     */
    @Override
    public void onSelectionCountChanged(int paneIndex) {
        invalidateOptionsMenu();
    }

    @Override
    public void onSelectionDone() {
    }

    @Override
    public void onSelectionCleared() {
        invalidateOptionsMenu();
    }

    @Override
    public void onSelectionUpdated(Book book, Chapter chapter, AudioSettings page, SelectedElements selectedElements) {
    }

    @Override
    public void onHighlightColorChanged(int colorIndex) {
    }

    @Override
    public void onAnnotationSaved(Bookmark reference, String text, String referenceText) {
    }

    /**
     * The selected text asked for by the Image or Search item of the pane's menu. Image opens
     * the text-on-image screen for the selected verses, or for the shown page when no verses are
     * selected.
     */
    @Override
    public void onShareText(String sharedText) {
        // Set by onContextMenuItemClicked before the pane was asked for text; with any other value
        // the text is left unused.
        if (pendingTextAction == TEXT_IMAGE) {
            Bookmark reference = chapterPane.getSelectionBookmark();
            // Without a selection, the reference is built from the shown book, chapter and page
            // number.
            showTextOnImage(sharedText, reference != null ? reference
                    : new Bookmark(shownBook.getId(), shownChapter.getId(), shownPage.getNumber()));
        } else if (pendingTextAction == TEXT_SEARCH) {
            showSearch(sharedText);
        }
        // Reset so a later text delivery without a new menu choice does nothing.
        pendingTextAction = 0;
    }

    @Override
    public void onContextMenuItemClicked(int itemId) {
        // Copy and Share are done by the pane itself; Image and Search need the text back, so the
        // choice is kept and the text arrives through onShareText.
        switch (itemId) {
            case TEXT_COPY:
                chapterPane.requestCopyText();
                break;
            case TEXT_SHARE:
                chapterPane.requestShareText();
                break;
            case TEXT_IMAGE:
            case TEXT_SEARCH:
                pendingTextAction = itemId;
                chapterPane.requestSelectedTextExtra();
                break;
        }
    }

    private void showImage(String assetPath, boolean fullscreen) {
        Intent intent = new Intent(this, ImageActivity.class);
        intent.putExtra("image-filename", assetPath);
        intent.putExtra("fullscreen", fullscreen);
        startActivity(intent);
    }

    public PermissionManager getPermissionManager() {
        return permissionManager;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The manager receives the codes and results and calls the listener set in onCreate.
        permissionManager.onRequestPermissionsResult(requestCode, grantResults);
    }

    private void show(Fragment fragment) {
        // Replaces whatever the frame holds; commit is scheduled rather than run at once, so
        // getShownFragment may still return the old fragment until the transaction runs.
        getSupportFragmentManager().beginTransaction().replace(CONTENT_ID, fragment).commit();
    }

    public Fragment getShownFragment() {
        return getSupportFragmentManager().findFragmentById(CONTENT_ID);
    }

    private void closeShownFragment() {
        getSupportFragmentManager().beginTransaction().remove(getShownFragment()).commit();
    }

    /**
     * The application object, cast to the class of the same simple name in package app.
     */
    private app.AppContext getApp() {
        return (app.AppContext) getApplication();
    }

    /**
     * The search action: opens the search entry screen with the text in its field.
     */
    public void showSearch(String text) {
        SearchFragment fragment = new SearchFragment();
        Bundle arguments = new Bundle();
        arguments.putString("text", text);
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction().replace(CONTENT_ID, fragment).commit();
        // The app keeps this fragment until onFragmentDestroyed clears it.
        getApp().setSearchBaseFragment(fragment);
    }

    /**
     * The chapter's Image action: opens the text-on-image screen for the selected text; the
     * reference (may be null) names the page and verses it was selected from.
     */
    public void showTextOnImage(String text, Bookmark reference) {
        show(TextOnImageFragment.newInstance(text, reference));
    }

    public ReadingSession getReadingSession() {
        return getApp().getReadingSession();
    }

    public Preferences getPreferences() {
        return getReadingSession().getAppState().getSettings();
    }

    public ContentsIndex getContentsIndex() {
        return getReadingSession().getAppState().getContentSource().getIndex();
    }

    @Override
    public void onContentsAttached() {
        invalidateOptionsMenu();
    }

    @Override
    public void onDismiss() {
        // Removes the shown fragment, then ends the activity.
        closeShownFragment();
        finish();
    }

    /**
     * Opens the chapter pane at the chapter and page the item refers to; without a page, at the
     * page and verse where the chapter was last read.
     */
    @Override
    public void onItemSelected(ContentsItem item) {
        ReadingSession session = getReadingSession();
        Bookmark reference = new Bookmark(item.getReference());
        // The chapter is found from a copy of the item's reference; a null chapter does nothing.
        Chapter chapter = session.findChapterForReference(reference);
        if (chapter != null) {
            Book book = session.findBookForChapter(chapter);
            // A page number above 0 in the reference picks that page.
            AudioSettings page = reference.getChapter() > 0 ? chapter.getVerse(reference.getChapter()) : null;
            // The stored "<chapter>.<page>.<verse>" splits into at most three parts; with nothing
            // stored, the first part is empty and does not match.
            String[] position = getState().getString("position-" + book.getId(), "").split("\\.", 3);
            // The stored position is used only when the item gave no page and the stored chapter
            // is this one; e.g. "C2.3." opens page 3 with an empty pending verse id.
            if (page == null && position[0].equals(chapter.getId())) {
                page = chapter.getVerse(StringUtils.parseInt(position[1]));
                session.setPendingVerseId(position[2]);
            }
            openChapter(book, chapter, page);
        }
    }

    /**
     * A path that is no file is taken as an asset, copied to the cache first.
     */
    private void openCrop(String path) {
        File file = new File(path);
        // A path that names no existing file is copied from the assets to the cache under its last
        // name part, and that copy is shown.
        if (!file.isFile()) {
            file = new File(getCacheDir(), file.getName());
            MediaUtils.copyAsset(this, path, file.getPath());
        }
        show(CropFragment.newInstance(file.getPath()));
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Every item is added once here; onPrepareOptionsMenu decides which are visible.
        menu.add(Menu.NONE, R.id.saveCrop, Menu.NONE, R.string.save);
        ReadingSession session = getReadingSession();
        menu.add(R.id.selectionGroup, R.id.selectionBookmark, Menu.NONE, session.translate("Menu_Bookmark"));
        SubMenu highlight = menu.addSubMenu(R.id.selectionGroup, R.id.selectionHighlight, Menu.NONE, session.translate("Menu_Highlight"));
        for (int color = 1; color <= HIGHLIGHT_COLORS; color++) {
            // Highlight items use the color number as item id, in their own group.
            highlight.add(R.id.selectionHighlight, color, color, session.translate("Highlight_Color_" + color));
        }
        menu.add(R.id.selectionGroup, R.id.selectionCopy, Menu.NONE, session.translate("Menu_Item_Copy"));
        menu.add(R.id.selectionGroup, R.id.selectionShare, Menu.NONE, session.translate("Menu_Item_Share"));
        menu.add(R.id.selectionGroup, R.id.selectionClear, Menu.NONE, session.translate("Menu_Clear"));

        menu.add(Menu.NONE, R.id.settings, Menu.NONE, session.translate("Menu_Settings"));
        // Tab items take the tab index as item id and are added until getTab returns null.
        for (int i = 0; session.getTab(i) != null; i++) {
            menu.add(R.id.tabGroup, i, Menu.NONE, session.translate(session.getTab(i).getId()));
        }
        List<IndexedItem> themes = session.getAppState().getFilteredItems();
        for (int i = 0; i < themes.size(); i++) {
            // Theme items use their index in the filtered list as id; selection reads the same
            // list again by that index.
            menu.add(R.id.themeGroup, i, Menu.NONE, session.translate(themes.get(i).getId()));
        }
        addAudioItems(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Save shows only over the crop screen.
        menu.findItem(R.id.saveCrop).setVisible(getShownFragment() instanceof CropFragment);
        // Selection actions need the chapter pane to be the shown fragment and to hold selected
        // elements.
        menu.setGroupVisible(R.id.selectionGroup, chapterPane != null && getShownFragment() == chapterPane && chapterPane.hasSelectedElements());
        // Tabs show only on the pane, and only when a second tab exists.
        menu.setGroupVisible(R.id.tabGroup, chapterPane != null && getShownFragment() == chapterPane && getReadingSession().getTab(1) != null);
        prepareAudioItems(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Audio items are handled first, and handling stops there.
        if (selectAudioItem(item)) {
            return true;
        }
        if (item.getItemId() == R.id.saveCrop && getShownFragment() instanceof CropFragment) {
            String path = ((CropFragment) getShownFragment()).saveCroppedImage();
            // A null path leaves the crop screen open; a saved path is shown in a toast and the
            // screen closed.
            if (path != null) {
                Toast.makeText(this, path, Toast.LENGTH_LONG).show();
                closeShownFragment();
            }
            return true;
        }
        if (item.getItemId() == R.id.settings) {
            new SettingsDialog(this).show();
            return true;
        }
        // The small ids of highlight, tab and theme items overlap, so they are told apart by
        // group.
        if (item.getGroupId() == R.id.selectionHighlight) {
            chapterPane.highlightSelectedElements(item.getItemId());
        } else if (item.getItemId() == R.id.selectionBookmark) {
            chapterPane.toggleBookmark();
        } else if (item.getItemId() == R.id.selectionCopy) {
            chapterPane.copySelectedText();
        } else if (item.getItemId() == R.id.selectionShare) {
            chapterPane.shareSelectedText();
        } else if (item.getItemId() == R.id.selectionClear) {
            chapterPane.clearAnnotations();
        } else if (item.getGroupId() == R.id.tabGroup) {
            // Sets the tab for pane 0, then redraws the page.
            getReadingSession().setTabIndex(0, item.getItemId());
            chapterPane.refreshPage();
        } else if (item.getGroupId() == R.id.themeGroup) {
            // The theme is saved in the preferences and applied to whichever fragment is shown.
            String theme = getReadingSession().getAppState().getFilteredItems().get(item.getItemId()).getId();
            getReadingSession().getAppState().setTheme(theme);
            getState().edit().putString("theme", theme).apply();
            if (getShownFragment() instanceof ChapterFragment) {
                ((ChapterFragment) getShownFragment()).applyColors();
            } else if (getShownFragment() instanceof ContentsFragment) {
                ((ContentsFragment) getShownFragment()).refreshBackground();
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        // Every item handled in this chain rebuilds the menu.
        invalidateOptionsMenu();
        return true;
    }

    @Override
    public boolean hasSearch() {
        // Always true, unlike hasSearchFeature, which asks the app state.
        return true;
    }

    public boolean hasSearchFeature() {
        return getReadingSession().getAppState().isFeatureEnabled("search");
    }

    public boolean isSyncEnabled() {
        return getReadingSession().getAppState().isFeatureEnabled("sync");
    }

    public AIManager getAIManager() {
        return aiManager;
    }

    public Config getAudioPlayer() {
        return audioPlayer;
    }

    public PlaybackController getPlaybackController() {
        return playbackController;
    }

    public AppSettingsProvider getSettingsProvider() {
        // Created on first use and kept for the activity's life.
        if (settingsProvider == null) {
            settingsProvider = new AppSettingsProvider(this);
        }
        return settingsProvider;
    }

    /**
     * Starts the screen again, so that it takes up the library afresh.
     */
    @Override
    public void onNeedToReloadLibrary() {
        // Recreating saves state and runs onCreate again with the bundle.
        recreate();
    }

    @Override
    public void onFragmentDestroyed(SearchBaseFragment fragment) {
        // Cleared only if the app still holds this fragment, so a newer search fragment is not
        // dropped.
        if (getApp().getSearchBaseFragment() == fragment) {
            getApp().setSearchBaseFragment(null);
        }
    }

    @Override
    protected void onDestroy() {
        // Only a finishing host cancels downloads and drops the host role; a recreation keeps
        // both, and the new activity takes them over in onCreate.
        if (getApp().getHost() == this && isFinishing()) {
            getApp().getAudioDownloadManager().cancelAll();
            getApp().setHost(null);
        }
        super.onDestroy();
    }

    /**
     * Shows the downloads in one notification: title, message and overall percentage.
     */
    @Override
    public void updateDownloadNotification(String title, String message, int progress) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel with an existing id does not add another, so this is done on every
        // update; the title serves as the channel name.
        manager.createNotificationChannel(
                new NotificationChannel(DOWNLOAD_CHANNEL, title, NotificationManager.IMPORTANCE_LOW));
        // The icon shows progress below 100 and done from 100; setOnlyAlertOnce keeps repeated
        // updates from alerting again. E.g. 40 gives the download icon and "40%".
        Notification notification = new Notification.Builder(this, DOWNLOAD_CHANNEL)
                .setSmallIcon(progress < 100 ? android.R.drawable.stat_sys_download : android.R.drawable.stat_sys_download_done)
                .setContentTitle(title)
                .setContentText(message)
                .setSubText(progress + "%")
                .setProgress(100, progress, false)
                .setOnlyAlertOnce(true)
                .build();
        manager.notify(DOWNLOAD_NOTIFICATION, notification);
    }

    /**
     * The file is one of the current chapter's resources, or else one at the root of the app's
     * files; one that is not there but in the app's assets is copied to the cache and played.
     */
    @Override
    public void playAudioFile(String file, AudioCommand.Completion completion) {
        ReadingSession session = getReadingSession();
        // The path comes first from the session's resource lookup.
        String path = session.getResourcePath(file, session.getCurrentBook(), session.getCurrentChapter());
        // A downloaded recording with the same file name replaces it.
        path = getDownloadedAudio(file, path);
        File copy = new File(getCacheDir(), file);
        // The asset is copied only when no file exists at the path; a failed copy keeps the
        // earlier path.
        if (!new File(path).isFile() && MediaUtils.copyAsset(this, file, copy.getPath())) {
            path = copy.getPath();
        }
        getAudioService().play(path, completion);
    }

    /**
     * The location of the shown chapter's downloaded recording of that file name, else the path.
     */
    private String getDownloadedAudio(String file, String path) {
        // The first matching segment's location is used.
        for (Segment segment : getChapterAudio(true)) {
            if (file.equals(segment.getContentItem().getFileName())) {
                return segment.getContentItem().getLocation();
            }
        }
        return path;
    }

    /**
     * The shown chapter's recordings from a download or API source that are, or are not yet, on
     * the device.
     */
    private List<Segment> getChapterAudio(boolean downloaded) {
        List<Segment> segments = new ArrayList<>();
        // Segments with no media source or another source type are left out, so the true and false
        // lists split only the download and API-sourced segments.
        for (Segment segment : shownChapter.getSegments()) {
            MediaSource source = getReadingSession().getMediaSource(segment.getContentItem());
            if (source != null && (source.getSourceType() == SourceType.DOWNLOAD || source.getSourceType() == SourceType.FCBH)
                    && segment.getContentItem().isDownloaded() == downloaded) {
                segments.add(segment);
            }
        }
        return segments;
    }

    /**
     * Queues the shown chapter's recordings that are not yet on the device.
     */
    private void downloadAudio() {
        DownloadQueue queue = new DownloadQueue();
        for (Segment segment : getChapterAudio(false)) {
            // Each missing recording is queued as an item for the shown book and chapter; an empty
            // queue is passed on too.
            queue.add(new AudioItem(shownBook, shownChapter, segment));
        }
        getApp().getAudioDownloadManager().addDownloads(queue, this);
    }

    /**
     * A chapter newly shown has its recordings downloaded by themselves when the audio download
     * mode says so.
     */
    private void autoDownloadAudio() {
        // The chapter is compared by identity and recorded before queuing, so later pages of the
        // same chapter skip it; when auto-download is off, audioChapter is left alone and a later
        // open checks again.
        if (shownChapter != audioChapter && SearchBaseFragment.shouldAutoDownload(getReadingSession().getAppState(), this)) {
            audioChapter = shownChapter;
            downloadAudio();
        }
    }

    private void addAudioItems(Menu menu) {
        ReadingSession session = getReadingSession();
        menu.add(Menu.NONE, R.id.downloadAudio, Menu.NONE, session.translate("Menu_Download_Audio"));
        menu.add(Menu.NONE, R.id.cancelDownloads, Menu.NONE, session.translate("Menu_Cancel_Download"));
        menu.add(Menu.NONE, R.id.deleteAudio, Menu.NONE, session.translate("Menu_Delete_Audio"));
    }

    /**
     * On the chapter pane: Download while recordings are missing, Delete while some are on the
     * device; Cancel while downloads run.
     */
    private void prepareAudioItems(Menu menu) {
        // Downloads count as running while the manager's queue is not empty.
        boolean running = !getApp().getAudioDownloadManager().getQueue().isEmpty();
        boolean pane = chapterPane != null && getShownFragment() == chapterPane;
        // E.g. for a chapter with two recordings, one on the device, Download and Delete both show
        // unless a download runs.
        menu.findItem(R.id.downloadAudio).setVisible(pane && !running && !getChapterAudio(false).isEmpty());
        menu.findItem(R.id.cancelDownloads).setVisible(running);
        menu.findItem(R.id.deleteAudio).setVisible(pane && !running && !getChapterAudio(true).isEmpty());
    }

    /**
     * Returns false for any other item so that onOptionsItemSelected goes on.
     */
    private boolean selectAudioItem(MenuItem item) {
        AudioDownloadManager manager = getApp().getAudioDownloadManager();
        if (item.getItemId() == R.id.downloadAudio) {
            downloadAudio();
        } else if (item.getItemId() == R.id.cancelDownloads) {
            manager.cancelAll();
        } else if (item.getItemId() == R.id.deleteAudio) {
            for (Segment segment : getChapterAudio(true)) {
                // Each downloaded recording is deleted with a bookmark of the shown book, chapter
                // and segment number.
                manager.deleteDownload(segment.getContentItem(), new Bookmark(shownBook.getId(), shownChapter.getId(), segment.getNumber()));
            }
        } else {
            return false;
        }
        invalidateOptionsMenu();
        return true;
    }

    @Override
    public void onDownloadProgress(Item item) {
    }

    @Override
    public void onDownloadSuccessful(Item item) {
        // Sent through runOnUiThread, so the menu refresh runs on the UI thread whichever thread
        // reports.
        runOnUiThread(this::invalidateOptionsMenu);
    }

    @Override
    public void onAlreadyDownloaded(AudioItem item) {
        runOnUiThread(this::invalidateOptionsMenu);
    }

    @Override
    public void onDownloadFailed(Item item) {
        // Both kinds of failure share one toast.
        showDownloadFailure(item);
    }

    @Override
    public void onUrlRequestFailed(AudioItem item) {
        showDownloadFailure(item);
    }

    @Override
    public void onDownloadCancelled(Item item) {
        runOnUiThread(this::invalidateOptionsMenu);
    }

    /**
     * A toast with the failure's reason, or the connection hint when it gives none.
     */
    private void showDownloadFailure(final Item item) {
        runOnUiThread(() -> {
            // Shows the item's own error text, or the translated connection hint when it has none,
            // then refreshes the menu.
            Toast.makeText(this, StringUtils.isNotEmpty(item.getErrorMessage()) ? item.getErrorMessage()
                    : getReadingSession().translate("Audio_Check_Connection"), Toast.LENGTH_LONG).show();
            invalidateOptionsMenu();
        });
    }
}
