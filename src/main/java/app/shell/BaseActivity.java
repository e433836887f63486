package app.shell;

import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import app.AppContext;
import app.analytics.AnalyticsManager;

public abstract class BaseActivity extends FragmentActivity {
    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private final AnalyticsManager analyticsManager = new AnalyticsManager();

    public AnalyticsManager getAnalyticsManager() {
        return analyticsManager;
    }

    /**
     * Whether the app's features allow the named entry; a feature the app does not set is allowed.
     */
    public boolean isAllowed(String feature) {
        return ((AppContext) getApplication()).getAppState().getFeatures().getBoolean(feature, true);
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
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
}
