/*
 * Base fragment that reaches the host activity, cast to AppContext, for its reading session and
 * preferences. The session is fetched lazily and cached in a field that subclasses can read.
 */
package app.chapter;

import app.reading.ReadingSession;
import app.main.AppContext;
import config.Preferences;

public class BaseReaderFragment extends BaseFragment {
    protected ReadingSession repository;

    protected ReadingSession getRepository() {
        // A missing host leaves the field null, so the lookup is tried again on the next call
        // instead of caching the failure.
        if (repository == null) {
            AppContext host = getHostActivity();
            this.repository = host != null ? host.getReadingSession() : null;
        }
        return this.repository;
    }

    protected AppContext getHostActivity() {
        return (AppContext) this.getBaseActivity();
    }

    protected Preferences getPreferences() {
        final AppContext host = getHostActivity();
        if (host != null) {
            return host.getPreferences();
        }
        return null;
    }
}
