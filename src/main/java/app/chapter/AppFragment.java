/*
 * Gives a fragment the application object behind its activity, and that object's config and
 * reading session; each lookup yields null while the fragment has no activity.
 */
package app.chapter;

import app.AppContext;
import app.reading.ReadingSession;
import audio.download.Config;

public abstract class AppFragment extends BaseFragment {

    private ReadingSession store;

    Config getConfig() {
        AppContext app = getApp();
        return app != null ? app.getConfig() : null;
    }

    protected ReadingSession getStore() {
        // Caches the session after the first lookup that finds one; a null result is not cached,
        // so later calls try again.
        if (store == null) {
            store = getApp() != null ? getApp().getReadingSession() : null;
        }
        return store;
    }

    protected AppContext getApp() {
        return getActivity() != null ? (AppContext) getActivity().getApplicationContext() : null;
    }
}
