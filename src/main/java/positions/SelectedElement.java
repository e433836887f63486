package positions;

/**
 * A page element (e.g. a verse) the reader has tapped to select.
 */
public class SelectedElement {
    private final String id;

    /**
     * The id must not be null, because SelectedElements calls equals on it.
     */
    public SelectedElement(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
