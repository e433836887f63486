package util;

import java.util.Locale;

import app.builder.BaseSession;

/**
 * The interface texts, looked up by key in the translations of the app's session.
 */
public enum Localizer {
    INSTANCE;

    private BaseSession session;

    public void setSession(BaseSession session) {
        this.session = session;
    }

    public String getString(String key) {
        // Without a session, the key itself is shown.
        return session != null ? session.translate(key) : key;
    }

    public String format(String key, Object... args) {
        // Uses the device locale, so numbers follow its digits and separators. Without a session,
        // the key itself is the pattern.
        return String.format(Locale.getDefault(), getString(key), args);
    }
}
