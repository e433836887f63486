package app.shell;

import androidx.fragment.app.FragmentActivity;

import app.analytics.AnalyticsManager;
import util.StringUtils;

public abstract class BaseActivity extends FragmentActivity {
    private final AnalyticsManager analyticsManager = new AnalyticsManager();

    public AnalyticsManager getAnalyticsManager() {
        return analyticsManager;
    }

    /**
     * Whether what needs the feature may be shown: always when no feature is named.
     */
    public boolean isAllowed(String feature) {
        return StringUtils.isEmpty(feature)
                || ((app.AppContext) getApplication()).getAppState().isFeatureEnabled(feature);
    }
}
