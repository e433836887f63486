package app.chapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import app.builder.BaseSession;
import app.reading.ReadingSession;
import app.shell.BaseActivity;
import app.shell.PermissionManager;
import app.shell.TextRenderer;
import app.shell.ViewStateStore;
import config.AppState;
import config.Preferences;
import layout.LayoutMode;
import render.PagePreparer;
import render.RenderingEngine;
import util.ColorPrefs;

/**
 * The base of the app's fragments.
 */
public abstract class BaseFragment extends Fragment {
    private static final String PAGE_SCRIPT = "js/page.js";

    private ReadingSession session;
    private RenderingEngine renderingEngine;
    private PagePreparer pagePreparer;
    private int paneIndex;
    private ProgressBar loadingIndicator;
    private TextRenderer imageLoader;

    /**
     * Takes the app's session; a fragment keeps it after it is detached.
     */
    protected void initFragment() {
        session = ((app.AppContext) requireActivity().getApplication()).getReadingSession();
    }

    /**
     * Makes the pane's loading indicator.
     */
    protected void initPane() {
        loadingIndicator = new ProgressBar(requireActivity());
        loadingIndicator.setLayoutParams(new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        loadingIndicator.setVisibility(View.GONE);
    }

    protected ReadingSession getReadingSession() {
        return session;
    }

    protected AppState getConfigSource() {
        return session.getAppState();
    }

    protected boolean isReady() {
        return session != null && session.hasBooks();
    }

    protected BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    protected app.main.AppContext getHostActivity() {
        return (app.main.AppContext) getBaseActivity();
    }

    protected RenderingEngine getRenderingEngine() {
        if (renderingEngine == null) {
            try (InputStream in = requireActivity().getAssets().open(PAGE_SCRIPT)) {
                renderingEngine = new RenderingEngine(session, new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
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
        return getFeatures().getBoolean(name);
    }

    protected Preferences getFeatures() {
        return getConfigSource().getFeatures();
    }

    protected String localize(String key) {
        return session.translate(key);
    }

    protected void logDebug(String message) {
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
        return session.getTabIndex(paneIndex);
    }

    protected boolean isDualPane() {
        return getConfigSource().getLayoutMode() == LayoutMode.TWO_PANE;
    }

    protected boolean hasSecondPane() {
        return session.getSecondBook() != null;
    }

    /**
     * A pane shown inside another view, its width given by the argument "embedded-width".
     */
    protected boolean isEmbedded() {
        return getEmbeddedWidth() > 0;
    }

    protected int getEmbeddedWidth() {
        return getArguments() != null ? getArguments().getInt("embedded-width") : 0;
    }

    protected void allowRotation() {
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    protected void lockLandscape() {
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    protected void lockPortrait() {
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    private DisplayMetrics getDisplayMetrics() {
        return getResources().getDisplayMetrics();
    }

    protected int dpToPx(int dp) {
        return Math.round(dp * getDisplayMetrics().density);
    }

    protected int getScreenWidth() {
        return getDisplayMetrics().widthPixels;
    }

    protected int getScreenHeight() {
        return getDisplayMetrics().heightPixels;
    }

    protected boolean isPortrait() {
        return getScreenHeight() >= getScreenWidth();
    }

    protected boolean isToolbarVisible() {
        return requireActivity().getActionBar() != null && requireActivity().getActionBar().isShowing();
    }

    protected int getToolbarHeight() {
        return isToolbarVisible() ? requireActivity().getActionBar().getHeight() : 0;
    }

    /**
     * The height of the bar below the content: what the content leaves of the screen.
     */
    protected int getBottomBarHeight() {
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
        return content.getWidth() > 0 ? content.getWidth() : getScreenWidth();
    }

    protected LinearLayout createHorizontalLayout() {
        LinearLayout layout = new LinearLayout(requireActivity());
        layout.setOrientation(LinearLayout.HORIZONTAL);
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
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * The page background colour of the theme.
     */
    protected int getBackgroundColor() {
        return ColorPrefs.parseColor(getConfigSource().getBackgroundColorName(), Color.WHITE);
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
}
