package app.main;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import app.shell.BaseActivity;
import app.shell.PermissionManager;

/**
 * The host activity that the launcher starts.
 */
public class AppContext extends BaseActivity {
    private final PermissionManager permissionManager = new PermissionManager(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setId(android.R.id.content + 1);
        setContentView(root);
        openScreen(getIntent().getStringExtra("screen"));
    }

    private void openScreen(String screen) {
        if (screen != null && screen.startsWith("image:")) {
            showImage(screen.substring("image:".length()), true);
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
}
