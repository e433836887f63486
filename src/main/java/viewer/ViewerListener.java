package viewer;

/**
 * What a viewer reports: a tapped link, and the user closing it.
 */
public interface ViewerListener {
    /**
     * The url comes with the page's base address cut off, e.g. "I-2".
     */
    void onLink(String url);

    void onClose();
}
