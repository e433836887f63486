/*
 * Sends text through an ACTION_SEND plain-text intent shown in the system chooser under the given
 * title. The AppState's "app-name" setting becomes the subject when it is not empty.
 */
package views;

import android.app.Activity;
import android.content.Intent;

import config.AppState;
import util.StringUtils;

/**
 * Shares text through the system chooser, with the app's name as the subject.
 */
public class ShareHelper {
    private final Activity activity;
    private final AppState config;

    public ShareHelper(Activity activity, AppState config) {
        this.activity = activity;
        this.config = config;
    }

    public void share(String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        String appName = config.getSettings().getString("app-name");
        // When the app name is empty, the subject extra is left out rather than sent blank.
        if (StringUtils.isNotEmpty(appName)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, appName);
        }
        activity.startActivity(Intent.createChooser(intent, title));
    }
}
