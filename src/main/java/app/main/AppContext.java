package app.main;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import org.sil.app.lib.common.ai.AIManager;

import java.io.File;

import app.chapter.BaseFragment;
import app.chapter.ContentsFragment;
import app.chapter.CropFragment;
import app.chapter.SearchBaseFragment;
import app.chapter.TextOnImageFragment;
import app.reader.R;
import app.reading.Bookmark;
import app.reading.Chapter;
import app.reading.ReadingSession;
import app.search.SearchFragment;
import app.shell.BaseActivity;
import app.shell.PermissionManager;
import audio.download.Config;
import audio.download.PlaybackController;
import audio.download.AudioEventListener;
import playback.AudioCommand;
import config.Preferences;
import contents.ContentsIndex;
import contents.ContentsItem;
import host.HostCallbacks;
import util.MediaUtils;

/**
 * The host activity that the launcher starts.
 */
public class AppContext extends BaseActivity implements SearchBaseFragment.OnNeedToReloadLibraryListener,
        SearchBaseFragment.OnFragmentDestroyedListener, BaseFragment.OnBottomNavigationMenuListener, HostCallbacks,
        AudioEventListener, ContentsFragment.ContentsMenuListener {
    private static final int CONTENT_ID = android.R.id.content + 1;
    private static final String MAIN_CONTENTS = "main";
    private static final String DOWNLOAD_CHANNEL = "downloads";
    private static final int DOWNLOAD_NOTIFICATION = 1;

    private final Config audioPlayer = new Config();
    private final PlaybackController playbackController = new PlaybackController(audioPlayer);
    private final AIManager aiManager = new AIManager();
    private AppSettingsProvider settingsProvider;
    private final PermissionManager permissionManager = new PermissionManager(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setId(CONTENT_ID);
        setContentView(root);
        getApp().setHost(this);
        openScreen(getIntent().getStringExtra("screen"));
    }

    private void openScreen(String screen) {
        if (screen != null && screen.startsWith("search:")) {
            showSearch(screen.substring("search:".length()));
        } else if (screen != null && screen.startsWith("image:")) {
            showImage(screen.substring("image:".length()), true);
        } else if (screen != null && screen.startsWith("crop:")) {
            openCrop(screen.substring("crop:".length()));
        } else if (screen != null && screen.startsWith("image-text:")) {
            // "image-text:<text>", or "image-text:<reference key>:<text>" for text from a page,
            // e.g. "image-text:C01|MRK|1|2-3:The beginning".
            String value = screen.substring("image-text:".length());
            int colon = value.indexOf(':');
            if (colon > 0 && value.substring(0, colon).contains("|")) {
                showTextOnImage(value.substring(colon + 1), new Bookmark(value.substring(0, colon)));
            } else {
                showTextOnImage(value, null);
            }
        } else {
            show(ContentsFragment.newInstance(MAIN_CONTENTS));
        }
    }

    private void showImage(String assetPath, boolean fullscreen) {
        Intent intent = new Intent(this, ImageActivity.class);
        intent.putExtra("image-filename", assetPath);
        intent.putExtra("fullscreen", fullscreen);
        startActivity(intent);
    }

    public PermissionManager getPermissionManager() {
        return permissionManager;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionManager.onRequestPermissionsResult(requestCode, grantResults);
    }

    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(CONTENT_ID, fragment).commit();
    }

    private Fragment getShownFragment() {
        return getSupportFragmentManager().findFragmentById(CONTENT_ID);
    }

    private void closeShownFragment() {
        getSupportFragmentManager().beginTransaction().remove(getShownFragment()).commit();
    }

    private app.AppContext getApp() {
        return (app.AppContext) getApplication();
    }

    /**
     * The search action: opens the search entry screen with the text in its field.
     */
    public void showSearch(String text) {
        SearchFragment fragment = new SearchFragment();
        Bundle arguments = new Bundle();
        arguments.putString("text", text);
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction().replace(CONTENT_ID, fragment).commit();
        getApp().setSearchBaseFragment(fragment);
    }

    /**
     * The chapter's Image action: opens the text-on-image screen for the selected text; the
     * reference (may be null) names the page and verses it was selected from.
     */
    public void showTextOnImage(String text, Bookmark reference) {
        show(TextOnImageFragment.newInstance(text, reference));
    }

    public ReadingSession getReadingSession() {
        return getApp().getReadingSession();
    }

    public Preferences getPreferences() {
        return getReadingSession().getAppState().getSettings();
    }

    public ContentsIndex getContentsIndex() {
        return getReadingSession().getAppState().getContentSource().getIndex();
    }

    @Override
    public void onContentsAttached() {
        invalidateOptionsMenu();
    }

    @Override
    public void onDismiss() {
        closeShownFragment();
    }

    /**
     * Keeps the chapter and page the item refers to as the session's current ones, and leaves
     * the menu.
     */
    @Override
    public void onItemSelected(ContentsItem item) {
        ReadingSession session = getReadingSession();
        Bookmark reference = new Bookmark(item.getReference());
        Chapter chapter = session.findChapterForReference(reference);
        if (chapter != null) {
            session.setOverrideChapter(chapter);
            session.setCurrentVerse(reference.getChapter() > 0 ? chapter.getVerse(reference.getChapter()) : chapter.getDefaultVerse());
            closeShownFragment();
        }
    }

    /**
     * A path that is no file is taken as an asset, copied to the cache first.
     */
    private void openCrop(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            file = new File(getCacheDir(), file.getName());
            MediaUtils.copyAsset(this, path, file.getPath());
        }
        show(CropFragment.newInstance(file.getPath()));
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.saveCrop, Menu.NONE, R.string.save);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.saveCrop).setVisible(getShownFragment() instanceof CropFragment);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.saveCrop && getShownFragment() instanceof CropFragment) {
            String path = ((CropFragment) getShownFragment()).saveCroppedImage();
            if (path != null) {
                Toast.makeText(this, path, Toast.LENGTH_LONG).show();
                closeShownFragment();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean hasSearch() {
        return true;
    }

    public boolean hasSearchFeature() {
        return getReadingSession().getAppState().isFeatureEnabled("search");
    }

    public boolean isSyncEnabled() {
        return getReadingSession().getAppState().isFeatureEnabled("sync");
    }

    public AIManager getAIManager() {
        return aiManager;
    }

    public Config getAudioPlayer() {
        return audioPlayer;
    }

    public PlaybackController getPlaybackController() {
        return playbackController;
    }

    public AppSettingsProvider getSettingsProvider() {
        if (settingsProvider == null) {
            settingsProvider = new AppSettingsProvider(this);
        }
        return settingsProvider;
    }

    /**
     * Starts the screen again, so that it takes up the library afresh.
     */
    @Override
    public void onNeedToReloadLibrary() {
        recreate();
    }

    @Override
    public void onFragmentDestroyed(SearchBaseFragment fragment) {
        if (getApp().getSearchBaseFragment() == fragment) {
            getApp().setSearchBaseFragment(null);
        }
    }

    @Override
    protected void onDestroy() {
        if (getApp().getHost() == this) {
            getApp().setHost(null);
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
