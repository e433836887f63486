package dialog;

/**
 * A dialog as its listener sees it.
 */
public interface DialogHandle {
}
