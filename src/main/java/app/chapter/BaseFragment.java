package app.chapter;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import java.io.File;

import access.Section;
import app.analytics.AnalyticsManager;
import app.analytics.Tracker;
import app.shell.BaseActivity;
import config.AppSettings;
import config.AppState;
import util.ColorPrefs;
import views.BookViewer;

/**
 * The base of the app's fragments.
 */
public abstract class BaseFragment extends Fragment {
    private AppState appState;
    protected Section section;
    protected String sectionPath;

    /**
     * Binds the fragment to the app's state; called first when the view is created.
     */
    protected void initFragment() {
        appState = ((app.AppContext) requireActivity().getApplication()).getAppState();
    }

    protected AppState getAppContext() {
        return appState;
    }

    protected AppSettings getAppSettings() {
        return new AppSettings(appState);
    }

    protected BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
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
        return new Tracker(getAnalytics().getEvents());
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
        return ColorPrefs.parseColor(getAppSettings().getBackgroundColorKey(), Color.WHITE);
    }

    /**
     * The part of the layout that shows the fragment's contents, if it has one.
     */
    protected LinearLayout getContentsLayout() {
        return null;
    }

    protected void invalidateLayout() {
        LinearLayout layout = getContentsLayout();
        if (layout != null) {
            layout.requestLayout();
            layout.invalidate();
        }
    }

    protected BookViewer createViewer(int backgroundColor) {
        BookViewer viewer = new BookViewer(requireActivity());
        viewer.setBackgroundColor(backgroundColor);
        viewer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return viewer;
    }

    protected int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * The app's folder on shared storage, or in internal storage when there is none.
     */
    protected String getOutputDirectory() {
        File folder = requireActivity().getExternalFilesDir(null);
        return (folder != null ? folder : requireActivity().getFilesDir()).getAbsolutePath();
    }
}
