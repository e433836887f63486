/*
 * Base for the app's screens: reads the current page, font size, margin and feature switches from
 * the session held by the application, and switches full-screen and the system bars on and off.
 * The analytics manager and audio service are made on first request and then reused for the life
 * of the activity.
 */
package app.shell;

import android.content.res.Configuration;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import org.sil.app.android.scripture.ReaderJsInterfaceBuilder;

import app.analytics.AnalyticsManager;
import app.reading.AudioSettings;
import app.reading.ReadingSession;
import services.AudioService;

public abstract class BaseActivity extends FragmentActivity {
    /**
     * Hides the status and navigation bars; the layout flags keep content sized as if the bars
     * were hidden so it does not jump, and sticky mode lets a swipe show the bars briefly before
     * they hide again.
     */
    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private AnalyticsManager analyticsManager;
    private AudioService audioService;

    private ReadingSession getSession() {
        // The application object must be the app's AppContext, or this cast fails.
        return ((app.AppContext) getApplication()).getReadingSession();
    }

    public boolean isClosing() {
        return isFinishing() || isDestroyed();
    }

    /**
     * False while the system navigation bar is hidden.
     */
    public boolean isNavigationVisible() {
        // Tests only the hide-navigation bit, so this stays true when just the status bar is
        // hidden.
        return (getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
    }

    public int getContentHeight() {
        // 0 until the content view has been laid out.
        return findViewById(android.R.id.content).getHeight();
    }

    public int getContentWidth() {
        return findViewById(android.R.id.content).getWidth();
    }

    public boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Whether the activity offers a search action.
     */
    public boolean hasSearch() {
        // Subclasses that offer search override this.
        return false;
    }

    /**
     * The number of the page being read, 0 before any.
     */
    public int getCurrentPage() {
        AudioSettings page = getSession().getCurrentVerse();
        return page != null ? page.getNumber() : 0;
    }

    public int getFontSize() {
        return getSession().getAppState().getFontSize();
    }

    /**
     * The margin around the text of a page ("page-margin").
     */
    public int getMargin() {
        return getSession().getAppState().getSettings().getInt("page-margin", 0);
    }

    public AnalyticsManager getAnalyticsManager() {
        if (analyticsManager == null) {
            // Made once per activity, from the app state at first use.
            analyticsManager = new AnalyticsManager(getSession().getAppState());
        }
        return analyticsManager;
    }

    /**
     * Whether the app's features allow the named entry; a feature the app does not set is allowed.
     */
    public boolean isAllowed(String feature) {
        // Features default to true, e.g. an unset feature name is allowed.
        return ((app.AppContext) getApplication()).getAppState().getFeatures().getBoolean(feature, true);
    }

    protected void enterFullscreen() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    protected void exitFullscreen() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    protected void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
    }

    protected void showSystemUi() {
        // Setting only the stable-layout flag clears every hiding flag that hideSystemUi set.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    public AudioService getAudioService() {
        if (audioService == null) {
            audioService = new AudioService();
        }
        return audioService;
    }

    /**
     * Builds the bridge that a chapter page's script calls.
     */
    public Object getJsInterfaceBuilder() {
        // A new builder on each call.
        return new ReaderJsInterfaceBuilder();
    }
}
