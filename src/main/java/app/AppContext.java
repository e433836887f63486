package app;

import android.app.Application;

/**
 * The Application: loads the app's content at start.
 */
public class AppContext extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
