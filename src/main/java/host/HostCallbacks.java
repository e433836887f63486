package host;

/**
 * What the host activity does for the app's background work.
 */
public interface HostCallbacks {

    void updateDownloadNotification(String title, String message, int progress);
}
