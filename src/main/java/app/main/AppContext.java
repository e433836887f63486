package app.main;

import android.os.Bundle;
import android.widget.FrameLayout;

import app.shell.BaseActivity;

/**
 * The host activity that the launcher starts.
 */
public class AppContext extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setId(android.R.id.content + 1);
        setContentView(root);
    }
}
