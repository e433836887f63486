package app.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * A spinner shown over the screen while the app is busy; the user cannot dismiss it.
 */
public class LoadingDialog extends Dialog {

    /**
     * Private, so a dialog is made only through show.
     */
    private LoadingDialog(Context context) {
        super(context);
    }

    public static LoadingDialog show(Context context) {
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setContentView(new ProgressBar(context));
        // Back and outside taps leave it open; the caller must dismiss the returned dialog.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }
}
