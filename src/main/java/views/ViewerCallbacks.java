package views;

/**
 * How a page viewer asks its owner to prepare text and tells it what the page does.
 */
public interface ViewerCallbacks {
    /**
     * Applied to every html BookViewer.loadHtml gets, even the empty page of clear.
     */
    String transformText(String text);

    /**
     * False for pages that run their own player and navigate by themselves.
     */
    boolean isNativeViewer();

    void onMessage(String message);

    void onPageLoaded();

    void onResumeScroll();

    void onPageSaved();
}
