/*
 * Base for the app's fragments: it gives subclasses the application's state, the reading session,
 * analytics, preferences, screen metrics and orientation control, and builds shared helpers lazily
 * on first use (the rendering engine from a bundled script, the page preparer, the image loader,
 * the custom input). initFragment must run before the members that read appState (getAppContext,
 * getAppSettings, getConfigSource, getFeatures, hasFeature, isDualPane). Until it runs, appState
 * is null. initPane must run before the loading indicator can be shown. File names passed to
 * putFileName are buffered in one preferences editor until save writes them. Two nested AsyncTask
 * classes run audio and video downloads off the UI thread and report back on it.
 */
package app.chapter;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import org.sil.app.lib.common.ai.BaseAIManager;
import org.sil.app.lib.common.analytics.AnalyticsEventShareContent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import access.Section;
import app.analytics.AnalyticsManager;
import app.analytics.Tracker;
import app.builder.BaseSession;
import app.media.DownloadState;
import app.media.PlaybackState;
import app.reading.Book;
import app.reading.Bookmark;
import app.reading.Chapter;
import app.reading.ReadingSession;
import app.search.CustomInput;
import app.shell.BaseActivity;
import app.shell.PermissionManager;
import app.shell.TextRenderer;
import app.shell.ViewStateStore;
import app.tabs.TabType;
import audio.download.DownloadTask;
import audio.download.VideoDownload;
import config.AppState;
import config.Preferences;
import content.MediaSource;
import layout.LayoutMode;
import render.PagePreparer;
import render.RenderingEngine;
import util.ColorPrefs;
import playback.DownloadItem;
import viewer.DownloadListener;
import views.VideoActionListener;
import config.AppSettings;
import util.ColorPrefs;
import views.BookViewer;

/**
 * The base of the app's fragments.
 */
public abstract class BaseFragment extends Fragment {
    /**
     * Asset path of the script that getRenderingEngine reads once, as UTF-8, to build the engine.
     */
    private static final String PAGE_SCRIPT = "js/page.js";

    protected OnBottomNavigationMenuListener bottomMenuListener;
    private CustomInput customInput;
    /**
     * Set only by initFragment; the getters that return or wrap it see null before that call.
     */
    private AppState appState;
    /**
     * Created on the first getRenderingEngine call and reused for the fragment's life.
     */
    private RenderingEngine renderingEngine;
    private PagePreparer pagePreparer;
    /**
     * Stays 0 until setPaneIndex is called.
     */
    private int paneIndex;
    /**
     * Null until initPane runs; while it is null, showLoadingIndicator and hideLoadingIndicator do
     * nothing.
     */
    private ProgressBar loadingIndicator;
    private TextRenderer imageLoader;
    protected Section section;
    protected String sectionPath;
    /**
     * Opened by the first putFileName call, it holds the pending edits until save applies them and
     * sets it back to null, so a later put opens a fresh editor.
     */
    private SharedPreferences.Editor fileNames;

    public interface OnBottomNavigationMenuListener {
    }

    protected BaseActivity getBaseActivity() {
        // Null while detached, because a null activity casts to null; a host that is not a
        // BaseActivity throws ClassCastException.
        return (BaseActivity) getActivity();
    }

    /**
     * Binds the fragment to the app's state; called first when the view is created.
     */
    protected void initFragment() {
        // requireActivity throws IllegalStateException if the fragment is not attached, so this
        // must run from the view-creation path or later.
        appState = ((app.AppContext) requireActivity().getApplication()).getAppState();
    }

    protected AppState getAppContext() {
        return appState;
    }

    protected AppSettings getAppSettings() {
        // Each call wraps the current appState in a new AppSettings; nothing is cached.
        return new AppSettings(appState);
    }

    protected app.main.AppContext getContentsHost() {
        return (app.main.AppContext) getActivity();
    }

    protected Context getActivityContext() {
        return getActivity();
    }

    protected AnalyticsManager getAnalytics() {
        return getBaseActivity().getAnalyticsManager();
    }

    protected Tracker getTracker() {
        return new Tracker(getAnalytics());
    }

    /**
     * Records the section the fragment shows, and the path in it, null when it is not visible.
     */
    protected void setSection(Section section, String path) {
        this.section = section;
        this.sectionPath = path;
    }

    /**
     * 0 for a page with no type of its own.
     */
    public int getPageType() {
        return 0;
    }

    protected int getBackgroundColor() {
        // Color.WHITE is passed to parseColor as the default for the configured background key.
        return ColorPrefs.parseColor(getAppSettings().getBackgroundColorKey(), Color.WHITE);
    }

    /**
     * The part of the layout that shows the fragment's contents, if it has one.
     */
    protected LinearLayout getContentsLayout() {
        return null;
    }

    protected void invalidateLayout() {
        // With the default null layout this does nothing; only subclasses that override
        // getContentsLayout get a relayout.
        LinearLayout layout = getContentsLayout();
        if (layout != null) {
            // requestLayout schedules a new measure and layout pass, and invalidate asks for a
            // redraw of the current contents.
            layout.requestLayout();
            layout.invalidate();
        }
    }

    protected BookViewer createViewer(int backgroundColor) {
        BookViewer viewer = new BookViewer(requireActivity());
        viewer.setBackgroundColor(backgroundColor);
        // The viewer fills its parent in both directions.
        viewer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return viewer;
    }

    /**
     * The app's folder on shared storage, or in internal storage when there is none.
     */
    protected String getOutputDirectory() {
        // getExternalFilesDir returns null when shared storage is not available, so internal files
        // are used instead.
        File folder = requireActivity().getExternalFilesDir(null);
        return (folder != null ? folder : requireActivity().getFilesDir()).getAbsolutePath();
    }

    protected ReadingSession getReadingSession() {
        // Reached through the application context, so it also works after the activity reference
        // changes.
        return ((app.AppContext) requireContext().getApplicationContext()).getReadingSession();
    }

    protected BaseSession getSession() {
        return getReadingSession();
    }

    /**
     * The app's settings, e.g. "search-input-buttons".
     */
    protected Preferences getPreferences() {
        return getReadingSession().getAppState().getSettings();
    }

    protected ViewStateStore getFontProvider() {
        return ViewStateStore.INSTANCE;
    }

    protected AssetManager getAssetManager() {
        return requireContext().getAssets();
    }

    /**
     * The host's assistant service; null once the fragment is detached.
     */
    protected BaseAIManager getAIManager() {
        app.main.AppContext host = (app.main.AppContext) getActivity();
        // getActivity is null after detach, hence the check instead of requireActivity.
        return host != null ? host.getAIManager() : null;
    }

    protected MediaSource findContentSource(String id) {
        return getReadingSession().getAppState().getMediaSources().find(id);
    }

    protected String localize(String id) {
        return getReadingSession().translate(id);
    }

    protected void showMessage(String message) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
    }

    protected void applyTextStyle(ReadingSession session, TextView view, String styleName, Typeface typeface) {
        ViewStateStore.INSTANCE.applyFontWithTypeface(session, view, styleName, typeface);
    }

    protected int dpToPx(int dp) {
        // Scales by screen density and rounds: at density 2.0, 12 dp gives 24 px; at density 1.5,
        // 5 dp gives 7.5, which rounds to 8.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    protected boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) requireContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    protected boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    protected int getContentHeight() {
        // 0 before the view exists or before it has been laid out.
        return getView() != null ? getView().getHeight() : 0;
    }

    protected int getContentWidth() {
        return getView() != null ? getView().getWidth() : 0;
    }

    protected boolean isTabEnabled(TabType tab) {
        return true;
    }

    protected boolean isDownloadAllowed() {
        return true;
    }

    /**
     * The app's own search field in place of the system keyboard, when the app has one
     * ("search-custom-input").
     */
    protected boolean usesCustomInput() {
        return getPreferences().getBoolean("search-custom-input");
    }

    protected CustomInput getCustomInput() {
        // Built on the first request and kept, so every caller shares one instance.
        if (customInput == null) {
            customInput = new CustomInput();
        }
        return customInput;
    }

    protected void showKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard without forcing it.
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    protected void hideKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden by the window token of the given view, so the view must be
        // attached to a window.
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Told the file name of a chapter's page media once it is known, by the page's key.
     */
    public void putFileName(Book book, Chapter chapter, int number, String fileName) {
        if (fileNames == null) {
            // One editor serves every put until save applies it.
            fileNames = ((app.AppContext) requireContext().getApplicationContext()).getFileNames().edit();
        }
        // The key is built from the book id, chapter id and number; a second name for the same key
        // replaces the first.
        fileNames.putString(new Bookmark(book.getId(), chapter.getId(), number).getKey(), fileName);
    }

    /**
     * Keeps the file names the fragment was told between runs.
     */
    public void save() {
        if (fileNames != null) {
            // apply writes the edits in the background; the editor is then dropped so that the
            // next edits start clean.
            fileNames.apply();
            fileNames = null;
        }
    }

    /**
     * The configuration the share chooser reads (the app's name for the subject).
     */
    protected AppState getShareConfig() {
        // Read from the application directly, so unlike getAppContext it does not depend on
        // initFragment.
        return ((app.AppContext) requireActivity().getApplication()).getAppState();
    }

    protected void trackShare(String rowIdStr, Bookmark verse) {
        BaseSession contentSession = this.getSession();
        // Nothing is logged or sent unless a verse is given and analytics are enabled in the
        // session's configuration.
        if ((verse != null) &&
                (contentSession.getConfig().getAnalyticsSettings().isEnabled())) {
            Log.i("AB-Analytics", String.format("TrackShareContent: type=%s, ref=%s", rowIdStr,
                    verse.getReference()));
            // Each attribute is added only when the bookmark has that part. For example, a
            // bookmark with a book but no verses sends contentType, bookId and chapter, and
            // bookCol if it has a collection.
            AnalyticsEventShareContent evt = new AnalyticsEventShareContent();
            evt.withAttribute("contentType", rowIdStr);
            if (verse.hasBookCollection()) {
                evt.withAttribute("bookCol", verse.getBookCollection());
            }
            if (verse.hasBook()) {
                evt.withAttribute("bookId", verse.getBookId());
                evt.withAttribute("chapter", verse.getChapter());
            }
            if (verse.hasVerses()) {
                evt.withAttribute("verse", verse.getVerses());
            }
            this.getBaseActivity().getAnalyticsManager().trackEvent(evt);
        }
    }

    public boolean copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Returns false without copying when the clipboard service is not available.
        if (clipboard == null) {
            return false;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText("Copied Text", text));
        return true;
    }

    /**
     * A duration above 0 shows the toast for long, otherwise for short.
     */
    protected void showToast(String message, int duration) {
        // A duration of 1 shows the toast long; a duration of 0 or any negative value shows it
        // short.
        Toast.makeText(requireContext(), message, duration > 0 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * Only the page the reader sees takes selections; the pager's other pages are locked.
     */
    protected boolean isSelectionLocked() {
        // Pages the pager has not marked as visible to the user count as locked.
        return !getUserVisibleHint();
    }

    /**
     * Fetches a page's recording in the background the audio download manager's way, telling the
     * listener how it goes.
     */
    protected abstract static class BaseDownloadTask extends AsyncTask<Void, Void, Boolean> {
        private final DownloadTask job;
        private final DownloadListener listener;

        public BaseDownloadTask(DownloadTask job, DownloadListener listener) {
            this.job = job;
            this.listener = listener;
        }

        /**
         * Subclasses supply the state object that performs the download for the job.
         */
        protected abstract DownloadState getDownloadState();

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work starts.
            listener.onStart(job);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The returned path is stored on the job's target; on interruption the path is not
                // set and the task reports failure.
                job.getTarget().setFilePath(getDownloadState().download(job));
            } catch (InterruptedException e) {
                return false;
            }
            // Success means the target now has a non-null file path.
            return job.getTarget().getFilePath() != null;
        }

        @Override
        protected void onPostExecute(Boolean done) {
            // Runs on the UI thread with the background result, so the listener can update views.
            if (done) {
                listener.onComplete(job);
            } else {
                listener.onFailure(job);
            }
        }
    }

    /**
     * Makes the pane's loading indicator.
     */
    protected void initPane() {
        // -2 is WRAP_CONTENT; the indicator is centred and stays hidden until showLoadingIndicator
        // attaches and reveals it.
        loadingIndicator = new ProgressBar(requireActivity());
        loadingIndicator.setLayoutParams(new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        loadingIndicator.setVisibility(View.GONE);
    }

    protected AppState getConfigSource() {
        return appState;
    }

    protected boolean isReady() {
        // Ready only when a session exists and it has at least one book.
        return getReadingSession() != null && getReadingSession().hasBooks();
    }

    protected app.main.AppContext getHostActivity() {
        return (app.main.AppContext) getBaseActivity();
    }

    protected RenderingEngine getRenderingEngine() {
        if (renderingEngine == null) {
            // try-with-resources closes the asset stream, and the whole script is read into one
            // string.
            try (InputStream in = requireActivity().getAssets().open(PAGE_SCRIPT)) {
                renderingEngine = new RenderingEngine(getReadingSession(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                // A read failure leaves renderingEngine null, so the next call tries again.
                throw new IllegalStateException("Cannot read " + PAGE_SCRIPT, e);
            }
        }
        return renderingEngine;
    }

    protected PagePreparer getPagePreparer() {
        if (pagePreparer == null) {
            pagePreparer = new PagePreparer();
        }
        return pagePreparer;
    }

    protected boolean hasFeature(String name) {
        // Feature flags come from the config source, which is appState, so initFragment must have
        // run.
        return getFeatures().getBoolean(name);
    }

    protected Preferences getFeatures() {
        return getConfigSource().getFeatures();
    }

    protected void logDebug(String message) {
        // The log tag is the concrete subclass's simple name.
        Log.d(getClass().getSimpleName(), message);
    }

    protected int getPaneIndex() {
        return paneIndex;
    }

    protected void setPaneIndex(int paneIndex) {
        this.paneIndex = paneIndex;
    }

    /**
     * 0 for the pane's main content, n for the n-th linked chapter.
     */
    protected int getTabIndexOfPane(int paneIndex) {
        return getReadingSession().getTabIndex(paneIndex);
    }

    protected boolean isDualPane() {
        // Only the TWO_PANE layout mode counts as dual-pane.
        return getConfigSource().getLayoutMode() == LayoutMode.TWO_PANE;
    }

    protected boolean hasSecondPane() {
        return getReadingSession().getSecondBook() != null;
    }

    /**
     * A pane shown inside another view, its width given by the argument "embedded-width".
     */
    protected boolean isEmbedded() {
        return getEmbeddedWidth() > 0;
    }

    protected int getEmbeddedWidth() {
        // Bundle.getInt returns 0 for a missing key, so a fragment without the argument is not
        // embedded.
        return getArguments() != null ? getArguments().getInt("embedded-width") : 0;
    }

    protected void allowRotation() {
        // UNSPECIFIED releases any earlier lock and lets the system choose the orientation.
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    protected void lockLandscape() {
        // The sensor variants lock to landscape or portrait but allow either side up.
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    protected void lockPortrait() {
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    private DisplayMetrics getDisplayMetrics() {
        return getResources().getDisplayMetrics();
    }

    protected int getScreenWidth() {
        return getDisplayMetrics().widthPixels;
    }

    protected int getScreenHeight() {
        return getDisplayMetrics().heightPixels;
    }

    protected boolean isToolbarVisible() {
        // getActionBar returns null when the activity has no framework action bar.
        return requireActivity().getActionBar() != null && requireActivity().getActionBar().isShowing();
    }

    protected int getToolbarHeight() {
        // 0 when the action bar is hidden or absent.
        return isToolbarVisible() ? requireActivity().getActionBar().getHeight() : 0;
    }

    /**
     * The height of the bar below the content: what the content leaves of the screen.
     */
    protected int getBottomBarHeight() {
        // The content view's bottom edge is found on screen. For example, with a screen 2000 px
        // high and content at y 100 and 1700 px tall, the bottom is 1800 and the result is 200.
        // Content that has not been laid out, or that reaches the screen bottom, gives 0.
        View content = requireActivity().findViewById(android.R.id.content);
        int[] location = new int[2];
        content.getLocationOnScreen(location);
        int bottom = location[1] + content.getHeight();
        return content.getHeight() > 0 && bottom < getScreenHeight() ? getScreenHeight() - bottom : 0;
    }

    /**
     * The width left beside the bar at the side of a landscape screen.
     */
    protected int getAvailableWidth() {
        View content = requireActivity().findViewById(android.R.id.content);
        // Before layout the content width is 0, so the full screen width is used.
        return content.getWidth() > 0 ? content.getWidth() : getScreenWidth();
    }

    protected LinearLayout createHorizontalLayout() {
        LinearLayout layout = new LinearLayout(requireActivity());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // -1 is MATCH_PARENT for the width; a height of 0 with weight 1 lets the row share the
        // vertical space by weight.
        layout.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1.0F));
        return layout;
    }

    protected boolean isBorderEnabled() {
        return false;
    }

    protected void setViewBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /**
     * Shows the pane's loading indicator over the activity's content.
     */
    protected void showLoadingIndicator() {
        if (loadingIndicator != null) {
            // A view may have only one parent, so the indicator is added to the activity's content
            // the first time only and reused afterwards.
            if (loadingIndicator.getParent() == null) {
                ((ViewGroup) requireActivity().findViewById(android.R.id.content)).addView(loadingIndicator);
            }
            loadingIndicator.setVisibility(View.VISIBLE);
        }
    }

    protected void hideLoadingIndicator() {
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.GONE);
        }
    }

    protected void openExternalLink(String url) {
        // The system picks the app that opens the link.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    protected void applyTextStyle(ReadingSession session, TextView view, String styleName, Context context) {
        ViewStateStore.INSTANCE.applyFontName(session, view, styleName, context);
    }

    /**
     * Loads images by their resource path; the app's resources ship in the assets at their path
     * under the session's root folder.
     */
    protected TextRenderer getImageLoader() {
        if (imageLoader == null) {
            imageLoader = new TextRenderer(requireActivity()) {
                @Override
                public Drawable loadImage(String path) throws IOException {
                    // A path under the session root has the root prefix and its slash removed
                    // before loading; any other path is passed on unchanged. For example, root "R"
                    // turns "R/img/a.png" into "img/a.png".
                    String root = BaseSession.getRootPath() + "/";
                    return super.loadImage(path.startsWith(root) ? path.substring(root.length()) : path);
                }
            };
        }
        return imageLoader;
    }

    protected PermissionManager getPermissionHelper() {
        return getHostActivity().getPermissionManager();
    }

    protected PlaybackState getPlaybackState() {
        // Reads the state of the host's audio player.
        return getHostActivity().getAudioPlayer().getState();
    }

    protected void resetPlayer() {
        getHostActivity().getAudioPlayer().stop();
    }

    protected void showAlert(String message) {
        // A null listener on OK just dismisses the dialog.
        new AlertDialog.Builder(requireActivity()).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    protected void addLeftBorder(LinearLayout layout) {
        // -2 and -1 are WRAP_CONTENT and MATCH_PARENT: the left and right strips run the full
        // height, and the top and bottom strips run the full width.
        layout.addView(createBorder(-2, -1));
    }

    protected void addRightBorder(LinearLayout layout) {
        layout.addView(createBorder(-2, -1));
    }

    protected void addTopBorder(LinearLayout layout) {
        layout.addView(createBorder(-1, -2));
    }

    protected void addBottomBorder(LinearLayout layout) {
        layout.addView(createBorder(-1, -2));
    }

    /**
     * A strip of the app's border image.
     */
    private ImageView createBorder(int width, int height) {
        ImageView border = new ImageView(requireActivity());
        border.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        // FIT_XY stretches the image to fill the strip.
        border.setScaleType(ImageView.ScaleType.FIT_XY);
        try {
            // Uses the first image configured under "border"; if loading fails it is logged and
            // the empty view is still returned.
            border.setImageDrawable(getImageLoader().loadImage(getConfigSource().getImages().get("border").get(0)));
        } catch (IOException e) {
            Log.e("Images", "Failed to load border: " + e.getMessage());
        }
        return border;
    }

    /**
     * Downloads a page's video in the background and tells the listener how it went: a transfer
     * that broke off is offered for a retry, any other failure is reported as such.
     */
    public static class MediaDownloadTask extends AsyncTask<String, Void, Boolean> {
        private final VideoDownload download;
        private final VideoActionListener listener;
        private final DownloadItem item;
        /**
         * Set only when the download throws IOException, which separates a broken transfer from a
         * plain false result.
         */
        private boolean brokenOff;

        public MediaDownloadTask(VideoDownload download, VideoActionListener listener) {
            this.download = download;
            this.listener = listener;
            // The item wraps the download's video and is the object passed to each listener
            // callback.
            this.item = new DownloadItem(download.getVideo());
        }

        @Override
        protected void onPreExecute() {
            listener.onStarted(item);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                return download.run();
            } catch (IOException e) {
                brokenOff = true;
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean done) {
            // The video's failed flag records the outcome before the listener is called.
            download.getVideo().setDownloadFailed(!done);
            if (done) {
                listener.onCompleted(item);
            } else if (brokenOff && item.shouldRetry()) {
                listener.onRetry(item);
            } else {
                listener.onFailed(item);
            }
        }
    }
}
