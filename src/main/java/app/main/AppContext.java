package app.main;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Bundle;
import android.widget.FrameLayout;

import app.reading.ReadingSession;
import app.shell.BaseActivity;
import audio.download.AudioEventListener;
import playback.AudioCommand;
import host.HostCallbacks;

/**
 * The host activity that the launcher starts.
 */
public class AppContext extends BaseActivity implements HostCallbacks, AudioEventListener {
    private static final String DOWNLOAD_CHANNEL = "downloads";
    private static final int DOWNLOAD_NOTIFICATION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setId(android.R.id.content + 1);
        setContentView(root);
        ((app.AppContext) getApplication()).setHost(this);
    }

    @Override
    protected void onDestroy() {
        app.AppContext app = (app.AppContext) getApplication();
        if (app.getHost() == this) {
            app.setHost(null);
        }
        super.onDestroy();
    }

    /**
     * Shows the downloads in one notification: title, message and overall percentage.
     */
    @Override
    public void updateDownloadNotification(String title, String message, int progress) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(
                new NotificationChannel(DOWNLOAD_CHANNEL, title, NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, DOWNLOAD_CHANNEL)
                .setSmallIcon(progress < 100 ? android.R.drawable.stat_sys_download : android.R.drawable.stat_sys_download_done)
                .setContentTitle(title)
                .setContentText(message)
                .setSubText(progress + "%")
                .setProgress(100, progress, false)
                .setOnlyAlertOnce(true)
                .build();
        manager.notify(DOWNLOAD_NOTIFICATION, notification);
    }

    /**
     * The file is one of the current chapter's resources, or else one at the root of the app's
     * files.
     */
    @Override
    public void playAudioFile(String file, AudioCommand.Completion completion) {
        ReadingSession session = ((app.AppContext) getApplication()).getReadingSession();
        String path = session.getResourcePath(file, session.getCurrentBook(), session.getCurrentChapter());
        getAudioService().play(path, completion);
    }
}
