/*
 * Shows one page of a chapter in a BookViewer web view and reacts to what happens inside it.
 * showPage decides what to draw (a rendered page, an intro page, a quiz, an assistant page, a
 * Bloom player URL, or only a top image on dark-background layouts), and loadPage hands it to the
 * viewer. Page scripts report back through handleViewerMessage, handleBloomPlayerMessage and
 * public callbacks such as addVersePosition and scrollToVerseRange. Scroll tracking shares scale,
 * scrollY and the verse and section position maps, and position lookups return null until
 * resetVersePositionsPublic clears the pending flag. The host activity must implement all nine
 * listener types cast in onAttach.
 */
package app.chapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.shell.BaseActivity;
import app.shell.IconIds;
import app.shell.PermissionUtils;

import app.reading.AudioSettings;
import app.reading.Bookmark;
import app.reading.BookPageSelection;
import app.reading.Book;
import app.reading.Chapter;
import app.reading.PageAudio;
import app.reading.PageContent;
import app.reading.PageTimings;
import app.reading.ReadingSession;

import audio.download.AudioEventListener;
import audio.download.AudioSearchTask;
import audio.download.AudioSource;
import audio.download.VideoDownload;

import media.ImageLayout;
import media.ImageRegion;
import content.MediaSource;
import config.Preferences;
import media.SelectorUtils;
import content.SourceType;
import media.ItemType;
import media.WrapMode;

import playback.AudioCommand;
import playback.DownloadItem;
import app.media.PlaybackState;

import views.BookViewer;
import views.ShareHelper;
import views.TopGifView;
import views.TopImageView;
import views.FontSizeListener;
import views.TapListener;
import views.ViewerCallbacks;
import views.VideoActionListener;

import transition.Transition;
import transition.TransitionGenerator;
import transition.TransitionUtils;
import transition.TransitionView;

import styles.CssRule;

import fragments.FragmentIds;

import json.JsonObject;
import json.JsonParser;

import plans.PlanItem;
import plans.PlanProgress;

import quiz.Quiz;
import quiz.QuizAnswer;
import quiz.QuizHtmlBuilder;
import quiz.QuizQuestion;

import positions.PositionEntry;
import positions.PositionMap;
import positions.ScrollPosition;
import positions.SelectedElement;
import positions.SelectedElements;

import menu.ActionMenu;

import util.ColorPrefs;
import util.MediaUtils;

import render.ContentRenderer;
import layout.LayoutMode;

import core.AnnotationSaver;
import core.LayoutIds;
import core.ViewIds;

import text.DateUtils;
import text.JsEscaper;
import util.StringUtils;

import video.VideoItem;
import video.VideoList;

import popup.PopupLinkListener;

import layout.ViewerLayout;

import planning.PlanManager;

import annotations.Annotation;
import annotations.AnnotationList;
import annotations.AnnotationType;
import annotations.AnnotationWriter;

import contextmenu.ContextMenu;

import assistant.ShareSettings;
import assistant.AssistantPromptBuilder;
import assistant.ShareChannel;

import services.AudioService;

import app.builder.ConfigSource;

import config.Tab;
import config.TabRole;

import java.io.IOException;
import java.util.AbstractCollection;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.sil.app.android.scripture.ReaderJsInterfaceBuilder;
import org.sil.app.lib.common.ai.AIProvider;
import org.sil.app.lib.common.ai.BaseAIManager;
import org.sil.app.lib.common.ai.Messages;
import org.sil.app.lib.common.ai.ResponseListener;

/**
 * Of the gesture callbacks, only the double-tap listener set up in setupGestureDetectors does
 * work; the plain OnGestureListener methods below all return false or do nothing. The transition
 * listener half restarts the top gif each time a pan of the top image ends.
 */
public class ChapterFragment extends BaseFragment implements GestureDetector.OnGestureListener, TransitionView.TransitionListener {
    private View rootView;
    private BookViewer bookViewer;
    /**
     * The page actually on screen, set by showPage from getCurrentPage. It is null for an intro
     * page or before the first draw, and the annotation methods (toggleBookmark,
     * removeHighlighting, addReference) dereference it, so they assume a real page is shown.
     */
    private AudioSettings currentPage = null;
    private String bookId = "";
    private String bookCollectionId = "";
    /**
     * Pager position read from the arguments in onCreateView; -1 until then. It counts an intro
     * page as position 0 when the chapter has one and is mirrored for right-to-left books; see
     * getCurrentPage.
     */
    private int pageIndex = -1;
    private TopImageView topImageView = null;
    private TopGifView topGifView = null;
    private TextView viewerButton = null;
    /**
     * Last font size applied to the page, in pixels. It starts at 0, so refreshFontSize re-applies
     * the configured size whenever the two differ.
     */
    private int fontSize = 0;
    private int lineHeight = 0;
    /**
     * Viewer zoom factor captured whenever positions are collected. Position maps hold document
     * coordinates from JavaScript: multiplying by scale gives scroll pixels, dividing a scroll
     * value by it gives document coordinates. While it is 0, getScrollPosition and
     * getCurrentPositionId return null.
     */
    private float scale;
    /**
     * Element id to document top-y maps filled asynchronously by collectSectionPositions and
     * collectVersePositions through the script callbacks addSectionPosition and addVersePosition.
     */
    private PositionMap sectionPositions;
    private PositionMap versePositions;
    private VideoItem currentVideo;
    private long lastScaleTime = 0;
    /**
     * Last non-zero mode passed to highlightElement; a value of 2 makes scrollToVerseRange scroll
     * smoothly whatever the distance.
     */
    private int scrollMode = 0;
    /**
     * Set after every viewer message. The single-tap confirmation that follows a link tap is then
     * swallowed instead of toggling the screen, and onSingleTapConfirmed clears it again.
     */
    private boolean messageHandled = false;
    /**
     * sectionsStale and versesStale are set when font size or line height changes and the text
     * reflows; they make the next scroll or save recollect positions. versePositionsPending stays
     * true from collectVersePositions until resetVersePositionsPublic, and blocks every lookup in
     * versePositions until then.
     */
    private boolean sectionsStale = false;
    private boolean versesStale = false;
    private boolean versePositionsPending = false;
    /**
     * Element id waiting for the viewer to become ready. scrollToElement retries it every 100 ms
     * through scrollRetryRunnable, and onResumeScroll also retries it.
     */
    private String pendingScrollId = null;
    private int topOffset = 0;
    /**
     * Position id restored from saved state in onCreateView; handlePageLoaded scrolls to it in
     * preference to the session's pending verse id.
     */
    private String savedPositionId = null;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable scrollRetryRunnable;
    /**
     * Scroll offset in screen pixels, read in savePosition and saved by savePositionState only
     * when above 0.
     */
    private int scrollY = 0;
    /**
     * Last range strings passed to scrollToVerseRange; a repeat of the same pair is ignored.
     */
    private String lastScrollTop;
    private String lastScrollBottom;
    /**
     * Time of the last touch on the viewer. savePosition reports a position only within one second
     * of it, so scrolls the code makes itself are not reported as reading positions.
     */
    private long lastScrollTime = 0;
    private boolean textHidden = false;
    /**
     * One-based index of the quiz question shown. 0 means none chosen yet and becomes 1 on first
     * use in getCurrentQuizQuestion.
     */
    private int quizQuestionIndex = 0;
    private boolean positionTrackingEnabled = true;
    private ContextMenu contextMenu;
    private GestureDetector gestureDetector = null;
    private ScaleGestureDetector scaleDetector = null;
    private SelectedElements selectedElements;
    private TapListener tapListener = null;
    private PageLoadedListener pageLoadedListener = null;
    private FontSizeListener fontSizeListener = null;
    private ScrollPositionListener scrollListener = null;
    private PopupLinkListener popupLinkListener = null;
    private VerseSelectedListener verseListener = null;
    private AudioEventListener audioListener = null;
    private ViewerLayout.LayoutListener layoutListener = null;
    private SelectedTextListener selectedTextListener = null;
    private PopupWindow popupWindow;
    private ContentRenderer dataRenderer;
    /**
     * Scroll offset reported with the previous position, handed to the listener as the previous
     * scroll Y and used by checkPlanProgress as the top of the visible area.
     */
    private int savedScrollY = 0;
    private Runnable bookmarkRefreshRunnable;
    /**
     * False while a code-locked quiz shows its code entry page, which blocks the double-tap
     * handler; getQuizHtml sets it true again once the quiz is available.
     */
    private boolean quizAnswered = true;

    /**
     * Pairs with disablePositionTracking in handlePlanAction. savePosition does nothing while
     * tracking is off, so any scroll caused by hiding the plan block within the next second is not
     * reported.
     */
    private void enablePositionTrackingLater() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                positionTrackingEnabled = true;
            }
        }, 1000);
    }

    /**
     * The double-tap listener is the one that forwards taps to tapListener; the fragment itself is
     * registered as the plain gesture listener, but those callbacks are no-ops.
     */
    private void setupGestureDetectors()
    {
        gestureDetector = new GestureDetector(getActivity(), this);
        gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double taps are ignored while a code-locked quiz is waiting for its code.
                if (quizAnswered) {
                    tapListener.onScreenDoubleTap();
                }
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A confirmed single tap that came right after a handled viewer message (a link
                // tap) is dropped once, then the flag resets so the next tap gets through.
                if (! messageHandled) {
                    tapListener.onScreenTap();
                }
                ChapterFragment.this.messageHandled = false;
                return false;
            }
        });
        // With the pinch-zoom feature off, scaleDetector stays null and the touch listener skips
        // it.
        if (supportsPinchZoom()) {
            scaleDetector = new ScaleGestureDetector(getActivity(), new ScaleListener());
        }
    }

    /**
     * The page marks a long element as a chain of ids: the element itself, or failing that id plus
     * 'a', then id+'+1', id+'+2' and so on. Each part found is faded from colorStart to colorEnd
     * over 3000 ms by the page's own fade function.
     */
    private void fadeElement(String elementId, String colorStart, String colorEnd, String shadeOfGrey) {
        runScript("(function fadeElement(id) { var i = 0; var el = document.getElementById(id); if (!el) { " +
                " el = document.getElementById(id + 'a'); }" +
                "while (el) { " +
                " fade(el, " + JsEscaper.quote(colorStart) + ", " + JsEscaper.quote(colorEnd) + ", '" + shadeOfGrey + "', 3000); " +
                " i++; " +
                " el = document.getElementById(id + '+' + i); } })('" + elementId + "')");
    }

    /**
     * Only pages with an image layout get a pan. Its duration comes from getPageDelay, so the
     * movement lasts as long as the page's audio, or 5 seconds without audio.
     */
    private void setupPageTransition(AudioSettings page) {
        if (page.hasImageLayout()) {
            long delay = getPageDelay(page);
            PageTransition transition = new PageTransition(page.getImageLayout(), delay);
            topGifView.setTransitionGenerator(transition);
            topGifView.setTransitionListener(this);
        }
    }

    /**
     * Runs at most once per chapter: the searched-for-audio flag is stored in the chapter
     * preferences before the task starts, so a failed or empty search is not repeated. It also
     * needs downloads allowed, playback off, audio support and at least one FCBH, download or
     * folder source.
     */
    private void searchForAudio() {
        Chapter chapter = getCurrentBook();
        boolean downloadAllowed = !PermissionUtils.isDownloadBlocked();
        if (downloadAllowed &&
                getPlaybackState() == PlaybackState.OFF &&
                chapter.hasAudioSupport() &&
                ! chapter.getPreferences().getBoolean("searched-for-audio", false) &&
                (chapter.hasSourceType(SourceType.FCBH) ||
                        chapter.hasSourceType(SourceType.DOWNLOAD) ||
                        chapter.hasSourceType(SourceType.FOLDER))) {
            chapter.getPreferences().putBoolean("searched-for-audio", true);
            AudioSource src = getRenderingEngine().getAudioSource();
            if (src != null) {
                AudioSearchTask task = new AudioSearchTask();
                task.setSource(src);
                task.setSession(getReadingSession());
                task.setChapter(chapter);
                task.execute();
            }
        }
    }

    /**
     * transformText rewrites links only in Bloom books, mapping them through toAssetPath; other
     * books get their text back unchanged. The page-loaded, resume-scroll and page-saved callbacks
     * route to handlePageLoaded, scrollToElement and savePosition.
     */
    private void setupViewerBridge(BookViewer viewer, String jsInterface) {
        Object jsInterfaceHolder = createJsInterface();
        viewer.setup(new ViewerCallbacks() {
            @Override
            public String transformText(String text) {
                if (! Chapter.isBloomBook(getCurrentBook())) {
                    return text;
                }
                return toAssetPath(text);
            }

            @Override
            public boolean isNativeViewer() {
                return !isBloomPlayerPage();
            }

            @Override
            public void onMessage(String message) {
                handleViewerMessage(message);
            }

            @Override
            public void onPageLoaded() {
                handlePageLoaded();
            }

            @Override
            public void onResumeScroll() {
                if (hasPendingScroll()) {
                    scrollToElement(pendingScrollId);
                }
            }

            @Override
            public void onPageSaved() {
                savePosition();
            }
        }, getActivity(), jsInterfaceHolder, jsInterface);
    }

    /**
     * Scripts are dropped silently when the viewer has been released or not yet created, so
     * callers need no null check of their own.
     */
    private void runScript(String script) {
        if (isViewerReady()) {
            getViewer().evaluate(script);
        }
    }

    /**
     * The bridge is set up before prepare and startViewer, so the interface object exists before
     * any page loads.
     */
    private void setupViewer() {
        BookViewer viewer = getViewer();
        setupViewerBridge(viewer, getJsInterfaceName());
        viewer.setBackgroundColor(getBackgroundColor());
        viewer.prepare();
        setupGestureDetectors();
        // Every touch feeds both detectors and stamps lastScrollTime, which savePosition checks
        // through wasRecentlyTapped before reporting a scroll position.
        viewer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean result;
                if (scaleDetector != null) {
                    scaleDetector.onTouchEvent(motionEvent);
                }
                result = gestureDetector.onTouchEvent(motionEvent);
                lastScrollTime = System.currentTimeMillis();
                return result;
            }
        });
        if (isLongPressSelectBlocked()) {
            viewer.disableLongPressSelect();
        }
        viewer.startViewer();
    }

    /**
     * The reference must be attached before saving so the stored bookmark knows its book, chapter
     * and page; the refresh then redraws with the new annotation.
     */
    private void saveBookmark(Annotation annotation) {
        AnnotationSaver saver = new AnnotationSaver(getBaseActivity(), getReadingSession());
        addReference(annotation);
        saver.saveBookmark(getBook(), getCurrentBook(), getCurrentPage(), annotation);
        getRenderingEngine().refresh();
    }

    private String getAnswerFeedbackAudio(boolean correct) {
        return getCurrentBook().getQuiz().getFeedbackAudio(correct);
    }

    /**
     * Long-press selection is disabled when there is no book, when the book does not allow it, or
     * on quiz chapters, where taps are used to answer.
     */
    private boolean isLongPressSelectBlocked() {
        Book book = getBook();
        return book == null || !book.getPreferences().getBoolean("bc-allow-long-press-select") || Chapter.isQuizChapter(getCurrentBook());
    }

    private void saveHighlights(AnnotationList highlights) {
        AnnotationSaver saver = new AnnotationSaver(getBaseActivity(), getReadingSession());
        addReferences(highlights);
        saver.saveHighlights(getBook(), getCurrentBook(), getCurrentPage(), highlights);
        getRenderingEngine().refresh();
    }

    /**
     * Viewer height minus the top offset the page reports through setTopOffsetValue.
     */
    private int getVisibleViewerHeight() {
        return getViewer().getMeasuredHeight() - getTopOffset();
    }

    private boolean supportsPinchZoom() {
        return hasFeature("pinch-zoom");
    }

    private void removeBookmarks(AnnotationList bookmarks) {
        AnnotationSaver saver = new AnnotationSaver(getBaseActivity(), getReadingSession());
        saver.deleteAnnotations(getBook(), getCurrentBook(), getCurrentPage(), bookmarks);
        getRenderingEngine().refresh();
    }

    private boolean playsVideoInViewer() {
        return true;
    }

    /**
     * Nothing is saved at the top of the page; onCreateView then finds no position id and
     * handlePageLoaded falls back to the session's pending verse.
     */
    private void savePositionState(Bundle bundle) {
        if (scrollY > 0) {
            String positionId = getCurrentPositionId(true);
            if (StringUtils.isNotEmpty(positionId)) {
                bundle.putString("state-current-position-id", positionId);
                logDebug("Save position: " + positionId);
            }
        }
    }

    // Maps a Bloom book link onto the book's folder in the assets
    private String toAssetPath(String url) {
        // Example: a link ending in ab12-cd/index.htm gives chapter id ab12-cd and file index.htm;
        // if that chapter's file is named book.htm, the result is the asset path books/<book
        // id>/ab12-cd/book.htm. Greedy matching picks the last hex-and-dash folder. A non-matching
        // link, or one naming an unknown chapter, is returned unchanged.
        Pattern pattern = Pattern.compile(".*/([0-9a-fA-F-]+)/(.+)");
        Matcher m = pattern.matcher(url);
        String filePath = url;
        if (m.matches()) {
            String chapterId = m.group(1);
            String fileName = m.group(2);
            if (chapterId != null && fileName != null) {
                Book book = getBook();
                Chapter chapter = book.getChapter(chapterId);
                if (chapter != null) {
                    // Only encoded spaces are decoded, matching buildBloomPlayerUrl, which encodes
                    // spaces as %20.
                    fileName = fileName.replace("%20", " ");
                    if (fileName.startsWith("index.htm") &&
                            ! chapter.getFileName().equalsIgnoreCase("index.htm")) {
                        fileName = fileName.replace("index.htm", chapter.getFileName());
                    }
                    filePath = "file:///android_asset/books/" + book.getId() + "/" + chapter.getId() + "/" + fileName;
                    Log.d("AB-Bloom", "Bloom book path: " + filePath);
                }
            }
        }
        return filePath;
    }

    /**
     * If the viewer exists but is not ready, the id is parked and the method runs again 100 ms
     * later through scrollRetryRunnable, repeating until ready. Once ready, stale position maps
     * are recollected first. The script then takes the top of the first element part and the
     * bottom of the last, converts both to document coordinates with pageYOffset and asks
     * JsInterface.scrollToYPos to scroll. If no part exists, no scroll is requested, but the
     * pending id is still cleared.
     */
    private void scrollToElement(String verseId) {
        if (isViewerReady()) {
            if (! bookViewer.isReady()) {
                logDebug("Not ready to scroll yet");
                this.pendingScrollId = verseId;
                handler.postDelayed(scrollRetryRunnable, 100);
            }
            else {
                scale = bookViewer.getScale();
                if (sectionsStale || sectionPositions == null) {
                    collectSectionPositions();
                }
                if (versePositions == null || versesStale) {
                    collectVersePositions();
                }
                runScript("(function scrollToElement(id) { var found = false; var i = 0; var el = document.getElementById(id); var yTop = 0; var yBottom = 0;" +
                        " if (!el) {  el = document.getElementById(id + 'a'); }" +
                        "while (el) { " +
                        " var rect = el.getBoundingClientRect(); " +
                        " if (rect) { " +
                        "   if (yTop == 0) { yTop = rect.top; } " +
                        "   yBottom = rect.bottom; " +
                        "   found = true; " +
                        " } " +
                        " i++; " +
                        " el = document.getElementById(id + '+' + i); }" +
                        "if (found) { " +
                        " yTop = yTop + window.pageYOffset; " +
                        " yBottom = yBottom + window.pageYOffset; " +
                        " JsInterface.scrollToYPos(yTop, yBottom); } })('" + verseId + "')");
                pendingScrollId = null;
            }
        }
    }

    /**
     * Returns the Chapter whose id is bookId, or null when the fragment or book is not ready. As a
     * side effect it makes the rendering engine load a chapter that is not loaded yet, so every
     * caller may trigger that load.
     */
    private Chapter getCurrentBook() {
        if (isReady()) {
            Book book = getBook();
            if (book != null) {
                Chapter chapter = book.getChapter(getBookId());
                if (chapter != null && ! chapter.isLoaded()) {
                    getRenderingEngine().setCurrentChapter(book, chapter);
                }
                return chapter;
            }
        }
        return null;
    }

    /**
     * Pane 0 compares page objects by identity; on an intro page it counts as current when the
     * session has no current verse or only a placeholder. Pane 1 compares page numbers, using 0
     * for a missing page, so an intro page matches a session without a verse. Any other pane is
     * never current, and handlePageLoaded then skips scrolling and audio search.
     */
    private boolean isShowingCurrentPage() {
        ReadingSession session = getReadingSession();
        if (session == null) {
            return false;
        }
        int paneIndex = getPaneIndex();
        if (paneIndex == 0) {
            if (getCurrentBook().hasIntroPage() && (currentPage == null || currentPage.isPlaceholder())) {
                return !session.hasCurrentVerse() || session.getCurrentVerse().isPlaceholder();
            }
            return currentPage == session.getCurrentVerse();
        }
        if (paneIndex == 1) {
            int pageNumber = currentPage != null ? currentPage.getNumber() : 0;
            int currentNumber = session.hasCurrentVerse() ? session.getCurrentVerse().getNumber() : 0;
            return pageNumber == currentNumber;
        }
        return false;
    }

    /**
     * A tab index above 0 maps the fragment's chapter and page to the matching location in that
     * tab's content; tab 0 uses them as they are.
     */
    private BookPageSelection getCurrentBookAndPage() {
        Chapter chapter = getCurrentBook();
        AudioSettings page = currentPage;
        int tabIndex = getTabIndexOfPane(getPaneIndex());
        return tabIndex > 0 ? getReadingSession().getLocationAtTab(getBook(), chapter, page, tabIndex) : new BookPageSelection(getBook(), chapter, page);
    }

    private boolean shouldShowDarkBackground() {
        return isDualPane() && Chapter.hasDarkBackground(getCurrentBook());
    }

    /**
     * Unlike getCurrentBookAndPage, a page not yet drawn falls back to the page from the pager
     * index, then to the chapter's intro, and the lookup always goes through getLocationAtTab.
     */
    private BookPageSelection getCurrentBookAndPageOrDefault() {
        int tabIndex = getTabIndexOfPane(getPaneIndex());
        AudioSettings currentPage = this.currentPage;
        if (currentPage == null) {
            currentPage = getCurrentPage();
        }
        if (currentPage == null && getCurrentBook().hasIntroPage()) {
            currentPage = getCurrentBook().getIntroduction();
        }
        return getReadingSession().getLocationAtTab(getBook(), getCurrentBook(), currentPage, tabIndex);
    }

    private boolean isBloomPlayerPage() {
        Chapter chapter = getCurrentBookAndPageOrDefault().getChapter();
        return chapter != null && chapter.isBloomPlayerChapter();
    }

    private boolean hasPendingScroll() {
        return StringUtils.isNotEmpty(pendingScrollId);
    }

    private void selectElementsBefore(String startId) {
        if (StringUtils.isNotEmpty(startId)) {
            runScript("selectElements('" + startId + "');");
        }
    }

    /**
     * Example: a right-to-left book whose chapter has an intro and 5 pages counts 6 positions;
     * pager index 0 becomes 6 - 0 - 1 = 5, minus 1 for the intro gives 4, the last page. Pager
     * index 5 becomes 0, then -1, which returns null and means the intro page. Hiding empty
     * chapters changes which list is indexed.
     */
    private AudioSettings getCurrentPage() {
        Chapter chapter = getCurrentBook();
        if (chapter != null) {
            List pages;
            if (hasFeature("hide-empty-chapters")) {
                pages = chapter.getNonEmptyVerses();
            } else {
                pages = chapter.getVerses();
            }
            if (pages != null) {
                int index = getPageIndex();
                if (getBook().isRightToLeft()) {
                    index = getPageCount(chapter, pages) - index - 1;
                }
                if (chapter.hasIntroPage()) {
                    index--;
                }
                if (index >= 0 && index < pages.size()) {
                    return (AudioSettings) pages.get(index);
                }
            }
        }
        return null;
    }

    private int getCurrentPageNumber() {
        return getCurrentPage() != null ? getCurrentPage().getNumber() : 0;
    }

    /**
     * canRotate wins over landscape; with neither, the screen is locked to portrait.
     */
    private void applyOrientationParams(JsonObject data) {
        JsonObject params = data.getObject("params");
        boolean canRotate = params.getBoolean("canRotate");
        boolean landscape = params.getBoolean("landscape");
        if (canRotate) {
            allowRotation();
        } else if (landscape) {
            lockLandscape();
        } else {
            lockPortrait();
        }
    }

    /**
     * The theme-specific content colour is used when present, otherwise the given default.
     */
    private String getColorSetting(String name, String defaultColor) {
        String color = getConfigSource().getContentSource().getColor(name, getConfigSource().getTheme());
        return StringUtils.isNotEmpty(color) ? color : defaultColor;
    }

    private QuizQuestion getCurrentQuizQuestion() {
        Quiz quiz = getCurrentBook().getQuiz();
        if (quizQuestionIndex == 0) {
            quizQuestionIndex = 1;
        }
        return quiz.getQuestion(quizQuestionIndex);
    }

    /**
     * Example: scrollY 600 at scale 2 gives document y 300. With entries v1 at 100, v2 at 280 and
     * v3 at 400 in map order, v3 is the first verse id lower than 290, so end is v3 and start is
     * v2; distance 120 gives percent (400 - 300) * 100 / 120 = 83. The start is whatever entry
     * came before, which may be a non-verse id; scrollToPosition handles that case. scrollY 0
     * gives an at-top position.
     */
    private ScrollPosition getScrollPosition() {
        PositionEntry previous = null;
        ScrollPosition position = null;
        if (scale > 0.0F && versePositions != null && !versePositionsPending) {
            position = new ScrollPosition();
            if (scrollY > 0) {
                position.setAtTop(false);
                int y = (int) (scrollY / scale);
                for (PositionEntry entry : versePositions) {
                    if (entry.getPosition() > y - 10 && StringUtils.isVerseId(entry.getId())) {
                        position.setEndId(entry.getId());
                        if (previous != null) {
                            position.setStartId(previous.getId());
                            int distance = entry.getPosition() - previous.getPosition();
                            if (distance != 0) {
                                position.setPercent((entry.getPosition() - y) * 100 / distance);
                            }
                        }
                        break;
                    }
                    previous = entry;
                }
            } else {
                position.setAtTop(true);
            }
        }
        return position;
    }

    /**
     * The engine's shared renderer is reused; embedded views narrow it to the embedded width
     * before rendering.
     */
    private ContentRenderer createRenderer() {
        ContentRenderer renderer = getRenderingEngine().getRenderer();
        if (isEmbedded()) {
            renderer.setWidth(getEmbeddedWidth());
        }
        return renderer;
    }

    private void showShareChooser(String text) {
        ShareHelper helper = new ShareHelper(getActivity(), getShareConfig());
        trackShare("text", getSelectionBookmark());
        helper.share(localize("Share_Via"), text);
    }

    /**
     * Keeps the renderer in dataRenderer because the copy, share and annotate methods read
     * selected text through it later.
     */
    private String renderIntroPage(Chapter chapter, Book book) {
        getPagePreparer().preload(chapter, chapter.getIntroduction());
        dataRenderer = createRenderer();
        return dataRenderer.renderIntroPage(book, chapter);
    }

    /**
     * x and y arrive in CSS pixels from the page. Example: density 2, x 50, y 100, viewer at
     * screen (0, 200) puts the menu at (100, 200 + 200 - 160 = 240), 160 pixels above the touch.
     * The numeric ids are the menu item ids for copy, share, image and search.
     */
    private void showTextSelectionMenu(int x, int y) {
        ContextMenu menu = getContextMenu();
        menu.clear();
        ActionMenu actions = new ActionMenu();
        Preferences features = getBook().getPreferences();
        if (features.getBoolean("bc-allow-copy-text")) {
            actions.addItem(5001, IconIds.COPY, localize("Menu_Item_Copy"));
        }
        if (features.getBoolean("bc-allow-share-text")) {
            actions.addItem(5002, IconIds.SHARE, localize("Menu_Item_Share"));
        }
        if (getReadingSession().isTextOnImageAllowed() && hasFeature("text-on-image") && features.getBoolean("bc-allow-text-on-image")) {
            actions.addItem(5003, IconIds.IMAGE, localize("Menu_Item_Image"));
        }
        if (hasFeature("search")) {
            actions.addItem(5004, IconIds.SEARCH, localize("Menu_Search"));
        }
        menu.setTopOffset(getToolbarHeight());
        menu.setBottomOffset(getBottomBarHeight());
        float density = getResources().getDisplayMetrics().density;
        int[] location = new int[2];
        getViewer().getLocation(location);
        int left = location[0];
        int top = location[1];
        menu.show(actions, left + Math.round(x * density), top + Math.round(y * density) - 160, false);
    }

    /**
     * The book's copy-share message, when set, goes on a new line after the text.
     */
    private String appendCopyMessage(String text) {
        String message = getBook().getPreferences().getString("copy-share-message");
        return StringUtils.isNotEmpty(message) ? text + "\n" + message : text;
    }

    /**
     * The audio service's quiz state is reset each time the HTML is built. A locked quiz shows the
     * code entry in CODE mode, setting quizAnswered false, or the results page in AFTER mode;
     * other modes show nothing. An available quiz shows every question on single-page quizzes, or
     * only the current one.
     */
    private String getQuizHtml(Chapter chapter) {
        Quiz quiz = chapter.getQuiz();
        QuizHtmlBuilder builder = getRenderingEngine().getQuizHtmlBuilder(getBook(), chapter);
        Log.d("AB-Quiz", "Get HTML for Quiz " + chapter.getId());
        getAudioService().resetQuiz();
        boolean available = getReadingSession().evaluateRule(getBook(), chapter);
        String html;
        if (!available) {
            switch (quiz.getLockMode()) {
                case CODE:
                    html = builder.getCodeHtml();
                    quizAnswered = false;
                    break;
                case AFTER:
                    html = builder.getResultsHtml(getBook(), chapter);
                    break;
                default:
                    html = "";
                    break;
            }
        } else {
            html = "";
        }
        if (available) {
            html = quiz.isSinglePage() ? builder.getAllQuestionsHtml() : builder.getQuestionHtml(getCurrentQuizQuestion());
            quizAnswered = true;
        }
        return html;
    }

    /**
     * Apostrophes are escaped because the text goes inside a single-quoted script argument. With
     * no explanation, only the next button is shown, or nothing at all when no button is wanted.
     */
    private void showQuizExplanation(QuizQuestion question, QuizAnswer answer, boolean withNextButton) {
        String explanation = question.getExplanation(answer);
        String script;
        if (StringUtils.isNotEmpty(explanation)) {
            String text = getRenderingEngine().getQuizHtmlBuilder(getBook(), getCurrentBook()).formatExplanation(explanation).replace("'", "\\'");
            String function = withNextButton ? "showExplanationAndNextButton('" : "showExplanation('";
            script = function + text + "')";
        } else {
            if (!withNextButton) {
                return;
            }
            script = "showNextButton()";
        }
        runScript(script);
    }

    /**
     * The button appears only when the session holds more than one book and the feature is on; it
     * shows the book name at the top end and passes clicks to the layout listener.
     */
    private void setupViewerButton(FrameLayout root) {
        boolean showButton = hasFeature("layout-config-change-viewer-button");
        if (getReadingSession().getBooks().size() > 1 && showButton) {
            viewerButton = new TextView(getActivity());
            viewerButton.setPadding(12, 3, 12, 3);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, dpToPx(2), dpToPx(4), 0);
            params.gravity = Gravity.TOP | Gravity.END;
            viewerButton.setLayoutParams(params);
            updateViewerButtonStyle();
            Book book = getBook();
            if (book != null) {
                viewerButton.setText(book.getName());
            }
            root.addView(viewerButton);
            viewerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    layoutListener.onChangeViewerClicked();
                }
            });
        }
    }

    private Rect getImageRect(Drawable drawable) {
        // Example: screen 1080 by 2000 with the default 45% cap gives 900; an 800 by 1000 image
        // has ratio 1.25, and 1080 * 1.25 = 1350 exceeds 900, so the rect becomes 720 by 900.
        int width = getScreenWidth();
        int height = (int) (getScreenHeight() * getStoryImageMaxHeight() / 100.0);
        double ratio = (double) drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
        int rectWidth;
        // If the image at full width would be taller than the cap, which is a share of screen
        // height (45% by default), the width is reduced to fit. Otherwise the rect is MATCH_PARENT
        // by WRAP_CONTENT.
        if ((int) (width * ratio) > height) {
            rectWidth = (int) (height / ratio);
        } else {
            rectWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        return new Rect(0, 0, rectWidth, height);
    }

    /**
     * The image size in pixels is written into the page's image layout before any view is made,
     * because PageTransition converts fractional regions using those dimensions. Pages whose
     * layout asks for a transition get a TopGifView with a pan; others get a plain TopImageView. A
     * load error or lack of memory is logged and leaves the page without an image. Without an
     * image URL, any existing top views are removed.
     */
    private void renderTopImage() {
        String imageUrl = getTopImageUrl();
        LinearLayout layout = rootView.findViewById(ViewIds.CONTENT_LAYOUT);
        if (StringUtils.isNotEmpty(imageUrl)) {
            try {
                Drawable drawable = getImageLoader().loadImage(imageUrl);
                if (drawable != null) {
                    AudioSettings page = getCurrentBookAndPageOrDefault().getPage();
                    if (page.hasImageLayout()) {
                        float density = getResources().getDisplayMetrics().density;
                        int width = (int) (drawable.getIntrinsicWidth() * density);
                        int height = (int) (drawable.getIntrinsicHeight() * density);
                        page.getImageLayout().setWidth(width);
                        page.getImageLayout().setHeight(height);
                    }
                    if (page.hasImageLayout() && page.getImageLayout().getTransitionType() != WrapMode.NONE) {
                        topGifView = createTopGif(drawable);
                        layout.addView(topGifView, 0);
                        setupPageTransition(page);
                    } else {
                        topImageView = createTopImageView(drawable);
                        layout.addView(topImageView, 0);
                    }
                }
                // Background colours are set only after a load that did not throw; dark-background
                // layouts use black behind the picture.
                int color;
                if (shouldShowDarkBackground()) {
                    color = Color.BLACK;
                } else {
                    color = getBackgroundColor();
                }
                rootView.setBackgroundColor(color);
                layout.setBackgroundColor(color);
            } catch (IOException e) {
                Log.e("Images", "Failed to load top image: " + e.getMessage());
            } catch (OutOfMemoryError e) {
                Log.e("Images", "Out of memory error loading image '" + imageUrl + "'");
            }
        } else {
            if (topGifView != null) {
                layout.removeView(topGifView);
            }
            if (topImageView != null) {
                layout.removeView(topImageView);
            }
        }
    }

    /**
     * Auto-advance moves to the next question after a delay; otherwise the page shows its next
     * button and waits.
     */
    private void showNextOrAdvance() {
        if (getCurrentBook().getQuiz().getSettings().getBoolean("auto-advance")) {
            scheduleAutoAdvance();
        } else {
            runScript("showNextButton()");
        }
    }

    /**
     * Bloom player pages expect the interface under the other name; the same name is used when
     * registering the bridge in setupViewer.
     */
    private String getJsInterfaceName() {
        return isBloomPlayerPage() ? "ParentProxy" : "JsInterface";
    }

    /**
     * Each instance gets a new fragment id from FragmentIds.next(); the other arguments are read
     * back in onCreateView.
     */
    public static ChapterFragment newInstance(String bookId, String bookCollectionId, int pageIndex, int paneIndex) {
        ChapterFragment f = new ChapterFragment();
        Bundle args = new Bundle();
        args.putInt("fragment-id", FragmentIds.next());
        args.putString("book-id", bookId);
        args.putString("book-collection-id", bookCollectionId);
        args.putInt("page-index", pageIndex);
        args.putInt("pane-index", paneIndex);
        f.setArguments(args);
        return f;
    }

    /**
     * Only the first selected element is checked for a bookmark. The listener decides whether
     * annotation is allowed, and selectElement undoes a selection when it is not.
     */
    private boolean updateAnnotationButtons() {
        boolean hasBookmark = false;
        if (!selectedElements.isEmpty()) {
            SelectedElement element = selectedElements.get(0);
            AbstractCollection bookmarks = currentPage.getAnnotations().getBookmarks(element.getId());
            if (bookmarks != null && !bookmarks.isEmpty()) {
                hasBookmark = true;
            }
        }
        return selectedTextListener.isAnnotationAllowed(getBook(), hasBookmark);
    }

    /**
     * Annotations that already carry a reference keep it; others get one built from the book,
     * chapter, current page number and the annotation's element id.
     */
    private void addReference(Annotation annotation) {
        if (! annotation.hasReference()) {
            Bookmark bookmark = new Bookmark(getBook().getId(), getCurrentBook().getId(), currentPage.getNumber());
            bookmark.setElementId(annotation.getElementId());
            annotation.setReference(bookmark);
        }
    }

    private PageContent getCurrentPageContent() {
        BookPageSelection selection = getCurrentBookAndPageOrDefault();
        return selection.hasPage() ? selection.getPage().getContent() : null;
    }

    /**
     * Clears the hidden-text state and redraws the page through showText.
     */
    private void handleAssistantRequest(String input) {
        showText();
    }

    private void addReferences(AnnotationList highlights) {
        Iterator iterator = highlights.iterator();
        while (iterator.hasNext()) {
            addReference((Annotation) iterator.next());
        }
    }

    /**
     * A setting of 0 or absent means 45 percent of the screen height.
     */
    private int getStoryImageMaxHeight() {
        int maxHeight = getCurrentBook().getPreferences().getInt("story-image-max-height");
        return maxHeight == 0 ? 45 : maxHeight;
    }

    /**
     * Running AI threads are stopped first so an older reply cannot write into the new response
     * page. The response skeleton is loaded before the request is sent. Listener callbacks go
     * through the main-thread handler, so they may arrive on any thread; failures also hide the
     * typing cursor.
     */
    private void askAssistant(ShareChannel topic) {
        stopAssistant();
        ResponseListener listener = new ResponseListener() {
            @Override
            public void onFailure(String message) {
                runPluginScriptLater(message);
                runScriptLater("hideCursor();");
                Log.i("AB-Assistant", "Response Failure: " + message);
            }

            @Override
            public void onResponseError(String message) {
                runPluginScriptLater("Error: " + message);
                runScriptLater("hideCursor();");
                Log.i("AB-Assistant", "Response Error: " + message);
            }

            @Override
            public void onResponseSuccess(String message) {
                runPluginScriptLater(message);
            }
        };
        ShareSettings assistant = getReadingSession().getShareSettings();
        Bookmark selection = getSelectionBookmark();
        Messages messages = getReadingSession().buildMessages(topic, selection);
        AssistantPromptBuilder builder = new AssistantPromptBuilder(getReadingSession(), assistant);
        builder.setStyles(getConfigSource().getAssistantConfig().getStyles());
        String html = builder.buildResponseHtml(topic, buildSelectionBookmark(), "");
        getViewer().loadHtml(html);
        AIProvider provider = assistant.getAssistant();
        getAIManager().sendMessages(messages, listener, topic.getId(), provider.getAssistantId());
    }

    private void stopAssistant() {
        BaseAIManager manager = getAIManager();
        if (manager != null) {
            manager.stopThreads();
        }
    }

    /**
     * Inside a bordered row the viewer gets width 0 with weight 1, filling the space between the
     * side borders. In two-pane layouts with a second pane, a 12-pixel margin separates the panes:
     * below pane 0, above the other.
     */
    private void setupBookView(LinearLayout root, boolean weighted) {
        bookViewer = createViewer(getBackgroundColor());
        bookViewer.setAllowFullScreen(hasFeature("video-allow-fullscreen"));
        ViewGroup.MarginLayoutParams params;
        if (weighted) {
            params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0F);
        } else {
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            if (getConfigSource().getLayoutMode() == LayoutMode.TWO_PANE && hasSecondPane()) {
                if (getPaneIndex() == 0) {
                    params.setMargins(0, 0, 0, 12);
                } else {
                    params.setMargins(0, 12, 0, 0);
                }
            }
        }
        bookViewer.setLayoutParams(params);
        root.addView(bookViewer);
    }

    /**
     * Uses the same 10-unit tolerance above the scroll line as getScrollPosition; exact is passed
     * on to the map lookup.
     */
    private String getCurrentPositionId(boolean exact) {
        if (scale > 0.0F && versePositions != null && !versePositionsPending) {
            return versePositions.findIdAt((int) (scrollY / scale) - 10, exact);
        }
        return null;
    }

    /**
     * continue goes to the page after the current one within the plan item's reference. close
     * hides the progress block with tracking paused, closes the plan and saves state. next marks
     * the item complete and moves on: an item without a reference is opened directly, and a last
     * item stops there. view opens the plan; other actions are ignored. Navigation uses mode 2.
     */
    private void handlePlanAction(String action) {
        PlanProgress plan = getReadingSession().getReadingPlan();
        if (plan != null) {
            PlanItem item = plan.getCurrentItem();
            PlanManager manager = new PlanManager(getContext(), getReadingSession());
            Bookmark reference;
            if (action.equals("continue")) {
                reference = new Bookmark(item.getReference().getReference());
                reference.setPageNumber(getCurrentPageNumber() + 1);
            } else {
                if (action.equals("close")) {
                    disablePositionTracking();
                    runScript("hidePlanProgressBlock()");
                    enablePositionTrackingLater();
                    getReadingSession().getReadingPlan().close();
                    getReadingSession().saveState();
                    return;
                }
                if (!action.equals("next")) {
                    if (action.equals("view")) {
                        popupLinkListener.onViewPlan(plan);
                    }
                    return;
                }
                manager.markItemCompleted(plan);
                PlanItem nextItem = plan.getPlan().getNextItem(item);
                if (nextItem == null) {
                    return;
                }
                getReadingSession().getReadingPlan().setCurrentItem(nextItem);
                if (!nextItem.hasReference()) {
                    nextItem.open();
                    return;
                }
                reference = nextItem.getReference();
            }
            Book book = getBook();
            getReadingSession().saveState();
            popupLinkListener.onGoToReference(book, reference, 2);
        }
    }

    /**
     * Builds a horizontal row: left border, weighted viewer, right border.
     */
    private void addBorderedViewer(LinearLayout root) {
        LinearLayout row = createHorizontalLayout();
        addLeftBorder(row);
        setupBookView(row, true);
        addRightBorder(row);
        root.addView(row);
    }

    /**
     * An intro page adds one pager position in front of the pages.
     */
    private int getPageCount(Chapter chapter, List pages) {
        int size = pages.size();
        return chapter.hasIntroPage() ? size + 1 : size;
    }

    /**
     * A question can be answered once. When recordAnswer returns true, the score is saved through
     * the audio service. The chosen answer is coloured at once and a correct one shows its
     * explanation straight away. Further handling waits for the feedback audio when quiz audio is
     * on.
     */
    private void answerQuiz(int index) {
        Quiz quiz = getCurrentBook().getQuiz();
        QuizQuestion question = getCurrentQuizQuestion();
        if (question != null && !question.isAnswered()) {
            QuizAnswer answer = (QuizAnswer) question.getAnswers().get(index);
            boolean correct = answer.isCorrect();
            question.setAnswered(true);
            question.setCorrect(correct);
            if (quiz.recordAnswer(question)) {
                getAudioService().saveQuizResult(getBook(), getCurrentBook(), quiz.getScore());
            }
            markQuizAnswer(index, correct);
            if (correct) {
                showQuizExplanation(question, answer, !quiz.getSettings().getBoolean("auto-advance"));
            }
            if (getConfigSource().isQuizAudioEnabled()) {
                playAudio(getAnswerFeedbackAudio(correct), new AudioCommand.Completion() {
                    @Override
                    public void onComplete(AudioCommand audio) {
                        handleQuizAnswer(question, answer);
                    }
                });
            } else {
                handleQuizAnswer(question, answer);
            }
        }
    }

    private void highlightQuizAnswer(int index) {
        changeAnswerColor(index, getColorSetting("QuizAnswerTextColor", "white"), getColorSetting("QuizAnswerBackgroundColor", "silver"));
    }

    /**
     * Defaults to 5000 ms. With audio timings, the page's timed duration is used when above 0;
     * otherwise the page's own audio length is used, where file audio replaces the default only
     * with a positive length. Example: a page timed at 7200 ms pans for 7.2 seconds.
     */
    private long getPageDelay(AudioSettings page) {
        boolean hasTimings = Chapter.hasAudioTimings(getCurrentBook());
        long delay = 5000L;
        if (hasTimings) {
            PageAudio audio = getCurrentBook().getAudio(page);
            if (audio != null) {
                getPagePreparer().prepareTimings(getCurrentBook(), page);
                PageTimings timings = audio.getTimings();
                if (timings != null) {
                    int duration = timings.getDuration(page.getNumber());
                    if (duration > 0) {
                        delay = duration;
                    }
                }
            }
        } else {
            PageAudio audio = page.getAudio();
            if (audio != null) {
                if (!audio.isFromFile()) {
                    delay = audio.getDurationMillis();
                } else {
                    long length = audio.getAudioFile().getDurationMillis();
                    if (length > 0L) {
                        delay = length;
                    }
                }
            }
        }
        return delay;
    }

    /**
     * The index stops at the last question, so a further next redraws the same question.
     */
    private void nextQuizQuestion() {
        if (quizQuestionIndex < getCurrentBook().getQuiz().getQuestions().size()) {
            quizQuestionIndex++;
        }
        refreshPage();
    }

    private int getPageIndex() {
        return pageIndex;
    }

    /**
     * A code that matches the quiz's access code unlocks it and redraws; a wrong code is ignored
     * without feedback.
     */
    private void unlockQuiz(String code) {
        if (getCurrentBook().getQuiz().getSettings().getString("access-code", "").equals(code)) {
            getAudioService().unlockQuiz(getBook(), getCurrentBook());
            showPage();
        }
    }

    /**
     * Re-applies the configured size when it differs from the last size applied, for example after
     * another pane changed it.
     */
    private void refreshFontSize() {
        ConfigSource config = getConfigSource();
        if (config != null) {
            int size = config.getFontSize();
            if (fontSize != size) {
                setFontSize(size);
            }
        }
    }

    /**
     * Answer elements are numbered from 0 as answer-0, answer-1 and so on, matching the index into
     * the question's answer list.
     */
    private void changeAnswerColor(int index, String textColor, String highlightColor) {
        String elementId = "answer-" + index;
        runScript("changeAnswerColor('" + elementId + "', '" + textColor + "', '" + highlightColor + "')");
    }

    /**
     * Created on first use and kept for the fragment's life.
     */
    private ContextMenu getContextMenu() {
        if (contextMenu == null) {
            contextMenu = new ContextMenu((BaseActivity) getActivity(), getReadingSession());
        }
        return contextMenu;
    }

    /**
     * Right answers default to white on green, wrong ones to white on red, unless the theme sets
     * the named colours.
     */
    private void markQuizAnswer(int index, boolean correct) {
        String textColor;
        String backgroundName;
        String backgroundDefault;
        if (correct) {
            textColor = getColorSetting("QuizRightAnswerTextColor", "white");
            backgroundName = "QuizRightAnswerBackgroundColor";
            backgroundDefault = "green";
        } else {
            textColor = getColorSetting("QuizWrongAnswerTextColor", "white");
            backgroundName = "QuizWrongAnswerBackgroundColor";
            backgroundDefault = "red";
        }
        changeAnswerColor(index, textColor, getColorSetting(backgroundName, backgroundDefault));
    }

    private AudioService getAudioService() {
        return getBaseActivity().getAudioService();
    }

    /**
     * Does nothing while the selection is locked. The selection listener hears the new count, and
     * also that the selection is cleared once the last element goes.
     */
    private void deselectElement(String elementId) {
        if (!isSelectionLocked()) {
            selectedElements.removeId(elementId);
            selectedTextListener.onSelectionCountChanged(getPaneIndex());
            if (selectedElements.isEmpty()) {
                clearPendingSelection();
            }
            runScript("modifyClassOfElements('" + elementId + "', 'selected', false);");
        }
    }

    /**
     * Pane 0 uses the pane-1 name style, every other pane the pane-2 style. Colours fall back to
     * the page background and light grey; the shape has 6-pixel corners and a 1 dp border.
     */
    private void updateViewerButtonStyle() {
        if (viewerButton != null) {
            String style;
            if (getPaneIndex() == 0) {
                style = "ui.pane1.name";
            } else {
                style = "ui.pane2.name";
            }
            applyTextStyle(getReadingSession(), viewerButton, style, getActivity());
            int backgroundColor = ColorPrefs.parseColor(getConfigSource().getThemedValue(style, "background-color"), getBackgroundColor());
            int borderColor = ColorPrefs.parseColor(getConfigSource().getThemedValue(style, "border-color"), Color.LTGRAY);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(backgroundColor);
            drawable.setCornerRadius(6.0F);
            drawable.setStroke(dpToPx(1), borderColor);
            setViewBackground(viewerButton, drawable);
        }
    }

    /**
     * Without a selection, the reference is the current page of this chapter.
     */
    private Bookmark buildSelectionBookmark() {
        return hasSelectedElements() ? getSelectionBookmark() : new Bookmark(getBook().getId(), getBookId(), getCurrentPageNumber());
    }

    /**
     * Selection stops at the annotation-max-select count. The element is added first so
     * updateAnnotationButtons sees it; if annotation is not allowed it is removed again without
     * being marked in the page, though the listener has already heard the higher count.
     */
    private void selectElement(String elementId) {
        if (!isSelectionLocked()) {
            int maxSelect = getAppSettings().getInt("annotation-max-select");
            if (selectedElements != null && selectedElements.size() < maxSelect) {
                selectedElements.addId(elementId);
                selectedTextListener.onSelectionCountChanged(getPaneIndex());
                if (updateAnnotationButtons()) {
                    runScript("modifyClassOfElements('" + elementId + "', 'selected', true);");
                } else {
                    selectedElements.removeId(elementId);
                }
            }
        }
    }

    private void layoutImageView(ImageView imageView, Drawable drawable) {
        if (!shouldShowDarkBackground()) {
            Rect rect = getImageRect(drawable);
            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(rect.width(), rect.height());
            int sideMargin;
            // MATCH_PARENT from getImageRect leaves no width to centre against.
            if (rect.width() == ViewGroup.LayoutParams.MATCH_PARENT) {
                sideMargin = 4;
            } else {
                // Example: a 720-pixel rect on a 1080-pixel screen gets 180 pixels each side.
                sideMargin = (getScreenWidth() - rect.width()) / 2;
            }
            params.setMargins(sideMargin, getCurrentBook().hasTopMargin() ? dpToPx(16) : dpToPx(4), sideMargin, 8);
            imageView.setLayoutParams(params);
        } else {
            // Dark-background layouts fill the space left by the bars. Example: portrait 1080 by
            // 2000 with a 150-pixel bottom bar and a 150-pixel visible toolbar leaves 1700; a 1000
            // by 800 image (ratio 1.25) would be 2125 wide, more than 1080, so the height becomes
            // 864 with no side margin.
            int height = getScreenHeight();
            int width = getScreenWidth();
            if (isPortrait()) {
                height -= getBottomBarHeight();
            } else {
                width = getAvailableWidth();
            }
            if (isToolbarVisible()) {
                height -= getToolbarHeight();
            }
            float ratio = (float) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
            int scaledWidth = (int) (height * ratio);
            int sideMargin;
            if (scaledWidth > width) {
                height = (int) (width / ratio);
                sideMargin = 0;
            } else {
                sideMargin = (width - scaledWidth) / 2;
                width = scaledWidth;
            }
            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(width, height);
            params.setMargins(sideMargin, 4, sideMargin, 4);
            imageView.setLayoutParams(params);
        }
    }

    /**
     * The control messages are JSON strings sent only on Bloom player pages.
     */
    private void pauseBloomPlayer() {
        sendBloomPlayerMessage("{\"messageType\":\"control\", \"pause\":true}");
    }

    /**
     * The map is replaced at once, and the script fills it through JsInterface callbacks for s1,
     * s2 and so on, stopping at the first missing id. The stale flag clears before the results
     * arrive.
     */
    private void collectSectionPositions() {
        sectionPositions = new PositionMap();
        runScript("(function getSectionHeadingPositions() { var i = 1; var el = document.getElementById('s' + i); var yTop = 0; var yBottom = 0; while (el) {  var rect = el.getBoundingClientRect();  if (rect) {    yTop    = rect.top + window.pageYOffset;    yBottom = rect.bottom + window.pageYOffset;    JsInterface.addSectionHeadingPosition('s' + i, yTop, yBottom);   }  i++;  el = document.getElementById('s' + i); } })()");
        sectionsStale = false;
    }

    /**
     * Needs a ready viewer, otherwise nothing changes. Scale is captured together with the
     * positions. Every div with an id reports its top and bottom in document coordinates, either
     * one call per element followed by a finished call, or a single JSON array, as the view config
     * chooses. Lookups stay blocked until resetVersePositionsPublic.
     */
    private void collectVersePositions() {
        if (isViewerReady() && getViewer().isReady()) {
            scale = getViewer().getScale();
            versePositions = new PositionMap();
            versePositionsPending = true;
            versesStale = false;
            String script = "(function getVersePositions() { var nodes = document.getElementsByTagName('div'); var yTop = 0; var yBottom = 0; var jsonData = [];var i; for (i = 0; i < nodes.length; i++) {   var id = nodes[i].id;   if (id != '') {     var rect = nodes[i].getBoundingClientRect();     if (rect) {      yTop    = rect.top + window.pageYOffset;       yBottom = rect.bottom + window.pageYOffset; ";
            if (getConfigSource().getViewConfig().getVersePositionOptions().useSeparateCalls()) {
                script = script + "       JsInterface.addVersePosition(id, yTop, yBottom);        }     }   }   JsInterface.finishedUpdatingVersePositions(); })()";
            } else {
                script = script + "         var item = {};         item[\"id\"] = id;         item[\"top\"] = yTop;         item[\"bottom\"] = yBottom;         jsonData.push(item);       }     }   }   JsInterface.addVersePositions(JSON.stringify(jsonData)); })()";
            }
            runScript(script);
        }
    }

    /**
     * Themed background colour for highlighting; it may be empty, in which case handlePageLoaded
     * skips the fade.
     */
    private String getHighlightColor() {
        return getConfigSource().getThemedValue("highlighting", "background-color");
    }

    /**
     * The AI manager turns reply text into script for the viewer; newlines are replaced only in
     * the log line. Nothing runs when the manager returns no script or the viewer is gone.
     */
    private void runPluginScript(String text) {
        Log.d("AB-Assistant", text.replace('\n', 'X'));
        String javaScriptToRunInViewer = getAIManager().getJavaScriptToRunInViewer(text);
        if (StringUtils.isNotEmpty(javaScriptToRunInViewer)) {
            BookViewer viewer = getViewer();
            if (viewer != null) {
                viewer.evaluate(javaScriptToRunInViewer);
            }
        }
    }

    /**
     * Reads from dataRenderer, so a page must have been rendered first. The copy message is
     * appended before the share link, each on its own line.
     */
    private String getSelectedTextForCopy() {
        BookPageSelection selection = getCurrentBookAndPage();
        String text = appendCopyMessage(dataRenderer.getSelectedText(getBook(), selection.getChapter(), selection.getPage(), selectedElements));
        Bookmark reference = getSelectionBookmark();
        String link = getReadingSession().getShareLink(reference);
        return StringUtils.isNotEmpty(link) ? text + "\n" + link : text;
    }

    /**
     * Posted to the main looper; the viewer is looked up only when the task runs, so a viewer
     * released in between is skipped.
     */
    private void runScriptLater(final String script) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    BookViewer viewer = getViewer();
                    if (viewer != null) {
                        viewer.evaluate(script);
                    }
                }
            }
        });
    }

    /**
     * The view is laid out from the drawable before it is filled; taps on it reach the same tap
     * listener as the text.
     */
    private TopImageView createTopImageView(Drawable drawable) {
        TopImageView imageView = new TopImageView(getActivity(), null);
        layoutImageView(imageView, drawable);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setOnScreenTapListener(tapListener);
        imageView.setImageDrawable(drawable);
        imageView.requestLayout();
        return imageView;
    }

    /**
     * A page image takes precedence over the chapter cover. A non-empty name is resolved through
     * the session's resource path; otherwise the name comes back as it is, possibly null.
     */
    private String getTopImageUrl() {
        BookPageSelection selection = getCurrentBookAndPageOrDefault();
        Chapter chapter = selection.getChapter();
        AudioSettings page = selection.getPage();
        String imageFile;
        if (page != null && page.hasImage()) {
            imageFile = page.getImageFile();
        } else if (chapter != null && chapter.hasCoverImage()) {
            imageFile = chapter.getCoverImage();
        } else {
            imageFile = null;
        }
        return StringUtils.isNotEmpty(imageFile) ? getReadingSession().getResourcePath(imageFile, getBook(), chapter) : imageFile;
    }

    /**
     * completion may be null, as for audio links tapped in the page.
     */
    private void playAudio(String audioFile, AudioCommand.Completion completion) {
        audioListener.playAudioFile(audioFile, completion);
    }

    private void runPluginScriptLater(final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    runPluginScript(text);
                }
            }
        });
    }

    /**
     * The object is built for this fragment and registered with the viewer in setupViewerBridge
     * under the name from getJsInterfaceName.
     */
    private Object createJsInterface() {
        return ((ReaderJsInterfaceBuilder) getBaseActivity().getJsInterfaceBuilder()).build(getActivity(), this);
    }

    /**
     * Only one of the two views is expected to be set; the gif view is preferred.
     */
    private ImageView getTopImageView() {
        ImageView view = topGifView;
        return view == null ? topImageView : view;
    }

    /**
     * A question with its own audio plays it and then starts the answer chain at 0; a question
     * whose audio lies only in its answers starts the chain at once. Nothing happens when quiz
     * audio is off.
     */
    private void playQuizAudioIfNeeded() {
        if (getConfigSource().isQuizAudioEnabled()) {
            QuizQuestion question = getCurrentQuizQuestion();
            if (question != null && question.hasAudio()) {
                if (question.hasQuestionAudio()) {
                    playAudio(question.getAudioFile(), new AudioCommand.Completion() {
                        @Override
                        public void onComplete(AudioCommand audio) {
                            showQuizQuestion(0);
                        }
                    });
                } else {
                    showQuizQuestion(0);
                }
            }
        }
    }

    /**
     * The gif is restarted before its drawable is set, then laid out like the still image.
     */
    private TopGifView createTopGif(Drawable drawable) {
        TopGifView gifView = new TopGifView(getActivity());
        layoutImageView(gifView, drawable);
        gifView.setOnScreenTapListener(tapListener);
        gifView.restart();
        gifView.setImageDrawable(drawable);
        gifView.requestLayout();
        return gifView;
    }

    /**
     * Spaces in the book path are encoded as %20, the reverse of toAssetPath's decoding. The back
     * button flag is added only when the session asks for it, and independent=false is appended
     * when the Bloom options are not independent.
     */
    private String buildBloomPlayerUrl(Chapter chapter) {
        String bookUrl = ("file:///android_asset/books/" + getBook().getId() + "/" + chapter.getId() + "/" + chapter.getFileName()).replace(" ", "%20");
        boolean showBackButton = getReadingSession().showBloomBackButton();
        String params = "&allowToggleAppBar=true&initiallyShowAppBar=false&centerVertically=true&hideFullScreenButton=true&host=readerapp";
        if (showBackButton) {
            params = params + "&showBackButton=true";
        }
        return "file:///android_asset/bloom-player/bloomplayer.htm?url=" + bookUrl
                + (!getReadingSession().getAppState().getBloomOptions().isIndependent() ? params + "&independent=false" : params);
    }

    /**
     * Asset videos play from their file name. Folder and download sources first need permissions;
     * a downloaded file is used as a file URL, converting a content URI to a path first. Without a
     * usable path a download starts, and its listener opens the video when done, retries through
     * this method, or on failure opens the online version or shows an alert. Other source types
     * play nothing.
     */
    private void playVideo(VideoItem video) {
        MediaSource source = getConfigSource().getMediaSources().find(video.getSourceId());
        SourceType type = source != null ? source.getSourceType() : SourceType.NONE;
        String path;
        switch (type) {
            case ASSETS:
                path = video.getFilename();
                break;
            case FOLDER:
            case DOWNLOAD:
                path = null;
                if (getPermissionHelper().ensurePermissions(source, 202, 501)) {
                    if (video.isDownloaded()) {
                        String localPath = video.getDownloadPath();
                        if (StringUtils.isNotEmpty(localPath)) {
                            if (localPath.toLowerCase().startsWith("content://")) {
                                localPath = MediaUtils.getPathFromUri(getContext(), Uri.parse(localPath));
                            }
                            if (!localPath.toLowerCase().startsWith("file://")) {
                                path = "file://" + localPath;
                            } else {
                                path = localPath;
                            }
                        }
                    }
                    if (StringUtils.isEmpty(path)) {
                        VideoActionListener listener = new VideoActionListener() {
                            @Override
                            public void onStarted(DownloadItem item) {
                                if (item.getType() == ItemType.VIDEO) {
                                    popupLinkListener.onVideoDownloadStarted(item.getVideo());
                                }
                            }

                            @Override
                            public void onCompleted(DownloadItem item) {
                                if (item.getType() == ItemType.VIDEO) {
                                    openVideo(item.getVideo());
                                }
                            }

                            @Override
                            public void onRetry(DownloadItem item) {
                                if (item.shouldRetry()) {
                                    playVideo(item.getVideo());
                                }
                            }

                            @Override
                            public void onFailed(DownloadItem item) {
                                if (item.getVideo().isOnline()) {
                                    openVideo(item.getVideo());
                                } else {
                                    showAlert(item.getVideo().getFilename());
                                }
                            }
                        };
                        VideoDownload download = new VideoDownload(source, video);
                        new BaseFragment.MediaDownloadTask(download, listener).execute(new String[0]);
                    }
                }
                break;
            default:
                path = null;
                break;
        }
        if (StringUtils.isNotEmpty(path)) {
            // The page script addresses videos by their position in the page's video list, as
            // VIDEO0, VIDEO1 and so on.
            String videoId = "VIDEO" + getCurrentPageContent().getVideos().indexOf(video);
            runScript("playVideoFile(\"" + videoId + "\", \"" + path + "\")");
        }
    }

    /**
     * Only removes the selected marking in the page; the set itself is emptied by the callers, as
     * in clearSelection.
     */
    private void deselectAllElements() {
        SelectedElements elements = this.selectedElements;
        if (elements != null) {
            Iterator iterator = elements.iterator();
            while (iterator.hasNext()) {
                runScript("deselectElements('" + ((SelectedElement) iterator.next()).getId() + "');");
            }
        }
    }

    /**
     * Lets the current page translate a verse id into its element id; without a page the id is
     * used as given.
     */
    private String resolveVerseId(String verseId) {
        AudioSettings page = currentPage;
        return page != null ? page.resolveElementId(verseId) : verseId;
    }

    /**
     * Direct URLs play as files in the page; others are converted to an embed URL at the
     * configured quality and played online. The intent branch opens the URL in another app
     * instead.
     */
    private void openVideo(VideoItem video) {
        if (playsVideoInViewer()) {
            String videoId = "VIDEO" + getCurrentPageContent().getVideos().indexOf(video);
            boolean directUrl = video.isDirectUrl();
            String url = video.getUrl();
            String function;
            if (directUrl) {
                function = "playVideoFile('";
            } else {
                url = VideoItem.toEmbedUrl(url, true, getConfigSource().getVideoQuality());
                function = "playOnlineVideo('";
            }
            runScript(function + videoId + "', '" + url + "')");
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(video.getUrl()));
            Context activity = getActivity();
            if (activity != null) {
                activity.startActivity(intent);
            }
        }
    }

    /**
     * An item counts as finished unless its reference ends in a later chapter than the current
     * page number. Example: end chapter 5 while on page 3 is not finished. Otherwise the
     * plan-progress element's position is scaled and compared with the bottom of the visible area:
     * position 3000 at scale 1.5 gives 4500, and saved scroll 3900 plus 700 visible gives 4600, so
     * the item is marked complete.
     */
    private void checkPlanProgress() {
        if (getReadingSession().hasActivePlan()) {
            PlanProgress plan = getReadingSession().getReadingPlan();
            PlanItem item = plan.getCurrentItem();
            boolean pageFinished;
            if (item.hasReference()) {
                Bookmark reference = item.getReference();
                int pageNumber = getCurrentPageNumber();
                pageFinished = !(reference.hasEndChapter() && pageNumber < reference.getEndChapter());
            } else {
                pageFinished = true;
            }
            if (!plan.getCurrentItem().isCompleted() && pageFinished) {
                if (versePositions != null && !versePositionsPending) {
                    int position = versePositions.indexOf("plan-progress");
                    if (position > 0) {
                        int progressY = (int) (position * scale);
                        int viewerHeight = getVisibleViewerHeight();
                        if (savedScrollY + viewerHeight > progressY) {
                            Log.i("ChapterFragment", "Plan item completed");
                            new PlanManager(getContext(), getReadingSession()).markItemCompleted(plan);
                        }
                    }
                }
            }
        }
    }

    private BookViewer getViewer() {
        return bookViewer;
    }

    // Plays the audio of each answer in turn, starting at the given one
    private void showQuizQuestion(final int index) {
        // Example with three answers that all have audio: index 0 lights answer 0 and plays it;
        // its completion calls index 1, which resets answer 0 to the answer colours and lights
        // answer 1, and so on; index 3 only resets answer 2. The chain stops early at the first
        // answer without audio.
        QuizQuestion question = getCurrentQuizQuestion();
        if (question != null) {
            if (index > 0) {
                highlightQuizAnswer(index - 1);
            }
            if (index < question.getAnswers().size()) {
                QuizAnswer answer = (QuizAnswer) question.getAnswers().get(index);
                if (answer.hasAudio()) {
                    AudioCommand.Completion completion = new AudioCommand.Completion() {
                        @Override
                        public void onComplete(AudioCommand audio) {
                            showQuizQuestion(index + 1);
                        }
                    };
                    showQuizQuestionAudio(index);
                    playAudio(answer.getAudioFile(), completion);
                }
            }
        }
    }

    private void disablePositionTracking() {
        positionTrackingEnabled = false;
    }

    /**
     * Messages are URL-decoded and matched by case-sensitive prefix, so r- and R- are separate
     * commands. Numeric prefixes carry an index into the current page's content lists. Anything
     * unmatched is treated as a link: the raw text opens for http, https and mailto, dials for
     * tel, and is otherwise ignored. Every message sets messageHandled.
     */
    private void handleViewerMessage(String url) {
        String message = StringUtils.decodeUrl(url);
        Book book = getBook();
        Activity activity = getActivity();
        if (message.startsWith("SELECT-")) {
            selectElement(message.substring(7));
        } else if (message.startsWith("DESELECT-")) {
            deselectElement(message.substring(9));
        } else if (message.startsWith("TEXT-SELECTED")) {
            // The message carries two numbers, the selection's x and y in page pixels, read by
            // toInt and toSecondInt.
            showTextSelectionMenu(StringUtils.toInt(message), StringUtils.toSecondInt(message));
        } else if (message.startsWith("A-")) {
            playAudio(message.substring(2), null);
        } else if (message.startsWith("AT-")) {
            int index = Integer.parseInt(message.substring(3));
            askAssistant(getReadingSession().getShareSettings().getChannels().get(index));
        } else if (message.startsWith("ASSISTANT-")) {
            handleAssistantRequest(message.substring(10));
        } else if (message.startsWith("B-")) {
            // Tapping a bookmark icon replaces the selection with the bookmarked element and marks
            // it in the page.
            int index = Integer.parseInt(message.substring(2));
            Annotation annotation = getCurrentPageContent().getAnnotations().get(index);
            clearSelection();
            selectedElements.addId(annotation.getElementId());
            updateAnnotationButtons();
            selectElementsBefore(annotation.getElementId());
        } else if (message.startsWith("F-")) {
            int index = Integer.parseInt(message.substring(2));
            popupLinkListener.onFootnoteLink(book, index, getCurrentPageContent());
        } else if (message.startsWith("E-")) {
            int index = Integer.parseInt(message.substring(2));
            popupLinkListener.onEndnoteLink(book, index, getCurrentPageContent());
        } else if (message.startsWith("G-")) {
            // Targets a book by its index in the session and a page number; an index past the end
            // is ignored.
            int collectionIndex = StringUtils.toInt(message);
            int pageNumber = StringUtils.toSecondInt(message);
            if (collectionIndex < getReadingSession().getBooks().size()) {
                Book target = (Book) getReadingSession().getBooks().get(collectionIndex);
                popupLinkListener.onBookLink(target, pageNumber);
            }
        } else if (message.startsWith("I-")) {
            int index = Integer.parseInt(message.substring(2));
            popupLinkListener.onImageLink(index, getCurrentPageContent());
        } else if (message.startsWith("N-")) {
            int index = Integer.parseInt(message.substring(2));
            Annotation annotation = getCurrentPageContent().getAnnotations().get(index);
            popupLinkListener.onAnnotationLink(annotation);
        } else if (message.startsWith("PLAN-")) {
            handlePlanAction(message.substring(5));
        } else if (message.startsWith("X-")) {
            int index = Integer.parseInt(message.substring(2));
            popupLinkListener.onCrossReference(book, index, getCurrentPageContent());
        } else if (message.startsWith("Q-ANSWER-")) {
            answerQuiz(StringUtils.parseInt(message.substring(9)));
        } else if (message.startsWith("Q-NEXT")) {
            nextQuizQuestion();
        } else if (message.startsWith("Q-UNLOCK-")) {
            unlockQuiz(message.substring(9));
        } else if (message.startsWith("R-")) {
            // Page references use navigation mode 0, while plan navigation uses 2.
            int index = StringUtils.parseInt(message.substring(2));
            Bookmark reference = getCurrentPageContent().getReference(index);
            popupLinkListener.onGoToReference(book, reference, 0);
        } else if (message.startsWith("r-")) {
            int index = StringUtils.parseInt(message.substring(2));
            popupLinkListener.onReferenceIndex(index, 0);
        } else if (message.startsWith("V-")) {
            String verseId = message.substring(2);
            verseListener.onVerseSelected(verseId);
        } else if (message.startsWith("VIDEO-")) {
            playVideoAt(Integer.parseInt(message.substring(6)));
        } else {
            Intent intent;
            if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("mailto:")) {
                if (url.startsWith("tel:")) {
                    intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(url));
                    if (activity != null) {
                        activity.startActivity(intent);
                    }
                }
            } else {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                if (activity != null) {
                    activity.startActivity(intent);
                }
            }
        }
        messageHandled = true;
    }

    /**
     * The chosen video is remembered so playCurrentVideo can play it again. Local videos go
     * through playVideo and online ones through openVideo; an index past the end, or a page
     * without content, does nothing.
     */
    private void playVideoAt(int index) {
        PageContent content = getCurrentPageContent();
        VideoList videos;
        if (content != null) {
            videos = content.getVideos();
        } else {
            videos = null;
        }
        if (videos != null && index < videos.size()) {
            VideoItem video = videos.get(index);
            currentVideo = video;
            if (video.isLocal()) {
                playVideo(video);
            } else if (video.isOnline()) {
                openVideo(video);
            }
        }
    }

    /**
     * The start page is loaded with no chapter, since assistant tabs show generated HTML rather
     * than book text.
     */
    private void showAssistantPage() {
        AssistantPromptBuilder builder = new AssistantPromptBuilder(getReadingSession(), getReadingSession().getShareSettings());
        builder.setStyles(getConfigSource().getAssistantConfig().getStyles());
        loadPage(null, builder.buildStartHtml(buildSelectionBookmark()));
    }

    /**
     * Within one second of the last touch; resetLastScrollTime makes this false until the next
     * touch.
     */
    private boolean wasRecentlyTapped() {
        return System.currentTimeMillis() - lastScrollTime < 1000L;
    }

    /**
     * Double quotes are escaped so the JSON fits inside a double-quoted script string. The call
     * runs on the UI thread and only on Bloom player pages.
     */
    private void sendBloomPlayerMessage(final String message) {
        if (isBloomPlayerPage()) {
            getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String escaped = message.replace("\"", "\\\"");
                    getViewer().evaluate("window.BloomPlayer.receiveMessage(\"" + escaped + "\")");
                }
            });
        }
    }

    /**
     * Bloom pages ignore content and load the player URL, hiding the viewer button; other pages
     * load the HTML and show the button again. Zoom is reset before either.
     */
    private void loadPage(Chapter chapter, String content) {
        if (isViewerReady()) {
            BookViewer viewer = getViewer();
            viewer.setFullyZoomedOut(false);
            if (isBloomPlayerPage()) {
                if (viewerButton != null) {
                    viewerButton.setVisibility(View.INVISIBLE);
                }
                hideLoadingIndicator();
                viewer.loadUrl(buildBloomPlayerUrl(chapter));
            } else {
                if (viewerButton != null) {
                    viewerButton.setVisibility(View.VISIBLE);
                }
                viewer.loadHtml(content);
            }
        }
    }

    /**
     * Hidden text only clears the viewer. Without a chapter nothing changes. Otherwise the engine
     * is told the page, the top image is rendered, and the content is chosen: an assistant tab,
     * another tab's mapped location, a dark-background layout that only preloads the image, a
     * quiz, an intro page, a normal page, or empty. A tab location without chapter or page clears
     * the viewer.
     */
    private void showPage() {
        Chapter currentChapter = getCurrentBook();
        Book book = getBook();
        if (isTextHidden()) {
            if (! isViewerReady()) {
                return;
            }
        }
        else if (currentChapter == null) {
            return;
        }
        else {
            this.currentPage = getCurrentPage();
            logDebug("displayPageInViewer: " + getPageTitle());
            getRenderingEngine().displayPage(book, currentChapter, this.currentPage);
            renderTopImage();
            boolean isAssistantPage = false;
            boolean isEmptyPage = false;
            AudioSettings page;
            int tabIndex = getTabIndexOfPane(getPaneIndex());
            if (tabIndex > 0) {
                Tab tab = getReadingSession().getTab(tabIndex);
                if (tab != null && tab.getRole() == TabRole.ASSISTANT) {
                    isAssistantPage = true;
                    page = null;
                    currentChapter = null;
                } else {
                    BookPageSelection location = getCurrentBookAndPageOrDefault();
                    currentChapter = location.getChapter();
                    page = location.getPage();
                    isEmptyPage = currentChapter == null || page == null;
                }
            } else {
                page = this.currentPage;
            }
            if (! isEmptyPage) {
                if (isAssistantPage) {
                    showAssistantPage();
                } else if (shouldShowDarkBackground()) {
                    AudioSettings imagePage = page == null ? currentChapter.getIntroduction() : page;
                    getPagePreparer().preload(currentChapter, imagePage);
                } else {
                    String content;
                    showLoadingIndicator();
                    if (currentChapter.isQuiz()) {
                        content = getQuizHtml(currentChapter);
                    } else if (currentChapter.hasIntroPage() && page == null) {
                        content = renderIntroPage(currentChapter, book);
                    } else if (page != null) {
                        // Redrawing the session's current verse resets the player before
                        // rendering.
                        if (page == getReadingSession().getCurrentVerse()) {
                            resetPlayer();
                        }
                        getPagePreparer().preload(currentChapter, page);
                        dataRenderer = createRenderer();
                        content = dataRenderer.renderPage(book, currentChapter, page);
                    } else {
                        content = "";
                    }
                    // Recorded so refreshFontSize can tell whether the page still needs a size
                    // change.
                    fontSize = getConfigSource().getFontSize();
                    loadPage(currentChapter, content);
                }
                return;
            }
            if (! isViewerReady()) {
                return;
            }
        }
        getViewer().clear();
    }

    private boolean hasTopImage() {
        return getTopImageView() != null;
    }

    /**
     * Results for a question no longer shown are dropped. After a wrong answer the correct one is
     * also marked, unless none is flagged correct. Without quiz audio that happens after a
     * one-second pause so the wrong mark is seen first; with audio the feedback sound has already
     * given that pause.
     */
    private void handleQuizAnswer(final QuizQuestion question, final QuizAnswer answer) {
        if (question == getCurrentQuizQuestion()) {
            if (!answer.isCorrect()) {
                final int correctIndex = question.getCorrectAnswerIndex();
                if (correctIndex < 0) {
                    return;
                }
                if (!getConfigSource().isQuizAudioEnabled()) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            markQuizAnswer(correctIndex, true);
                            showQuizResult(question, answer);
                        }
                    }, 1000L);
                    return;
                }
                markQuizAnswer(correctIndex, true);
            }
            showQuizResult(question, answer);
        }
    }

    private boolean isViewerReady() {
        return getViewer() != null;
    }

    /**
     * With quiz audio and feedback audio, the explanation shows while the sound plays and the next
     * step waits for it. With auto-advance the next question follows after the delay. Otherwise
     * the explanation comes with a next button.
     */
    private void showQuizResult(QuizQuestion question, QuizAnswer answer) {
        Quiz quiz = getCurrentBook().getQuiz();
        if (question == getCurrentQuizQuestion()) {
            String feedbackAudio = question.getFeedbackAudio(answer);
            if (getConfigSource().isQuizAudioEnabled() && StringUtils.isNotEmpty(feedbackAudio)) {
                showQuizExplanation(question, answer, false);
                playAudio(feedbackAudio, new AudioCommand.Completion() {
                    @Override
                    public void onComplete(AudioCommand audio) {
                        showNextOrAdvance();
                    }
                });
            } else if (quiz.getSettings().getBoolean("auto-advance")) {
                showQuizExplanation(question, answer, false);
                scheduleAutoAdvance();
            } else {
                showQuizExplanation(question, answer, true);
            }
        }
    }

    private void clearPendingSelection() {
        selectedTextListener.onSelectionCleared();
    }

    /**
     * Removes highlights from the page model first, then strips them from each selected element in
     * the page, and returns the removed annotations so callers can delete them from storage.
     */
    private AnnotationList removeHighlighting() {
        AnnotationList removed = currentPage.removeHighlights(selectedElements);
        Iterator iterator = selectedElements.iterator();
        while (iterator.hasNext()) {
            runScript("removeHighlightingFromElements('" + ((SelectedElement) iterator.next()).getId() + "');");
        }
        return removed;
    }

    /**
     * Works only for non-Bloom pages that show the session's current page. A saved position wins
     * over the session's pending verse. When verse highlighting is pending, the element is
     * coloured, scrolled to and faded back to the background, and the flag is cleared; otherwise
     * it is only scrolled to. Audio search follows, and multi-page quizzes start their audio.
     */
    private void handlePageLoaded() {
        hideLoadingIndicator();
        Log.i("App", "Page loaded: " + new Bookmark(bookCollectionId, bookId, currentPage != null ? currentPage.getNumber() : 0).getReference());
        if (!isBloomPlayerPage() && isShowingCurrentPage()) {
            resumeViewer();
            pageLoadedListener.onPageLoaded();
            String positionId = savedPositionId;
            if (positionId == null) {
                positionId = getReadingSession().getPendingVerseId();
            }
            if (StringUtils.isNotEmpty(positionId)) {
                String elementId = resolveVerseId(positionId);
                logDebug("Scroll to verse: " + elementId);
                logDebug("Verse highlighting: " + StringUtils.booleanToString(getConfigSource().isVerseHighlightingPending()));
                if (getConfigSource().isVerseHighlightingPending()) {
                    String color = getHighlightColor();
                    highlightElement(elementId, color, 1, true);
                    getConfigSource().setVerseHighlightingPending(false);
                    if (StringUtils.isNotEmpty(color)) {
                        fadeElement(elementId, color, getConfigSource().getBackgroundColorName(), "");
                    }
                } else {
                    scrollToElement(elementId);
                }
            }
            searchForAudio();
            if (Chapter.isQuizChapter(getCurrentBook()) && !getCurrentBook().getQuiz().isSinglePage()) {
                playQuizAudioIfNeeded();
            }
        }
    }

    /**
     * Called when the page reports it scrolled. Recollecting stale positions sets the pending
     * flag, so that call reports nothing. A position is reported only within a second of a touch;
     * the previous offset is passed along, the new one stored, and plan progress checked before
     * the listener hears it.
     */
    private void savePosition() {
        if (positionTrackingEnabled) {
            if (versePositions == null || versesStale) {
                collectVersePositions();
            }
            if (isViewerReady()) {
                scrollY = getViewer().getScrollYPosition();
                if (wasRecentlyTapped()) {
                    ScrollPosition position = getScrollPosition();
                    if (position != null) {
                        position.setPreviousScrollY(savedScrollY);
                        savedScrollY = getViewer().getScrollYPosition();
                        position.setScrollY(savedScrollY);
                        checkPlanProgress();
                        scrollListener.onScrollPositionChanged(position, bookCollectionId);
                    }
                }
            }
        }
    }

    /**
     * Releasing the viewer sets bookViewer to null, so scripts sent before the new viewer exists
     * are dropped.
     */
    private void removeViews(ViewGroup root, ViewGroup content) {
        if (content != null) {
            content.removeAllViews();
            releaseViewer();
        }
        if (root != null) {
            TextView button = viewerButton;
            if (button != null) {
                root.removeView(button);
            }
        }
    }

    /**
     * The delay comes from the quiz settings, 2000 ms by default.
     */
    private void scheduleAutoAdvance() {
        int delay = getCurrentBook().getQuiz().getSettings().getInt("auto-advance-delay", 2000);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                nextQuizQuestion();
            }
        }, delay);
    }

    /**
     * Marks the answer whose audio is playing, grey unless the theme sets a colour.
     */
    private void showQuizQuestionAudio(int index) {
        String textColor = getColorSetting("QuizAnswerTextColor", "white");
        String highlightColor = getColorSetting("QuizAnswerHighlightBackgroundColor", "grey");
        changeAnswerColor(index, textColor, highlightColor);
    }

    /**
     * Sent only on Bloom player pages, matching pauseBloomPlayer in onPause.
     */
    private void resumeBloomPlayer() {
        sendBloomPlayerMessage("{\"messageType\":\"control\", \"resume\":true}");
    }

    /**
     * Old views are removed and the viewer released first. Dark-background layouts get no viewer
     * at all; showPage then only preloads the image. Other layouts get the viewer, with borders
     * when enabled, plus the viewer button, and are set up before the page is drawn.
     */
    private void rebuildLayout() {
        FrameLayout root = rootView.findViewById(ViewIds.ROOT_LAYOUT);
        LinearLayout content = rootView.findViewById(ViewIds.CONTENT_LAYOUT);
        removeViews(root, content);
        if (!shouldShowDarkBackground()) {
            if (isBorderEnabled()) {
                addTopBorder(content);
                addBorderedViewer(content);
                addBottomBorder(content);
            } else {
                setupBookView(content, false);
            }
            setupViewerButton(root);
            setupViewer();
        }
        showPage();
    }

    /**
     * Safe to call when no viewer exists; nothing happens then.
     */
    public void resumeViewer() {
        BookViewer viewer = bookViewer;
        if (viewer != null) {
            viewer.onResume();
        }
    }

    @Override
    protected boolean isBorderEnabled() {
        boolean showBorders;
        // Borders need the config to have one and the book's layout not to be restricted; the
        // session then decides for the current location.
        if (getConfigSource().hasBorder() &&
                !getReadingSession().isLayoutRestricted(getBook())) {
            BookPageSelection selection = getCurrentBookAndPageOrDefault();
            showBorders = getReadingSession().shouldShowBorderAt(selection);
        } else {
            showBorders = false;
        }
        // When borders are allowed, the user's setting (default true) has the final say.
        return showBorders ? getConfigSource().getUserSettings().getBoolean("show-border", true) : showBorders;
    }

    /**
     * The command picks the action in handleSelectedTextAction: 1 copies, 2 shares, 3 annotates
     * and 4 passes the text to the selection listener. The page selection is cleared after the
     * text is reported.
     */
    public void retrieveSelectedText(final int command) {
        String script = "(function retrieveSelectedText() { " +
                "    var text = \"\";" +
                "    if (window.getSelection) {" +
                "        text = window.getSelection().toString();" +
                "    }" +
                "    else if (document.selection && document.selection.type != \"Control\") {" +
                "        text = document.selection.createRange().text;" +
                "    }" +
                "    JsInterface.retrievedSelectedText(text, " + command +");" +
                "    if (window.getSelection) {" +
                "        window.getSelection().removeAllRanges();" +
                "    }" +
                "    else if (document.selection && document.selection.type != \"Control\") {" +
                "        document.selection.empty();" +
                "    }" +
                " })()";
        runScript(script);
    }

    public int getTopOffset() {
        return topOffset;
    }

    /**
     * The book title comes from the rendering engine; the page name is empty for an intro page.
     */
    public String getPageTitle() {
        String pageName = currentPage != null ? currentPage.getName() : "";
        return getRenderingEngine().getBookTitle(getBook(), getCurrentBook()) + " " + pageName;
    }

    public boolean isPopupShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    /**
     * Reverses getScrollPosition. Example: start v2 at 280, end v3 at 400, percent 83 gives 400 -
     * 120 * 83 / 100 = 301, times scale 2 = 602 pixels, close to the 600 it was saved from. With
     * only one verse id, it scrolls to that verse less 10% of the visible height. If positions had
     * to be recollected, the pending flag stops this call, and ids not in the map leave the view
     * where it is.
     */
    public void scrollToPosition(ScrollPosition position) {
        if (position == null || ! isViewerReady()) {
            return;
        }
        if (position.isAtTop()) {
            bookViewer.scrollTo(0, true);
            return;
        }
        if (versePositions == null || versesStale) {
            collectVersePositions();
        }
        if (versePositions != null && ! versePositionsPending) {
            int targetScrollPos = -1;
            int viewerHeight = getVisibleViewerHeight();
            String startVerseId = position.getStartId();
            String endVerseId = position.getEndId();
            boolean isVerse1 = StringUtils.isVerseId(position.getStartId());
            boolean isVerse2 = StringUtils.isVerseId(position.getEndId());
            if (isVerse1 && isVerse2) {
                int position1 = versePositions.indexOf(startVerseId);
                int position2 = versePositions.indexOf(endVerseId);
                if (position1 >= 0 && position2 >= 0) {
                    int scrollAmount = position2 - position1;
                    position1 = Math.max(0, position2 - (scrollAmount * position.getPercent() / 100));
                    targetScrollPos = (int)(position1 * scale);
                }
            }
            else if (! isVerse1 && isVerse2) {
                int offset = versePositions.indexOf(endVerseId);
                if (offset >= 0) {
                    targetScrollPos = (int)(offset * scale) - (int)(viewerHeight * 0.1);
                }
            }
            else if (isVerse1) {
                int offset = versePositions.indexOf(startVerseId);
                if (offset >= 0) {
                    targetScrollPos = (int)(offset * scale) - (int)(viewerHeight * 0.1);
                }
            }
            if (targetScrollPos >= 0) {
                bookViewer.scrollTo(targetScrollPos, true);
            }
        }
    }

    public void scrollToTop(boolean smoothScroll) {
        getViewer().scrollTo(0, smoothScroll);
    }

    public boolean isTextHidden() {
        return textHidden;
    }

    /**
     * Ignored while another scroll is waiting for the viewer.
     */
    public void scrollToVerseNumber(int verseNum) {
        if (! hasPendingScroll()) {
            scrollToElement(resolveVerseId(Integer.toString(verseNum)));
        }
    }

    public Book getBook() {
        ReadingSession session = getReadingSession();
        Book book = null;
        if (session != null) {
            book = session.findBookByCode(this.bookCollectionId);
            if (book == null) {
                // Fall back to the session's current book
                book = getReadingSession().getCurrentBook();
            }
        }
        return book;
    }

    public void requestSelectedTextExtra() {retrieveSelectedText(4);}

    public String getBookId() {
        return bookId;
    }

    /**
     * Only the top is stored; the bottom is not used.
     */
    public void addSectionPosition(String name, String top, String bottom) {
        sectionPositions.put(name, StringUtils.toInt(top));
    }

    public void setTopOffsetValue(int value) {
        topOffset = value;
    }

    /**
     * Ids with + are continuation parts of a longer element and are skipped. Verse ids are
     * normalised and the first report wins, so a verse split across elements keeps its first
     * position; other ids are overwritten by later reports.
     */
    public void addVersePosition(String verseNumber, String top, String bottom) {
        if (verseNumber.contains("+")) {
            return;
        }
        int pos = StringUtils.toInt(top);
        if (StringUtils.isVerseId(verseNumber)) {
            verseNumber = StringUtils.normalizeVerse(verseNumber);
            if (versePositions.containsKey(verseNumber)) {
                return;
            }
        }
        versePositions.put(verseNumber, pos);
    }

    /**
     * Clears the pending flag set by collectVersePositions; until then every position lookup
     * returns null.
     */
    public void resetVersePositionsPublic() {
        versePositionsPending = false;
    }

    public void setTextHidden(final boolean textHidden) {
        this.textHidden = textHidden;
    }

    public void logMessage(String msg) {
        Log.d("ChapterFragment", msg);
    }

    public void requestShareText() {retrieveSelectedText(2);}

    /**
     * The message is JSON with a messageType. Book properties set the screen orientation; the back
     * button runs the host's default action on the UI thread; errors are logged. Analytics,
     * progress and nav bar messages are accepted and ignored, and any other type is logged as
     * unexpected.
     */
    public void handleBloomPlayerMessage(String message) {
        logDebug("Bloom Player Message: " + message);
        JsonParser parser = new JsonParser();
        JsonObject data = parser.parse(message);
        String messageType = data.getString("messageType");
        switch (messageType) {
            case "reportBookProperties":
                applyOrientationParams(data);
                break;
            case "backButtonClicked":
                getHostActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getHostActivity().onDefaultAction();
                    }
                });
                break;
            case "logError":
                String errorMsg = data.getString("message");
                Log.e("Error message received", errorMsg);
                break;
            case "sendAnalytics":
            case "updateBookProgressReport":
            case "showNavBar":
            case "hideNavBar":
                break;
            default:
                Log.e("receiveMessage", "Unexpected message: " + messageType);
                break;
        }
    }

    /**
     * Shares first, then clears the selection in the page and tells the listener.
     */
    public void shareSelectedText() {
        showShareChooser(getSelectedTextForCopy());
        clearSelection();
        clearPendingSelection();
    }

    /**
     * Nothing happens when the fragment is detached or the action is not 1 to 4. The chosen action
     * runs on the UI thread.
     */
    public void handleSelectedTextAction(final String text, int act) {
        Log.i("Selected Text", text);
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Runnable r;
        switch (act) {
            case 1:
                r = new Runnable() {
                    @Override
                    public void run() {
                        copyToClipboard(getActivity(), text);
                        showToast(localize("Text_Copied"), -1);
                    }
                };
                break;
            case 2:
                r = new Runnable() {
                    @Override
                    public void run() {
                        showShareChooser(appendCopyMessage(text));
                    }
                };
                break;
            case 3:
                r = new Runnable() {
                    @Override
                    public void run() {
                        selectedTextListener.onAnnotationSaved(null, text, "");
                    }
                };
                break;
            case 4:
                r = new Runnable() {
                    @Override
                    public void run() {
                        selectedTextListener.onShareText(text);
                    }
                };
                break;
            default:
                return;
        }
        activity.runOnUiThread(r);
    }

    public void scrollToVerseRange(String yTop, String yBottom) {
        // Throws a NullPointerException if either position is null.
        boolean rangeChanged = ! yTop.equals(lastScrollTop) ||
                ! yBottom.equals(lastScrollBottom);
        if (! isViewerReady() || ! rangeChanged) {
            return;
        }
        boolean toSectionStart = false;
        // A range may come before any element scroll has read the scale and the section positions.
        if (sectionPositions == null) {
            scale = bookViewer.getScale();
            collectSectionPositions();
        }
        // Example: viewer 1000 high at scroll 0, scale 2, range 600 to 660 gives 1200 to 1320.
        // With its section heading at 550 (1100), 1320 - 1100 = 220 fits the viewer, so the target
        // becomes the heading at 1100. The end lies past 1000 - 100, so it scrolls, smoothly
        // because 1100 is under two viewer heights. Far from a heading, a short range would start
        // 100 pixels above 1200.
        int top = StringUtils.toInt(yTop);
        int bottom = StringUtils.toInt(yBottom);
        int startScroll = (int)(top * scale);
        int endScroll = (int)(bottom * scale);
        int fullRange = endScroll - startScroll;
        int viewerHeight = getVisibleViewerHeight();
        int currentScrollPos = bookViewer.getScrollYPosition();
        int visibleEndPos = currentScrollPos + viewerHeight;
        int sectionStartPos = (int)(sectionPositions.getOffset(top) * scale);
        if (endScroll - sectionStartPos < viewerHeight) {
            toSectionStart = true;
        }
        int scrollLocation = toSectionStart ? sectionStartPos : startScroll;
        double buffer = viewerHeight * 0.1;
        if (endScroll > visibleEndPos - buffer || scrollLocation < currentScrollPos) {
            if (fullRange * 2 < viewerHeight && ! toSectionStart) {
                scrollLocation = Math.max(scrollLocation - (int) buffer, 0);
            }
            int distance = Math.abs(currentScrollPos - scrollLocation);
            boolean scrollSmoothly = this.scrollMode == 2 || distance < viewerHeight * 2;
            bookViewer.scrollTo(scrollLocation, scrollSmoothly);
        }
        lastScrollTop = yTop;
        lastScrollBottom = yBottom;
    }

    public void openLinkPopup(Context context, String url) {
        openExternalLink(url);
    }

    /**
     * Hands the selection to the listener before clearing it.
     */
    public void notifySelectionUpdated() {
        selectedTextListener.onSelectionUpdated(getBook(), getCurrentBook(), currentPage, selectedElements);
        clearSelection();
    }

    public void showText() {
        textHidden = false;
        showPage();
    }

    /**
     * Works on the first selected element only. When it has no bookmark, overlapping annotations
     * are removed, a bookmark is added, shown in the page at its content index and saved.
     * Otherwise the icon is removed from the page and every bookmark on the element is deleted.
     * The page is then invalidated so the next render rebuilds it, and the pending selection is
     * cleared after 200 ms.
     */
    public void toggleBookmark() {
        if (!selectedElements.isEmpty()) {
            SelectedElement element = selectedElements.get(0);
            String elementId = element.getId();
            AbstractList bookmarks = currentPage.getAnnotations().getBookmarks(elementId);
            if (bookmarks == null) {
                new AnnotationWriter(getReadingSession()).removeOverlapping(currentPage, selectedElements);
                Annotation annotation = currentPage.addBookmark(element, null, DateUtils.now());
                runScript("addBookmark('" + elementId + "', " + getCurrentPageContent().addAnnotation(annotation) + ")");
                saveBookmark(annotation);
            } else {
                Annotation annotation = (Annotation) bookmarks.get(0);
                int indexOf = getCurrentPageContent().getAnnotations().indexOf(annotation);
                if (indexOf >= 0) {
                    runScript("removeBookmark(" + indexOf + ")");
                }
                removeBookmarks(currentPage.getAnnotations().getAnnotationsOfType(AnnotationType.BOOKMARK, elementId));
            }
            currentPage.invalidate();
            updateAnnotationButtons();
            clearSelection();
            handler.postDelayed(bookmarkRefreshRunnable, 200L);
        }
    }

    @Override
    public void onTransitionStart(Transition transition) {}

    /**
     * Changing the size reflows the text, so both position maps are marked stale; an unchanged
     * size sends no script.
     */
    public void setFontSize(int size) {
        if (size != fontSize) {
            String value = size + "px";
            runScript("(function changeFontSize() { var el = document.getElementsByTagName('body')[0]; el.style.fontSize = '"
                    + value + "'; })()");
            fontSize = size;
            sectionsStale = true;
            versesStale = true;
        }
    }

    /**
     * Themed colours are injected as rules into the page's first stylesheet without reloading.
     * Embedded views, and pages with custom colours, are invalidated and redrawn instead.
     */
    public void applyColors() {
        int color = getBackgroundColor();
        rootView.setBackgroundColor(color);
        if (isViewerReady()) {
            getViewer().setBackgroundColor(color);
        }
        updateViewerButtonStyle();
        AudioSettings page = getCurrentPage();
        if (!isEmbedded() && (page == null || !page.hasCustomColors())) {
            boolean showRedLetters = getConfigSource().showsRedLetters();
            StringBuilder rules = new StringBuilder();
            for (CssRule rule : getConfigSource().getCssRules()) {
                String selector = rule.getSelector();
                // Words-of-Jesus red text is applied only when red letters are on.
                if (!SelectorUtils.isExcluded(selector) && (showRedLetters || !selector.equals("span.wj"))) {
                    if (rule.hasProperty("color")) {
                        String value = getConfigSource().getThemedValue(selector, "color");
                        rules.append("ss.addRule('");
                        rules.append(selector);
                        rules.append("', 'color:");
                        rules.append(value);
                        rules.append("'); ");
                    }
                    if (rule.hasProperty("background-color")) {
                        String value = getConfigSource().getThemedValue(selector, "background-color");
                        rules.append("ss.addRule('");
                        rules.append(selector);
                        rules.append("', 'background-color:");
                        rules.append(value);
                        rules.append("'); ");
                    }
                }
            }
            runScript("(function changeColors() { ss = document.styleSheets[0]; " + rules + " })()");
            hideLoadingIndicator();
        } else {
            if (page != null) {
                page.invalidate();
            }
            showPage();
        }
    }

    @Override
    public void onTransitionEnd(Transition transition) {
        TopGifView gifView = topGifView;
        if (gifView != null) {
            gifView.restart();
        }
    }

    /**
     * Same pattern as setFontSize, with a percentage line height.
     */
    public void setLineHeight(int height) {
        if (height != lineHeight) {
            String value = height + "%";
            runScript("(function changeLineHeight() { var el = document.getElementsByTagName('body')[0]; el.style.lineHeight = '"
                    + value + "'; })()");
            lineHeight = height;
            sectionsStale = true;
            versesStale = true;
        }
    }

    public void playCurrentVideo() {
        playVideo(currentVideo);
    }

    /**
     * Re-lays out the existing image against the current screen size without reloading it.
     */
    public void updateTopImage() {
        if (hasTopImage()) {
            Drawable drawable = getTopImageView().getDrawable();
            layoutImageView(getTopImageView(), drawable);
            getTopImageView().requestLayout();
        }
    }

    /**
     * Stops savePosition reporting until the next touch.
     */
    public void resetLastScrollTime() {
        lastScrollTime = 0L;
    }

    /**
     * The page marking must be removed before the set is emptied, since deselectAllElements walks
     * the set.
     */
    public void clearSelection() {
        deselectAllElements();
        this.selectedElements.clear();
    }

    /**
     * Null without a selection; otherwise the engine's renderer builds the reference for the
     * current location.
     */
    public Bookmark getSelectionBookmark() {
        return hasSelectedElements() ? getRenderingEngine().getRenderer().getSelectionReference(getBook(), getCurrentBookAndPage().getChapter(), getCurrentBookAndPage().getPage(), getSelectedElements()) : null;
    }

    public void dismissPopup() {
        if (isPopupShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    public SelectedElements getSelectedElements() {
        return selectedElements;
    }

    public void startTopGif() {
        TopGifView gifView = topGifView;
        if (gifView != null) {
            gifView.restart();
        }
    }

    public void requestCopyText() {
        retrieveSelectedText(1);
    }

    public void pauseViewerNow() {
        pauseViewer();
    }

    /**
     * Same order as shareSelectedText, followed by a toast.
     */
    public void copySelectedText() {
        String text = getSelectedTextForCopy();
        copyToClipboard(getActivity(), text);
        clearSelection();
        clearPendingSelection();
        showToast(localize("Text_Copied"), -1);
    }

    public void pauseViewer() {
        BookViewer viewer = bookViewer;
        if (viewer != null) {
            viewer.onPause();
        }
    }

    /**
     * The host activity must implement every listener below; a missing one becomes a
     * ClassCastException naming the activity. A context that is not an Activity leaves all
     * listeners null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                tapListener = (TapListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnScreenTapListener");
            }
            try {
                scrollListener = (ScrollPositionListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnScrollPositionChangedListener");
            }
            try {
                pageLoadedListener = (PageLoadedListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnPageLoadedListener");
            }
            try {
                fontSizeListener = (FontSizeListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnFontSizeChangedListener");
            }
            try {
                popupLinkListener = (PopupLinkListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnPopupLinkListener");
            }
            try {
                verseListener = (VerseSelectedListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnVerseSelectedListener");
            }
            try {
                audioListener = (AudioEventListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnAudioEventListener");
            }
            try {
                layoutListener = (ViewerLayout.LayoutListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnLayoutListener");
            }
            try {
                selectedTextListener = (SelectedTextListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnSelectedTextListener");
            }
        }
    }

    /**
     * Only dark-background layouts are rebuilt, since their image size depends on screen size and
     * orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        Log.i("Configuration", "Configuration changed");
        if (Chapter.hasDarkBackground(getCurrentBook())) {
            rebuildLayout();
        }
    }

    /**
     * Arguments are read before initPane, and saved state before rebuildLayout, so the hidden
     * flag, quiz index and saved position apply to the first draw. The layout is built only when
     * the fragment reports ready.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initFragment();
        Bundle arguments = getArguments();
        if (arguments != null) {
            bookId = arguments.getString("book-id");
            bookCollectionId = arguments.getString("book-collection-id");
            pageIndex = arguments.getInt("page-index", 0);
            setPaneIndex(arguments.getInt("pane-index", 0));
        }
        initPane();
        logDebug("onCreateView " + arguments);
        selectedElements = new SelectedElements();
        if (savedInstanceState != null) {
            savedPositionId = savedInstanceState.getString("state-current-position-id");
            textHidden = savedInstanceState.getBoolean("state-text-hidden");
            quizQuestionIndex = savedInstanceState.getInt("state-current-quiz-question", 0);
        }
        rootView = inflater.inflate(LayoutIds.CHAPTER_FRAGMENT, container, false);
        if (isReady()) {
            rebuildLayout();
        }
        scrollRetryRunnable = new Runnable() {
            @Override
            public void run() {
                scrollToElement(pendingScrollId);
            }
        };
        bookmarkRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                clearPendingSelection();
            }
        };
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Releasing the viewer before the view goes means later scripts find no viewer and are
        // dropped.
        releaseViewer();
        super.onDestroyView();
    }

    @Override
    public boolean onDown(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {}

    @Override
    public void onPause() {
        // The loading indicator is hidden and both the viewer and any Bloom player are paused
        // before the base class pauses.
        logDebug("onPause");
        hideLoadingIndicator();
        pauseViewerNow();
        pauseBloomPlayer();
        super.onPause();
    }

    @Override
    public void onResume() {
        logDebug("onResume");
        super.onResume();
        resumeViewer();
        resumeBloomPlayer();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Keys match those read back in onCreateView.
        super.onSaveInstanceState(bundle);
        savePositionState(bundle);
        bundle.putBoolean("state-text-hidden", isTextHidden());
        bundle.putInt("state-current-quiz-question", quizQuestionIndex);
    }

    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {}

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    public boolean hasSelectedElements() {
        SelectedElements elements = this.selectedElements;
        return elements != null && !elements.isEmpty();
    }

    /**
     * The indicator is hidden even when showPage returns without loading anything.
     */
    public void refreshPage() {
        showPage();
        hideLoadingIndicator();
    }

    /**
     * Redraws the gif view after 50 ms.
     */
    public void invalidateTopImage() {
        View view = topGifView;
        if (view != null) {
            view.postInvalidateDelayed(50L);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible picks up font size changes made while the page was off screen.
        if (isVisibleToUser) {
            refreshFontSize();
        }
    }

    /**
     * Nulling the field is what makes isViewerReady false afterwards.
     */
    public void releaseViewer() {
        BookViewer viewer = bookViewer;
        if (viewer != null) {
            viewer.release();
            bookViewer = null;
        }
    }

    /**
     * showPage clears the viewer while text is hidden.
     */
    public void forceTextHidden() {
        textHidden = true;
        showPage();
    }

    /**
     * Removed highlights are deleted from storage with the same call used for bookmarks.
     */
    public void clearAnnotations() {
        deselectAllElements();
        AnnotationList removed = removeHighlighting();
        selectedElements.clear();
        removeBookmarks(removed);
    }

    /**
     * Colouring uses the same element-part chain as fadeElement. Mode 0 only colours; any other
     * mode also becomes the scroll mode and scrolls there. In two-pane layouts a verse id is also
     * reported to the scroll listener as the new position.
     */
    public void highlightElement(String elementId, String color, int mode, boolean colorize) {
        if (colorize) {
            runScript("(function colorElement(id) { var i = 0; var el = document.getElementById(id); if (!el) {  el = document.getElementById(id + 'a'); }while (el) {  el.style.backgroundColor = '"
                    + color + "';  i++;  el = document.getElementById(id + '+' + i); } })('" + elementId + "')");
        }
        if (mode != 0) {
            scrollMode = mode;
            scrollToElement(elementId);
            if (getConfigSource().getLayoutMode() == LayoutMode.TWO_PANE && StringUtils.isVerseId(elementId)) {
                String verseId = StringUtils.normalizeVerse(elementId);
                ScrollPosition position = new ScrollPosition(verseId);
                scrollListener.onScrollPositionChanged(position, bookCollectionId);
            }
        }
    }

    public void resumeTopGif() {
        TransitionView view = topGifView;
        if (view != null) {
            view.resume();
        }
    }

    public void requestAnnotateText() {
        retrieveSelectedText(3);
    }

    /**
     * Existing highlights and overlapping annotations under the selection are removed before the
     * new colour is added, so each element keeps one highlight. The set is emptied before saving.
     */
    public void highlightSelectedElements(int color) {
        deselectAllElements();
        removeHighlighting();
        new AnnotationWriter(getReadingSession()).removeOverlapping(currentPage, selectedElements);
        AnnotationList highlights = currentPage.addHighlights(selectedElements, color, DateUtils.now());
        Iterator iterator = selectedElements.iterator();
        while (iterator.hasNext()) {
            runScript("highlightElements('" + ((SelectedElement) iterator.next()).getId() + "', " + color + ");");
        }
        selectedElements.clear();
        saveHighlights(highlights);
    }

    /**
     * Plain text comes through dataRenderer, so a page must have been rendered; the reference is
     * formatted for the listener and the selection cleared.
     */
    public void annotateSelection() {
        BookPageSelection selection = getCurrentBookAndPage();
        String text = dataRenderer.getSelectedPlainText(getBook(), selection.getChapter(), selection.getPage(), selectedElements);
        Bookmark reference = dataRenderer.getSelectionReference(getBook(), getCurrentBook(), currentPage, selectedElements);
        String referenceText = getReadingSession().formatReferenceText(getBook(), reference, false);
        selectedTextListener.onAnnotationSaved(reference, text, referenceText);
        clearSelection();
    }

    public void stopTopGif() {
        TopGifView gifView = topGifView;
        if (gifView != null) {
            gifView.pause();
        }
    }

    /**
     * Implemented by the host activity and picked up in onAttach.
     */
    public static interface SelectedTextListener {
        boolean isAnnotationAllowed(Book book, boolean hasBookmark);
        void onSelectionCountChanged(int paneIndex);
        void onSelectionDone();
        void onSelectionCleared();
        void onSelectionUpdated(Book book, Chapter chapter, AudioSettings page, SelectedElements selectedElements);
        void onHighlightColorChanged(int colorIndex);
        void onAnnotationSaved(Bookmark reference, String text, String referenceText);
        void onShareText(String sharedText);
    }

    public static interface PageLoadedListener {
        void onPageLoaded();
    }

    public static interface VerseSelectedListener {
        void onVerseSelected(String verseId);
    }

    public static interface ScrollPositionListener {
        void onScrollPositionChanged(ScrollPosition position, String bookCollectionId);
    }

    /**
     * Events come at most every 100 ms and each moves the font size by one step, whatever the
     * factor's size. A factor of exactly 1.0 changes nothing, but the listener is still told.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            long elapsedMillis = System.currentTimeMillis() - lastScaleTime;
            if (elapsedMillis > 100) {
                float scaleFactor = detector.getScaleFactor();
                int percentScale = (int)(scaleFactor * 100.0F);
                ConfigSource config = getConfigSource();
                if (percentScale > 100) {
                    config.incrementFontSize();
                    setFontSize(config.getFontSize());
                } else if (percentScale < 100) {
                    config.decrementFontSize();
                    setFontSize(config.getFontSize());
                }
                fontSizeListener.onFontSizeChanged();
                lastScaleTime = System.currentTimeMillis();
            }
            return true;
        }
    }

    /**
     * Pans the top image from the layout's base region to its focus region over the given duration
     * with an accelerate-decelerate curve.
     */
    public static class PageTransition implements TransitionGenerator {
        private long duration;
        private Interpolator interpolator;
        private Transition transformation;
        private ImageLayout source = null;

        public PageTransition(ImageLayout source, long duration) {
            setDuration(duration);
            setInterpolator(new AccelerateDecelerateInterpolator());
            setSource(source);
        }

        /**
         * Anchored at the origin. In the first branch the height is kept and the width follows the
         * other rect's proportions: source 1000 by 500 with a 400 by 400 target gives 500 by 500.
         * The second branch keeps the width instead.
         */
        private RectF fitRectToRatio(RectF src, RectF dst) {
            RectF rectF;
            if (TransitionUtils.getRectRatio(src) > TransitionUtils.getRectRatio(dst)) {
                float width = src.height() / dst.height() * dst.width();
                rectF = new RectF(0, 0, width, src.height());
            } else {
                float height = src.width() / dst.width() * dst.height();
                rectF = new RectF(0, 0, src.width(), height);
            }
            return rectF;
        }

        // Region values between 0 and 2 are fractions of the image size, others are pixels
        private RectF computeTransitionRect(RectF src, RectF dst, RectF rectF, ImageRegion region) {
            // Example: image 2000 by 1000 drawn at 1000 by 500 (scaleX 0.5), region x 0.25, width
            // 0.5, y 0.1 gives 500, 1000 and 100 pixels; y scales to 50. With a 500 by 500 fitted
            // rect the scale is 1, so the rect is 500 by 500. Spare width 500 lets x be min(250,
            // 500) = 250; no spare height forces y to 0, giving (250, 0, 750, 500).
            float regionX = region.x;
            int x = regionX > 0.0 && regionX < 2.0 ? (int) (regionX * source.getWidth()) : (int) regionX;
            float regionWidth = region.scale;
            int w = regionWidth > 0.0 && regionWidth < 2.0 ? (int) (regionWidth * source.getWidth()) : (int) regionWidth;
            float regionY = region.y;
            int y = regionY > 0.0 && regionY < 2.0 ? (int) (regionY * source.getHeight()) : (int) regionY;
            float scaleX = src.width() / source.getWidth();
            y = (int) (y * (src.height() / source.getHeight()));
            float scale = (int) (w * scaleX) / rectF.width();
            float dstW = rectF.width() * scale;
            float dstH = scale * rectF.height();
            int deltaW = (int) (src.width() - dstW);
            x = deltaW > 0 ? Math.min((int) (x * scaleX), deltaW) : 0;
            int deltaH = (int) (src.height() - dstH);
            y = deltaH > 0 ? Math.min(y, deltaH) : 0;
            return new RectF(x, y, dstW + x, dstH + y);
        }

        @Override
        public Transition generateNextTransition(RectF src, RectF dst) {
            // Without a source both rects stay null.
            RectF dstRect1 = null;
            RectF dstRect2 = null;
            if (source != null) {
                RectF rectF = fitRectToRatio(src, dst);
                dstRect1 = computeTransitionRect(src, dst, rectF, source.getBaseRegion());
                dstRect2 = computeTransitionRect(src, dst, rectF, source.getFocusRegion());
            }
            transformation = new Transition(dstRect1, dstRect2, duration, interpolator);
            return transformation;
        }

        @Override
        public RectF getInitialRect(RectF src, RectF dst) {
            // The first frame uses the base region, the start of every transition.
            return computeTransitionRect(src, dst, fitRectToRatio(src, dst), source.getBaseRegion());
        }

        public void setSource(ImageLayout source) {
            this.source = source;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

        public void setInterpolator(Interpolator interpolator) {
            this.interpolator = interpolator;
        }
    }
}
