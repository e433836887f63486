package dialog;

import content.DialogButton;

public interface DialogListener {

    void onButtonClicked(DialogHandle handle, DialogButton button);
}
