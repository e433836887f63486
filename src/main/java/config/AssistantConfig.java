package config;

/**
 * How the assistant's page looks.
 */
public class AssistantConfig {
    private final AppState state;

    /**
     * Keeps the state it is given; the styles are read from it on each call.
     */
    public AssistantConfig(AppState state) {
        this.state = state;
    }

    /**
     * The app's page text styles.
     */
    public String getStyles() {
        return state.getStyleSheet();
    }
}
