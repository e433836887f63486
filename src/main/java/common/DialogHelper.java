package common;

import android.util.Log;
import android.widget.Toast;

public class DialogHelper {

    /**
     * Tells the user the page could not be shown, then closes the dialog through its listener.
     */
    public static void handleError(Dialog.Listener listener, Dialog dialog, int errorCode, String errorMessage) {
        Log.w("Dialog", "Error " + errorCode + ": " + errorMessage);
        Toast.makeText(dialog.getContext(), errorMessage, Toast.LENGTH_LONG).show();
        // Closing goes through onConfirm, so an error ends the dialog just as pressing OK would.
        listener.onConfirm(dialog);
    }
}
