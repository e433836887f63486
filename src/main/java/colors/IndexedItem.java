package colors;

/**
 * An item the app offers, e.g. a colour theme, that can be switched on or off.
 */
public class IndexedItem {
    public static final String DEFAULT_NAME = "Normal";

    private final String id;
    /**
     * Every item starts disabled until setEnabled(true).
     */
    private boolean enabled;

    public IndexedItem(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
