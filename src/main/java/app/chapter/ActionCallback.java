/*
 * Dialog listener that, on confirm, dismisses the dialog it was built with, whichever dialog
 * reports the confirmation, and passes errors to DialogHelper with itself as the listener.
 */
package app.chapter;

import common.Dialog;
import common.DialogHelper;

public final class ActionCallback implements Dialog.Listener {
    public final Dialog dialog;

    public ActionCallback(final Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onConfirm(final Dialog dialog) {
        ContentsFragment.dismissDialog(this.dialog, dialog);
    }

    @Override
    public void onError(Dialog dialog, int errorCode, String errorMessage) {
        DialogHelper.handleError(this, dialog, errorCode, errorMessage);
    }
}
