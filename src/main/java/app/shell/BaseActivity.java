package app.shell;

import android.content.res.Configuration;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.analytics.AnalyticsManager;
import app.reading.AudioSettings;
import app.reading.ReadingSession;

public abstract class BaseActivity extends FragmentActivity {
    private AnalyticsManager analyticsManager;

    private ReadingSession getSession() {
        return ((app.AppContext) getApplication()).getReadingSession();
    }

    public boolean isClosing() {
        return isFinishing() || isDestroyed();
    }

    /**
     * False while the system navigation bar is hidden.
     */
    public boolean isNavigationVisible() {
        return (getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
    }

    public int getContentHeight() {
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
            analyticsManager = new AnalyticsManager(getSession().getAppState());
        }
        return analyticsManager;
    }
}
