package media;

public class SelectorUtils {

    /**
     * The app's own interface styles ("ui.…") are not rules of the page.
     */
    public static boolean isExcluded(String selector) {
        return selector.startsWith("ui.");
    }
}
