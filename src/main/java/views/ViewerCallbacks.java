package views;

/**
 * What a BookViewer asks of and tells the pane that owns it.
 */
public interface ViewerCallbacks {

    String transformText(String text);

    boolean isNativeViewer();

    void onMessage(String message);

    void onPageLoaded();

    void onResumeScroll();

    void onPageSaved();
}
