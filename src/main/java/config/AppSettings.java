package config;

/**
 * The display settings of the app's screens, read through the current theme.
 */
public class AppSettings {
    private final AppState state;

    public AppSettings(AppState state) {
        this.state = state;
    }

    /**
     * The colour of the "ui.background" style, e.g. "#FFFFFF".
     */
    public String getBackgroundColorKey() {
        // Read through the theme on every call, so it follows theme switches.
        return state.getThemedValue("ui.background", "background-color");
    }

    public int getInt(String key) {
        return state.getSettings().getInt(key);
    }
}
