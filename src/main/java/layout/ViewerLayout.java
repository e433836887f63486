package layout;

/**
 * The arrangement of the reading panes.
 */
public interface ViewerLayout {

    interface LayoutListener {

        void onChangeViewerClicked();
    }
}
