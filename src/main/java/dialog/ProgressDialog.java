package dialog;

import java.util.EnumSet;

import content.DialogButton;
import content.ProgressStyle;

/**
 * A progress dialog as the app describes it: title, message, bar style, buttons and the listener
 * that hears the buttons.
 */
public class ProgressDialog implements DialogHandle {
    private final String title;
    private final String message;
    private ProgressStyle progressStyle = ProgressStyle.INDETERMINATE;
    private EnumSet<DialogButton> buttons = EnumSet.noneOf(DialogButton.class);
    private DialogListener listener;

    public ProgressDialog(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public void setProgressStyle(ProgressStyle progressStyle) {
        this.progressStyle = progressStyle;
    }

    public void setButtons(EnumSet<DialogButton> buttons) {
        this.buttons = buttons;
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }
}
