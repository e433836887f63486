package app.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;

import app.chapter.ContentsFragment;
import app.chapter.CropFragment;
import app.reader.R;
import app.reading.Bookmark;
import app.reading.Chapter;
import app.reading.ReadingSession;
import app.shell.BaseActivity;
import app.shell.PermissionManager;
import config.Preferences;
import contents.ContentsIndex;
import contents.ContentsItem;
import util.MediaUtils;

/**
 * The host activity that the launcher starts.
 */
public class AppContext extends BaseActivity implements ContentsFragment.ContentsMenuListener {
    private static final int CONTAINER = android.R.id.content + 1;
    private static final String MAIN_CONTENTS = "main";
    private final PermissionManager permissionManager = new PermissionManager(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setId(CONTAINER);
        setContentView(root);
        if (savedInstanceState == null) {
            openScreen(getIntent().getStringExtra("screen"));
        }
    }

    private void openScreen(String screen) {
        if (screen != null && screen.startsWith("image:")) {
            showImage(screen.substring("image:".length()), true);
        } else if (screen != null && screen.startsWith("crop:")) {
            openCrop(screen.substring("crop:".length()));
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
        getSupportFragmentManager().beginTransaction().replace(CONTAINER, fragment).commit();
    }

    private Fragment getShownFragment() {
        return getSupportFragmentManager().findFragmentById(CONTAINER);
    }

    private void closeShownFragment() {
        getSupportFragmentManager().beginTransaction().remove(getShownFragment()).commit();
    }

    public ReadingSession getReadingSession() {
        return ((app.AppContext) getApplication()).getReadingSession();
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
}
