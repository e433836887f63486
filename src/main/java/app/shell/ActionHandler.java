/*
 * Holds the Context it is built with, yet each method returns a fixed answer: getItems gives null,
 * canHandle, isEnabled and isVisible give false, and onAction does nothing.
 */
package app.shell;

import android.content.Context;

import java.util.List;

public class ActionHandler {
    private final Context context;

    public ActionHandler(Context context) {
        this.context = context;
    }

    public List getItems() {
        return null;
    }

    public boolean canHandle(PermissionManager pm) {
        return false;
    }

    public void onAction(PermissionManager pm) {
    }

    public boolean isEnabled() {
        return false;
    }

    public boolean isVisible() {
        return false;
    }
}
